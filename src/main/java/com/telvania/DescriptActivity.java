/*
 * Shows one detail entry fetched from the server. onCreate reads the local user key and the saved
 * base URL, then posts them with the "no" extra to Scene_HelpDetail.php. The JSON reply fills the
 * title, an HTML body in a WebView and the unread badge. A progress dialog covers the request and
 * is dismissed on each callback path. A failed request or malformed reply sends the user to
 * ErrorActivity, and footer buttons open other screens and finish this one.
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
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class DescriptActivity extends AppCompatActivity  {

    /**
     * Shown just before the request starts, then dismissed in either response callback or, if
     * still showing, in onDestroy.
     */
    private ProgressDialog _dialog;
    /**
     * Raw reply text; it is set to empty when decoding fails, so the JSON parse then fails and
     * leads to the error screen.
     */
    String j_result1 = "";

    String _title = "";
    String _body = "";
    /**
     * Badge text from app_data1; only the exact string "0" hides the badge.
     */
    String unread_cnt = "";

    String _key = "";
    String _url = "";
    /**
     * Entry id from the launching intent, sent to the server as the "no" parameter.
     */
    String _no = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_descript);

        Intent intent = getIntent();
        _no = intent.getStringExtra("no");
        // A missing extra is let through and the request still runs; only an explicitly empty id
        // closes the screen before anything is loaded.
        if (_no != null) {
            if (_no.equals("")) {
                finish();
                return;
            }
        }

        classData hlpr = new classData(getApplicationContext());
        SQLiteDatabase db = hlpr.getReadableDatabase();
        Cursor cursor;
        boolean flg_next;

        cursor = db.query("users", new String[]{"userkey"}, null, null, null, null, null);
        flg_next = cursor.moveToFirst();
        // Every row overwrites _key, so the last row's userkey wins; with no rows the key stays
        // empty and is sent that way.
        while (flg_next) {
            _key = cursor.getString(0);
            flg_next = cursor.moveToNext();
        }
        cursor.close();
        db.close();

        SharedPreferences setting_data = getSharedPreferences("_setting_share", MODE_PRIVATE);
        // Base URL that each endpoint name is appended to; it is empty if the setting was never
        // saved.
        _url = setting_data.getString("url_1", "");

        _dialog = new ProgressDialog(this);
        _dialog.setIndeterminate(true);
        _dialog.setMessage("データ取得中");

        /* ローディング開始 */
        _dialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams rp = new RequestParams();
        rp.put("key", _key);
        rp.put("no", _no);

        // The post is asynchronous, so onCreate goes on to wire the buttons below without waiting
        // for the reply.
        client.post(_url + "Scene_HelpDetail.php", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    j_result1 = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    j_result1 = "";
                }

                try {
                    JSONObject jsonObject = new JSONObject(j_result1);

                    // getString throws JSONException when a key is missing, so any absent field
                    // sends the user to the error screen before the title or body is shown.
                    _title = jsonObject.getString("help_data1");
                    _body = jsonObject.getString("help_data2");
                    unread_cnt = jsonObject.getString("app_data1");

                    TextView tview = findViewById(R.id.title);
                    tview.setText(_title);

                    // The server's fragment is wrapped in a minimal HTML document before it is
                    // loaded.
                    _body = "<html><body>" + _body + "</body></html>";

                    WebView webView = findViewById(R.id.description_1);
                    // No base URL is given, so the page is loaded with the WebView's default
                    // about:blank base.
                    webView.loadDataWithBaseURL(null,_body,"text/html","utf-8",null);
                    tview = findViewById(R.id.foot_talk_count);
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
                    // finish() removes this screen, so it is not left under the error screen.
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
        ImageButton btn = findViewById(R.id.back);
        btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                finish();
                /* アニメーションの指定 */
                overridePendingTransition( R.anim.in_2, R.anim.out_2);
            } });

        /* フッターボタン */
        btn = findViewById(R.id.foot_mypage);
        btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Each footer button finishes this screen, and none of them plays the custom
                // transition used by the back paths.
                Intent intent = new Intent(getApplication() , TopMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } });
        btn = findViewById(R.id.foot_search);
        btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent intent = new Intent(getApplication() , AreaActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } });
        btn = findViewById(R.id.foot_talk);
        btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent intent = new Intent(getApplication() , TalkUserActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } });
        btn = findViewById(R.id.foot_addpt);
        btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent intent = new Intent(getApplication() , PointAddActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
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
