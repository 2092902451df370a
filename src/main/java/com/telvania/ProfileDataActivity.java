/*
 * Shows one user's profile, chosen by the "no" extra, and lets the viewer like, block or report
 * that user. onCreate reads the stored user key from the local users table and two base URLs from
 * shared preferences. It then posts the key and number to a profile script and fills the views
 * from the JSON reply. Like, block and report each post the same key and number pair to their own
 * script and share one progress dialog; a transport failure or an unparsable reply opens
 * ErrorActivity and closes this screen. Footer buttons open other screens without closing this
 * one, and onDestroy dismisses any dialog or popup still showing.
 */
package com.telvania;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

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
 * The fields below are written by asynchronous network callbacks and read later by click handlers
 * and onDestroy, so this state is kept on the instance rather than in locals of onCreate.
 */
public class ProfileDataActivity extends AppCompatActivity {

    /**
     * Shown only while the profile request runs; both its success path and its failure paths
     * dismiss it.
     */
    private ProgressDialog _dialog;
    /**
     * Shared by the like, block and report requests; each of their outcomes (accepted, rejected,
     * parse error, transport failure) dismisses it.
     */
    private ProgressDialog _dialog2;
    /**
     * Rebuilt on each tap of the profile photo; held in a field so the popup's close listeners and
     * onDestroy reach the current window.
     */
    private PopupWindow _pop_window;

    /**
     * Raw reply bodies for the profile, like, block and report requests, in that order; each stays
     * "" until its reply arrives or if decoding fails.
     */
    String j_result1 = "";
    String j_result2 = "";
    String j_result3 = "";
    String j_result4 = "";

    /**
     * Profile values copied from the profile reply: user_prof1 to user_prof8 fill the eight prof_
     * fields in order, then app_data1 and app_data2 fill the last two.
     */
    String prof_photo = "";
    String prof_name = "";
    String prof_sex = "";
    String prof_age = "";
    String prof_area = "";
    String prof_prof1 = "";
    String prof_prof2 = "";
    String prof_comment = "";
    /**
     * Exactly "off" draws the not-liked icon; any other value draws the liked one.
     */
    String like_flg = "";
    /**
     * Unread talk count as text; exactly "0" hides the footer badge.
     */
    String unread_cnt = "";

    /**
     * Status strings from the like, block and report replies, in that order.
     */
    String _result_1 = "";
    String _result_2 = "";
    String _result_3 = "";

