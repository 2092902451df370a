/*
 * Shows a yes/no screen. On Yes, it posts the stored user key, the Android ID and the device model
 * to Start_WithdrawalRelease.php under the configured base URL. onCreate reads the key and the URL
 * once; the Yes handler builds the request, and the response handler reacts to the JSON field
 * exe_result1. If it is "OK", every users row gets reg_flg "2" and the app restarts at
 * TopMainActivity. Otherwise an alert is shown and the user can try again. Network and JSON
 * failures lead to ErrorActivity, while No and Back just finish this screen.
 */
package com.telvania;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseActivity extends AppCompatActivity {
    private ProgressDialog _dialog;
    //画面
    String j_result1 = "";
    String aID = "";
    String bModel = "";
    String _result = "";

    String _key = "";
    /**
     * Base URL from shared preferences. With the default "" the post goes to the bare script name.
     */
    String _url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_release);

        classData _classData = new classData(getApplicationContext());
        SQLiteDatabase _db = _classData.getReadableDatabase();
        String[] col = { "userkey" };
        // All rows are scanned and _key ends up holding the last row's userkey, or "" when the
        // table is empty.
        Cursor c = _db.query("users", col, null, null, null, null, null);
        boolean next = c.moveToFirst();
        while ( next ) {
            _key = c.getString( 0 );
            next = c.moveToNext();
        }
        c.close();
        _db.close();

        // 外部から取得
        SharedPreferences data = getSharedPreferences("_setting_share", Context.MODE_PRIVATE);
        _url = data.getString("url_1", "");//登録センターURL

        // ダイアログを準備する
        _dialog = new ProgressDialog(this);
        _dialog.setIndeterminate(true);
        _dialog.setMessage("処理中");

        //Yes
        ImageButton b = findViewById(R.id.release_1);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shown before the request is built; each branch of the response handler dismisses
                // it.
                _dialog.show();

                //HTTP通信
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();

                //ユーザーキー
                params.put("key", _key);

                //IDの取得
                aID = Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID);
                // An empty ANDROID_ID becomes "-" so the parameter is never blank.
                if(aID.equals("")) aID = "-";
                params.put("androidid", aID);

                //機種の取得
                Field[] declaredFields = android.os.Build.class.getDeclaredFields();
                // Finds Build.MODEL by reflection, and any exception during the read is swallowed.
                // bModel keeps its value between clicks, so a retry resends the model found
                // earlier.
                for(Field field : declaredFields){
                    field.setAccessible(true);
                    try{ //Build.MODEL
                        if(field.getName().equals("MODEL")){
                            if(!field.get(null).equals("")) bModel = field.get(null).toString();
                        }
                    }catch(Exception e){
                    }
                }
                // Falls back to "-" when no model was read.
                if(bModel.equals("")) bModel = "-";
                params.put("buildmodel", bModel);

                client.post(_url+"Start_WithdrawalRelease.php", params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        //通信正常
                        try {//応答：UTF-8
                            // UTF-8 is always available in Java; the fallback empty string would
                            // fail parsing and lead to the error screen.
                            j_result1 = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            //エラー
                            j_result1 = "";
                        }

                        try {
                            JSONObject j_data = new JSONObject(j_result1);
                            // If exe_result1 is absent, a JSONException is thrown and handled the
                            // same way as malformed JSON.
                            _result = j_data.getString("exe_result1");

                            if(_result.equals("OK")){

                                //DB登録
                                classData _classData = new classData(getApplicationContext());
                                SQLiteDatabase _db = _classData.getWritableDatabase();

                                try {

                                    ContentValues values1 = new ContentValues();
                                    values1.put("reg_flg", "2");
                                    // The empty where clause makes this update touch every users
                                    // row. The database is closed in finally even if the update
                                    // fails.
                                    _db.update("users",values1,"", new String[]{});

                                } finally {
                                    _db.close();
                                }

                                //ダイアログの破棄
                                _dialog.dismiss();

                                //画面遷移
                                Intent intent = new Intent(getApplication(), TopMainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();


                            }else{

                                // Dismissed before the alert so the alert is not left behind the
                                // spinner. The user stays on this screen and can press Yes again.
                                _dialog.dismiss();

                                AlertDialog dlg = new AlertDialog.Builder(ReleaseActivity.this)
                                        .setTitle("エラー")
                                        .setMessage("失敗しました。再度やり直して下さい。")
                                        .setPositiveButton("OK", null)
                                        .create();
                                dlg.show();

                            }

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

            }
        });

        //NO
        ImageButton d = findViewById(R.id.release_2);
        d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No only finishes this activity and returns to whatever is beneath it, with no
                // explicit target screen.
                finish();
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // Back also just finishes, adding the slide animation, rather than opening
                // InitialActivity as the registration screens do. Other keys fall through to the
                // default handling.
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
