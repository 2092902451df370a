/*
 * Runs the screen for withdrawing membership. onCreate reads the stored member key from the local
 * users table and the server base URL from shared preferences. It then posts the key to the
 * unread-count endpoint to fill the footer badge while a loading dialog is shown. The withdraw
 * button posts the key to the withdrawal endpoint. On "OK" it sets reg_flg to "1" in the local
 * table and opens TopMainActivity with type "end"; on any other reply it shows a retry alert.
 * Network failures and unparseable replies lead to ErrorActivity.
 */
package com.telvania;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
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

public class WithdrawalActivity extends AppCompatActivity {
    /**
     * Raw response bodies of the two requests, kept as fields so the anonymous callbacks can
     * assign them.
     */
    String j_result1 = "";
    String j_result2 = "";
    /**
     * Unread count exactly as the server sent it, as a string.
     */
    String unread_cnt = "";

    /**
     * _key is the member key, empty until onCreate reads it. _url is the base URL, and endpoint
     * file names are appended to it directly, so the stored value must already end with a path
     * separator.
     */
    String _key = "";
    String _url = "";
    /**
     * Both dialogs are fields so that the callbacks and onDestroy can dismiss them. _dialog covers
     * the withdrawal request and _dialog2 the initial fetch.
     */
    private ProgressDialog _dialog;
    private ProgressDialog _dialog2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawal);

        classData hlp = new classData(getApplicationContext());


        // 会員Noを取得
        SQLiteDatabase select_db = hlp.getReadableDatabase();
        // The query has no filter and the loop keeps overwriting _key, so with several rows the
        // last row's userkey wins. With no rows, _key stays "".
        Cursor c = select_db.query("users", new String[]{"userkey"}, null, null, null, null, null);
        boolean isEof = c.moveToFirst();
        while (isEof) {
            _key = c.getString(0);
            isEof = c.moveToNext();
        }
        c.close();
        select_db.close();

        // urlを取得
        SharedPreferences pref;
        pref = getSharedPreferences("_setting_share", MODE_PRIVATE);
        // With no stored "url_1", _url is "" and each request address is just the endpoint name.
        _url = pref.getString("url_1", "");

        _dialog = new ProgressDialog(this);
        _dialog.setIndeterminate(true);
        _dialog.setMessage("処理中");

        _dialog2 = new ProgressDialog(this);
        _dialog2.setIndeterminate(true);
        _dialog2.setMessage("データ取得中");
        // Shown before the request starts. Every callback path below dismisses it.
        _dialog2.show();


        AsyncHttpClient client;
        RequestParams params;
        client = new AsyncHttpClient();
        params = new RequestParams();
        params.put("key", _key);

        String url = _url + "Scene_UnreadCount.php";
        // The handler is created on the main thread, so the library delivers its callbacks there,
        // and they can update views and dialogs directly.
        client.post(url, params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] content) {
                try {
                    // The body is decoded as UTF-8. If the catch leaves an empty string, JSON
                    // parsing then fails and the flow moves to ErrorActivity.
                    j_result1 = new String(content, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    j_result1 = "";
                }
                try {
                    JSONObject jsonparam = new JSONObject(j_result1);
                    // getString throws JSONException when "app_data1" is absent, which also routes
                    // to ErrorActivity.
                    unread_cnt = jsonparam.getString("app_data1");

                    // 未読件数
                    TextView txt_r = findViewById(R.id.foot_talk_count);
                    // Only the exact string "0" hides the badge. Any other value is shown as sent:
                    // for example, "12" shows 12.
                    if (unread_cnt.equals("0")) {
                        txt_r.setText("");
                        txt_r.setVisibility(View.GONE);
                    } else {
                        txt_r.setText(unread_cnt);
                        txt_r.setVisibility(View.VISIBLE);
                    }
                    _dialog2.dismiss();

                } catch (JSONException e) {
                    _dialog2.dismiss();
                    Intent intent = new Intent(getApplication(), ErrorActivity.class);
                    // CLEAR_TOP closes any activities above an existing ErrorActivity in the task,
                    // and finish removes this screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }

            // Reached for non-2xx responses and for connection errors alike.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] content, Throwable error) {
                _dialog2.dismiss();
                Intent intent = new Intent(getApplication(), ErrorActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        // 戻る
        ImageButton b_1 = findViewById(R.id.with_1);
        // Unlike the header back button, this one opens MenuActivity and closes this screen.
        b_1.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplication(), MenuActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        // 退会する
        ImageButton b_2 = findViewById(R.id.with_2);
        b_2.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                // Shown before posting. Each of the three outcomes (OK, other result, error)
                // dismisses it.
                _dialog.show();

                AsyncHttpClient client;
                RequestParams params;
                client = new AsyncHttpClient();
                params = new RequestParams();
                // Sends the same key as the unread-count request, which is "" if the users table
                // held no row.
                params.put("key", _key);

                String url = _url + "Run_Withdrawal.php";
                client.post(url, params, new AsyncHttpResponseHandler() {
                    public void onSuccess(int statusCode, Header[] headers, byte[] content) {
                        try {
                            j_result2 = new String(content, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            j_result2 = "";
                        }
                        try {
                            JSONObject jsonparam = new JSONObject(j_result2);
                            String result = jsonparam.getString("exe_result1");
                            // Only the exact string "OK" counts as success, so any other value
                            // leads to the retry alert.
                            if (result.equals("OK")) {

                                classData hlp = new classData(getApplicationContext());
                                SQLiteDatabase dbw = hlp.getWritableDatabase();

                                ContentValues cv = new ContentValues();
                                // "1" is the same reg_flg value that classData gives the seeded
                                // row, so withdrawal puts the flag back to its initial value.
                                cv.put("reg_flg", "1");
                                try {
                                    // An empty where clause with no arguments updates every row of
                                    // users, not just the current member's row.
                                    dbw.update("users", cv, "", new String[] {});
                                } finally {
                                    // The finally block closes the database even if the update
                                    // throws.
                                    dbw.close();
                                }


                                _dialog.dismiss();

                                Intent intent = new Intent(getApplication(), TopMainActivity.class);
                                intent.putExtra("type", "end");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();

                            } else {
                                // The user stays on this screen and can press withdraw again. The
                                // alert's OK button has no listener, so it only closes the alert.
                                _dialog.dismiss();
                                AlertDialog.Builder b = new AlertDialog.Builder(WithdrawalActivity.this);
                                b.setTitle("エラー");
                                b.setMessage("失敗しました。再度やり直して下さい。");
                                b.setPositiveButton("OK", null);
                                AlertDialog al = b.create();
                                al.show();
                            }
                        } catch (JSONException e) {
                            // Reached when the reply is not JSON or lacks "exe_result1".
                            _dialog.dismiss();
                            Intent intent = new Intent(getApplication(), ErrorActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] content, Throwable error) {
                        _dialog.dismiss();
                        Intent intent = new Intent(getApplication(), ErrorActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });


        // 戻る
        ImageButton b_5 = findViewById(R.id.back);
        // This back button only closes the screen. It is unlike b_1, which starts MenuActivity.
        b_5.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                finish();
                // Called right after finish, so the in_2 and out_2 animations apply to this
                // closing transition.
                overridePendingTransition(R.anim.in_2, R.anim.out_2);
            }
        });

        // フッター マイページ
        ImageButton ib_1 = this.findViewById(R.id.foot_mypage);
        // Each footer button starts its target with NEW_TASK and CLEAR_TOP, then finishes this
        // screen so it is not left on the back stack.
        ib_1.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplication(), TopMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        // フッター 探す
        ImageButton ib_2 = this.findViewById(R.id.foot_search);
        ib_2.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplication(), AreaActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        // フッター トーク
        ImageButton ib_3 = this.findViewById(R.id.foot_talk);
        ib_3.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplication(), TalkUserActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        // フッター 入金案内
        ImageButton ib_4 = this.findViewById(R.id.foot_addpt);
        ib_4.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplication(), PointAddActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * The hardware back key behaves like the header back button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // 戻るボタン処理
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.in_2, R.anim.out_2);
            // Returning false without calling super skips the default back handling, since the
            // activity is already finishing.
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
