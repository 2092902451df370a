/*
 * Shows the signed-in user's list of conversation partners, loaded page by page from the server,
 * and lets the user open, delete and page through them, with a rotating banner and footer
 * navigation. onCreate first reads the user key from the local users table and the two base URLs
 * from shared preferences, because every request posts that key to an endpoint built on url_1.
 * Three response handlers (the first load, the scroll load and the reload after a delete) read one
 * JSON array layout: element 0 carries the page count and unread count, element 1 the banner
 * settings, and each later element one conversation. They share data_user, now and _scroll, which
 * together decide what the list shows and when the next page may be requested. Network failures
 * and JSON errors in these handlers open ErrorActivity and finish this screen.
 */
package com.telvania;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything runs on the main thread: the AsyncHttpClient callbacks, the list listeners and the
 * banner runnable all read and write the plain fields below without locking.
 */
public class TalkUserActivity extends AppCompatActivity {
    /**
     * Spinner shown during the first list load and each scroll load; the delete flow uses _dialog2
     * instead.
     */
    private ProgressDialog _dialog;
    /**
     * Raw text of the most recent list response, written by all three list handlers; an empty
     * result fails the array check, so nothing is parsed.
     */
    String j_result1 = "";
    /**
     * Raw text of the delete response, kept apart from j_result1 so the reload that follows a
     * delete does not overwrite it mid-parse.
     */
    String j_result2 = "";
    /**
     * Row count the server reports for the page, read from element 0 as a string and compared
     * against the rows actually received.
     */
    String _page = "";
    /**
     * Unread count from element 0, shown on the footer badge; the string "0" hides the badge.
     */
    String unread_cnt = "";
    ListView user_1;
    TalkUserAdapter adapter_user;
    /**
     * Backing list for the adapter, indexed by list position in the click and long-click
     * listeners. The first load and the delete reload replace it with a new list and pass that to
     * the adapter, while the scroll load appends to it.
     */
    ArrayList<TalkUserData> data_user;
    /**
     * Result code of the last delete request; only the exact string "OK" starts a reload.
     */
    String _result = "";
    /**
     * User key read from the local database in onCreate and posted with every request.
     */
    String _key = "";
    /**
     * Base URL for the server endpoints; the endpoint file name is appended to it.
     */
    String _url = "";
    /**
     * Prefix for image paths, used for profile images and banner images, except for the two
     * placeholder names that stay bare.
     */
    String _url_2 = "";
    /**
     * Page number sent with the next list request. The first load sends 1, and a full page moves
     * it to 2; each full scroll page adds one.
     */
    int now = 1;
    /**
     * Scroll-loading gate: true only after a full page arrived and no load is in flight. onScroll
     * clears it before sending, so repeated scroll events cannot start a second request for the
     * same page.
     */
    boolean _scroll = false;
    /**
     * Conversation number chosen by a long press, kept in a field because the delete request is
     * sent later from the dialog's OK button.
     */
    String exec_no = "";
    /**
     * Spinner for the delete request and the list reload that follows it.
     */
    private ProgressDialog _dialog2;

    //広告用変数
    LinearLayout bannerLayout;
    /**
     * The banner image; a click opens advNowURL in a viewer.
     */
    ImageButton bannerButton;
    /**
     * Banner display flag from element 1; only "2" shows the banner, any other value hides its
     * layout.
     */
    String advViewFlg = "";
    /**
     * Twenty image/URL pairs follow, slot 0 to slot 19, filled from b_img1..b_img20 and
     * b_url1..b_url20. An image value of "-" in a slot ends the rotation there and sends it back
     * to slot 0.
     */
    String advImg0 = "";
    String advUrl0 = "";
    String advImg1 = "";
    String advUrl1 = "";
    String advImg2 = "";
    String advUrl2 = "";
    String advImg3 = "";
    String advUrl3 = "";
    String advImg4 = "";
    String advUrl4 = "";
    String advImg5 = "";
    String advUrl5 = "";
    String advImg6 = "";
    String advUrl6 = "";
    String advImg7 = "";
    String advUrl7 = "";
    String advImg8 = "";
    String advUrl8 = "";
    String advImg9 = "";
    String advUrl9 = "";
    String advImg10 = "";
    String advUrl10 = "";
    String advImg11 = "";
    String advUrl11 = "";
    String advImg12 = "";
    String advUrl12 = "";
    String advImg13 = "";
    String advUrl13 = "";
    String advImg14 = "";
    String advUrl14 = "";
    String advImg15 = "";
    String advUrl15 = "";
    String advImg16 = "";
    String advUrl16 = "";
    String advImg17 = "";
    String advUrl17 = "";
    String advImg18 = "";
    String advUrl18 = "";
    String advImg19 = "";
    String advUrl19 = "";
    /**
     * Index of the slot currently shown; the runnable increments it before choosing, so the first
     * tick moves from slot 0 to slot 1.
     */
    int advNowSelect = 0;
    /**
     * Seconds between banner changes, replaced by b_chgtime on the first load; the delay posted is
     * this times 1000 ms.
     */
    int advChangeTime = 10;
    /**
     * URL opened when the banner is clicked; it follows whichever slot was drawn last.
     */
    String advNowURL = "";
    /**
     * Reposts itself after each change, so it keeps running until onDestroy removes it.
     */
    private Runnable advRunnable;
    /**
     * Created during construction on the main thread, so it posts the banner runnable to the main
     * looper, where the views may be touched.
     */
    private Handler advHandler = new Handler();
    //広告用変数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_talk_user);

