/*
 * Decides at launch which screen the app opens, using the network state, a configuration reply
 * from the server and a user key stored in a local database. onCreate checks connectivity, then
 * posts to a configuration endpoint; the JSON reply supplies a maintenance flag and three base
 * URLs, which are saved to the "_setting_share" preferences. The users table is then read for a
 * stored key and registration flag. With no key, a key request and then a registration check run
 * as chained asynchronous posts; with a key, the registration check runs directly unless the flag
 * already reads "2". Every branch ends by starting one of the Error, Maintenance, Release, TopMain
 * or Initial activities and finishing this one, and the instance fields carry values between the
 * nested callbacks.
 */
package com.telvania;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no layout of its own, since onCreate never calls setContentView; the activity lives only
 * until one of its branches starts the next screen and calls finish().
 */
public class MainActivity extends AppCompatActivity {

    // 変数 -------------------------------------------------------------------------------------------
    ConnectivityManager connectivity;
    /**
     * Snapshot of the active network, taken once in onCreate; it is not refreshed while the
     * requests are running.
     */
    NetworkInfo net_info;
    /**
     * j_result1 to j_result4 each hold one decoded response body, in order: the configuration
     * reply, the key reply, and the registration check from each of its two call sites.
     */
    String j_result1 = "";
    String j_result2 = "";
    String j_result3 = "";
    String j_result4 = "";
    /**
     * Maintenance flag from the configuration reply. An empty value leads to ErrorActivity, "2"
     * leads to MaintenanceActivity, and any other value lets startup continue.
     */
    String _mente = "";
    /**
     * _data1 to _data3 are saved as url_1 to url_3. _data1 is also the prefix that
     * "Start_Key1.php" and "Start_Key2.php" are appended to with no separator, so it must already
     * end with the path delimiter. _data4 is kept only as the maintenance notice text.
     */
    String _data1 = "";
    String _data2 = "";
    String _data3 = "";
    String _data4 = "";
    /**
     * Device identifiers sent with the registration check; each is replaced by "-" when empty, so
     * the server never receives an empty value for them.
     */
    String androidId = "";
    String buildModel = "";
    /**
     * Holds exe_result2 from the registration check; only "REG1" and "REG2" are recognised, and
     * every other value counts as unexpected.
     */
    String _result = "";
    /**
     * Stored user key and registration flag read from the users table. Both start empty, so an
     * empty table leaves _key empty and triggers the key request. Later, _key is overwritten by
     * the key the server issues.
     */
    String _key = "";
    String _reg = "";


