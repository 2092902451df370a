/*
 * Lets the user enter a takeover code and sends it to the registration server along with the
 * stored user key, the device's Android ID and the device model. onCreate must run first: it reads
 * the key from the users table, the server base URL from shared preferences, and prepares the
 * progress dialog that the click handler reuses. If the JSON reply says "OK", every users row gets
 * reg_flg "2" and the app restarts at TopMainActivity. Any other result shows a toast, and a
 * network or JSON failure sends the user to ErrorActivity. Back, by key or by button, returns to
 * InitialActivity.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistCodeActivity extends AppCompatActivity {
    private ProgressDialog _dialog;
    //画面
    String j_result1 = "";
    /**
     * Holds the code typed at the moment "next" is pressed; it is overwritten on each click before
     * the request is built.
     */
    String _code = "";
    String aID = "";
    String bModel = "";
    String _result = "";

    /**
     * Filled from the users table in onCreate and posted as "key"; it stays empty if the table has
     * no rows.
     */
    String _key = "";

    /**
     * Base URL, to which the script name is appended; with the default "" the post goes to the
     * bare name "Start_TakeOverCode.php".
     */
    String _url = "";//外部から取得

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist_code);

        classData _classData = new classData(getApplicationContext());
        SQLiteDatabase _db = _classData.getReadableDatabase();
        String[] col = { "userkey" };
        // Every row is read and the loop overwrites _key on each one, so the userkey of the last
        // row returned is the one sent.
        Cursor c = _db.query("users", col, null, null, null, null, null);
        boolean next = c.moveToFirst();
        while ( next ) {
            _key = c.getString( 0 );
            next = c.moveToNext();
        }
        c.close();
        _db.close();

        // 外部から取得
        SharedPreferences data2 = getSharedPreferences("_setting_share", Context.MODE_PRIVATE);
        _url = data2.getString("url_1", "");//登録センターURL

        // ダイアログを準備する
        _dialog = new ProgressDialog(this);
        _dialog.setIndeterminate(true);
        _dialog.setMessage("確認中");

        //次へ
        ImageButton b = findViewById(R.id.code_2);
        b.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                EditText _edit = findViewById(R.id.code_1);
                _code = _edit.getText().toString();

                // Only the exact empty string is rejected here, so the code is checked before any
                // network call; input made only of spaces still goes to the server.
                if(_code.equals("")){
                    //未入力
                    AlertDialog dlg = new AlertDialog.Builder(RegistCodeActivity.this)
                            .setTitle("登録エラー")
                            .setMessage("コードを入力して下さい。")
                            .setPositiveButton("OK", null)
                            .create();
                    dlg.show();
                    return;
                }

                // ダイアログ表示
                _dialog.show();

                //HTTP通信
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();

                //ユーザーキー
                params.put("key", _key);

                //コード
                params.put("code", _code);

                //IDの取得
                aID = Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID);
                // An empty ANDROID_ID is replaced by "-", so the server always receives a
                // non-empty value.
                if(aID.equals("")) aID = "-";
                params.put("androidid", aID);

                //機種の取得
                Field[] declaredFields = android.os.Build.class.getDeclaredFields();
                for(Field field : declaredFields){
                    field.setAccessible(true);
                    try{ //Build.MODEL
                        if(field.getName().equals("MODEL")){
                            if(!field.get(null).equals("")) bModel = field.get(null).toString();
                        }
                    }catch(Exception e){
                    }
                }
                // Falls back to "-" when no model was found, matching the Android ID fallback
                // above.
                if(bModel.equals("")) bModel = "-";
                params.put("buildmodel", bModel);

                client.post(_url+"Start_TakeOverCode.php", params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        //通信正常
                        try {//応答：UTF-8
                            // Java guarantees UTF-8 support, so the catch should not run; if it
                            // did, the empty string would fail JSON parsing below and lead to the
                            // error screen.
                            j_result1 = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            //エラー
                            j_result1 = "";
                        }

                        try {
                            JSONObject j_data = new JSONObject(j_result1);
                            // getString throws JSONException when exe_result1 is missing, so a
                            // missing key is handled exactly like malformed JSON.
                            _result = j_data.getString("exe_result1");

                            if(_result.equals("OK")){

                                //DB登録
                                classData _classData = new classData(getApplicationContext());
                                SQLiteDatabase _db = _classData.getWritableDatabase();

                                try {

                                    ContentValues values1 = new ContentValues();
                                    values1.put("reg_flg", "2");//引継ぎ済み
                                    // Because the where clause is empty, the update applies to
                                    // every row of users. The finally block closes the database
                                    // even if the update throws.
                                    _db.update("users",values1,"", new String[]{});

                                } finally {
                                    _db.close();
                                }

                                Intent intent = new Intent(getApplication(), TopMainActivity.class);
                                // CLEAR_TOP with NEW_TASK plus finish() keeps this screen from
                                // staying on the back stack.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();

                            }else{
                                Toast.makeText(RegistCodeActivity.this, "失敗しました。", Toast.LENGTH_SHORT).show();
                            }

                            // Runs on both the OK and non-OK branches, so the dialog is closed
                            // whether the user leaves or stays to retry.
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
            }
        });

        //戻る
        ImageButton d = findViewById(R.id.back);
        d.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplication(), InitialActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.in_2, R.anim.out_2);

            }
        });
    }

    /**
     * Redirects Back to InitialActivity with the same animation as the back button. All other keys
     * get the default handling.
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
