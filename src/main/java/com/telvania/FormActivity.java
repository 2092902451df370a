/*
 * Builds a search form of three spinners and passes the chosen values to ResultActivity. onCreate
 * loads the local user key and base URL and fills each spinner from a label array. It then posts
 * the key to Scene_SearchForm.php to preset the first spinner and set the unread badge. Each label
 * array is paired with an api_ array of the same length, so a spinner position indexes straight
 * into the code sent on. A failed request or malformed reply sends the user to ErrorActivity, and
 * of the navigation buttons only the area link finishes this screen.
 */
package com.telvania;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class FormActivity extends AppCompatActivity {

    /**
     * Shown before the preset request and dismissed in either callback, or in onDestroy if still
     * showing.
     */
    private ProgressDialog _dialog;

    /**
     * Raw reply text; it is empty when decoding fails, which makes the JSON parse fail and leads
     * to the error screen.
     */
    String j_result1 = "";
    /**
     * Code from app_data1, looked up in api_pref to choose the initial form_1 position.
     */
    String _area = "";

    String unread_cnt = "";

    String _key = "";
    String _url = "";

    Spinner form_1;
    /**
     * Labels for form_1; entry i must stay paired with api_pref[i], and both arrays hold 47
     * entries.
     */
    static String[] data_pref =
            { "\u5317\u6d77\u9053", "\u9752\u68ee", "\u5ca9\u624b", "\u5bae\u57ce", "\u79cb\u7530", "\u5c71\u5f62", "\u798f\u5cf6",
            "\u8328\u57ce", "\u6803\u6728", "\u7fa4\u99ac", "\u57fc\u7389", "\u5343\u8449", "\u6771\u4eac", "\u795e\u5948\u5ddd",
            "\u5c71\u68a8", "\u9577\u91ce", "\u65b0\u6f5f", "\u5bcc\u5c71", "\u77f3\u5ddd", "\u798f\u4e95", "\u5c90\u961c", "\u9759\u5ca1",
            "\u611b\u77e5", "\u4e09\u91cd", "\u6ecb\u8cc0", "\u4eac\u90fd", "\u5175\u5eab", "\u5948\u826f", "\u5927\u962a",
            "\u548c\u6b4c\u5c71", "\u9ce5\u53d6", "\u5cf6\u6839", "\u5ca1\u5c71", "\u5e83\u5cf6", "\u5c71\u53e3", "\u5fb3\u5cf6",
            "\u9999\u5ddd", "\u611b\u5a9b", "\u9ad8\u77e5", "\u798f\u5ca1", "\u4f50\u8cc0", "\u9577\u5d0e", "\u718a\u672c", "\u5927\u5206",
            "\u5bae\u5d0e", "\u9e7f\u5150\u5cf6", "\u6c96\u7e04" };

    /**
     * Code sent for each form_1 position, in the same order as data_pref; the order is not
     * numeric: position 0 sends "003", position 12 sends "001" and position 28 sends "002", so
     * both arrays must be edited together.
     */
    static String[] api_pref =
            { "003", "004", "005", "006", "007", "008", "009", "010", "011", "012", "013", "014", "001", "015", "016", "017", "018",
            "019", "020", "021", "022", "023", "024", "025", "026", "027", "028", "029", "002", "030", "031", "032", "033", "034",
            "035", "036", "037", "038", "039", "040", "041", "042", "043", "044", "045", "046", "047" };
    Spinner form_2;
    static String[] data_sex = { "\u5168\u3066", "\u7537\u6027", "\u5973\u6027" };
    /**
     * Position 0 sends "-", positions 1 and 2 send "1" and "2"; it must stay aligned with
     * data_sex.
     */
    static String[] api_sex = { "-", "1", "2" };

    Spinner form_3;
    static String[] data_age =
            { "\u5168\u3066", "10\u4ee3", "20\u4ee3\u524d\u534a", "20\u4ee3\u5f8c\u534a", "30\u4ee3\u524d\u534a", "30\u4ee3\u5f8c\u534a",
            "40\u4ee3\u524d\u534a", "40\u4ee3\u5f8c\u534a", "50\u4ee3\u524d\u534a", "50\u4ee3\u5f8c\u534a", "60\u4ee3\u524d\u534a",
            "60\u4ee3\u5f8c\u534a", "70\u6b73\u4ee5\u4e0a" };
    /**
     * Code for each form_3 position, for example position 0 sends "-" and position 3 sends "25";
     * both this array and data_age hold 13 entries and must stay aligned.
     */
    static String[] api_age = { "-", "10", "20", "25", "30", "35", "40", "45", "50", "55", "60", "65", "70" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        classData hlpr = new classData(getApplicationContext());
        SQLiteDatabase db = hlpr.getReadableDatabase();
        Cursor cursor;
        boolean flg_next;

        cursor = db.query("users", new String[]{"userkey"}, null, null, null, null, null);
        flg_next = cursor.moveToFirst();
        // Every row overwrites _key, so the last row's userkey is used; with no rows an empty key
        // is sent.
        while (flg_next) {
            _key = cursor.getString(0);
            flg_next = cursor.moveToNext();
        }
        cursor.close();
        db.close();

        SharedPreferences setting_data = getSharedPreferences("_setting_share", MODE_PRIVATE);
        // Base URL that endpoint names are appended to; it is empty if the setting was never
        // saved.
        _url = setting_data.getString("url_1", "");

        _dialog = new ProgressDialog(this);
        _dialog.setIndeterminate(true);
        _dialog.setMessage("データ取得中");

        form_1 = findViewById(R.id.form_1);
        // The one adapter variable is rebuilt for each spinner, each with a custom closed view and
        // the platform dropdown row.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.setting_spiner , data_pref) ;
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        form_1.setAdapter(adapter);

        form_2 = findViewById(R.id.form_2);
        adapter = new ArrayAdapter<String>(this, R.layout.setting_spiner , data_sex) ;
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        form_2.setAdapter(adapter);

        form_3 = findViewById(R.id.form_3);
        adapter = new ArrayAdapter<String>(this, R.layout.setting_spiner , data_age) ;
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        form_3.setAdapter(adapter);

        /* 選択した条件で検索 */
        ImageButton btn = findViewById(R.id.form_4);
        // Reads whatever positions are current; if the preset reply has not arrived yet, form_1 is
        // still at position 0.
        btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                String area = "";
                String sex = "";
                String age = "";
                int spinner_sel;

                spinner_sel = form_1.getSelectedItemPosition();
                // A position maps straight to a code, for example form_1 at position 12 gives
                // "001".
                area = api_pref[spinner_sel];

                spinner_sel = form_2.getSelectedItemPosition();
                sex = api_sex[spinner_sel];

                spinner_sel = form_3.getSelectedItemPosition();
                age = api_age[spinner_sel];

                Intent intent = new Intent(getApplication() , ResultActivity.class);
                // This screen is not finished here, unlike the area link below.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // ResultActivity receives the three codes as search_1, search_2 and search_3, in
                // the order of the spinners.
                intent.putExtra("search_1", area);
                intent.putExtra("search_2", sex);
                intent.putExtra("search_3", age);
                startActivity(intent);
            } });

        /* エリア画面へ */
        btn = findViewById(R.id.form_5);
        btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent intent = new Intent(getApplication() , AreaActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } });

        /* ローディング開始 */
        _dialog.show();

        /* 検索フォームの初期値を読み込む */
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams rp = new RequestParams();
        rp.put("key", _key);
        // Only the key is sent; the reply supplies the saved area code and the unread count.
        client.post(_url + "Scene_SearchForm.php", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    j_result1 = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    j_result1 = "";
                }

                try {
                    JSONObject jsonObject = new JSONObject(j_result1);

                    _area = jsonObject.getString("app_data1");
                    unread_cnt = jsonObject.getString("app_data2");

                    int spinner_sel = 0;
                    // Linear search for the received code; if none matches, the selection stays at
                    // position 0, while for example "001" selects position 12.
                    for (int i = 0; i < api_pref.length; i++) {
                        if (_area.equals(api_pref[i])) {
                            spinner_sel = i;
                            break;
                        }
                    }
                    form_1.setSelection(spinner_sel);

                    TextView tview = findViewById(R.id.foot_talk_count);
                    // Only the exact text "0" hides the badge; any other value is shown as
                    // received.
                    if (unread_cnt.equals("0")) {
                        tview.setText("");
                        tview.setVisibility(View.GONE);
                    } else {
                        tview.setText(unread_cnt);
                        tview.setVisibility(View.VISIBLE);
                    }

                    /* ローディング終了 */
                    _dialog.dismiss();

                } catch (JSONException e) {
                    // The dialog is dismissed before leaving so it is not left attached to a
                    // finishing activity.
                    _dialog.dismiss();
                    Intent intent = new Intent(getApplication() , ErrorActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return;
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                /* ローディング終了 */
                _dialog.dismiss();
                // Any non-success status or network error takes the same path as an unreadable
                // reply.
                Intent intent = new Intent(getApplication() , ErrorActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return;
            }
        });

        /* 戻るボタン */
        btn = findViewById(R.id.back);
        btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                finish();
                /* アニメーションの指定 */
                overridePendingTransition( R.anim.in_2, R.anim.out_2);
            } });
        // The menu and footer buttons open their screens without finishing this one, so it stays
        // below them.
        btn = findViewById(R.id.menu);
        btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent intent = new Intent(getApplication() , MenuActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } });

        /* フッターボタン */
        btn = findViewById(R.id.foot_mypage);
        btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent intent = new Intent(getApplication() , TopMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } });
        btn = findViewById(R.id.foot_search);
        btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent intent = new Intent(getApplication() , AreaActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } });
        btn = findViewById(R.id.foot_talk);
        btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent intent = new Intent(getApplication() , TalkUserActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } });
        btn = findViewById(R.id.foot_addpt);
        btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent intent = new Intent(getApplication() , PointAddActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } });
    }

    /**
     * Treats the hardware back key like the on-screen back button; super.onKeyDown is called only
     * for other keys.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                finish();
                overridePendingTransition( R.anim.in_2, R.anim.out_2);
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }//KeyDown

    @Override
    protected void onDestroy() {
        // A progress dialog still showing goes with the screen.
        if (_dialog != null && _dialog.isShowing()) {
            _dialog.dismiss();
        }
        super.onDestroy();
    }
}