    // onCreate ----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ネット接続断
        connectivity = (ConnectivityManager)getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        net_info = connectivity.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network. Both this case and a
        // network that exists but is not connected go to ErrorActivity before any request is sent.
        if(net_info == null){
            // Every exit follows this pattern: start the next screen, call finish(), then return.
            // finish() only schedules the end of the activity, so without the return the code
            // below would still run and send the request.
            Intent intent =  new Intent(getApplication(), ErrorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        // A network that is still connecting or has dropped takes the same error path as having no
        // network at all.
        if(!net_info.isConnected()){
            Intent intent =  new Intent(getApplication(), ErrorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        // WEBへ接続(メンテナンストチェック)
        AsyncHttpClient client = new AsyncHttpClient();
        // The configuration request carries no parameters.
        RequestParams params = new RequestParams();

        // post returns at once, so onCreate ends before any branch is chosen. All later decisions
        // run inside these callbacks.
        client.post("https://api.app.example/api/4/Set_AppData.php", params,
                new AsyncHttpResponseHandler() {
                    // 成功
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // サーバーから返ってきたJSON文字列
                        try {
                            // Decoded as UTF-8. The empty fallback makes new JSONObject throw,
                            // which lands in the outer catch and opens ErrorActivity.
                            j_result1 = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            j_result1 = "";
                        }

                        // getString throws JSONException when a key is missing, so a reply that
                        // lacks any of the five fields, or is not a JSON object, goes to
                        // ErrorActivity before anything is saved.
                        try {
                            // JSONファイル用意
                            JSONObject jObject_1 = new JSONObject(j_result1);

                            // 各変数取り込む -----------------------------------------------------------
                            _mente = jObject_1.getString("mente_flg");
                            _data1 = jObject_1.getString("app_data1");
                            _data2 = jObject_1.getString("app_data2");
                            _data3 = jObject_1.getString("app_data3");
                            _data4 = jObject_1.getString("app_data4");            //mente


                            // メンテナンスチェック　・・・JAVAでチェック
                            if (_mente.equals("")) {
                                // An empty mente_flg is treated as a broken configuration, not as
                                // a normal state.
                                Intent intent =  new Intent(getApplication(), ErrorActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                                return;

                            } else {

                                // 設定値を保存 ===========================================================================
                                SharedPreferences pref = getSharedPreferences("_setting_share", MODE_PRIVATE);
                                // Both later branches write to the same "_setting_share" file that
                                // MaintenanceActivity reads.
                                SharedPreferences.Editor editor = pref.edit();

                                // Maintenance mode saves only the notice text, not the URLs or the
                                // start flag, and leaves before the users table is read.
                                if (_mente.equals("2")){
                                    // メンテナンス中の処理
                                    editor.putString("mente", _data4);
                                    // apply() writes to disk asynchronously but updates the
                                    // in-memory preferences at once, so MaintenanceActivity can
                                    // read the notice right after it starts.
                                    editor.apply();

                                    // メンテナンス画面へ
                                    Intent intent =  new Intent(getApplication(), MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                    return;
                                }


                                // --------------------------------------------------------------------
                                editor.putString("url_1", _data1);
                                // The URLs are saved before any key handling, so they are stored
                                // whichever screen is finally opened, including ErrorActivity.
                                editor.putString("url_2", _data2);
                                editor.putString("url_3", _data3);

                                // start is set to "on" on every launch that gets past the
                                // maintenance check.
                                editor.putString("start", "on");
                                editor.apply();
                                //===========================================================================　save

                                // SQLiteDatabaseのオブジェクトを取得
                                classData conn = new classData(getApplicationContext());
                                // A readable handle is enough here; each write path below opens
                                // its own writable handle.
                                SQLiteDatabase sdb = conn.getReadableDatabase();

                                // カーソルを取得
                                Cursor cur = sdb.query("users", new String[]{"userkey", "reg_flg"}, null, null, null, null, null);
                                // 取得した情報を取り込む
                                boolean isEof = cur.moveToFirst();
                                // Every row is visited, and each one overwrites _key and _reg, so
                                // with several rows the last row returned wins. With no rows, both
                                // keep their initial empty values.
                                while (isEof) {
                                    _key = cur.getString(0);
                                    _reg = cur.getString(1);

                                    isEof = cur.moveToNext();
                                }
                                // Both the cursor and the database are closed before any network
                                // call, so no handle stays open across the asynchronous steps.
                                cur.close();
                                sdb.close();

                                // -------------------------------------------------------

                                if (_key.equals("")) {
                                    // 帳号システム Start
                                    // =====================================================================
                                    AsyncHttpClient client = new AsyncHttpClient();
                                    // Reached when no key is stored. A new key is requested first,
                                    // and the registration check then runs inside that request's
                                    // success callback.
                                    RequestParams params_1 = new RequestParams();

                                    // Only this fixed field is sent; no device data goes with the
                                    // key request.
                                    params_1.put("password", "pass");

                                    // The target is the _data1 base followed directly by
                                    // "Start_Key1.php"; a base without a trailing delimiter would
                                    // run the two together into a different path.
                                    client.post(_data1 + "Start_Key1.php", params_1,
                                            new AsyncHttpResponseHandler() {
                                                // 成功
                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                    // サーバーから返ってきたJSON文字列
                                                    try {
                                                        // Same decoding rule as the configuration reply: the
                                                        // empty fallback fails parsing and leads to
                                                        // ErrorActivity.
                                                        j_result2 = new String(responseBody, "UTF-8");
                                                    } catch (UnsupportedEncodingException e) {
                                                        j_result2 = "";
                                                    }

                                                    // exe_result1 carries the new key. An empty value
                                                    // and a missing field both end at ErrorActivity, and
                                                    // nothing is written to the database in either case.
                                                    try {
                                                        //JSONファイル用意
                                                        JSONObject jObject_S = new JSONObject(j_result2);

                                                        // UserKey の取得(正常)
                                                        _key = jObject_S.getString("exe_result1");

                                                        //UserKey に問題があったら
                                                        if (_key.equals("")){
                                                            Intent intent =  new Intent(getApplication(), ErrorActivity.class);
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            startActivity(intent);
                                                            finish();
                                                            return;
                                                        }
                                                        // UserKey 取得　正常だったら
                                                        else {
                                                            // SQLLite --------------------------------------------------------
                                                            // SQLiteDatabaseのオブジェクトを取得
                                                            classData conn = new classData(getApplicationContext());

                                                            // The key is written before the registration check
                                                            // starts. If that check later fails, the next launch
                                                            // finds a stored key and takes the branch further
                                                            // down instead of asking for a new one.
                                                            SQLiteDatabase sdb = conn.getWritableDatabase();

                                                            // テーブルを更新するデータのセットを用意する
                                                            ContentValues val = new ContentValues();
                                                            try {
                                                                // 更新
                                                                val.put("userkey", _key);
                                                                // An empty where clause with no arguments applies
                                                                // the update to every row of users; update never
                                                                // inserts a row.
                                                                sdb.update("users", val, "", new String[]{});
                                                            } finally {
                                                                // Closing in finally releases the handle even if the
                                                                // update throws.
                                                                sdb.close();
                                                            }
                                                            // 第二次通信　--------------------------------------------------------

                                                            AsyncHttpClient client = new AsyncHttpClient();
                                                            // From here to the Start_Key2 post, the steps repeat
                                                            // the branch below that handles an already stored
                                                            // key. A change to the fields sent, or to how
                                                            // results are handled, has to be made in both
                                                            // places.
                                                            RequestParams params_2 = new RequestParams();

                                                            //引き渡すデータを格納
                                                            params_2.put("key", _key);

                                                            //Androidid 取得
                                                            androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                                                            if (androidId.equals("")) {
                                                                androidId = "-";
                                                            }
                                                            // Android ID as read from the secure settings, with
                                                            // "-" standing in for an empty value.
                                                            params_2.put("androidid", androidId);          //端末ID


                                                            // リフレクション（Build.XXXを直接指定することも）
                                                            Field[] fields = Build.class.getDeclaredFields();
                                                            // Scans every declared field of Build for the one
                                                            // named MODEL and reads it as a static field with
                                                            // get(null). Any exception while reading is
                                                            // swallowed, leaving buildModel unchanged.
                                                            for (Field f : fields) {   // 各フィールド
                                                                // setAccessible is applied to every field, but a
                                                                // value is read only from the field named MODEL.
                                                                f.setAccessible(true);
                                                                try {
                                                                    if (f.getName().equals("MODEL")) {
                                                                        // Only a non-empty value is taken. Because
                                                                        // buildModel is an instance field, a value found
                                                                        // earlier is kept.
                                                                        if (!(f.get(null).equals(""))) {
                                                                            buildModel = f.get(null).toString();        // 端末Model取得
                                                                        }
                                                                    }
                                                                } catch (Exception e) {
                                                                }
                                                            }
                                                            // If MODEL was not found, was empty, or could not be
                                                            // read, "-" is sent instead.
                                                            if (buildModel.equals("")) {
                                                                buildModel = "-";
                                                            }
                                                            // The check sends three fields: key, androidid and
                                                            // buildmodel.
                                                            params_2.put("buildmodel", buildModel);//model

                                                            //（http通信） 実行 post送信
                                                            //PHPの結果はon Success内の引数でとれる
                                                            client.post(_data1 + "Start_Key2.php", params_2,
                                                                    new AsyncHttpResponseHandler() {
                                                                        // 成功
                                                                        @Override
                                                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                                            // サーバーから返ってきたJSON文字列
                                                                            try {
                                                                                // j_result3 holds only this call site's body; the
                                                                                // other call site uses j_result4.
                                                                                j_result3 = new String(responseBody, "UTF-8");
                                                                            } catch (UnsupportedEncodingException e) {
                                                                                j_result3 = "";
                                                                            }

                                                                            // exe_result2 decides the screen. "REG1" opens
                                                                            // ReleaseActivity and leaves reg_flg unchanged.
                                                                            // "REG2" stores reg_flg "2" and opens
                                                                            // TopMainActivity. Any other value, including an
                                                                            // empty string, opens InitialActivity.
                                                                            try {
                                                                                //JSONファイル用意
                                                                                JSONObject jObject_S = new JSONObject(j_result3);

                                                                                // 登録後の処理フラグ
                                                                                _result = jObject_S.getString("exe_result2");
                                                                                //REG1 or REG2
                                                                                if (_result.equals("REG1")){
                                                                                    //未登録なので、登録ページへ
                                                                                    Intent intent =  new Intent(getApplication(), ReleaseActivity.class);
                                                                                    // Unregistered users are sent to ReleaseActivity;
                                                                                    // reg_flg stays as it was, so the next launch
                                                                                    // repeats the check.
                                                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                                    startActivity(intent);
                                                                                    finish();
                                                                                    return;
                                                                                }

                                                                                else if (_result.equals("REG2")){
                                                                                    // 登録済み
                                                                                    //SQLiteに登録値を格納
                                                                                    classData conn = new classData(getApplicationContext());

                                                                                    // Storing reg_flg "2" is what lets later launches
                                                                                    // skip both requests and go straight to
                                                                                    // TopMainActivity.
                                                                                    SQLiteDatabase sdb = conn.getWritableDatabase();
                                                                                    // テーブルを更新するデータのセットを用意する
                                                                                    ContentValues val = new ContentValues();

                                                                                    try {
                                                                                        // 更新 -------------------
                                                                                        val.put("reg_flg", "2");
                                                                                        // This is the same all-rows update used for the key,
                                                                                        // here setting only reg_flg.
                                                                                        sdb.update("users", val, "", new String[]{});
                                                                                        // ------------------------------
                                                                                    } finally {
                                                                                        sdb.close();
                                                                                    }

                                                                                    // トップ画面へ
                                                                                    Intent intent =  new Intent(getApplication(), TopMainActivity.class);
                                                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                                    startActivity(intent);
                                                                                    finish();
                                                                                    return;
                                                                                } else {
                                                                                    // 想定外の結果の場合
                                                                                    Intent intent =  new Intent(getApplication(), InitialActivity.class);
                                                                                    // Any result other than the two known codes goes
                                                                                    // here rather than to ErrorActivity.
                                                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                                    startActivity(intent);
                                                                                    finish();
                                                                                    return;
                                                                                }
                                                                            } catch (JSONException e) {
                                                                                // JSONを解析できなかった場合
                                                                                Intent intent =  new Intent(getApplication(), ErrorActivity.class);
                                                                                // A missing exe_result2, or a body that is not JSON,
                                                                                // ends at ErrorActivity. An unknown value instead
                                                                                // goes to InitialActivity.
                                                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                                startActivity(intent);
                                                                                finish();
                                                                                return;
                                                                            }
                                                                        }

                                                                        // 失敗
                                                                        @Override
                                                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                                            // A transport error or a non-success HTTP status
                                                                            // ends here. The key written before the post stays
                                                                            // stored.
                                                                            Intent intent =  new Intent(getApplication(), ErrorActivity.class);
                                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                            startActivity(intent);
                                                                            finish();
                                                                            return;
                                                                        }
                                                                    });
                                                        }       //--------------------------------------------------------------


                                                    } catch (JSONException e) {
                                                        // JSONを解析できなかった場合
                                                        Intent intent =  new Intent(getApplication(), ErrorActivity.class);
                                                        // Parse failure of the key reply; nothing has been
                                                        // written to the database at this point.
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        startActivity(intent);
                                                        finish();
                                                        return;
                                                    }
                                                }

                                                // 失敗
                                                @Override
                                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                    // Failure of the key request, including non-success
                                                    // status codes. No return is needed, as this is the
                                                    // last statement of the method.
                                                    Intent intent =  new Intent(getApplication(), ErrorActivity.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            });

                                } else if (_reg.equals("2")) {
                                    // 登録済みの
                                    Intent intent =  new Intent(getApplication(), TopMainActivity.class);
                                    // A stored key together with reg_flg "2" skips every further
                                    // request.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                    return;

                                } else {
                                    // SQLiteに登録値を格納
                                    conn = new classData(getApplicationContext());

                                    // Reuses the conn and sdb locals from the read above, which
                                    // were closed; a new helper and a new writable handle are
                                    // opened here.
                                    sdb = conn.getWritableDatabase();

                                    // テーブルを更新するデータのセットを用意する
                                    ContentValues val = new ContentValues();
                                    try {
                                        // 更新
                                        val.put("userkey", _key);
                                        // Writes the key just read back to every row, so all rows
                                        // end up holding the userkey of the last row read.
                                        sdb.update("users", val, "", new String[]{});

                                    } finally {
                                        sdb.close();
                                    }

                                    //第二次通信 ===================================================================
                                    AsyncHttpClient client2 = new AsyncHttpClient();
                                    // From here on, the steps mirror the registration check in the
                                    // key-request branch; only the variable names differ.
                                    RequestParams params_S2 = new RequestParams();

                                    //引き渡すデータを格納
                                    params_S2.put("key", _key);

                                    //--- Androidid 取得 -----------------------------------------------
                                    androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                                    if (androidId.equals("")) {
                                        androidId = "-";
                                    }
                                    // Sent as "-" when the Android ID is empty, as in the other
                                    // branch.
                                    params_S2.put("androidid", androidId);          //端末ID
                                    //-------------------------------------------------------------------

                                    //----------　 Model 取得 -------------------------------------------
                                    // リフレクション（Build.XXXを直接指定することも）
                                    Field[] fields = Build.class.getDeclaredFields();
                                    // Same MODEL lookup and fallback as in the key-request branch.
                                    for (Field f : fields) {	// 各フィールド
                                        f.setAccessible(true);
                                        try {
                                            if (f.getName().equals("MODEL")) {
                                                if (!(f.get(null).equals(""))) {
                                                    buildModel = f.get(null).toString();        // 端末Model取得
                                                }
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                    if (buildModel.equals("")) {
                                        buildModel = "-";
                                    }
                                    params_S2.put("buildmodel", buildModel);    //model
                                    // ------------------------------------------------------------------------

                                    //（http通信）実行 post送信
                                    //PHPの結果はon Success内の引数でとれる
                                    client2.post(_data1 + "Start_Key2.php", params_S2,
                                            new AsyncHttpResponseHandler() {
                                                // 成功
                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                    // サーバーから返ってきたJSON文字列
                                                    try {
                                                        // Decoded under the same rule; an empty fallback
                                                        // fails parsing below.
                                                        j_result4 = new String(responseBody, "UTF-8");
                                                    } catch (UnsupportedEncodingException e) {
                                                        j_result4 = "";
                                                    }

                                                    // Result handling matches the other call site:
                                                    // "REG1" opens ReleaseActivity, "REG2" records
                                                    // reg_flg "2" and opens TopMainActivity, and
                                                    // anything else opens InitialActivity.
                                                    try {
                                                        //JSONファイル用意
                                                        JSONObject jObject_S = new JSONObject(j_result4);

                                                        // 登録後の処理フラグ
                                                        _result = jObject_S.getString("exe_result2");
                                                        //REG1 or REG2
                                                        if (_result.equals("REG1")) {
                                                            //未登録なので、登録ページへ
                                                            Intent intent = new Intent(getApplication(), ReleaseActivity.class);
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            startActivity(intent);
                                                            finish();
                                                            return;

                                                        } else if (_result.equals("REG2")) {
                                                            // 登録済み
                                                            //SQLiteに登録値を格納
                                                            classData conn = new classData(getApplicationContext());

                                                            // Only reg_flg is written here, because userkey was
                                                            // written before the post.
                                                            SQLiteDatabase sdb = conn.getWritableDatabase();
                                                            // テーブルを更新するデータのセットを用意する
                                                            ContentValues val = new ContentValues();

                                                            try {
                                                                // 更新 -------------------
                                                                val.put("reg_flg", "2");
                                                                sdb.update("users", val, "", new String[]{});
                                                                // ------------------------------
                                                            } finally {
                                                                sdb.close();
                                                            }

                                                            // トップ画面へ
                                                            Intent intent = new Intent(getApplication(), TopMainActivity.class);
                                                            // Reached only after reg_flg has been stored.
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            startActivity(intent);
                                                            finish();
                                                            return;
                                                        } else {
                                                            // 想定外の結果の場合
                                                            Intent intent = new Intent(getApplication(), InitialActivity.class);
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            startActivity(intent);
                                                            finish();
                                                            return;
                                                        }
                                                    } catch (JSONException e) {
                                                        // JSONを解析できなかった場合
                                                        Intent intent = new Intent(getApplication(), ErrorActivity.class);
                                                        // A missing exe_result2, or a body that is not JSON.
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        startActivity(intent);
                                                        finish();
                                                        return;
                                                    }
                                                }

                                                // 通信失敗 onFailure
                                                @Override
                                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                    // A network or HTTP failure of the check. The stored
                                                    // key remains, so the next launch retries this same
                                                    // branch.
                                                    Intent intent = new Intent(getApplication(), ErrorActivity.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            });

                                }
                                //-----------------------------------------------------------------------------------------------------------------------------

                            }

                        } catch (JSONException e) {
                            // JSONを解析できなかった場合
                            Intent intent =  new Intent(getApplication(), ErrorActivity.class);
                            // Catches parse failures of the configuration reply only. The nested
                            // callbacks run later in their own methods, so they handle their
                            // failures with their own catch blocks.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                            return;
                        }
                    }

                    // 失敗
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Failure of the configuration request itself, including non-success
                        // status codes; nothing has been saved yet.
                        Intent intent =  new Intent(getApplication(), ErrorActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
    }
}