    /**
     * Ends up as the userkey of the last row the cursor returns; stays "" if the users table is
     * empty.
     */
    String _key = "";
    /**
     * Base for the PHP scripts; each request appends its script file name with no separator added.
     */
    String _url = "";
    /**
     * Base for photo URLs; the photo value from the profile reply is appended to it.
     */
    String _url_2 = "";
    /**
     * Profile number from the starting intent, sent as "no" with every request this screen makes.
     */
    String prof_no = "";
    /**
     * Full photo URL, set only when a real photo is loaded rather than a placeholder; the enlarge
     * popup loads from it.
     */
    String _pop_url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_data);

        // Get the Intent that started this activity and extract the string
        Intent intent = getIntent();
        prof_no = intent.getStringExtra("no");

        // Only an empty string ends the screen here; a null extra fails the first test and setup
        // goes on. The return stops onCreate so no query or request runs for a finishing activity.
        if (prof_no != null && prof_no.equals("")) {
            finish();
            return;
        }

        //DB
        classData _cd_user = new classData(getApplicationContext());
        //Read
        SQLiteDatabase db = _cd_user.getReadableDatabase();
        // No selection, grouping or order, so every row's userkey is read.
        Cursor cr = db.query(
                "users", new String[]{"userkey"},
                null, null,
                null, null, null
        );
        boolean _next = cr.moveToFirst();
        // Each row overwrites _key, so with two rows the second one wins; with no rows moveToFirst
        // returns false and the loop body never runs.
        while (_next) {
            _key = cr.getString(0);
            _next = cr.moveToNext();
        }
        // Cursor and database are closed before any network work starts, so no handle is held
        // while the request is pending.
        cr.close();
        db.close();

        //Shared Preferences URL設定
        SharedPreferences sharedPreferences = getSharedPreferences("_setting_share", MODE_PRIVATE);

        // A missing setting gives "", in which case the request URL is just the bare script name.
        _url = sharedPreferences.getString("url_1", "");
        _url_2 = sharedPreferences.getString("url_2", "");


        //Progress Dialog ==================================================================
        _dialog = new ProgressDialog(ProfileDataActivity.this);
        // Indeterminate because the request reports no progress; the message reads "fetching
        // data".
        _dialog.setIndeterminate(true);
        _dialog.setMessage("データ取得中");
        //Progress Dialog
        _dialog2 = new ProgressDialog(ProfileDataActivity.this);
        _dialog2.setIndeterminate(true);
        // Second dialog, message "processing", used by the like, block and report actions.
        _dialog2.setMessage("処理中");


        //=================================================
        //プロフィール
        _dialog.show();


        // The post is asynchronous: onCreate goes on to wire the buttons below while it runs, so
        // those buttons can be tapped before the profile has loaded.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        //HTTP Request POST
        params.put("key", _key);
        // Every request in this screen sends the same pair: the stored user key and the profile
        // number.
        params.put("no", prof_no);

        // The reply must be a JSON object holding all ten keys read below; getString throws
        // JSONException for any missing key, which leads to the error screen.
        client.post(_url + "Scene_Profile.php", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    // UTF-8 is always supported on Java, so the catch is only a fallback; its ""
                    // would then fail JSON parsing and also reach the error branch.
                    j_result1 = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    j_result1 = "";
                }

                //解析
                try {
                    String user_prof1;
                    String user_prof2;
                    String user_prof3;
                    String user_prof4;
                    String user_prof5;
                    String user_prof6;
                    String user_prof7;
                    String user_prof8;
                    String app_data1;
                    String app_data2;
                    // A body that is not a JSON object throws here, before any view is touched.
                    JSONObject json = new JSONObject(j_result1);

                    user_prof1 = json.getString("user_prof1");
                    user_prof2 = json.getString("user_prof2");
                    user_prof3 = json.getString("user_prof3");
                    user_prof4 = json.getString("user_prof4");
                    user_prof5 = json.getString("user_prof5");
                    user_prof6 = json.getString("user_prof6");
                    user_prof7 = json.getString("user_prof7");
                    user_prof8 = json.getString("user_prof8");
                    app_data1 = json.getString("app_data1");
                    app_data2 = json.getString("app_data2");


                    // JSONから取得したものを設定
                    prof_photo = user_prof1;
                    prof_name = user_prof2;
                    prof_sex = user_prof3;
                    prof_age = user_prof4;
                    prof_area = user_prof5;
                    prof_prof1 = user_prof6;
                    prof_prof2 = user_prof7;
                    prof_comment = user_prof8;
                    like_flg = app_data1;
                    unread_cnt = app_data2;


                    //表示設定========================================

                    ImageView img_1 = findViewById(R.id.profile_1);

                    // "no_man" and "no_woman" select bundled placeholder images; only the final
                    // branch attaches the tap-to-enlarge listener, so tapping a placeholder does
                    // nothing.
                    if (prof_photo.equals("no_man")) {

                        img_1.setImageResource(R.drawable.noimage_man);

                    } else if (prof_photo.equals("no_woman")) {

                        img_1.setImageResource(R.drawable.noimage_wo);

                    } else {

                        // The URL is plain concatenation: a base ending in "/" plus "p1.jpg" gives
                        // base/p1.jpg, so any slash has to come from the base itself.
                        Picasso.with(getApplicationContext())
                                .load(_url_2 + prof_photo)
                                .into(img_1);

                        _pop_url = _url_2 + prof_photo;

                        img_1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // A new window and view are built on each tap, so the popup always
                                // shows the current _pop_url.
                                _pop_window = new PopupWindow(ProfileDataActivity.this);

                                // Inflated without a parent; the view belongs to the popup once
                                // setContentView runs.
                                View view = getLayoutInflater().inflate(R.layout.popup_profile_data, null);

                                //閉じる①
                                view.findViewById(R.id.popup_1).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The isShowing check turns a tap on an already dismissed
                                        // popup into a no-op.
                                        if (_pop_window.isShowing()) {
                                            _pop_window.dismiss();
                                        }
                                    }
                                });

                                //閉じる②
                                view.findViewById(R.id.popup_2).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // popup_2 is also the view that receives the enlarged
                                        // image below, so tapping the image itself closes the
                                        // popup.
                                        if (_pop_window.isShowing()) {
                                            _pop_window.dismiss();
                                        }
                                    }
                                });

                                //画像
                                ImageView pop_img = view.findViewById(R.id.popup_2);

                                //表示
                                Picasso.with(getApplicationContext())
                                        .load(_pop_url)
                                        .into(pop_img);

                                // Outside-touchable plus focusable lets a tap outside the popup or
                                // the back key dismiss it.
                                _pop_window.setContentView(view);
                                _pop_window.setOutsideTouchable(true);
                                _pop_window.setFocusable(true);

                                // Takes the display size in pixels; on a 1080x1920 display the
                                // popup becomes 1080 wide and 1920 high, covering the whole
                                // screen.
                                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                                Display disp = wm.getDefaultDisplay();
                                Point size = new Point();
                                disp.getSize(size);

                                _pop_window.setWidth(size.x);
                                _pop_window.setHeight(size.y);
                                // profile_1 serves only as the anchor that supplies the window to
                                // attach to; Gravity.CENTER with 0,0 offsets centers the popup in
                                // that window.
                                _pop_window.showAtLocation((View) findViewById(R.id.profile_1), Gravity.CENTER, 0, 0);
                            }
                        });

                    }

                    // 名前
                    if (!prof_name.equals("")) {
                        // A name "X" is shown as "X さん"; an empty name leaves the view with its
                        // layout text.
                        TextView tv1 = findViewById(R.id.profile_2);
                        tv1.setText(prof_name + " さん");
                    }

                    // 性別
                    TextView tv2 = findViewById(R.id.profile_3);
                    // Sex, age, area, both profile texts and the comment are set as received, with
                    // no check for empty values.
                    tv2.setText(prof_sex);

                    // 年齢
                    TextView tv3 = findViewById(R.id.profile_4);
                    tv3.setText(prof_age);

                    // 地域
                    TextView tv4 = findViewById(R.id.profile_5);
                    tv4.setText(prof_area);

                    // プロフィール①
                    TextView tv5 = findViewById(R.id.profile_7);
                    tv5.setText(prof_prof1);

                    // プロフィール②
                    TextView tv6 = findViewById(R.id.profile_8);
                    tv6.setText(prof_prof2);

                    // コメント
                    TextView tv7 = findViewById(R.id.profile_9);
                    tv7.setText(prof_comment);

                    // いいね
                    ImageButton button2 = findViewById(R.id.profile_10);

                    // For example "off" gives iine (not liked) and "on" or "" gives iined (liked).
                    if (like_flg.equals("off")) {
                        button2.setImageResource(R.drawable.iine);
                    } else {
                        button2.setImageResource(R.drawable.iined);
                    }


                    // トーク未読件数
                    TextView tv71 = findViewById(R.id.foot_talk_count);
                    // A reply of "3" shows a visible badge reading 3; any value other than exactly
                    // "0", "" included, makes the badge visible.
                    if (unread_cnt.equals("0")) {
                        tv71.setText("");
                        tv71.setVisibility(View.GONE);
                    } else {
                        tv71.setText(unread_cnt);
                        tv71.setVisibility(View.VISIBLE);
                    }


                    // The load dialog is dismissed only after every view has been filled.
                    _dialog.dismiss();

                } catch (JSONException e) {

                    _dialog.dismiss();
                    //通信失敗
                    Intent intent = new Intent(getApplication(), ErrorActivity.class);
                    // NEW_TASK with CLEAR_TOP brings ErrorActivity to the front and clears
                    // activities above it; finish removes this screen so back does not return to a
                    // half-filled profile.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // The library calls onFailure for connection errors and non-2xx statuses; both
                // take the same path as a bad reply body.
                _dialog.dismiss();
                //通信失敗
                Intent intent = new Intent(getApplication(), ErrorActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();

            }

        });


        //トークボタン
        ImageButton button1 = findViewById(R.id.profile_6);
        // Hands the same profile number to the talk screen; this screen is not finished and stays
        // on the back stack.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplication(), TalkRoomActivity.class);
                intent.putExtra("no", prof_no);

                startActivity(intent);

            }
        });


        //いいねボタン
        ImageButton button2 = findViewById(R.id.profile_10);
        // Each tap asks the server to switch the like state; the server decides the new state and
        // the icon is set from its reply.
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Progress Dialog
                _dialog2.show();


                // A new client per tap, so quick repeated taps send one request each.
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();

                //HTTP Request POST
                params.put("key", _key);
                params.put("no", prof_no);

                client.post(_url + "Run_Favorite.php", params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        try {
                            j_result2 = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            j_result2 = "";
                        }

                        //解析
                        try {
                            JSONObject json = new JSONObject(j_result2);
                            _result_1 = json.getString("exe_result1");

                            // "OK1" means now liked and "OK2" means now unliked; the icon follows
                            // the reply, and like_flg is not updated here.
                            if (_result_1.equals("OK1")) {

                                //いいね成功
                                ImageButton button2 = findViewById(R.id.profile_10);
                                button2.setImageResource(R.drawable.iined);

                                _dialog2.dismiss();

                            } else if (_result_1.equals("OK2")) {

                                //いいね解除成功
                                ImageButton button2 = findViewById(R.id.profile_10);
                                button2.setImageResource(R.drawable.iine);

                                _dialog2.dismiss();

                            } else {

                                _dialog2.dismiss();
                                // Any other status keeps the current icon and stays on this
                                // screen; only a parse error or transport failure leaves it.
                                Toast.makeText(ProfileDataActivity.this, "処理に失敗しました。", Toast.LENGTH_SHORT).show();

                            }

                        } catch (JSONException e) {

                            _dialog2.dismiss();
                            //通信失敗
                            Intent intent = new Intent(getApplication(), ErrorActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        _dialog2.dismiss();
                        //通信失敗
                        Intent intent = new Intent(getApplication(), ErrorActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();

                    }

                });


            }
        });


        //ブロック
        ImageButton button3 = findViewById(R.id.profile_11);
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Confirmation comes first; Cancel has a null listener, so it only closes the
                // dialog and sends nothing.
                new AlertDialog.Builder(ProfileDataActivity.this)
                        .setTitle("確認")
                        .setMessage("ブロック処理を行っていいですか。")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                //Progress Dialog
                                _dialog2.show();


                                AsyncHttpClient client = new AsyncHttpClient();
                                RequestParams params = new RequestParams();

                                //HTTP Request POST
                                params.put("key", _key);
                                params.put("no", prof_no);

                                // Expects a JSON object with exe_result2; only exactly "OK" counts
                                // as a completed block.
                                client.post(_url + "Run_Block.php", params, new AsyncHttpResponseHandler() {

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                                        try {
                                            j_result3 = new String(responseBody, "UTF-8");
                                        } catch (UnsupportedEncodingException e) {
                                            j_result3 = "";
                                        }

                                        //解析
                                        try {
                                            JSONObject json = new JSONObject(j_result3);
                                            _result_2 = json.getString("exe_result2");

                                            if (_result_2.equals("OK")) {

                                                Toast.makeText(ProfileDataActivity.this, "ブロックしました。", Toast.LENGTH_SHORT).show();
                                                _dialog2.dismiss();

                                                // After a block the profile screen closes, returning
                                                // to the screen below it.
                                                finish();

                                            } else {

                                                _dialog2.dismiss();
                                                // A rejected block keeps the user on this screen
                                                // with a failure toast and no retry.
                                                Toast.makeText(ProfileDataActivity.this, "処理に失敗しました。", Toast.LENGTH_SHORT).show();

                                            }

                                        } catch (JSONException e) {

                                            _dialog2.dismiss();
                                            //通信失敗
                                            Intent intent = new Intent(getApplication(), ErrorActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            finish();

                                        }

                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                                        _dialog2.dismiss();
                                        //通信失敗
                                        Intent intent = new Intent(getApplication(), ErrorActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        finish();

                                    }

                                });


                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();


            }
        });


        //通報
        ImageButton button4 = findViewById(R.id.profile_12);
        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(ProfileDataActivity.this)
                        .setTitle("確認")
                        .setMessage("通報処理を行っていいですか。")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                //Progress Dialog
                                _dialog2.show();

                                AsyncHttpClient client = new AsyncHttpClient();
                                RequestParams params = new RequestParams();

                                //HTTP Request POST
                                params.put("key", _key);
                                params.put("no", prof_no);

                                // Same flow as blocking, but the reply key is exe_result3 and the
                                // success toast says the user was reported and blocked.
                                client.post(_url + "Run_Exclusion.php", params, new AsyncHttpResponseHandler() {

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                                        try {
                                            j_result4 = new String(responseBody, "UTF-8");
                                        } catch (UnsupportedEncodingException e) {
                                            j_result4 = "";
                                        }

                                        //解析
                                        try {
                                            JSONObject json = new JSONObject(j_result4);
                                            _result_3 = json.getString("exe_result3");

                                            if (_result_3.equals("OK")) {

                                                Toast.makeText(ProfileDataActivity.this, "通報し、ブロックしました。", Toast.LENGTH_SHORT).show();
                                                _dialog2.dismiss();

                                                // As with blocking, a successful report closes the
                                                // profile screen.
                                                finish();

                                            } else {

                                                _dialog2.dismiss();
                                                // Any status other than "OK" only shows the failure
                                                // toast.
                                                Toast.makeText(ProfileDataActivity.this, "処理に失敗しました。", Toast.LENGTH_SHORT).show();

                                            }

                                        } catch (JSONException e) {

                                            _dialog2.dismiss();
                                            //通信失敗
                                            Intent intent = new Intent(getApplication(), ErrorActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            finish();

                                        }

                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                                        _dialog2.dismiss();
                                        //通信失敗
                                        Intent intent = new Intent(getApplication(), ErrorActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        finish();

                                    }

                                });


                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();

            }
        });


        //戻る
        ImageButton button5 = findViewById(R.id.back);
        // Closes this screen with the in_2/out_2 transition, called after finish so the animation
        // applies to this exit.
        button5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
                overridePendingTransition(R.anim.in_2, R.anim.out_2);

            }
        });


        //Menu
        ImageButton button7 = findViewById(R.id.menu);
        // The menu and footer buttons open their screen without finishing this one, so this
        // profile stays in the task unless CLEAR_TOP removes it.
        button7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplication(), MenuActivity.class);
                // Intent.FLAG_ACTIVITY_CLEAR_TOP
                // 呼び出し先のアクティビティがすでに起動していた場合、
                // 呼び出し先アクティビティより上の履歴を削除し呼び出し先アクティビティを最前面にもって来ます
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });


        //マイページ
        ImageButton button8 = findViewById(R.id.foot_mypage);
        button8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplication(), TopMainActivity.class);
                // Intent.FLAG_ACTIVITY_CLEAR_TOP
                // 呼び出し先のアクティビティがすでに起動していた場合、
                // 呼び出し先アクティビティより上の履歴を削除し呼び出し先アクティビティを最前面にもって来ます
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });


        //検索
        ImageButton button9 = findViewById(R.id.foot_search);
        button9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplication(), AreaActivity.class);
                // Intent.FLAG_ACTIVITY_CLEAR_TOP
                // 呼び出し先のアクティビティがすでに起動していた場合、
                // 呼び出し先アクティビティより上の履歴を削除し呼び出し先アクティビティを最前面にもって来ます
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });


        //トークルームボタン
        ImageButton button10 = findViewById(R.id.foot_talk);
        button10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplication(), TalkUserActivity.class);
                // Intent.FLAG_ACTIVITY_CLEAR_TOP
                // 呼び出し先のアクティビティがすでに起動していた場合、
                // 呼び出し先アクティビティより上の履歴を削除し呼び出し先アクティビティを最前面にもって来ます
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });


        //ポイント追加ボタン
        ImageButton button11 = findViewById(R.id.foot_addpt);
        button11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplication(), PointAddActivity.class);
                // Intent.FLAG_ACTIVITY_CLEAR_TOP
                // 呼び出し先のアクティビティがすでに起動していた場合、
                // 呼び出し先アクティビティより上の履歴を削除し呼び出し先アクティビティを最前面にもって来ます
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });


    }


    /**
     * Each window is dismissed before super.onDestroy, since a dialog or popup still attached to a
     * destroyed activity leaks its window; the null checks cover a screen that finished before
     * they were created.
     */
    @Override
    protected void onDestroy() {

        // Popup閉じ忘れ
        if (_pop_window != null && _pop_window.isShowing()) {
            _pop_window.dismiss();
        }
        if (_dialog != null && _dialog.isShowing()) {
            _dialog.dismiss();
        }
        if (_dialog2 != null && _dialog2.isShowing()) {
            _dialog2.dismiss();
        }

        super.onDestroy();

    }


    /**
     * The hardware back key takes the same exit as the on-screen back button, so both use the same
     * transition.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:

                finish();
                overridePendingTransition(R.anim.in_2, R.anim.out_2);
                return false;

            default:
                // Every key other than back gets the default handling.
                return super.onKeyDown(keyCode, event);

        }
    }


}
