/*
 * Shows a list of user profiles that match three search conditions passed in by the screen that
 * opens it. onCreate reads the stored user key from the local database and the server base URLs
 * from shared preferences. It then posts the key and the conditions to the search script while a
 * progress dialog is showing. The reply holds either an unread-talk count alone or that count
 * followed by profile rows, and the rows become ResultData items handed to ResultAdapter. Tapping
 * a row opens that profile by its number, header and footer buttons open other screens, and a
 * parse or network failure opens ErrorActivity.
 */
package com.telvania;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultActivity extends AppCompatActivity {
    /**
     * Rows shown by the list. The field is replaced by a fresh list when results arrive, and the
     * adapter is pointed at that same new list, so a tapped position indexes the row that was
     * drawn.
     */
    ArrayList<ResultData> data_result;
    ResultAdapter adapter_result;

    ListView result_1;

    private ProgressDialog _dialog;

    /**
     * Raw response body decoded as UTF-8. If decoding fails it is left empty, which then fails
     * JSON parsing and leads to the error screen.
     */
    String j_result1 = "";
    /**
     * Unread count taken from app_data1 of the response. "0" hides the footer badge and any other
     * text is shown in it.
     */
    String unread_cnt = "";
    /**
     * User key from the local users table, sent with the request. It stays empty if the table has
     * no rows.
     */
    String _key = "";
    /**
     * Base URLs from shared preferences: _url is prefixed to the endpoint script name, and _url_2
     * is prefixed to profile image paths.
     */
    String _url = "";
    String _url_2 = "";
    /**
     * Search conditions from the intent extras search_1 to search_3.
     */
    String cond_1 = "";
    String cond_2 = "";
    String cond_3 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        Intent get = getIntent();
        cond_1 = get.getStringExtra("search_1");
        cond_2 = get.getStringExtra("search_2");
        cond_3 = get.getStringExtra("search_3");
        // An extra that is present but empty closes the screen before any query or request runs. A
        // missing extra (null) passes these checks.
        if (cond_1 != null && cond_1.equals("")) {
            finish();
            return;
        }
        if (cond_2 != null && cond_2.equals("")) {
            finish();
            return;
        }
        if (cond_3 != null && cond_3.equals("")) {
            finish();
            return;
        }

        // データベースのインスタンス生成
        classData helper = new classData(getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();

        // SELECT
        Cursor cursor = db.query("users", new String[]{"userkey"}, null, null, null, null, null);
        boolean isEof = cursor.moveToFirst();
        // Walks every row but keeps only the last key read, so with several rows the final one
        // wins.
        while (isEof) {
            _key = cursor.getString(0);
            isEof = cursor.moveToNext();
        }
        cursor.close();
        db.close();

        // 共有データの利用
        SharedPreferences pref = getSharedPreferences("_setting_share", MODE_PRIVATE);
        _url = pref.getString("url_1","");
        _url_2 = pref.getString("url_2","");

        // ダイアログ
        _dialog = new ProgressDialog(this);
        _dialog.setIndeterminate(true);
        _dialog.setMessage("データ取得中");

        result_1  = findViewById(R.id.result_1);

        // An empty list is attached first so the ListView has something to count while the request
        // is pending.
        data_result = new ArrayList<ResultData>();
        adapter_result = new ResultAdapter(ResultActivity.this);
        adapter_result.setList(data_result);
        result_1.setAdapter(adapter_result);

        // The request is asynchronous, so the handlers below run after onCreate has returned and
        // the dialog stays up until one of them dismisses it.
        _dialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("key",_key);
        // String.valueOf turns a missing condition into the text "null" instead of throwing.
        params.put("search_1", String.valueOf(cond_1));
        params.put("search_2", String.valueOf(cond_2));
        params.put("search_3", String.valueOf(cond_3));
        client.post(_url + "Scene_SearchResult.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try { j_result1 = new String(responseBody, "UTF-8"); } catch (UnsupportedEncodingException e) { j_result1 = "";}
                try {
                    // A reply starting with "[" carries result rows. Anything else is parsed as a
                    // single object that holds only the unread count.
                    if(j_result1.startsWith("[")) {
                        JSONArray root = new JSONArray(j_result1);
                        // Element 0 is a header carrying the unread count, not a profile, which is
                        // why the loop below starts at 1.
                        JSONObject json_data_1 = root.getJSONObject(0);
                        unread_cnt = json_data_1.getString("app_data1");

                        data_result = new ArrayList<ResultData>();
                        // Each later element becomes one row whose id is its array index. For
                        // example, a four-element array yields rows with ids 1, 2 and 3. A missing
                        // field makes getString throw, which sends the user to the error screen.
                        for (int i = 1; i < root.length(); i++) {
                            JSONObject json_data = root.getJSONObject(i);
                            ResultData data = new ResultData();
                            data.setId(i);
                            data.no = json_data.getString("user_prof1");
                            // The markers no_man and no_woman are kept as they are so
                            // ResultAdapter can show a bundled placeholder. Any other value is a
                            // path joined onto _url_2.
                            if (json_data.getString("user_prof2").equals("no_man") || json_data.getString("user_prof2").equals("no_woman")) {
                                data.image = json_data.getString("user_prof2");
                            } else {
                                data.image = _url_2 + json_data.getString("user_prof2");
                            }
                            data.city = json_data.getString("user_prof3");
                            // Only "1" maps to the male sign. Every other value, including an
                            // empty one, shows the female sign.
                            if (json_data.getString("user_prof4").equals("1")) {
                                data.sex = "♂";
                            } else {
                                data.sex = "♀";
                            }
                            data.name = json_data.getString("user_prof5");
                            data.age = json_data.getString("user_prof6");

                            data_result.add(data);
                        }

                        TextView talk_count = findViewById(R.id.foot_talk_count);
                        if (unread_cnt.equals("0")) {
                            talk_count.setText("");
                            talk_count.setVisibility(View.GONE);
                        } else {
                            talk_count.setText(unread_cnt);
                            talk_count.setVisibility(View.VISIBLE);
                        }

                        // The rebuilt list must be handed to the adapter before notifying;
                        // otherwise the adapter would still count the old empty list.
                        adapter_result.setList(data_result);
                        adapter_result.notifyDataSetChanged();

                    } else {
                        // Without rows only the badge is updated, and the list keeps its current,
                        // empty contents.
                        JSONObject root = new JSONObject(j_result1);
                        unread_cnt = root.getString("app_data1");

                        TextView talk_count = findViewById(R.id.foot_talk_count);
                        if (unread_cnt.equals("0")) {
                            talk_count.setText("");
                            talk_count.setVisibility(View.GONE);
                        } else {
                            talk_count.setText(unread_cnt);
                            talk_count.setVisibility(View.VISIBLE);
                        }

                        adapter_result.setList(data_result);
                        adapter_result.notifyDataSetChanged();
                    }

                    // The dialog is dismissed only after the UI is updated. A JSONException skips
                    // this line, and the dialog is dismissed in the catch instead.
                    _dialog.dismiss();
                } catch (JSONException e) {
                    _dialog.dismiss();
                    // Clearing the top with a new task brings up the error screen, and finish
                    // removes this screen so back does not return to it.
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

        result_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                Intent intent = new Intent(getApplication(), ProfileDataActivity.class);
                intent.putExtra("no",data_result.get(i).no);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // ボタン
        ImageButton button_return = findViewById(R.id.back);
        button_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes with the reverse transition animation, the same as the hardware back key
                // below.
                finish();
                overridePendingTransition(R.anim.in_2, R.anim.out_2);
            }
        });
        ImageButton button_menu = findViewById(R.id.menu);
        button_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu and footer buttons open other screens without finishing this one.
                Intent intent = new Intent(getApplication(), MenuActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        ImageButton button_mypage = findViewById(R.id.foot_mypage);
        button_mypage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(), TopMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        ImageButton button_search = findViewById(R.id.foot_search);
        button_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(), AreaActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        ImageButton button_talk = findViewById(R.id.foot_talk);
        button_talk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(), TalkUserActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        ImageButton button_addpt = findViewById(R.id.foot_addpt);
        button_addpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(), PointAddActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }
    // 端末のキーイベント取得
    @SuppressLint("MissingSuperCall")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with the same animation as the return button. Returning false
        // without calling super skips the default back handling.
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
        super.onDestroy();
    }
}
