/*
 * Registers a new member from a nickname and three spinners. onCreate reads the stored userkey
 * from the local users table and the server base URL from shared preferences, then builds the
 * spinners from FormActivity's display arrays. The register button checks the nickname, shows a
 * progress dialog and posts the key, the name and the API codes for the selected items to
 * Start_RegIndividual.php. An "OK" in exe_result1 marks the local user as registered and moves to
 * TopMainActivity. Any other value shows an alert and leaves the form up for another try, while a
 * network failure or an unreadable reply goes to ErrorActivity.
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
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * New registration: nickname, sex, age and area. On an "OK" from the server it sets reg_flg "2"
 * and opens TopMainActivity.
 */
public class RegistNewActivity extends AppCompatActivity {
    /**
     * Created in onCreate and shown only while the registration request is in flight; every reply
     * path dismisses it, and onDestroy dismisses it if the screen goes first.
     */
    private ProgressDialog _dialog;
    //画面
    String j_result1 = "";
    String _name = "";
    String _result = "";

    /**
     * The userkey sent as "key"; it stays empty if the users table has no rows.
     */
    String _key = "";

    /**
     * The base of the request URL; the script name is appended to it when posting.
     */
    String _url = "";//外部から取得

    Spinner regist_2;
    Spinner regist_3;
    Spinner regist_4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist_new);

        classData _classData = new classData(getApplicationContext());
        SQLiteDatabase _db = _classData.getReadableDatabase();
        String[] col = { "userkey" };
        // 最後の行のuserkeyを使う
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
        _dialog.setMessage("データ登録中");

        // 性別・年齢は検索画面の配列から先頭の「全て」を除いて使う。地域はそのまま
        regist_2 = findViewById(R.id.regist_2);
        // copyOfRange from index 1 drops entry 0, so spinner position p shows data_sex[p + 1]; for
        // example, position 0 shows the array's second entry.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.setting_spiner,
                Arrays.copyOfRange(FormActivity.data_sex, 1, FormActivity.data_sex.length));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        regist_2.setAdapter(adapter);

        regist_3 = findViewById(R.id.regist_3);
        adapter = new ArrayAdapter<String>(this, R.layout.setting_spiner,
                Arrays.copyOfRange(FormActivity.data_age, 1, FormActivity.data_age.length));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        regist_3.setAdapter(adapter);

        regist_4 = findViewById(R.id.regist_4);
        // The area spinner keeps the whole array, so its position indexes api_pref directly, with
        // no offset.
        adapter = new ArrayAdapter<String>(this, R.layout.setting_spiner, FormActivity.data_pref);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        regist_4.setAdapter(adapter);

        //登録
        ImageButton b = findViewById(R.id.regist_5);
        b.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                EditText _edit = findViewById(R.id.regist_1);
                _name = _edit.getText().toString();

                // Only an exactly empty string is refused; a nickname made of spaces is sent as
                // typed.
                if(_name.equals("")){
                    //未入力
                    AlertDialog dlg = new AlertDialog.Builder(RegistNewActivity.this)
                            .setTitle("登録エラー")
                            .setMessage("ニックネームを入力して下さい。")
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
                params.put("key", _key);
                params.put("name", _name);
                // 性別・年齢のスピナーは「全て」を除いているので位置を1つずらす
                params.put("sex", FormActivity.api_sex[regist_2.getSelectedItemPosition() + 1]);
                params.put("age", FormActivity.api_age[regist_3.getSelectedItemPosition() + 1]);
                params.put("area", FormActivity.api_pref[regist_4.getSelectedItemPosition()]);

                // The handler runs after the request completes; until then the form stays on
                // screen under the progress dialog.
                client.post(_url+"Start_RegIndividual.php", params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        //通信正常
                        try {//応答：UTF-8
                            // If decoding fails, the empty string makes the JSONObject constructor
                            // below throw, which leads to the error screen.
                            j_result1 = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            //エラー
                            j_result1 = "";
                        }

                        try {
                            JSONObject j_data = new JSONObject(j_result1);
                            // getString throws JSONException when exe_result1 is absent, so a
                            // reply without it also ends on ErrorActivity.
                            _result = j_data.getString("exe_result1");

                            if(_result.equals("OK")){

                                //DB登録
                                classData _classData = new classData(getApplicationContext());
                                SQLiteDatabase _db = _classData.getWritableDatabase();

                                try {

                                    ContentValues values1 = new ContentValues();
                                    values1.put("reg_flg", "2");//登録済み
                                    // An empty where clause with no arguments updates every row of
                                    // users, so all stored rows get reg_flg "2".
                                    _db.update("users",values1,"", new String[]{});

                                } finally {
                                    _db.close();
                                }

                                Intent intent = new Intent(getApplication(), TopMainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                // Finishing removes the registration form, so going back from the
                                // top screen does not return to it.
                                finish();

                            }else{
                                AlertDialog dlg = new AlertDialog.Builder(RegistNewActivity.this)
                                        .setTitle("エラー")
                                        .setMessage("失敗しました。再度やり直して下さい。")
                                        .setPositiveButton("OK", null)
                                        .create();
                                dlg.show();
                            }

                            // Runs on both the OK and non-OK paths, on the first after finish();
                            // the non-OK path keeps the screen up for a retry.
                            _dialog.dismiss();

                        } catch (JSONException e) {
                            // Dismissed before leaving so the dialog does not outlive the screen.
                            _dialog.dismiss();

                            Intent intent = new Intent(getApplication(), ErrorActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Any failed request, whatever its status code, leaves this screen for
                        // ErrorActivity, and the entered data is not kept.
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