        // The user key comes from the local users table; the loop below keeps the last row's
        // value, so with several rows the last one wins, and with none _key keeps its initial
        // value.
        classData h = new classData(getApplicationContext());
        SQLiteDatabase db = h.getReadableDatabase();
        Cursor c = db.query("users",new String[] {"userkey"}, null, null, null, null, null);
        boolean next = c.moveToFirst();
        while (next) {
            this._key = c.getString(0);
            next = c.moveToNext();
        }
        // Cursor and database are closed before any network work starts, since only the key is
        // needed.
        c.close();
        db.close();

        // Both base URLs come from private shared preferences under the keys url_1 and url_2; a
        // missing key yields an empty string.
        SharedPreferences data = getSharedPreferences("_setting_share", Context.MODE_PRIVATE);
        this._url = data.getString("url_1", "");
        this._url_2 = data.getString("url_2", "");

        // Both dialogs are built up front and only shown or dismissed later by the request flows.
        _dialog = new ProgressDialog(this);
        _dialog.setIndeterminate(true);
        _dialog.setMessage("データ取得中");

        _dialog2 = new ProgressDialog(this);
        _dialog2.setIndeterminate(true);
        _dialog2.setMessage("処理中");

        //広告用
        bannerLayout = findViewById(R.id.bannerLayout);
        bannerButton = findViewById(R.id.bannerButton);
        //広告用

        user_1 = findViewById(R.id.user_1);
        //リストの定義
        data_user = new ArrayList<>();
        // The adapter is bound to the list once; later loads swap the list through setList and
        // call notifyDataSetChanged.
        adapter_user = new TalkUserAdapter(this);
        adapter_user.setList(data_user);
        user_1.setAdapter(adapter_user);

