/*
 * Shows a paged list of users returned by the favorite-list endpoint, with buttons on each row to
 * open a talk room or a profile, plus footer navigation. onCreate loads the stored user key and
 * the two base URLs and posts page 1; the list's scroll listener posts later pages once the last
 * row is visible. Both response handlers parse the reply the same way: element 0 of a JSON array
 * carries a page marker and the unread count, and the remaining elements become LikeData rows in
 * data_like, which LikeAdapter displays by reference. The fields now and _scroll carry the paging
 * state between requests, and any network or JSON error opens ErrorActivity and closes this
 * screen.
 */
package com.telvania;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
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

public class LikeActivity extends AppCompatActivity {

    /**
     * _page holds the view_data1 marker from the last array reply, and unread_cnt holds its
     * app_data1 count as text for the footer badge.
     */
    String _page,unread_cnt;
    /**
     * _key is sent with every request; _url is the base for the endpoint path and _url_2 the
     * prefix for profile image names.
     */
    String _key, _url, _url_2;
    /**
     * Last response body decoded as UTF-8, or empty if decoding fails, which then parses as
     * neither array nor object and leads to the error screen.
     */
    String j_result1;
    ListView like_1;
    LikeAdapter adapter_like;
    private ProgressDialog _dialog;
    /**
     * Rows backing the adapter; the first reply replaces this list and hands it to the adapter,
     * later pages append to it, and the item click listener looks rows up here by position.
     */
    ArrayList<LikeData> data_like;
    /**
     * Page number the next scroll-triggered request sends; the first reply sets it to 2 when its
     * page was full, and each later full page adds one.
     */
    int now;
    /**
     * Gate for the scroll listener: true only after a reply whose row count matched its page
     * marker, and cleared before each request so repeated scroll callbacks cannot post the same
     * page twice.
     */
    boolean _scroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_like);

        j_result1 = "";
        _page = "";
        unread_cnt = "";
        _key = "";
        _url = "";
        _url_2 = "";
        now = 1;
        _scroll = false;

        classData obj_db = new classData(this.getApplicationContext());

        SQLiteDatabase dbObj_1 = obj_db.getReadableDatabase();
        Cursor cs1 = dbObj_1.query(
                "users",
                new String[] { "userkey" },
                null,
                null,
                null,
                null,
                null
        );
        // The loop reads every row but keeps the key of the last one; with no rows _key stays
        // empty and is still sent.
        for(boolean ee = cs1.moveToFirst() ; ee ; ee = cs1.moveToNext()) {
            _key = cs1.getString(0);
        }
        cs1.close();
        dbObj_1.close();

        SharedPreferences pref = getSharedPreferences("_setting_share", MODE_PRIVATE);
        // Missing preferences leave both URLs empty, so the request then goes to the bare endpoint
        // path.
        _url = pref.getString("url_1", "");
        _url_2 = pref.getString("url_2", "");

        _dialog = new ProgressDialog(this);
        _dialog.setIndeterminate(true);
        _dialog.setMessage("データ取得中");

        like_1 = findViewById(R.id.like_1);
        data_like = new ArrayList<>();
        adapter_like = new LikeAdapter(this);
        // The adapter keeps a reference to this list, so rows added to it appear after
        // notifyDataSetChanged.
        adapter_like.setList(data_like);
        like_1.setAdapter(adapter_like);

        like_1.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {}

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // リストの末尾まで表示されたら次のページを取得する
                if (_scroll) {
                    // True when the last row is on screen, for example first 15 plus 5 visible
                    // against a total of 20; the nonzero check keeps an empty list from firing a
                    // request.
                    if ((totalItemCount != 0) && (totalItemCount == (firstVisibleItem + visibleItemCount))) {

                        // Cleared before the request because onScroll keeps firing for as long as
                        // the end stays visible.
                        _scroll = false;

                        _dialog.show();

                        AsyncHttpClient client = new AsyncHttpClient();
                        RequestParams requestParams = new RequestParams();
                        requestParams.put("key", _key);
                        // now is at least 2 here, since _scroll is only set in the same step that
                        // advances now.
                        requestParams.put("page", String.valueOf(now));
                        client.post(_url + "Scene_FavoriteList.php", requestParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                try {
                                    j_result1 = new String(responseBody, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    j_result1 = "";
                                }
                                try {
                                    // A reply that begins with "[" carries rows; anything else is
                                    // parsed as a single object that only updates the badge, and a
                                    // body that is neither raises JSONException.
                                    if (j_result1.startsWith("[")) {
                                        JSONArray jsonArray = new JSONArray(j_result1);
                                        int length = jsonArray.length();
                                        // Element 0 is a header, not a row; an empty array makes
                                        // this call throw JSONException.
                                        JSONObject json1 = jsonArray.getJSONObject(0);
                                        _page = json1.getString("view_data1");
                                        unread_cnt = json1.getString("app_data1");

                                        for (int i = 1; i < jsonArray.length(); i++) {
                                            JSONObject json = jsonArray.getJSONObject(i);
                                            LikeData data_1 = new LikeData();
                                            // Ids count from 0 within each reply, so rows appended
                                            // from later pages reuse the ids of page 1; getItemId
                                            // returns these values.
                                            data_1.setId(i - 1);
                                            data_1.no = json.getString("user_prof1");
                                            // The markers no_man and no_woman are kept as they are
                                            // so the adapter can swap in a bundled placeholder;
                                            // any other value is a file name made absolute with
                                            // _url_2.
                                            if (json.getString("user_prof2").equals("no_man") || json.getString("user_prof2").equals("no_woman")) {
                                                data_1.image = json.getString("user_prof2");
                                            } else {
                                                data_1.image = _url_2 + json.getString("user_prof2");
                                            }
                                            data_1.age = json.getString("user_prof3");
                                            data_1.pref = json.getString("user_prof4");
                                            data_1.name = json.getString("user_prof5");
                                            // Appended rather than replaced, so rows from earlier
                                            // pages stay in the list.
                                            data_like.add(data_1);
                                        }

                                        // A full page means view_data1 equals the row count, which
                                        // is length minus the header: for 21 elements, 20 rows and
                                        // a marker of "20" allow one more request; a short page
                                        // leaves _scroll false and paging stops.
                                        if (_page.equals(String.valueOf(length - 1))) {
                                            now++;
                                            _scroll = true;
                                        }

                                        TextView foot_3 = findViewById(R.id.foot_talk_count);

                                        // Only the exact text "0" hides the badge; any other
                                        // value, empty included, is shown as it is.
                                        if (unread_cnt.equals("0")) {

                                            foot_3.setText("");
                                            foot_3.setVisibility(View.GONE);

                                        } else {

                                            foot_3.setText(unread_cnt);
                                            foot_3.setVisibility(View.VISIBLE);

                                        }

                                        adapter_like.setList(data_like);
                                        adapter_like.notifyDataSetChanged();

                                    } else {
                                        // Non-array replies carry no rows, so the list and the
                                        // paging state are left unchanged and scrolling stays
                                        // disabled.
                                        JSONObject json = new JSONObject(j_result1);

                                        unread_cnt = json.getString("app_data1");

                                        TextView foot_3 = findViewById(R.id.foot_talk_count);

                                        if (unread_cnt.equals("0")) {

                                            foot_3.setText("");
                                            foot_3.setVisibility(View.GONE);

                                        } else {

                                            foot_3.setText(unread_cnt);
                                            foot_3.setVisibility(View.VISIBLE);

                                        }
                                    }

                                    // Dismissed only after the UI has been updated; the catch
                                    // block dismisses it as well before leaving.
                                    _dialog.dismiss();

                                } catch (JSONException e) {

                                    _dialog.dismiss();

                                    // Parse errors and network failures end the same way:
                                    // ErrorActivity is started and this screen finishes.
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
                    }
                }
            }
        });

        // The first page is requested at once, before any scrolling; _scroll stays false until
        // this request is answered.
        _dialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams();
        requestParams.put("key", _key);
        requestParams.put("page", String.valueOf(now));
        // Parses the reply the same way as the scroll handler, except that it starts a fresh
        // data_like list and sets now to 2 instead of incrementing it.
        client.post(_url + "Scene_FavoriteList.php", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    j_result1 = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    j_result1 = "";
                }
                try {
                    if (j_result1.startsWith("[")) {
                        JSONArray jsonArray = new JSONArray(j_result1);
                        int length = jsonArray.length();
                        JSONObject json1 = jsonArray.getJSONObject(0);
                        _page = json1.getString("view_data1");
                        unread_cnt = json1.getString("app_data1");

                        // This new list replaces the empty one from onCreate and reaches the
                        // adapter only at setList below; the scroll handler and the click listener
                        // read this field, so afterwards they see the same list the adapter shows.
                        data_like = new ArrayList<>();

                        for (int i = 1; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            LikeData data_1 = new LikeData();
                            data_1.setId(i - 1);
                            data_1.no = json.getString("user_prof1");
                            if(json.getString("user_prof2").equals("no_man") || json.getString("user_prof2").equals("no_woman")){
                                data_1.image = json.getString("user_prof2");
                            } else {
                                data_1.image = _url_2 + json.getString("user_prof2");
                            }
                            data_1.age = json.getString("user_prof3");
                            data_1.pref = json.getString("user_prof4");
                            data_1.name = json.getString("user_prof5");
                            data_like.add(data_1);
                        }

                        if (_page.equals(String.valueOf(length - 1))) {
                            // Page 1 has just been loaded, so the next request asks for page 2.
                            now = 2;
                            _scroll = true;
                        }

                        TextView foot_3 = findViewById(R.id.foot_talk_count);

                        if(unread_cnt.equals("0")) {

                            foot_3.setText("");
                            foot_3.setVisibility(View.GONE);

                        } else {

                            foot_3.setText(unread_cnt);
                            foot_3.setVisibility(View.VISIBLE);

                        }

                        adapter_like.setList(data_like);
                        adapter_like.notifyDataSetChanged();

                    } else {
                        // With an object reply, data_like stays the empty list created in onCreate
                        // and the screen shows no rows.
                        JSONObject json = new JSONObject(j_result1);

                        unread_cnt = json.getString("app_data1");

                        TextView foot_3 = findViewById(R.id.foot_talk_count);

                        if(unread_cnt.equals("0")) {

                            foot_3.setText("");
                            foot_3.setVisibility(View.GONE);

                        } else {

                            foot_3.setText(unread_cnt);
                            foot_3.setVisibility(View.VISIBLE);

                        }
                    }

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

                Intent intent = new Intent(getApplication(), ErrorActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            }
        });

        // The adapter's buttons call performItemClick with the button itself as the view, so its
        // id tells which button was pressed; a view with any other id is ignored.
        like_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if(view.getId() == R.id.list_like_5){
                    Intent intent = new Intent(getApplication(), TalkRoomActivity.class);
                    // position indexes data_like, which picks the tapped row only because this
                    // field and the adapter hold the same list.
                    intent.putExtra("no",data_like.get(position).no);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                if(view.getId() == R.id.list_like_6){
                    Intent intent = new Intent(getApplication(), ProfileDataActivity.class);
                    intent.putExtra("no",data_like.get(position).no);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });

        ImageButton img_btn0 = findViewById(R.id.back);
        img_btn0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button and the hardware back key both close the screen with the same
                // custom transition.
                finish();
                overridePendingTransition(R.anim.in_2,R.anim.out_2);
            }
        });

        ImageButton img_btn1 = findViewById(R.id.menu);
        img_btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each footer button starts its screen with the CLEAR_TOP and NEW_TASK flags and
                // does not finish this one.
                Intent intent = new Intent(getApplication(), MenuActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        ImageButton img_btn2 = findViewById(R.id.foot_mypage);
        img_btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(), TopMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        ImageButton img_btn3 = findViewById(R.id.foot_search);
        img_btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(), AreaActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        ImageButton img_btn4 = findViewById(R.id.foot_talk);
        img_btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(), TalkUserActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        ImageButton img_btn5 = findViewById(R.id.foot_addpt);
        img_btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(), PointAddActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                overridePendingTransition(R.anim.in_2,R.anim.out_2);

                // Returns false after finishing, so the key is not reported as handled; other keys
                // go to the default handling.
                return false;
        }
        return super.onKeyDown(keycode, event);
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
