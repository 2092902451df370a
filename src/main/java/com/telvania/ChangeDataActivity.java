/*
 * Loads the signed-in user's profile into edit fields and posts the edited values back. onCreate
 * first reads the user key from the local users table and the base URL from shared preferences. It
 * then fills the area spinner, starts the load request and wires the buttons, so both requests run
 * with _key and _url already set. The load response fills the fields, selects the area and sets
 * the unread badge, and the done button checks the nickname and posts the form. A network failure
 * or malformed JSON in either request opens ErrorActivity and closes this screen.
 */
package com.telvania;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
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

/**
 * Profile edit. Loads nickname, area, the two profile texts and the comment from the server and
 * posts the edited values back.
 */
public class ChangeDataActivity extends AppCompatActivity {
    /**
     * Area picker. Its positions index both FormActivity.data_pref (the labels shown) and
     * FormActivity.api_pref (the codes read and sent), so those two arrays must keep the same
     * length and order.
     */
    Spinner change_2;

    /**
     * Raw bodies of the load and save responses. A body that cannot be decoded becomes an empty
     * string, which then fails JSON parsing.
     */
    String j_result1 = "";
    String j_result2 = "";
    /**
     * Area code from the load response, matched against FormActivity.api_pref to choose the
     * spinner position.
     */
    String _area = "";
    /**
     * Unread talk count as the server sends it. Only the exact string "0" hides the footer badge.
     */
    String unread_cnt = "";
    /**
     * Save outcome. Only the exact string "OK" counts as success.
     */
    String _result = "";
    /**
     * User key sent as "key" with both requests. It stays the empty string if the users table has
     * no rows.
     */
    String _key = "";
    /**
     * Base URL from shared preferences. The script names are appended to it directly.
     */
    String _url = "";

