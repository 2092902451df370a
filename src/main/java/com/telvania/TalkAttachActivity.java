/*
 * Fetches and shows the image attached to one talk message. onCreate takes the message's no from
 * the intent extra, reads the userkey and the two base URLs from storage, and posts key and no to
 * Scene_TalkAttach.php under a progress dialog. talk_data1 in the reply is the image path, which
 * Picasso loads from under url_2. A failed request or a reply without talk_data1 goes to
 * ErrorActivity. The back button closes the screen with a slide animation.
 */
package com.telvania;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the image attached to one talk message (extra "no" = the message's no).
 */
public class TalkAttachActivity extends AppCompatActivity {
    private ProgressDialog _dialog;
    String j_result1 = "";

    /**
     * Taken from the intent extra "no"; it is null when the extra is missing.
     */
    String _no = "";
    String _image = "";

    String _key = "";
    String _url = "";
    /**
     * The base for image paths, separate from the API base in _url; the image URL is _url_2
     * followed directly by talk_data1, so base "X/" and path "a.jpg" load "X/a.jpg".
     */
    String _url_2 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_attach);

        _no = getIntent().getStringExtra("no");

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
        _url_2 = data1.getString("url_2", "");

        _dialog = new ProgressDialog(this);
        _dialog.setIndeterminate(true);
        _dialog.setMessage("データ取得中");
        _dialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("key", _key);
        params.put("no", _no);
        client.post(_url + "Scene_TalkAttach.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    j_result1 = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    j_result1 = "";
                }

                try {
                    JSONObject content = new JSONObject(j_result1);
                    // getString throws when talk_data1 is absent, which sends the screen to
                    // ErrorActivity.
                    _image = content.getString("talk_data1");

                    // "-" は添付画像なし
                    if (!_image.equals("-")) {
                        // Picasso loads asynchronously into attach_1, so the dialog below is
                        // dismissed once the load is queued, not when the image arrives.
                        Picasso.with(TalkAttachActivity.this)
                                .load(_url_2 + _image)
                                .into((ImageView) findViewById(R.id.attach_1));
                    }

                    // Also reached for "-", which leaves attach_1 as the layout defines it.
                    _dialog.dismiss();

                } catch (JSONException e) {
                    _dialog.dismiss();
                    Intent intent1 = new Intent(getApplication(), ErrorActivity.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent1);
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Any failed request ends on the error screen; this screen is finished rather than
                // kept open for a retry.
                _dialog.dismiss();
                Intent intent2 = new Intent(getApplication(), ErrorActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent2);
                finish();
            }
        });

        // 戻る
        ImageButton b1 = findViewById(R.id.back);
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                // Runs after finish() so the slide animation applies to this screen closing.
                overridePendingTransition(R.anim.in_2, R.anim.out_2);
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
