/*
 * Asks the server for a point-add page and shows it in a WebView. On open, it reads the stored
 * user key and the intent's code, makes a fresh random token, and posts all three while a progress
 * dialog spins. The reply either closes the screen ("NG"), opens the error screen (network failure
 * or bad JSON), or names a page that loads with the key and token. The reply also sets the
 * unread-talk badge in the footer, whose buttons open the other main screens.
 */
package com.telvania;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class PointAddViewActivity extends AppCompatActivity {
    private ProgressDialog _dialog;
    /**
     * These fields are filled in onCreate and read by the response handler. The same token in
     * _rand is sent as "random" and later added to the page URL as "check".
     */
    String j_result1 = "", unread_cnt = "", _result = "", _key = "", _url = "", _code = "",_rand = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_add_view);
        
        // ランダムキー
        _code = getIntent().getStringExtra("code");
        // A null code gets through; only an empty code closes the screen before any database or
        // network work.
        if(_code != null){
            if(_code.equals("")){
                finish();
                return;
            }
        }
        // getKeyString(20) picks 20 characters, each drawn with SecureRandom from 62 letters and
        // digits, so every opening of the screen sends a new token.
        _rand = getKeyString(20);

        // 内部DB接続
        classData hlpr = new classData(this.getApplicationContext());
        SQLiteDatabase db = hlpr.getReadableDatabase();
        String wk_sql;
        Cursor cursor ;
        String[] fld2 = {"userkey"};
        boolean eor2;

        // ユーザー情報切出し
        wk_sql = "users";
        // The query reads every row of users, and the loop keeps the userkey of the last row. An
        // empty table leaves _key as "".
        cursor = db.query(wk_sql, fld2, null, null, null, null, null);
        eor2 = cursor.moveToFirst();
        while(eor2){
            _key = cursor.getString(0);
            eor2 = cursor.moveToNext();
        }
        cursor.close();
        db.close();

        // サーバーURL切出し
        SharedPreferences _setting = getSharedPreferences("_setting_share", MODE_PRIVATE);
        // With no saved setting, the URL prefix is "", and the script and page paths below are
        // used as they are.
        _url = _setting.getString("url_1", "");

        // プログレス画面始動
        _dialog = new ProgressDialog(PointAddViewActivity.this);
        // The spinner stays until one of the response handlers or onDestroy dismisses it.
        _dialog.setIndeterminate(true);
        _dialog.setMessage("データ取得中");
        _dialog.show();
        // サーバー
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // サーバーに送る値
        params.put("key", _key);
        params.put("code", _code);
        params.put("random", _rand);

        // サーバーに接続
        client.post(_url + "Run_PointAdd2.php", params, new AsyncHttpResponseHandler() {
            // 通信OK
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // 受け取ったBodyを文字列としてセット
                try {
                    // UTF-8 is always available, so the fallback rarely runs. If it does, the
                    // empty string fails JSON parsing and leads to the error screen.
                    j_result1 = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    j_result1 = "";
                }
                // 受け取ったJSONデータ解析
                try {
                    JSONObject json_obj = new JSONObject(j_result1);
                    // getString throws JSONException when a key is missing, so a reply without
                    // exe_result1 or app_data1 goes to the error screen too.
                    _result = json_obj.getString("exe_result1");
                    unread_cnt = json_obj.getString("app_data1");

                    // Any value other than "NG" is treated as a page path under _url. For example,
                    // "page.php" loads _url + "page.php?key=" + the user key + "&check=" + the
                    // token.
                    if (_result.equals("NG")) {
                        _dialog.dismiss();
                        finish();
                    } else {
                        _dialog.dismiss();
                        WebView webView1 = findViewById(R.id.point_1);
                        webView1.loadUrl(_url + _result + "?key=" + _key + "&check=" + _rand);
                        webView1.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                // URLs containing this path are handed to an outside app with
                                // ACTION_VIEW, and returning true keeps the WebView from loading
                                // them. Every other URL loads inside the WebView.
                                if (url.contains("sapay.net/sw/")) {
                                    view.getContext().startActivity(
                                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                    return true;
                                }
                                return false;
                            }
                        });
                        // javascrit suport
                        webView1.setWebChromeClient(new WebChromeClient());
                        WebSettings webSettings1 = webView1.getSettings();
                        // The server page needs JavaScript.
                        webSettings1.setJavaScriptEnabled(true);
                        // Get talk_count
                        TextView talk_count = findViewById(R.id.foot_talk_count);
                        // Only the exact string "0" hides the badge; any other value, even "",
                        // leaves it visible with that text.
                        if (unread_cnt.equals("0")) {
                            talk_count.setText("");
                            talk_count.setVisibility(View.GONE);
                        } else {
                            talk_count.setText(unread_cnt);
                            talk_count.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    _dialog.dismiss();
                    Intent i = new Intent(getApplication(), ErrorActivity.class);
                    // CLEAR_TOP drops the activities above an existing ErrorActivity in the task.
                    // finish then takes this screen away, so back does not return to a failed
                    // page.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    finish();
                }
            }
            // 通信NG
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network errors and non-2xx replies end up here. They use the same error path as
                // bad JSON.
                _dialog.dismiss();
                Intent i = new Intent(getApplication(), ErrorActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            }
        });

        // This handler runs before the reply arrives, so links keep loading inside the WebView
        // until the success handler replaces this client.
        WebView webView2 = findViewById(R.id.point_1);
        webView2.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        // Add button event
        ImageButton b1 = findViewById(R.id.back);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // The exit animation is set right after finish so that it applies to this screen
                // closing.
                overridePendingTransition(R.anim.in_2, R.anim.out_2);
            }
        });
        ImageButton b2 = findViewById(R.id.foot_mypage);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each footer button opens its screen with CLEAR_TOP, which reuses an instance
                // already in the task. Unlike the back button, it leaves this screen open.
                Intent i = new Intent(getApplication(), TopMainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
        ImageButton b3 = findViewById(R.id.foot_search);
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplication(), AreaActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
        ImageButton b4 = findViewById(R.id.foot_talk);
        b4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplication(), TalkUserActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
        // This footer button opens PointAddActivity as a separate screen.
        ImageButton b5 = findViewById(R.id.foot_addpt);
        b5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplication(), PointAddActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
    }

    /**
     * 文字列をランダムで作成（桁数は引数で指定）
     *
     * @return ランダムに作った文字列
     */
    public static String getKeyString(int count) {
        // 生成する文字に「該当の記号」を使う
        final String keySource = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

        // 乱数を作成
        SecureRandom rnd = new SecureRandom();
        // 生成する文字列のバッファ作成
        StringBuffer buf = new StringBuffer();
        // 生成
        for (int i = 0; i < count; i++)
            buf.append(keySource.charAt(rnd.nextInt(keySource.length())));
        // 作成した文字列
        return buf.toString();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The hardware back key closes the screen with the same animation as the on-screen
                // back button.
                finish();
                overridePendingTransition(R.anim.in_2, R.anim.out_2);
                // The event is already handled here, so super.onKeyDown is not called for back.
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // A progress dialog still showing goes with the screen.
        if (_dialog != null && _dialog.isShowing()) {
            // This covers a close while the request is still pending, when neither response
            // handler has dismissed the dialog yet.
            _dialog.dismiss();
        }
        super.onDestroy();
    }
}
