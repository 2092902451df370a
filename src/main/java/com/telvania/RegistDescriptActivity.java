/*
 * Fetches two HTML fragments from the registration server as soon as the screen opens and shows
 * them in two WebViews. The user can move on to RegistNewActivity only after ticking the checkbox.
 * The reply must be JSON with app_data1 and app_data2; a missing key, bad JSON or a network
 * failure each send the user to ErrorActivity. Back returns to InitialActivity.
 */
package com.telvania;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistDescriptActivity extends AppCompatActivity {
    private ProgressDialog _dialog;
    //画面
    String j_result1 = "";//JSON取出し用

    /**
     * HTML for the first WebView (descript_1), taken from app_data1 in the reply.
     */
    String _data1 = "";
    /**
     * HTML for the second WebView (descript_2), taken from app_data2.
     */
    String _data2 = "";

    String _url = "";//登録センターURL

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist_descript);

        // 外部から取得
        SharedPreferences data2 = getSharedPreferences("_setting_share", Context.MODE_PRIVATE);
        _url = data2.getString("url_1", "");//登録センターURL

        // ダイアログを準備する
        _dialog = new ProgressDialog(this);
        _dialog.setIndeterminate(true);
        _dialog.setMessage("読み込み中");

        // The request is sent from onCreate itself, so the server is contacted each time the
        // activity is created. The dialog is shown before the post and is dismissed on every
        // outcome.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        _dialog.show();

        // The post carries an empty parameter set; only the script name appended to the base URL
        // selects what is returned.
        client.post(_url+"Scene_RegIndividual.php", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                //通信正常
                try {//応答：UTF-8
                    j_result1 = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    //エラー
                    j_result1 = "";
                }

                try {
                    // The views are loaded only after both keys parse, so a reply missing either
                    // key fills neither view and goes to the error screen.
                    JSONObject j_data = new JSONObject(j_result1);
                    _data1 = j_data.getString("app_data1");
                    _data2 = j_data.getString("app_data2");

                    //-------------------------------------------
                    //描画
                    //-------------------------------------------
                    WebView webView = findViewById(R.id.descript_1);
                    // Both the base URL and the history URL are null; the HTML is rendered as
                    // text/html in utf-8 exactly as received.
                    webView.loadDataWithBaseURL(null, _data1, "text/html", "utf-8", null);

                    WebView webView2 = findViewById(R.id.descript_2);
                    webView2.loadDataWithBaseURL(null, _data2, "text/html", "utf-8", null);

                    _dialog.dismiss();

                } catch (JSONException e) {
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
                // エラー画面
                Intent intent = new Intent(getApplication(), ErrorActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                finish();

            }
        });

        //次へ
        ImageButton d = findViewById(R.id.descript_4);
        d.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // The box is checked only at the moment of the click. If it is unticked, an alert
                // is shown and the user stays here.
                CheckBox _check = findViewById(R.id.descript_3);
                if(_check.isChecked()){
                    Intent intent = new Intent(getApplication(), RegistNewActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();

                }else{
                    AlertDialog dlg = new AlertDialog.Builder(RegistDescriptActivity.this)
                            .setTitle("エラー")
                            .setMessage("利用規約、プライバシーポリシーに同意して下さい。")
                            .setPositiveButton("OK", null)
                            .create();
                    dlg.show();
                    return;
                }

            }
        });

    }

    /**
     * Back goes to InitialActivity with the slide animation instead of the default behaviour.
     * Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent(getApplication(), InitialActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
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
        super.onDestroy();
    }
}
