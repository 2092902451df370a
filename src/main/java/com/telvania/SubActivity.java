/*
 * Fetches the account's notice for the stored userkey from Scene_Sub.php and shows it in a
 * WebView. onCreate reads the last userkey from the users table and the base URL from preferences,
 * shows a progress dialog and posts the key. A reply with app_data1 is wrapped in html and body
 * elements and loaded. A failed request, or a reply that is not a JSON object with app_data1,
 * dismisses the dialog and replaces the screen with ErrorActivity.
 */
package com.telvania;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shown instead of my page when Scene_MyPage's app_data1 is not "0": the account's notice HTML.
 */
public class SubActivity extends AppCompatActivity {
    /**
     * Shown before the request starts and dismissed on every reply path, or in onDestroy if the
     * screen closes first.
     */
    private ProgressDialog _dialog;
    String j_result1 = "";

    String _key = "";
    String _url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub);

        classData hlpr = new classData(getApplicationContext());
        SQLiteDatabase db = hlpr.getReadableDatabase();
        Cursor csr = db.query("users", new String[]{"userkey"}, null, null, null, null, null);
        // 最後の行のuserkeyを使う
        for (boolean isEof = csr.moveToFirst(); isEof; isEof = csr.moveToNext()) {
            _key = csr.getString(0);
        }
        csr.close();
        db.close();

        SharedPreferences data1 = getSharedPreferences("_setting_share", MODE_PRIVATE);
        _url = data1.getString("url_1", "");

        _dialog = new ProgressDialog(this);
        _dialog.setIndeterminate(true);
        _dialog.setMessage("データ取得中");
        _dialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("key", _key);
        client.post(_url + "Scene_Sub.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    j_result1 = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    j_result1 = "";
                }

                try {
                    JSONObject content = new JSONObject(j_result1);
                    // The fragment is inserted unescaped, so markup in app_data1 is rendered; for
                    // example "<p>Hi</p>" becomes "<html><body><p>Hi</p></body></html>".
                    String _body = "<html><body>" + content.getString("app_data1") + "</body></html>";

                    WebView wV = findViewById(R.id.sub_1);
                    // With a null base URL the page has no server origin, so relative links or
                    // image paths in the HTML have nothing to resolve against.
                    wV.loadDataWithBaseURL(null, _body, "text/html", "utf-8", null);

                    _dialog.dismiss();

                } catch (JSONException e) {
                    // A missing or unparsable app_data1 lands here, including the empty string
                    // left by a decoding failure.
                    _dialog.dismiss();
                    Intent intent1 = new Intent(getApplication(), ErrorActivity.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent1);
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Any failed request ends on the error screen; this screen is finished, not left
                // open for a retry.
                _dialog.dismiss();
                Intent intent2 = new Intent(getApplication(), ErrorActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent2);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A progress dialog still showing goes with the screen.
        if (_dialog != null && _dialog.isShowing()) {
            _dialog.dismiss();
        }
        super.onDestroy();
    }
}
