/*
 * Lets the user view and change whether they receive notifications. onCreate reads the user key
 * from the local database and the base URL from shared preferences, then fills a spinner with two
 * labels. It fetches the current setting and the unread-talk count from the server to preselect
 * the spinner and update the footer badge. The done button posts the server code of the chosen
 * setting and reports success or failure in a dialog. Network or parse failures on either request
 * open ErrorActivity, and footer buttons open other screens while closing this one.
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

public class SettingNotificationActivity extends AppCompatActivity {
    Spinner edit_1;

    /**
     * Raw bodies of the fetch response and the save response, kept in separate fields because the
     * two requests are independent.
     */
    String j_result1 = "";
    String j_result2 = "";
    /**
     * Current setting code, read from user_prof1 of the fetch response.
     */
    String _data = "";
    String unread_cnt = "";
    /**
     * exe_result1 of the save response; only "OK" counts as success.
     */
    String _result = "";
    String _key = "";
    String _url = "";

    /**
     * Labels and server codes are index-aligned: spinner position 0 sends "2" and position 1 sends
     * "1". Reordering one array without the other changes what is saved.
     */
    String[] data_notification = {"受け取る", "受け取らない"};
    String[] api_notification = {"2", "1"};

    /**
     * One dialog covers loading the current setting and the other covers saving, so each callback
     * dismisses only its own.
     */
    private ProgressDialog _dialog;
    private ProgressDialog _dialog2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_notification);

        // データベースのインスタンス生成
        classData helper = new classData(getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();

        // SELECT
        Cursor cursor = db.query("users", new String[]{"userkey"}, null, null, null, null, null);
        boolean isEof = cursor.moveToFirst();
        // Keeps the key of the last row read. If there are no rows, the key stays empty.
        while (isEof) {
            _key = cursor.getString(0);
            isEof = cursor.moveToNext();
        }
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

        edit_1 = findViewById(R.id.edit_1);
        // The adapter holds only the labels, and positions map back to codes through
        // api_notification.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.setting_spiner, data_notification);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        edit_1.setAdapter(adapter);

        // Until the fetch completes, the spinner shows position 0.
        _dialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("key", _key);
        client.post(_url + "Scene_NotificationSettings.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try { j_result1 = new String(responseBody, "UTF-8"); } catch (UnsupportedEncodingException e) { j_result1 = "";}
                try {
                    JSONObject root = new JSONObject(j_result1);
                    _data = root.getString("user_prof1");
                    unread_cnt = root.getString("app_data1");

                    // Finds the position of the server's code. For example, "1" matches index 1
                    // and selects the second label, while an unknown code leaves the default 0 and
                    // selects the first.
                    int data_int = 0;
                    for (int i = 0; i < api_notification.length; i++) {
                        if (_data.equals(api_notification[i])) {
                            data_int = i;
                            break;
                        }
                    }
                    edit_1.setSelection(data_int);

                    // "0" hides the unread badge; any other count is shown in it.
                    TextView talk_count = findViewById(R.id.foot_talk_count);
                    if (unread_cnt.equals("0")) {
                        talk_count.setText("");
                        talk_count.setVisibility(View.GONE);
                    } else {
                        talk_count.setText(unread_cnt);
                        talk_count.setVisibility(View.VISIBLE);
                    }

                    _dialog.dismiss();
                } catch (JSONException e) {
                    // A missing field or an unparsable body replaces this screen with the error
                    // screen.
                    _dialog.dismiss();
                    Intent intent = new Intent(getApplication(), ErrorActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                _dialog.dismiss();
                Intent intent = new Intent(getApplication(), ErrorActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });

        ImageButton done = findViewById(R.id.edit_2);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap starts a new save request. The spinner position is read at tap time,
                // not when the response arrives.
                _dialog2.show();
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("key", _key);
                int select = edit_1.getSelectedItemPosition();
                // Translates the selected position into the code the server expects; for example,
                // position 0 sends "2".
                params.put("notification", api_notification[select]);
                client.post(_url + "Run_NotificationSettings.php", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try { j_result2 = new String(responseBody, "UTF-8"); } catch (UnsupportedEncodingException e) { j_result2 = "";}
                        try {
                            JSONObject root = new JSONObject(j_result2);
                            _result = root.getString("exe_result1");
                            // Any value other than "OK" is shown as a failure the user can retry,
                            // and the screen stays open.
                            if (_result.equals("OK")) {
                                 _dialog2.dismiss();
                                new AlertDialog.Builder(SettingNotificationActivity.this)
                                        .setTitle("完了")
                                        .setMessage("登録が完了しました。")
                                        .setPositiveButton("OK", null)
                                        .create()
                                        .show();
                            } else {
                                _dialog2.dismiss();
                                new AlertDialog.Builder(SettingNotificationActivity.this)
                                        .setTitle("エラー")
                                        .setMessage("失敗しました。再度やり直して下さい。")
                                        .setPositiveButton("OK", null)
                                        .create()
                                        .show();
                            }
                        } catch (JSONException e) {
                            // Only an unreadable reply or a network failure leaves this screen; a
                            // rejected save keeps it open.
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
                // The back button closes the screen with the reverse animation, the same as the
                // hardware back key below.
                finish();
                overridePendingTransition(R.anim.in_2, R.anim.out_2);
            }
        });
        ImageButton button_mypage = findViewById(R.id.foot_mypage);
        button_mypage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the search result screen, each footer button here finishes this screen
                // after starting the next one, so it is not kept on the back stack.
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
        // The back key closes the screen with the custom animation and returns false, which skips
        // the default handling in super.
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
        // The save dialog can also still be open if the screen closes while a save request is
        // pending, so it is checked separately.
        if (_dialog2 != null && _dialog2.isShowing()) {
            _dialog2.dismiss();
        }
        super.onDestroy();
    }
}