        //最後までスクロールしたら次のページを読み込むリスナー
        user_1.setOnScrollListener(new ListView.OnScrollListener() {
            // Fires on every scroll step, so the _scroll gate and the last-row test below decide
            // whether a request goes out.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
                // No loading while the previous page was short or a request is still pending.
                if (!_scroll) {return;}
                // The last row is visible when the first visible index plus the visible count
                // reaches the total, e.g. with 20 rows, first visible 12 and 8 visible, 12 + 8 =
                // 20 triggers a load. The zero check skips an empty list.
                if (totalItemCount != 0 &&
                        totalItemCount == firstVisibleItem + visibleItemCount){
                    // Cleared before the request is sent, so the scroll events that arrive while
                    // it is pending return at once.
                    _scroll = false;
                    _dialog.show();
                    AsyncHttpClient client_0 = new AsyncHttpClient();
                    RequestParams params_0 = new RequestParams();
                    params_0.put("key", _key);
                    // now already holds the next page number, set by the previous full page.
                    params_0.put("page",String.valueOf(now));
                    // Same endpoint as the first load; only the page parameter differs.
                    client_0.post(_url + "Scene_TalkList.php", params_0, new AsyncHttpResponseHandler () {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            //サーバから帰ってきたかどうか確認
                            try {
                                // The body is decoded as UTF-8; if decoding fails the text becomes
                                // empty and the array check below skips parsing.
                                j_result1 = new String(responseBody, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                j_result1 = "";
                            }
                            try {
                                // A response that is not a JSON array is ignored apart from
                                // closing the spinner, and _scroll stays false, so scrolling stops
                                // loading.
                                if (j_result1.startsWith("[")) {
                                    JSONArray json_load_1 = new JSONArray(j_result1);
                                    int count_1 = json_load_1.length();
                                    // Element 0 is the header with the page count and unread
                                    // count; it is read again on every page, so the footer badge
                                    // refreshes with each load.
                                    JSONObject json_loop_1 = json_load_1.getJSONObject(0);
                                    _page = json_loop_1.getString("view_data1");
                                    unread_cnt = json_loop_1.getString("app_data1");
                                    // Conversations start at element 2; element 1 holds banner
                                    // data, which this handler skips.
                                    for (int i1 = 2; i1 < json_load_1.length(); i1++) {
                                        json_loop_1 = json_load_1.getJSONObject(i1);
                                        TalkUserData p = new TalkUserData();
                                        // The id is the row's offset within this page, so each
                                        // page starts again at 0.
                                        p.setId(i1 - 2);
                                        p.user_no = json_loop_1.getString("talk_data1");
                                        // The placeholders no_man and no_woman are kept without
                                        // the URL prefix; any other value is a path joined to
                                        // _url_2.
                                        if (json_loop_1.getString("talk_data2").equals("no_man") || json_loop_1.getString("talk_data2").equals("no_woman")) {
                                            p.user_image = json_loop_1.getString("talk_data2");
                                        } else {
                                            p.user_image = _url_2 + json_loop_1.getString("talk_data2");
                                        }
                                        p.time = json_loop_1.getString("talk_data3");
                                        p.read = json_loop_1.getString("talk_data4");
                                        p.user_name = json_loop_1.getString("talk_data5");
                                        p.message = json_loop_1.getString("talk_data6");
                                        p.type = json_loop_1.getString("talk_data7");
                                        // New rows are appended after those already shown, so
                                        // older pages stay in the list.
                                        data_user.add(p);
                                    }
                                    adapter_user.setList(data_user);
                                    adapter_user.notifyDataSetChanged();
                                    //ページ件数と取得件数が一致した場合は次のページを読み込めるようにする
                                    if (_page.equals(String.valueOf(count_1 - 2))) {
                                        now = now + 1;
                                        _scroll = true;
                                    }
                                    // The badge sits in the footer, so it is looked up on each
                                    // load rather than kept in a field.
                                    TextView foot_talk_count = findViewById(R.id.foot_talk_count);
                                    if (unread_cnt.equals("0")) {
                                        foot_talk_count.setText("");
                                        foot_talk_count.setVisibility(View.GONE);
                                    } else {
                                        foot_talk_count.setText(unread_cnt);
                                        foot_talk_count.setVisibility(View.VISIBLE);
                                    }
                                }
                                // Closed on both paths through the try, array or not.
                                _dialog.dismiss();
                            } catch (JSONException e1) {
                                // A missing key or malformed JSON anywhere in the page leaves this
                                // screen for the error screen; rows already appended before the
                                // failure stay in data_user.
                                _dialog.dismiss();
                                Intent intent_error = new Intent(getApplication(), ErrorActivity.class);
                                intent_error.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent_error);
                                finish();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // A network or HTTP failure is handled the same way as a parse error:
                            // spinner closed, error screen opened, this screen finished.
                            _dialog.dismiss();
                            Intent intent_error = new Intent(getApplication(), ErrorActivity.class);
                            intent_error.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent_error);
                            finish();
                        }
                    });
                }
            }
            @Override
            public void onScrollStateChanged(AbsListView view,int scrollState){
            }
        });

        // The spinner goes up before the first request, and the first request's handlers close it.
        _dialog.show();
        //トーク一覧の読み込み
        AsyncHttpClient client_0 = new AsyncHttpClient();
        RequestParams params_0 = new RequestParams();
        params_0.put("key", _key);
        // now is still 1 here, so this request fetches the first page.
        params_0.put("page",String.valueOf(now));
        client_0.post(_url + "Scene_TalkList.php", params_0, new AsyncHttpResponseHandler () {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                //サーバから帰ってきたかどうか確認
                try {
                    j_result1 = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    j_result1 = "";
                }
                try {
                    // A non-array response leaves the list empty and the banner unset, and only
                    // the spinner is closed.
                    if (j_result1.startsWith("[")) {
                        JSONArray json_load_1 = new JSONArray(j_result1);
                        int count_1 = json_load_1.length();
                        JSONObject json_loop_1 = json_load_1.getJSONObject(0);
                        _page = json_loop_1.getString("view_data1");
                        unread_cnt = json_loop_1.getString("app_data1");
                        // A fresh list is built; the adapter keeps showing the old one until
                        // setList below.
                        data_user = new ArrayList<>();
                        for (int i1 = 1; i1 < json_load_1.length(); i1++) {
                            json_loop_1 = json_load_1.getJSONObject(i1);

                            // Element 1 carries the banner settings; this is the only handler that
                            // reads them.
                            if (i1 == 1) {
                                //広告用データ取得
                                advViewFlg = json_loop_1.getString("b_view_flg");

                                advImg0 = json_loop_1.getString("b_img1");
                                advUrl0 = json_loop_1.getString("b_url1");
                                advImg1 = json_loop_1.getString("b_img2");
                                advUrl1 = json_loop_1.getString("b_url2");
                                advImg2 = json_loop_1.getString("b_img3");
                                advUrl2 = json_loop_1.getString("b_url3");
                                advImg3 = json_loop_1.getString("b_img4");
                                advUrl3 = json_loop_1.getString("b_url4");
                                advImg4 = json_loop_1.getString("b_img5");
                                advUrl4 = json_loop_1.getString("b_url5");
                                advImg5 = json_loop_1.getString("b_img6");
                                advUrl5 = json_loop_1.getString("b_url6");
                                advImg6 = json_loop_1.getString("b_img7");
                                advUrl6 = json_loop_1.getString("b_url7");
                                advImg7 = json_loop_1.getString("b_img8");
                                advUrl7 = json_loop_1.getString("b_url8");
                                advImg8 = json_loop_1.getString("b_img9");
                                advUrl8 = json_loop_1.getString("b_url9");
                                advImg9 = json_loop_1.getString("b_img10");
                                advUrl9 = json_loop_1.getString("b_url10");
                                advImg10 = json_loop_1.getString("b_img11");
                                advUrl10 = json_loop_1.getString("b_url11");
                                advImg11 = json_loop_1.getString("b_img12");
                                advUrl11 = json_loop_1.getString("b_url12");
                                advImg12 = json_loop_1.getString("b_img13");
                                advUrl12 = json_loop_1.getString("b_url13");
                                advImg13 = json_loop_1.getString("b_img14");
                                advUrl13 = json_loop_1.getString("b_url14");
                                advImg14 = json_loop_1.getString("b_img15");
                                advUrl14 = json_loop_1.getString("b_url15");
                                advImg15 = json_loop_1.getString("b_img16");
                                advUrl15 = json_loop_1.getString("b_url16");
                                advImg16 = json_loop_1.getString("b_img17");
                                advUrl16 = json_loop_1.getString("b_url17");
                                advImg17 = json_loop_1.getString("b_img18");
                                advUrl17 = json_loop_1.getString("b_url18");
                                advImg18 = json_loop_1.getString("b_img19");
                                advUrl18 = json_loop_1.getString("b_url19");
                                advImg19 = json_loop_1.getString("b_img20");
                                advUrl19 = json_loop_1.getString("b_url20");
                                // b_chgtime arrives as a string and is parsed to seconds, e.g.
                                // "10" becomes a 10-second rotation.
                                advChangeTime = Integer.parseInt(json_loop_1.getString("b_chgtime"));
                                //広告用データ取得

                            } else {
                                TalkUserData p = new TalkUserData();
                                // Ids start at 0 for the first conversation, which is element 2.
                                p.setId(i1 - 2);
                                p.user_no = json_loop_1.getString("talk_data1");
                                if (json_loop_1.getString("talk_data2").equals("no_man") || json_loop_1.getString("talk_data2").equals("no_woman")) {
                                    p.user_image = json_loop_1.getString("talk_data2");
                                } else {
                                    p.user_image = _url_2 + json_loop_1.getString("talk_data2");
                                }
                                p.time = json_loop_1.getString("talk_data3");
                                p.read = json_loop_1.getString("talk_data4");
                                p.user_name = json_loop_1.getString("talk_data5");
                                p.message = json_loop_1.getString("talk_data6");
                                p.type = json_loop_1.getString("talk_data7");
                                data_user.add(p);
                            }
                        }

                        // Hands the new list to the adapter and redraws it.
                        adapter_user.setList(data_user);
                        adapter_user.notifyDataSetChanged();
                        //ページ件数と取得件数が一致した場合は次のページを読み込めるようにする
                        if (_page.equals(String.valueOf(count_1 - 2))) {
                            now = 2;
                            _scroll = true;
                        }

                        // Badge rule: "0" clears and hides it, any other value is shown as it
                        // stands.
                        TextView foot_talk_count = findViewById(R.id.foot_talk_count);
                        if (unread_cnt.equals("0")) {
                            foot_talk_count.setText("");
                            foot_talk_count.setVisibility(View.GONE);
                        } else {
                            foot_talk_count.setText(unread_cnt);
                            foot_talk_count.setVisibility(View.VISIBLE);
                        }

                        //広告を処理（広告実行フラグが2の時表示）
                        if (advViewFlg.equals("2")) {
                            bannerLayout.setVisibility(View.VISIBLE);
                            //１枚目の広告初期表示設定
                            Picasso.with(getApplicationContext()).load(_url_2 + advImg0).into(bannerButton);
                            // Clicks go to slot 0's URL until the first change.
                            advNowURL = advUrl0;

                            //広告切り替え処理の作成
                            advRunnable = new Runnable() {
                                // Walk, with slots 0, 1 and 2 filled and slot 3 set to "-": the
                                // index goes 1, 2, then 3 finds "-", resets to 0 and shows slot 0;
                                // the next tick shows 1 again, so the banner cycles 0, 1, 2, 0, 1,
                                // 2.
                                public void run() {
                                    // Moves to the next slot before choosing what to draw.
                                    advNowSelect++;
                                    switch (advNowSelect) {
                                        case 0:
                                            Picasso.with(getApplicationContext()).load(_url_2 + advImg0).into(bannerButton);
                                            advNowURL = advUrl0;
                                            break;
                                        case 1:
                                            // "-" marks the end of the filled slots: the index
                                            // returns to 0 and slot 0 is drawn in this same tick.
                                            // Cases 2 to 19 follow the same rule.
                                            if (advImg1.equals("-")) {
                                                advNowSelect = 0;
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg0).into(bannerButton);
                                                advNowURL = advUrl0;
                                            } else {
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg1).into(bannerButton);
                                                advNowURL = advUrl1;
                                            }
                                            break;
                                        case 2:
                                            if (advImg2.equals("-")) {
                                                advNowSelect = 0;
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg0).into(bannerButton);
                                                advNowURL = advUrl0;
                                            } else {
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg2).into(bannerButton);
                                                advNowURL = advUrl2;
                                            }
                                            break;
                                        case 3:
                                            if (advImg3.equals("-")) {
                                                advNowSelect = 0;
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg0).into(bannerButton);
                                                advNowURL = advUrl0;
                                            } else {
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg3).into(bannerButton);
                                                advNowURL = advUrl3;
                                            }
                                            break;
                                        case 4:
                                            if (advImg4.equals("-")) {
                                                advNowSelect = 0;
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg0).into(bannerButton);
                                                advNowURL = advUrl0;
                                            } else {
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg4).into(bannerButton);
                                                advNowURL = advUrl4;
                                            }
                                            break;
                                        case 5:
                                            if (advImg5.equals("-")) {
                                                advNowSelect = 0;
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg0).into(bannerButton);
                                                advNowURL = advUrl0;
                                            } else {
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg5).into(bannerButton);
                                                advNowURL = advUrl5;
                                            }
                                            break;
                                        case 6:
                                            if (advImg6.equals("-")) {
                                                advNowSelect = 0;
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg0).into(bannerButton);
                                                advNowURL = advUrl0;
                                            } else {
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg6).into(bannerButton);
                                                advNowURL = advUrl6;
                                            }
                                            break;
                                        case 7:
                                            if (advImg7.equals("-")) {
                                                advNowSelect = 0;
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg0).into(bannerButton);
                                                advNowURL = advUrl0;
                                            } else {
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg7).into(bannerButton);
                                                advNowURL = advUrl7;
                                            }
                                            break;
                                        case 8:
                                            if (advImg8.equals("-")) {
                                                advNowSelect = 0;
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg0).into(bannerButton);
                                                advNowURL = advUrl0;
                                            } else {
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg8).into(bannerButton);
                                                advNowURL = advUrl8;
                                            }
                                            break;
                                        case 9:
                                            if (advImg9.equals("-")) {
                                                advNowSelect = 0;
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg0).into(bannerButton);
                                                advNowURL = advUrl0;
                                            } else {
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg9).into(bannerButton);
                                                advNowURL = advUrl9;
                                            }
                                            break;
                                        case 10:
                                            if (advImg10.equals("-")) {
                                                advNowSelect = 0;
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg0).into(bannerButton);
                                                advNowURL = advUrl0;
                                            } else {
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg10).into(bannerButton);
                                                advNowURL = advUrl10;
                                            }
                                            break;
                                        case 11:
                                            if (advImg11.equals("-")) {
                                                advNowSelect = 0;
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg0).into(bannerButton);
                                                advNowURL = advUrl0;
                                            } else {
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg11).into(bannerButton);
                                                advNowURL = advUrl11;
                                            }
                                            break;
                                        case 12:
                                            if (advImg12.equals("-")) {
                                                advNowSelect = 0;
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg0).into(bannerButton);
                                                advNowURL = advUrl0;
                                            } else {
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg12).into(bannerButton);
                                                advNowURL = advUrl12;
                                            }
                                            break;
                                        case 13:
                                            if (advImg13.equals("-")) {
                                                advNowSelect = 0;
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg0).into(bannerButton);
                                                advNowURL = advUrl0;
                                            } else {
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg13).into(bannerButton);
                                                advNowURL = advUrl13;
                                            }
                                            break;
                                        case 14:
                                            if (advImg14.equals("-")) {
                                                advNowSelect = 0;
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg0).into(bannerButton);
                                                advNowURL = advUrl0;
                                            } else {
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg14).into(bannerButton);
                                                advNowURL = advUrl14;
                                            }
                                            break;
                                        case 15:
                                            if (advImg15.equals("-")) {
                                                advNowSelect = 0;
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg0).into(bannerButton);
                                                advNowURL = advUrl0;
                                            } else {
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg15).into(bannerButton);
                                                advNowURL = advUrl15;
                                            }
                                            break;
                                        case 16:
                                            if (advImg16.equals("-")) {
                                                advNowSelect = 0;
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg0).into(bannerButton);
                                                advNowURL = advUrl0;
                                            } else {
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg16).into(bannerButton);
                                                advNowURL = advUrl16;
                                            }
                                            break;
                                        case 17:
                                            if (advImg17.equals("-")) {
                                                advNowSelect = 0;
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg0).into(bannerButton);
                                                advNowURL = advUrl0;
                                            } else {
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg17).into(bannerButton);
                                                advNowURL = advUrl17;
                                            }
                                            break;
                                        case 18:
                                            if (advImg18.equals("-")) {
                                                advNowSelect = 0;
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg0).into(bannerButton);
                                                advNowURL = advUrl0;
                                            } else {
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg18).into(bannerButton);
                                                advNowURL = advUrl18;
                                            }
                                            break;
                                        case 19:
                                            if (advImg19.equals("-")) {
                                                advNowSelect = 0;
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg0).into(bannerButton);
                                                advNowURL = advUrl0;
                                            } else {
                                                Picasso.with(getApplicationContext()).load(_url_2 + advImg19).into(bannerButton);
                                                advNowURL = advUrl19;
                                            }
                                            break;
                                        // After slot 19 the index reaches 20 and falls here, so a
                                        // full set of twenty slots wraps back to slot 0.
                                        default:
                                            advNowSelect = 0;
                                            Picasso.with(getApplicationContext()).load(_url_2 + advImg0).into(bannerButton);
                                            advNowURL = advUrl0;
                                            break;
                                    }
                                    // The runnable reposts itself until onDestroy, so the banner
                                    // keeps changing every advChangeTime seconds. For example, b_chgtime "10"
                                    // gives a delay of 10 * 1000 = 10000 ms.
                                    advHandler.postDelayed(advRunnable, advChangeTime * 1000);
                                }
                            };
                            //呼び出し
                            advHandler.postDelayed(advRunnable, advChangeTime * 1000);
                            //イベント処理リスナー作成

                            bannerButton.setOnClickListener(new View.OnClickListener() {
                                // Opens the current banner URL with ACTION_VIEW; an empty URL does
                                // nothing.
                                @Override
                                public void onClick(View view) {
                                    //URLに移動
                                    if (advNowURL.equals("")) {
                                    } else {
                                        // The URL string is parsed as it stands; the system picks
                                        // the app that handles it.
                                        Uri uri = Uri.parse(advNowURL);
                                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(i);
                                    }
                                }
                            });
                        } else {
                            // Any flag other than "2" hides the banner; no runnable is posted
                            // then.
                            bannerLayout.setVisibility(View.GONE);
                        }
                        //広告を処理
                    }
                    // Closed on both paths through the try, array or not.
                    _dialog.dismiss();
                } catch (JSONException e1) {
                    // A missing key or malformed JSON in the first load leaves this screen for the
                    // error screen.
                    _dialog.dismiss();
                    Intent intent_error = new Intent(getApplication(), ErrorActivity.class);
                    intent_error.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent_error);
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed first load opens the error screen and finishes this one.
                _dialog.dismiss();
                Intent intent_error = new Intent(getApplication(), ErrorActivity.class);
                intent_error.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent_error);
                finish();
            }
        });
        //トーク一覧の読み込み

        user_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Opens the chat with the tapped partner; the position indexes data_user, which
            // matches the adapter's list after each setList.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getApplication(), TalkRoomActivity.class);
                // Only the partner's number is passed; TalkRoomActivity reads it under the key
                // "no".
                intent.putExtra("no", data_user.get(position).user_no);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // A long press asks for confirmation and then deletes the conversation on the server.
        user_1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The number is taken now, when the list still matches the tap, and read later
                // when OK is pressed.
                exec_no = data_user.get(position).user_no;
                // Cancel passes a null listener, so it only closes the dialog and nothing is sent.
                new AlertDialog.Builder(TalkUserActivity.this)
                        .setTitle("確認")
                        .setMessage("一覧から削除を行っていいですか。")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            // Runs only on OK; the delete request and the reload after it share
                            // _dialog2.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The spinner stays up through both the delete and the reload.
                                _dialog2.show();
                                AsyncHttpClient client_1 = new AsyncHttpClient();
                                RequestParams params_1 = new RequestParams();
                                params_1.put("key", _key);
                                params_1.put("no", exec_no);
                                // The delete response is a single JSON object, not the array the
                                // list endpoint returns.
                                client_1.post(_url + "Run_TalkDelete.php", params_1, new AsyncHttpResponseHandler() {

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                        //サーバから帰ってきたかどうか確認
                                        try {
                                            j_result2 = new String(responseBody, "UTF-8");
                                        } catch (UnsupportedEncodingException e) {
                                            j_result2 = "";
                                        }
                                        try {
                                            // Any missing exe_result1 key or non-object reply
                                            // raises JSONException and goes to the error screen.
                                            JSONObject json_loop_1 = new JSONObject(j_result2);
                                            // Only "OK" counts as success; any other value shows a
                                            // short failure toast and leaves the list as it was.
                                            _result = json_loop_1.getString("exe_result1");
                                            //削除結果のチェック
                                            if (_result.equals("OK")) {
                                                // After a delete the whole list is rebuilt from page
                                                // 1, so the page counter starts again at 1, and
                                                // only a full new page 1 allows scroll loads again.
                                                now = 1;
                                                _scroll = false;
                                                // The reload asks for page 1 with the same key, so
                                                // the list shown reflects the deletion.
                                                AsyncHttpClient client_0 = new AsyncHttpClient();
                                                RequestParams params_0 = new RequestParams();
                                                params_0.put("key", _key);
                                                params_0.put("page",String.valueOf(now));
                                                // Same list endpoint and parameters as the first
                                                // load, now with page 1.
                                                client_0.post(_url + "Scene_TalkList.php", params_0, new AsyncHttpResponseHandler () {

                                                    @Override
                                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                        //サーバから帰ってきたかどうか確認
                                                        try {
                                                            j_result1 = new String(responseBody, "UTF-8");
                                                        } catch (UnsupportedEncodingException e) {
                                                            j_result1 = "";
                                                        }
                                                        try {
                                                            // The current list is emptied first, so a reply that
                                                            // is not an array leaves the adapter showing no
                                                            // rows.
                                                            data_user.clear();
                                                            if (j_result1.startsWith("[")) {
                                                                JSONArray json_load_1 = new JSONArray(j_result1);
                                                                int count_1 = json_load_1.length();
                                                                JSONObject json_loop_1 = json_load_1.getJSONObject(0);
                                                                _page = json_loop_1.getString("view_data1");
                                                                unread_cnt = json_loop_1.getString("app_data1");
                                                                // A new list replaces the cleared one; element 1,
                                                                // the banner settings, is skipped by this loop.
                                                                data_user = new ArrayList<>();
                                                                // Rows are read from element 2 onward, as in the
                                                                // other two list handlers.
                                                                for (int i1 = 2; i1 < json_load_1.length(); i1++) {
                                                                    json_loop_1 = json_load_1.getJSONObject(i1);
                                                                    TalkUserData p = new TalkUserData();
                                                                    p.setId(i1 - 2);
                                                                    p.user_no = json_loop_1.getString("talk_data1");
                                                                    if (json_loop_1.getString("talk_data2").equals("no_man") || json_loop_1.getString("talk_data2").equals("no_woman")) {
                                                                        p.user_image = json_loop_1.getString("talk_data2");
                                                                    } else {
                                                                        p.user_image = _url_2 + json_loop_1.getString("talk_data2");
                                                                    }
                                                                    p.time = json_loop_1.getString("talk_data3");
                                                                    p.read = json_loop_1.getString("talk_data4");
                                                                    p.user_name = json_loop_1.getString("talk_data5");
                                                                    p.message = json_loop_1.getString("talk_data6");
                                                                    p.type = json_loop_1.getString("talk_data7");
                                                                    data_user.add(p);
                                                                }

                                                                //ページ件数と取得件数が一致した場合は次のページを読み込めるようにする
                                                                if (_page.equals(String.valueOf(count_1 - 2))) {
                                                                    now = 2;
                                                                    _scroll = true;
                                                                }

                                                                TextView foot_talk_count = findViewById(R.id.foot_talk_count);
                                                                if (unread_cnt.equals("0")) {
                                                                    foot_talk_count.setText("");
                                                                    foot_talk_count.setVisibility(View.GONE);
                                                                } else {
                                                                    foot_talk_count.setText(unread_cnt);
                                                                    foot_talk_count.setVisibility(View.VISIBLE);
                                                                }

                                                            }

                                                            // Runs after the array check as well, so the adapter
                                                            // always gets either the new rows or the emptied
                                                            // list.
                                                            adapter_user.setList(data_user);
                                                            adapter_user.notifyDataSetChanged();

                                                            _dialog2.dismiss();
                                                        } catch (JSONException e1) {
                                                            _dialog2.dismiss();
                                                            Intent intent_error = new Intent(getApplication(), ErrorActivity.class);
                                                            intent_error.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            startActivity(intent_error);
                                                            finish();
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                        _dialog2.dismiss();
                                                        Intent intent_error = new Intent(getApplication(), ErrorActivity.class);
                                                        intent_error.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startActivity(intent_error);
                                                        finish();
                                                    }
                                                });
                                            } else {
                                                // The server refused the delete: only the spinner is
                                                // closed and a toast shown; the list is not
                                                // reloaded.
                                                _dialog2.dismiss();
                                                Toast.makeText(TalkUserActivity.this, "失敗しました。", Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e1) {
                                            // An unreadable delete reply goes to the error screen
                                            // like the other parse errors.
                                            _dialog2.dismiss();
                                            Intent intent_error = new Intent(getApplication(), ErrorActivity.class);
                                            intent_error.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent_error);
                                            finish();
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                        // A network failure on the delete request opens the error
                                        // screen and finishes this screen.
                                        _dialog2.dismiss();
                                        Intent intent_error = new Intent(getApplication(), ErrorActivity.class);
                                        intent_error.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent_error);
                                        finish();
                                    }
                                });
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
                // Returning true consumes the long press, so the item click listener does not also
                // open the chat.
                return true;
            }
        });

        // Back closes this screen with the same slide animation the hardware back key uses.
        ImageButton back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called after finish so this transition replaces the default exit animation.
                overridePendingTransition(R.anim.in_2, R.anim.out_2);
            }
        });

        // The menu and each footer button start their screen with CLEAR_TOP and NEW_TASK flags.
        ImageButton menu = findViewById(R.id.menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplication(), MenuActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // The footer leads to the top page, search area, talk list and point purchase screens.
        ImageButton foot_mypage = findViewById(R.id.foot_mypage);
        foot_mypage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplication(), TopMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        ImageButton foot_search = findViewById(R.id.foot_search);
        foot_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplication(), AreaActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        ImageButton foot_talk = findViewById(R.id.foot_talk);
        foot_talk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The talk button restarts this same screen; with CLEAR_TOP an existing instance
                // and the screens above it are cleared.
                Intent intent = new Intent(getApplication(), TalkUserActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // Opens the point purchase screen.
        ImageButton foot_addpt = findViewById(R.id.foot_addpt);
        foot_addpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplication(), PointAddActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * Stops the banner runnable and closes any spinner still showing before the screen goes away.
     */
    @Override
    protected void onDestroy() {
        // The banner runnable reposts itself; it stops with this screen.
        advHandler.removeCallbacks(advRunnable);
        // A progress dialog still showing goes with the screen.
        if (_dialog != null && _dialog.isShowing()) {
            _dialog.dismiss();
        }
        if (_dialog2 != null && _dialog2.isShowing()) {
            _dialog2.dismiss();
        }
        // The superclass call comes after the cleanup.
        super.onDestroy();
    }

    /**
     * The back key does the same as the on-screen back button: it finishes with the in_2/out_2
     * transition and returns false instead of passing the key to the superclass; other keys go to
     * the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 戻るボタンが押された
        if (keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            overridePendingTransition(R.anim.in_2, R.anim.out_2);
            // false is returned after finish, so the default back handling is not run on top of
            // this.
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