    /**
     * _dialog is shown while the profile loads and _dialog2 while saving. Each is dismissed on
     * every response path and again in onDestroy if it is still showing.
     */
    private ProgressDialog _dialog;
    private ProgressDialog _dialog2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_data);

        // データベースのインスタンス生成
        classData helper = new classData(getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();

        // SELECT
        Cursor cursor = db.query("users", new String[]{"userkey"}, null, null, null, null, null);
        // 最後の行のuserkeyを使う
        boolean isEof = cursor.moveToFirst();
        // Each pass overwrites _key, so after the loop it holds the final row's value. With no
        // rows moveToFirst returns false and _key keeps its empty default.
        while (isEof) {
            _key = cursor.getString(0);
            isEof = cursor.moveToNext();
        }
        // The key is copied out as a String, so the cursor and database can be closed before any
        // request starts.
        cursor.close();
        db.close();

        // 共有データの利用
        SharedPreferences pref = getSharedPreferences("_setting_share", MODE_PRIVATE);
        _url = pref.getString("url_1","");

        // ダイアログ
        _dialog = new ProgressDialog(this);
        _dialog.setIndeterminate(true);
        _dialog.setMessage("データ取得中");

        _dialog2 = new ProgressDialog(this);
        _dialog2.setIndeterminate(true);
        _dialog2.setMessage("データ登録中");

        // 地域は検索画面の配列を使う
        change_2 = findViewById(R.id.change_2);
        // The spinner shows the labels from data_pref, while the selected index is later used on
        // api_pref.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.setting_spiner, FormActivity.data_pref);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        change_2.setAdapter(adapter);

        // The dialog is shown before the request so it covers the whole round trip.
        _dialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("key", _key);
        client.post(_url + "Scene_ChangeData.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A decoding failure yields an empty string, which makes the JSONObject
                // constructor throw and routes to the error screen below.
                try { j_result1 = new String(responseBody, "UTF-8"); } catch (UnsupportedEncodingException e) { j_result1 = "";}
                try {
                    // A missing key among user_prof1 to user_prof5 or app_data1 throws
                    // JSONException, so an incomplete response ends on the error screen.
                    JSONObject root = new JSONObject(j_result1);

                    ((EditText) findViewById(R.id.change_1)).setText(root.getString("user_prof1"));
                    // user_prof1 fills the nickname field change_1, user_prof2 is the area code,
                    // and user_prof3 to user_prof5 fill change_3 to change_5. The save request
                    // sends these back as name, area, prof1, prof2 and comment.
                    _area = root.getString("user_prof2");
                    ((EditText) findViewById(R.id.change_3)).setText(root.getString("user_prof3"));
                    ((EditText) findViewById(R.id.change_4)).setText(root.getString("user_prof4"));
                    ((EditText) findViewById(R.id.change_5)).setText(root.getString("user_prof5"));
                    unread_cnt = root.getString("app_data1");

                    // 地域コードの位置を選択。見つからなければ0のまま
                    int data_int = 0;
                    // Linear search for the area code. For example, if _area equals api_pref[4],
                    // data_int becomes 4 and the spinner shows data_pref[4].
                    for (int i = 0; i < FormActivity.api_pref.length; i++) {
                        if (_area.equals(FormActivity.api_pref[i])) {
                            data_int = i;
                            break;
                        }
                    }
                    change_2.setSelection(data_int);

                    TextView talk_count = findViewById(R.id.foot_talk_count);
                    // This is an exact string compare, so any value other than "0", including an
                    // empty string, is shown as text.
                    if (unread_cnt.equals("0")) {
                        talk_count.setText("");
                        talk_count.setVisibility(View.GONE);
                    } else {
                        talk_count.setText(unread_cnt);
                        talk_count.setVisibility(View.VISIBLE);
                    }

                    _dialog.dismiss();
                } catch (JSONException e) {
                    // On a parse failure the dialog is cleared before leaving, then ErrorActivity
                    // opens with CLEAR_TOP and NEW_TASK and this screen finishes.
                    _dialog.dismiss();
                    Intent intent = new Intent(getApplication(), ErrorActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A network or HTTP failure takes the same route as a parse failure.
                _dialog.dismiss();
                Intent intent = new Intent(getApplication(), ErrorActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });

        ImageButton done = findViewById(R.id.change_6);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String _name = ((EditText) findViewById(R.id.change_1)).getText().toString();
                // Only the nickname is required. An empty nickname stops here with an alert and
                // sends no request, while the other fields may be empty and are posted as they
                // are.
                if (_name.equals("")) {
                    //未入力
                    new AlertDialog.Builder(ChangeDataActivity.this)
                            .setTitle("登録エラー")
                            .setMessage("ニックネームを入力して下さい。")
                            .setPositiveButton("OK", null)
                            .create()
                            .show();
                    return;
                }

                // The save dialog covers the screen until a response arrives, and a new client is
                // built for this request.
                _dialog2.show();
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("key", _key);
                params.put("name", _name);
                // The spinner position is mapped back to its code, so position 4 posts api_pref[4]
                // rather than the label data_pref[4].
                params.put("area", FormActivity.api_pref[change_2.getSelectedItemPosition()]);
                params.put("prof1", ((EditText) findViewById(R.id.change_3)).getText().toString());
                params.put("prof2", ((EditText) findViewById(R.id.change_4)).getText().toString());
                params.put("comment", ((EditText) findViewById(R.id.change_5)).getText().toString());
                client.post(_url + "Run_ChangeData.php", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try { j_result2 = new String(responseBody, "UTF-8"); } catch (UnsupportedEncodingException e) { j_result2 = "";}
                        try {
                            JSONObject root = new JSONObject(j_result2);
                            _result = root.getString("exe_result1");
                            // On either result the user stays on this screen with the edited
                            // values. Only a parse or network failure leaves it.
                            if (_result.equals("OK")) {
                                _dialog2.dismiss();
                                new AlertDialog.Builder(ChangeDataActivity.this)
                                        .setTitle("完了")
                                        .setMessage("登録が完了しました。")
                                        .setPositiveButton("OK", null)
                                        .create()
                                        .show();
                            } else {
                                _dialog2.dismiss();
                                new AlertDialog.Builder(ChangeDataActivity.this)
                                        .setTitle("エラー")
                                        .setMessage("失敗しました。再度やり直して下さい。")
                                        .setPositiveButton("OK", null)
                                        .create()
                                        .show();
                            }
                        } catch (JSONException e) {
                            // A body that is not JSON, or that lacks exe_result1, is handled like
                            // a network failure.
                            _dialog2.dismiss();
                            Intent intent = new Intent(getApplication(), ErrorActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        _dialog2.dismiss();
                        Intent intent = new Intent(getApplication(), ErrorActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });

        // ボタン
        ImageButton button_return = findViewById(R.id.back);
        button_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // overridePendingTransition is called right after finish so the in_2/out_2 slide
                // replaces the default exit animation.
                finish();
                overridePendingTransition(R.anim.in_2, R.anim.out_2);
            }
        });
        // Each footer button opens its screen with CLEAR_TOP and NEW_TASK and finishes this one,
        // so this screen is not left behind.
        ImageButton button_mypage = findViewById(R.id.foot_mypage);
        button_mypage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(), TopMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        ImageButton button_search = findViewById(R.id.foot_search);
        button_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(), AreaActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        ImageButton button_talk = findViewById(R.id.foot_talk);
        button_talk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(), TalkUserActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        ImageButton button_addpt = findViewById(R.id.foot_addpt);
        button_addpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(), PointAddActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
    }
    // 端末のキーイベント取得
    @SuppressLint("MissingSuperCall")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key acts like the back button. It returns false after finishing, so the super
        // handler does not run for it.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            overridePendingTransition(R.anim.in_2, R.anim.out_2);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // A progress dialog still showing goes with the screen.
        if (_dialog != null && _dialog.isShowing()) {
            _dialog.dismiss();
        }
        if (_dialog2 != null && _dialog2.isShowing()) {
            _dialog2.dismiss();
        }
        super.onDestroy();
    }
}
