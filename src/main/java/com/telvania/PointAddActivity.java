/*
 * Runs the point-purchase screen: it shows the user's point balance and unread count and lets the
 * user buy points as Google Play in-app products. onCreate reads the user key from the local
 * "users" table and the server base URLs from preferences, then posts to Scene_PointAdd.php. The
 * returned rows are kept in set_point, and onBillingSetupFinished turns them into data_point for
 * the list once product details are known. Tapping a "020" row registers a random token with the
 * server and launches the billing flow; onPurchasesUpdated saves the receipt, consumes the
 * purchase and reports it to point_add.php. The "_settle_status" preferences carry the token,
 * receipt and signature between these steps, and onCreate and onRestart resend any receipt still
 * stored there. A "999" row consumes all owned purchases and sends them together to
 * point_add2.php.
 */
package com.telvania;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the billing client's connection listener (onBillingSetupFinished,
 * onBillingServiceDisconnected) and purchase listener (onPurchasesUpdated), so those callbacks run
 * on this activity and share its fields.
 */
public class PointAddActivity extends AppCompatActivity implements BillingClientStateListener, PurchasesUpdatedListener {

    /**
     * Built in onCreate, connected only after the product rows arrive, and closed in onDestroy.
     */
    private BillingClient execBillingClient;
    /**
     * j_result1 to j_result6 each hold the decoded body of one request: the initial load,
     * Run_PointAdd, point_add2, and the three point_add callers. An empty string here means the
     * body could not be decoded as UTF-8, and parsing it then throws JSONException.
     */
    String j_result1 = "";
    String j_result2 = "";
    String j_result3 = "";
    String j_result4 = "";
    String j_result5 = "";
    String j_result6 = "";
    /**
     * Balance text from the latest server answer. The initial load, the check flow and each
     * point_add reply all overwrite it before writing it into point_1.
     */
    String _nowPt = "";
    /**
     * Amount text from the "a1" field. In the point_add replies it is one integer; in the
     * point_add2 reply it may hold several amounts joined by the "%_%_%_%_%" separator.
     */
    String _money = "";
    String unread_cnt = "";
    /**
     * _result2 to _result4 hold the "r1" status of the three point_add callers, and _result1 holds
     * the "exe_result1" status of Run_PointAdd. "OK" and "OK2" are the values the code branches
     * on.
     */
    String _result1 = "";
    String _result2 = "";
    String _result3 = "";
    String _result4 = "";
    /**
     * User key from the local database, sent as "key" with every request on this screen. It stays
     * "" when the users table has no rows.
     */
    String _key = "";
    /**
     * Base URL for Scene_PointAdd.php and Run_PointAdd.php. _url_3 is the base for point_add.php
     * and point_add2.php.
     */
    String _url = "";
    String _url_3 = "";
    ListView point_2;
    PointAddAdapter adapter_point;
    /**
     * data_point is the list the adapter shows and the list item clicks index into. set_point is
     * the unfiltered copy of the server rows, without the "999" row, from which data_point is
     * rebuilt whenever the billing connection reports.
     */
    ArrayList<PointAddData> data_point;
    ArrayList<PointAddData> set_point;
    /**
     * _dialog covers the initial load and is dismissed once the list is built or the load fails.
     * _dialog2 covers the purchase, check and resend requests.
     */
    private ProgressDialog _dialog;
    private ProgressDialog _dialog2;
    /**
     * Set when the server rows include code "999". Each rebuild of data_point then appends a
     * synthetic "999" check row at the end.
     */
    Boolean CheckButtonFlg = false;
    /**
     * Accumulators for the check flow: receipts and signatures of all owned purchases, joined in
     * the same order so that the n-th receipt matches the n-th signature.
     */
    String _cec_receipts = "";
    String _cec_signs = "";

    /**
     * Sets up billing, key, URLs and dialogs, starts the initial load, wires the list and footer
     * buttons, and finally resends any purchase still in "_settle_status". The resend request runs
     * alongside the initial load, so whichever reply arrives last sets the balance text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_add);

        // Declaring BillingClient
        execBillingClient = BillingClient.newBuilder(PointAddActivity.this)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // The loop overwrites _key on each row, so with several rows the last one read wins, and
        // with none _key stays "".
        classData hlpr = new classData(getApplicationContext());
        SQLiteDatabase db = hlpr.getReadableDatabase();
        Cursor cursor = db.query("users", new String[]{"userkey"}, null, null, null, null, null);
        boolean isEof = cursor.moveToFirst();
        while (isEof) {
            _key = cursor.getString(0);
            isEof = cursor.moveToNext();
        }
        // Cursor and database are closed before any network call, so only _key carries the result
        // forward.
        cursor.close();
        db.close();

        SharedPreferences data = getSharedPreferences("_setting_share", MODE_PRIVATE);
        // Missing keys give "", so the requests then go to bare relative paths such as
        // "Scene_PointAdd.php".
        _url = data.getString("url_1", "");
        _url_3 = data.getString("url_3", "");

        // _dialogにメッセージをセットする
        _dialog = new ProgressDialog(PointAddActivity.this);
        _dialog.setIndeterminate(true);
        _dialog.setMessage("データ取得中");

        // _dialogにメッセージをセットする
        _dialog2 = new ProgressDialog(PointAddActivity.this);
        _dialog2.setIndeterminate(true);
        _dialog2.setMessage("処理中");

        // The adapter starts with the empty data_point. Rows appear only after the billing
        // callbacks rebuild the list and hand the new list to the adapter again.
        point_2 = findViewById(R.id.point_2);
        data_point = new ArrayList<>();
        set_point = new ArrayList<>();
        adapter_point = new PointAddAdapter(this);
        adapter_point.setAddPoint(data_point);
        point_2.setAdapter(adapter_point);

        //ポイント獲得データ取得
        _dialog.show();
        AsyncHttpClient client_1 = new AsyncHttpClient();
        RequestParams params_1 = new RequestParams();
        params_1.put("key", _key);
        // The reply is either a JSON array (header object, then product rows) or a single JSON
        // object carrying only the balance and unread count.
        client_1.post(_url + "Scene_PointAdd.php", params_1, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The server bytes are decoded as UTF-8. UnsupportedEncodingException only
                    // blanks the text, which the JSON parse below then rejects, leading to
                    // ErrorActivity.
                    j_result1 = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    j_result1 = "";
                }

                try {
                    // 現在Pt、未読数取得
                    if (j_result1.startsWith("[")) {
                        JSONArray jsonArray = new JSONArray(j_result1);
                        // Element 0 is the header: app_data1 is the balance and app_data2 the
                        // unread count. getString throws JSONException if either key is missing.
                        JSONObject pt_obj = jsonArray.getJSONObject(0);
                        _nowPt = pt_obj.getString("app_data1");
                        unread_cnt = pt_obj.getString("app_data2");

                        TextView _get_point = findViewById(R.id.point_1);
                        _get_point.setText("現在" + _nowPt + "Pt" + "お持ちです。");
                        set_point = new ArrayList<>();
                        // Rows start at index 1. Their id is i - 1 and is not renumbered when a
                        // "999" row is skipped. For example, [header, A, 999, B] gives A id 0 and
                        // B id 2, with CheckButtonFlg set.
                        for (int i = 1; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            // A "999" row only raises the flag; the check row itself is appended
                            // later, after the product rows.
                            if (object.getString("pt_data1").equals("999")) {
                                CheckButtonFlg = true;
                            } else {
                                PointAddData d_add = new PointAddData();
                                d_add.setId(i - 1);
                                d_add.code = object.getString("pt_data1");
                                d_add.product_id = object.getString("pt_data2");
                                d_add.picture = object.getString("pt_data3");
                                set_point.add(d_add);
                            }
                        }

                        // Connecting only after set_point is filled matters, because
                        // onBillingSetupFinished reads set_point and is also what dismisses
                        // _dialog in this branch. In the object-shaped branch the client is not
                        // connected here.
                        execBillingClient.startConnection(PointAddActivity.this);

                        // 未読数
                        TextView _count = findViewById(R.id.foot_talk_count);
                        // A count of exactly "0" hides the badge; any other text, including "", is
                        // shown as is.
                        if (unread_cnt.equals("0")) {
                            _count.setText("");
                            _count.setVisibility(View.GONE);
                        } else {
                            _count.setText(unread_cnt);
                            _count.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Object-shaped reply: no product rows and no billing connection, so the
                        // list stays empty and the dialog is closed here.
                        JSONObject jsonObject = new JSONObject(j_result1);
                        _nowPt = jsonObject.getString("app_data1");
                        unread_cnt = jsonObject.getString("app_data2");

                        TextView _get_point = findViewById(R.id.point_1);
                        _get_point.setText("現在" + _nowPt + "Pt" + "お持ちです。");

                        TextView _count = findViewById(R.id.foot_talk_count);
                        if (unread_cnt.equals("0")) {
                            _count.setText("");
                            _count.setVisibility(View.GONE);
                        } else {
                            _count.setText(unread_cnt);
                            _count.setVisibility(View.VISIBLE);
                        }
                        _dialog.dismiss();
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing key sends the user to ErrorActivity and closes
                    // this screen.
                    _dialog.dismiss();
                    // ErroActivity
                    Intent intent_back = new Intent(PointAddActivity.this.getApplication(), ErrorActivity.class);
                    intent_back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent_back);
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Any non-2xx reply or transport error leaves the screen the same way as a parse
                // error.
                _dialog.dismiss();
                // ErroActivity
                Intent intent_back = new Intent(PointAddActivity.this.getApplication(), ErrorActivity.class);
                intent_back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent_back);
                finish();
            }
        });

        // Dispatches on the tapped row's code. "020" buys a product, "999" runs the purchase
        // check, and any other code opens PointAddViewActivity. position indexes data_point as
        // last handed to the adapter.
        point_2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (data_point.get(position).code.equals("020")) {
                    _dialog2.show();

                    // The token is 20 random alphanumerics followed by a 14-digit yyyyMMddHHmmss
                    // timestamp, so 34 characters in all. It is sent to Run_PointAdd.php now and
                    // later with the receipt to point_add.php.
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                    String _random = getKeyString(20);
                    _random = _random + df.format(new Date(System.currentTimeMillis()));

                    //成功時のデータ保持
                    SharedPreferences setting_data = getSharedPreferences("_settle_status", MODE_PRIVATE);
                    // The token, product id and position are stored before the request.
                    // onPurchasesUpdated reads "random" back from this store when it reports the
                    // purchase, so these writes must stay ahead of the billing flow.
                    SharedPreferences.Editor editor = setting_data.edit();
                    editor.putString("random", _random);
                    editor.putString("product_id", data_point.get(position).product_id);
                    editor.putInt("position", position);
                    editor.apply();

                    AsyncHttpClient client = new AsyncHttpClient();
                    RequestParams params = new RequestParams();
                    params.put("key", _key);
                    params.put("random", _random);
                    params.put("product_id", data_point.get(position).product_id);
                    // The server must answer "exe_result1": "OK" before the billing flow is
                    // launched. Any other value ends with a failure toast and no purchase.
                    client.post(_url + "Run_PointAdd.php", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                j_result2 = new String(responseBody, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                j_result2 = "";
                            }

                            try {
                                JSONObject jsonObj_2 = new JSONObject(j_result2);
                                _result1 = jsonObj_2.getString("exe_result1");

                                if (_result1.equals("OK")) {
                                    // データ保持の有無チェック
                                    SharedPreferences data = getSharedPreferences("_settle_status", MODE_PRIVATE);
                                    // Reads back the product id just stored. apply() updates the
                                    // in-memory values at once, so it is normally present; an
                                    // empty value, such as a store cleared meanwhile by a
                                    // point_add reply, stops the flow with a toast.
                                    String product_id = data.getString("product_id", "");
                                    if (!product_id.equals("")) {
                                        // データ保持するのでGoogleAPI
                                        // ローディング終了
                                        _dialog2.dismiss();

                                        // A "020" row is only ever added to data_point together
                                        // with its ProductDetails in onProductDetailsResponse, so
                                        // productDetails is set for any "020" row the user can
                                        // tap.
                                        List<BillingFlowParams.ProductDetailsParams> productList = List.of(
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        .setProductDetails(data_point.get(position).productDetails)
                                                        .build()
                                        );
                                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                .setProductDetailsParamsList(productList)
                                                .build();
                                        // The billing sheet's outcome does not come back here; it
                                        // arrives in onPurchasesUpdated.
                                        execBillingClient.launchBillingFlow(PointAddActivity.this, billingFlowParams);
                                    } else {
                                        // データ保持しないので処理終了
                                        _dialog2.dismiss();
                                        Toast.makeText(PointAddActivity.this, "処理に失敗しました。", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // データ保持しないので処理終了
                                    _dialog2.dismiss();
                                    Toast.makeText(PointAddActivity.this, "処理に失敗しました。", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                // A reply without "exe_result1" or with malformed JSON goes to
                                // ErrorActivity, as does a failed request below.
                                _dialog2.dismiss();
                                // ErroActivity
                                Intent intent_back = new Intent(PointAddActivity.this.getApplication(), ErrorActivity.class);
                                intent_back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent_back);
                                finish();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            _dialog2.dismiss();
                            // ErroActivity
                            Intent intent_back = new Intent(PointAddActivity.this.getApplication(), ErrorActivity.class);
                            intent_back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent_back);
                            finish();
                        }
                    });
                } else if (data_point.get(position).code.equals("999")) {
                    // Check flow: after confirmation it gathers every owned, unconsumed in-app
                    // purchase, consumes each and sends them all in one request. It does not read
                    // or clear "_settle_status".
                    final AlertDialog.Builder builder = new AlertDialog.Builder(PointAddActivity.this);
                    builder.setMessage("決済チェックを実施しますか？")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    _dialog2.show();
                                    QueryPurchasesParams queryPurchasesParams_BuyIn = QueryPurchasesParams.newBuilder()
                                            .setProductType(BillingClient.ProductType.INAPP)
                                            .build();
                                    execBillingClient.queryPurchasesAsync(
                                            queryPurchasesParams_BuyIn,
                                            new PurchasesResponseListener() {
                                                @Override
                                                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                                    // A non-OK query result or an empty purchase list
                                                    // simply closes _dialog2 with nothing sent.
                                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                        if (!purchases.isEmpty()) {
                                                            _cec_receipts = "";
                                                            _cec_signs = "";
                                                            for (Purchase purchase : purchases) {
                                                                // The consume listener is empty, so the upload below
                                                                // goes ahead whether or not each consume succeeds.
                                                                ConsumeResponseListener listener = new ConsumeResponseListener() {
                                                                    @Override
                                                                    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
                                                                    }
                                                                };
                                                                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                                                        .setPurchaseToken(purchase.getPurchaseToken())
                                                                        .build();
                                                                execBillingClient.consumeAsync(consumeParams, listener);

                                                                // The separator goes only between entries. Two
                                                                // purchases give "J1%_%_%_%_%J2" and
                                                                // "S1%_%_%_%_%S2", with receipts and signatures in
                                                                // the same order.
                                                                if (!_cec_receipts.equals("")) {
                                                                    _cec_receipts = _cec_receipts + "%_%_%_%_%";
                                                                    _cec_signs = _cec_signs + "%_%_%_%_%";
                                                                }

                                                                _cec_receipts = _cec_receipts + purchase.getOriginalJson();
                                                                _cec_signs = _cec_signs + purchase.getSignature();
                                                            }
                                                            // Each purchase appends its JSON, so this is
                                                            // non-empty whenever a purchase had non-empty JSON.
                                                            // The request is posted through runOnUiThread
                                                            // because the query callback can arrive on another
                                                            // thread.
                                                            if (!_cec_receipts.equals("")) {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        //ポイント購入
                                                                        AsyncHttpClient client_1 = new AsyncHttpClient();
                                                                        RequestParams params_1 = new RequestParams();
                                                                        params_1.put("key", _key);
                                                                        params_1.put("receipt", _cec_receipts);
                                                                        params_1.put("sign", _cec_signs);
                                                                        client_1.post(_url_3 + "point_add2.php", params_1, new AsyncHttpResponseHandler() {
                                                                            @Override
                                                                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                                                try {
                                                                                    j_result3 = new String(responseBody, "UTF-8");
                                                                                } catch (UnsupportedEncodingException e) {
                                                                                    j_result3 = "";
                                                                                }

                                                                                try {
                                                                                    JSONObject jsonObject = new JSONObject(j_result3);
                                                                                    // "d1" is the new balance and "a1" the amounts. Both
                                                                                    // must be present, or JSONException leads to
                                                                                    // ErrorActivity.
                                                                                    _nowPt = jsonObject.getString("d1");
                                                                                    _money = jsonObject.getString("a1");

                                                                                    // AdJUST
                                                                                    if (!_money.equals("")) {
                                                                                        // Each separated amount becomes its own Adjust
                                                                                        // revenue event in JPY. For example,
                                                                                        // "500%_%_%_%_%1200" tracks 500 and then 1200. An
                                                                                        // empty "a1" tracks nothing, and a non-integer part
                                                                                        // throws NumberFormatException, which this catch
                                                                                        // does not handle.
                                                                                        String[] _moneys = _money.split("%_%_%_%_%");
                                                                                        for (int i = 0; i < _moneys.length; i++) {
                                                                                            AdjustEvent adjustEvent = new AdjustEvent("lo5skv");
                                                                                            adjustEvent.setRevenue(Integer.parseInt(_moneys[i]), "JPY");
                                                                                            Adjust.trackEvent(adjustEvent);
                                                                                        }
                                                                                    }

                                                                                    // Unlike the point_add replies, there is no status
                                                                                    // field here; any parseable reply updates the
                                                                                    // balance.
                                                                                    TextView _get_point_1 = findViewById(R.id.point_1);
                                                                                    _get_point_1.setText("現在" + _nowPt + "Ptお持ちです。");

                                                                                    // ローディング終了
                                                                                    _dialog2.dismiss();
                                                                                } catch(JSONException e) {
                                                                                    _dialog2.dismiss();
                                                                                    // ErroActivity
                                                                                    Intent intent_back = new Intent(PointAddActivity.this.getApplication(), ErrorActivity.class);
                                                                                    intent_back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                                    startActivity(intent_back);
                                                                                    finish();
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onFailure(int statusCode,
                                                                                                  Header[] headers,
                                                                                                  byte[] responseBody,
                                                                                                  Throwable error) {
                                                                                _dialog2.dismiss();
                                                                                // ErroActivity
                                                                                Intent intent_back = new Intent(PointAddActivity.this.getApplication(), ErrorActivity.class);
                                                                                intent_back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                                startActivity(intent_back);
                                                                                finish();
                                                                            }
                                                                        });
                                                                    }
                                                                });
                                                            } else {
                                                                // 消費するものがない場合は非同期処理も終了
                                                                // ローディング終了
                                                                _dialog2.dismiss();
                                                            }
                                                        } else {
                                                            // 消費するものがない場合は非同期処理も終了
                                                            // ローディング終了
                                                            _dialog2.dismiss();
                                                        }
                                                    } else {
                                                        // 消費するものがない場合は非同期処理も終了
                                                        // ローディング終了
                                                        _dialog2.dismiss();
                                                    }
                                                }
                                            }
                                    );
                                }
                            })
                            .setNegativeButton("キャンセル", null)
                            .setCancelable(true);
                    builder.show();
                } else {
                    // Other codes open a detail screen that receives the row's code as the "code"
                    // extra.
                    Intent intent = new Intent(PointAddActivity.this.getApplication(), PointAddViewActivity.class);
                    intent.putExtra("code", data_point.get(position).code);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });

        // Closes the screen with the same transition that onKeyDown uses for the hardware back
        // key.
        ImageButton back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.in_2, R.anim.out_2);
            }
        });

        ImageButton menu = findViewById(R.id.menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each footer and menu button starts its target with CLEAR_TOP and NEW_TASK; this
                // screen is not finished by these buttons.
                Intent intent_1 = new Intent(PointAddActivity.this.getApplication(), MenuActivity.class);
                intent_1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent_1);
            }
        });

        // マイページ
        ImageButton foot_mypage = findViewById(R.id.foot_mypage);
        foot_mypage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent_1 = new Intent(PointAddActivity.this.getApplication(), TopMainActivity.class);
                intent_1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent_1);
            }
        });

        // 検索
        ImageButton foot_search = findViewById(R.id.foot_search);
        foot_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent_1 = new Intent(PointAddActivity.this.getApplication(), AreaActivity.class);
                intent_1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent_1);
            }
        });

        // トーク
        ImageButton foot_talk = findViewById(R.id.foot_talk);
        foot_talk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent_1 = new Intent(PointAddActivity.this.getApplication(), TalkUserActivity.class);
                intent_1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent_1);
            }
        });

        // ポイント追加
        ImageButton foot_addpt = findViewById(R.id.foot_addpt);
        foot_addpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Targets this same activity, as the point-add footer entry.
                Intent intent_1 = new Intent(PointAddActivity.this.getApplication(), PointAddActivity.class);
                intent_1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent_1);
            }
        });

        //端末内のデータチェック
        SharedPreferences setting_data = getSharedPreferences("_settle_status", MODE_PRIVATE);
        // A receipt stored here means a purchase was consumed or saved but its point_add reply
        // never cleared the store, for example because the app was closed first. Only the receipt
        // is tested; an empty signature or token is sent as is.
        String data_1 = setting_data.getString("receipt", "");
        String data_2 = setting_data.getString("sign", "");
        String data_3 = setting_data.getString("random", "");

        //データが存在するのであれば決済処理実行
        if (!data_1.equals("")) {
            _dialog2.show();
            // 決済処理_GooglePlay
            // 決済番号があるので登録処理決済完了DB
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("key", _key);
            params.put("receipt", data_1);
            params.put("sign", data_2);
            params.put("random", data_3);
            // Same request as in onPurchasesUpdated: the key, receipt, signature and the token
            // stored when the purchase started.
            client.post(_url_3 + "point_add.php", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    //端末内のデータ削除
                    SharedPreferences setting_data_2 = getSharedPreferences("_settle_status", MODE_PRIVATE);
                    // The store is cleared as soon as any 2xx reply arrives, before parsing, so
                    // even an unparseable reply ends the retries. On a failed request the store is
                    // kept and retried on the next start or restart.
                    SharedPreferences.Editor editor_2 = setting_data_2.edit();
                    editor_2.putString("receipt", "");
                    editor_2.putString("sign", "");
                    editor_2.putString("random", "");
                    editor_2.putString("product_id", "");
                    editor_2.putInt("position", -1);
                    editor_2.apply();

                    try {
                        j_result4 = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        j_result4 = "";
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(j_result4);
                        _result2 = jsonObject.getString("r1");
                        _money = jsonObject.getString("a1");
                        _nowPt = jsonObject.getString("d1");
                        // "OK" tracks "a1" as one JPY revenue event and shows the balance. "OK2"
                        // shows a notice that payment is not yet complete. Any other status only
                        // closes the dialog. All three keys must be present, or JSONException
                        // leads to ErrorActivity.
                        if (_result2.equals("OK")) {
                            // AdJUST
                            AdjustEvent adjustEvent = new AdjustEvent("lo5skv");
                            // Integer.parseInt needs "a1" to be a plain integer; a value such as
                            // "" throws NumberFormatException, which the JSONException catch does
                            // not cover.
                            adjustEvent.setRevenue(Integer.parseInt(_money), "JPY");
                            Adjust.trackEvent(adjustEvent);

                            TextView _get_point_1 = findViewById(R.id.point_1);
                            _get_point_1.setText("現在" + _nowPt + "Pt" + "お持ちです。");
                        } else if (_result2.equals("OK2")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(PointAddActivity.this);
                            builder.setTitle("決済処理")
                                    .setMessage("決済は完了しておりません。お支払い対応をお願い致します。")
                                    .setPositiveButton("OK", null)
                                    .create()
                                    .show();
                        }

                        // ローディング終了
                        _dialog2.dismiss();
                    } catch (JSONException e) {
                        _dialog2.dismiss();
                        // ErroActivity
                        Intent intent_back = new Intent(PointAddActivity.this.getApplication(), ErrorActivity.class);
                        intent_back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent_back);
                        finish();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    _dialog2.dismiss();
                    // ErroActivity
                    Intent intent_back = new Intent(PointAddActivity.this.getApplication(), ErrorActivity.class);
                    intent_back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent_back);
                    finish();
                }
            });
        }
    }

    //再表示
    @Override
    public void onRestart() {
        // Repeats the onCreate resend each time the screen comes back after being stopped, such as
        // after the billing sheet or another screen, so a stored receipt is retried without a full
        // reload. The reply handling matches the onCreate copy but writes j_result5 and _result3.
        super.onRestart();

        //端末内のデータチェック
        SharedPreferences setting_data = getSharedPreferences("_settle_status", MODE_PRIVATE);
        String data_1 = setting_data.getString("receipt", "");
        String data_2 = setting_data.getString("sign", "");
        String data_3 = setting_data.getString("random", "");

        //データが存在するのであれば決済処理実行
        if (!data_1.equals("")) {
            _dialog2.show();
            // 決済処理_GooglePlay
            // 決済番号があるので登録処理決済完了DB
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("key", _key);
            params.put("receipt", data_1);
            params.put("sign", data_2);
            params.put("random", data_3);
            client.post(_url_3 + "point_add.php", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    //端末内のデータ削除
                    SharedPreferences setting_data_2 = getSharedPreferences("_settle_status", MODE_PRIVATE);
                    // As in onCreate, the store is cleared on any 2xx reply before parsing, and
                    // position is reset to -1.
                    SharedPreferences.Editor editor_2 = setting_data_2.edit();
                    editor_2.putString("receipt", "");
                    editor_2.putString("sign", "");
                    editor_2.putString("random", "");
                    editor_2.putString("product_id", "");
                    editor_2.putInt("position", -1);
                    editor_2.apply();

                    try {
                        j_result5 = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        j_result5 = "";
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(j_result5);
                        _result3 = jsonObject.getString("r1");
                        _money = jsonObject.getString("a1");
                        _nowPt = jsonObject.getString("d1");
                        // Same outcomes as the onCreate copy: "OK" tracks revenue and updates the
                        // balance, "OK2" shows the unpaid notice, and other values only close the
                        // dialog.
                        if (_result3.equals("OK")) {
                            // AdJUST
                            AdjustEvent adjustEvent = new AdjustEvent("lo5skv");
                            adjustEvent.setRevenue(Integer.parseInt(_money), "JPY");
                            Adjust.trackEvent(adjustEvent);

                            TextView _get_point_1 = findViewById(R.id.point_1);
                            _get_point_1.setText("現在" + _nowPt + "Pt" + "お持ちです。");
                        } else if (_result3.equals("OK2")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(PointAddActivity.this);
                            builder.setTitle("決済処理")
                                    .setMessage("決済は完了しておりません。お支払い対応をお願い致します。")
                                    .setPositiveButton("OK", null)
                                    .create()
                                    .show();
                        }

                        // ローディング終了
                        _dialog2.dismiss();
                    } catch (JSONException e) {
                        _dialog2.dismiss();
                        // ErroActivity
                        Intent intent_back = new Intent(PointAddActivity.this.getApplication(), ErrorActivity.class);
                        intent_back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent_back);
                        finish();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    _dialog2.dismiss();
                    // ErroActivity
                    Intent intent_back = new Intent(PointAddActivity.this.getApplication(), ErrorActivity.class);
                    intent_back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent_back);
                    finish();
                }
            });
        }
    }

    /**
     * Builds the list once the billing connection answers. Non-"020" rows are copied into a fresh
     * data_point at once. "020" product ids are queried, and their rows are appended only when
     * matching ProductDetails arrive, followed by the check row. On setup failure the "020" rows
     * are left out, since they cannot start a billing flow without details.
     */
    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // data_point is replaced rather than cleared, so the adapter keeps the old list until
            // setAddPoint is called with the new one below.
            data_point = new ArrayList<>();
            List<String> skuList_add = new ArrayList<>();
            for (int i = 0; i < set_point.size(); i++) {
                if (set_point.get(i).code.equals("020")) {
                    skuList_add.add(set_point.get(i).product_id);
                } else {
                    PointAddData d_add = new PointAddData();
                    // The id is the row's index in set_point minus one, not its server index. For
                    // example, set_point [A, P1, B] gives B id 1 even though the server sent it
                    // with id 2.
                    d_add.setId(i - 1);
                    d_add.code = set_point.get(i).code;
                    d_add.product_id = set_point.get(i).product_id;
                    d_add.picture = set_point.get(i).picture;
                    data_point.add(d_add);
                }
            }

            //GooglePlayConsole
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            // One INAPP product entry per "020" row, in set_point order.
            for (int i=0;i<skuList_add.size();i++) {
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(skuList_add.get(i))
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());
            }
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();
            execBillingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                             @NonNull List<ProductDetails> productDetailsList) {
                            // Rows are appended in the order of productDetailsList. A "020" row
                            // whose product id gets no details is dropped. A product id shared by
                            // two "020" rows adds one row for each. For example, set_point
                            // [A(010), P1(020), P2(020)] with details for P2 only gives [A, P2],
                            // plus the check row if flagged.
                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    && productDetailsList != null) {
                                for(ProductDetails skuDetail : productDetailsList) {
                                    for (int i=0;i<set_point.size();i++) {
                                        if(set_point.get(i).code.equals("020")) {
                                            if(set_point.get(i).product_id.equals(skuDetail.getProductId())) {
                                                PointAddData d_add = new PointAddData();
                                                d_add.setId(i - 1);
                                                d_add.code = set_point.get(i).code;
                                                d_add.product_id = set_point.get(i).product_id;
                                                d_add.picture = set_point.get(i).picture;
                                                d_add.productDetails = skuDetail;
                                                data_point.add(d_add);
                                            }
                                        }
                                    }
                                }
                                // The check row is always last, with the fixed id 999 and empty
                                // product and picture.
                                if(CheckButtonFlg) {
                                    PointAddData d_add = new PointAddData();
                                    d_add.setId(999);
                                    d_add.code = "999";
                                    d_add.product_id = "";
                                    d_add.picture = "";
                                    data_point.add(d_add);
                                }

                                // The details callback can arrive off the main thread, so the
                                // adapter update and dialog dismissal are posted to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter_point.setAddPoint(data_point);
                                        adapter_point.notifyDataSetChanged();
                                        _dialog.dismiss();
                                    }
                                });
                            } else {
                                // エラーの場合もあるが画面チェックボタンだけ表示して処理終了
                                if(CheckButtonFlg) {
                                    // When the details query fails, the list keeps only the
                                    // non-"020" rows already copied, plus the check row if
                                    // flagged.
                                    PointAddData d_add = new PointAddData();
                                    d_add.setId(999);
                                    d_add.code = "999";
                                    d_add.product_id = "";
                                    d_add.picture = "";
                                    data_point.add(d_add);
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter_point.setAddPoint(data_point);
                                        adapter_point.notifyDataSetChanged();
                                        _dialog.dismiss();
                                    }
                                });
                            }
                        }
                    }
            );
        } else {
            // Setup failed: same list as a failed details query, without querying anything.
            data_point = new ArrayList<>();
            for (int i = 0; i < set_point.size(); i++) {
                if (!set_point.get(i).code.equals("020")) {
                    PointAddData d_add = new PointAddData();
                    d_add.setId(i - 1);
                    d_add.code = set_point.get(i).code;
                    d_add.product_id = set_point.get(i).product_id;
                    d_add.picture = set_point.get(i).picture;
                    data_point.add(d_add);
                }
            }

            if(CheckButtonFlg) {
                PointAddData d_add = new PointAddData();
                d_add.setId(999);
                d_add.code = "999";
                d_add.product_id = "";
                d_add.picture = "";
                data_point.add(d_add);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter_point.setAddPoint(data_point);
                    adapter_point.notifyDataSetChanged();
                    _dialog.dismiss();
                }
            });
        }
    }

    /**
     * Receives the outcome of launchBillingFlow. Pending purchases only get a notice. Each
     * completed purchase has its receipt and signature saved to "_settle_status", is consumed, and
     * on a successful consume is reported to point_add.php. Response codes other than OK and
     * USER_CANCELED do nothing here.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            _dialog2.show();
            // 消費設定
            ConsumeResponseListener listener = new ConsumeResponseListener() {
                // One listener is shared by all purchases in the batch. It reads receipt,
                // signature and token from the store at the time the consume answer arrives, not
                // from the purchase that triggered it.
                @Override
                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String outToken) {
                    // Only a successful consume reports to the server. On a failed consume the
                    // saved receipt stays in the store, and the start-up or restart check resends
                    // it.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // 消化に成功すればDBに登録
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //端末内のデータ読み込み
                                SharedPreferences setting_data = getSharedPreferences("_settle_status", MODE_PRIVATE);
                                // "random" is the token stored when the "020" row was tapped. If
                                // it has since been cleared, "" is sent.
                                String data_1 = setting_data.getString("receipt", "");
                                String data_2 = setting_data.getString("sign", "");
                                String data_3 = setting_data.getString("random", "");

                                //決済番号があるので登録処理決済完了DB
                                AsyncHttpClient client = new AsyncHttpClient();
                                RequestParams params = new RequestParams();
                                params.put("key", _key);
                                params.put("receipt", data_1);
                                params.put("sign", data_2);
                                params.put("random", data_3);
                                client.post(_url_3 + "point_add.php", params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                        //端末内のデータ削除
                                        SharedPreferences setting_data = getSharedPreferences("_settle_status", MODE_PRIVATE);
                                        // As in the other point_add callers, the store is cleared
                                        // on any 2xx reply before parsing, so a stored receipt is
                                        // reported by at most one successful request.
                                        SharedPreferences.Editor editor = setting_data.edit();
                                        editor.putString("receipt", "");
                                        editor.putString("sign", "");
                                        editor.putString("random", "");
                                        editor.putString("product_id", "");
                                        editor.putInt("position", -1);
                                        editor.apply();

                                        try {
                                            j_result6 = new String(responseBody, "UTF-8");
                                        } catch (UnsupportedEncodingException e) {
                                            j_result6 = "";
                                        }

                                        try {
                                            JSONObject jsonObject = new JSONObject(j_result6);
                                            _result4 = jsonObject.getString("r1");
                                            _money = jsonObject.getString("a1");
                                            _nowPt = jsonObject.getString("d1");
                                            // "OK" tracks revenue, shows a purchase-complete
                                            // dialog and updates the balance. "OK2" shows the
                                            // unpaid notice. Any other status closes the screen.
                                            if (_result4.equals("OK")) {
                                                // AdJUST
                                                AdjustEvent adjustEvent = new AdjustEvent("lo5skv");
                                                adjustEvent.setRevenue(Integer.parseInt(_money), "JPY");
                                                Adjust.trackEvent(adjustEvent);

                                                AlertDialog.Builder builder = new AlertDialog.Builder(PointAddActivity.this);
                                                builder.setTitle("ポイント購入完了")
                                                        .setMessage("ポイント購入が完了しました。")
                                                        .setPositiveButton("OK", null)
                                                        .create()
                                                        .show();

                                                //読込データ変更
                                                TextView _get_point_1 = findViewById(R.id.point_1);
                                                _get_point_1.setText("現在" + _nowPt + "Pt" + "お持ちです。");

                                                // ローディング終了
                                                _dialog2.dismiss();
                                            } else if (_result4.equals("OK2")) {
                                                _dialog2.dismiss();
                                                AlertDialog.Builder builder = new AlertDialog.Builder(PointAddActivity.this);
                                                builder.setTitle("決済処理")
                                                        .setMessage("決済は完了しておりません。お支払い対応をお願い致します。")
                                                        .setPositiveButton("OK", null)
                                                        .create()
                                                        .show();
                                            } else {
                                                _dialog2.dismiss();
                                                finish();
                                            }
                                        } catch (JSONException e) {
                                            _dialog2.dismiss();
                                            // ErroActivity
                                            Intent intent_back = new Intent(PointAddActivity.this.getApplication(), ErrorActivity.class);
                                            intent_back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent_back);
                                            finish();
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                        _dialog2.dismiss();
                                        // ErroActivity
                                        Intent intent_back = new Intent(PointAddActivity.this.getApplication(), ErrorActivity.class);
                                        intent_back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent_back);
                                        finish();
                                    }
                                });
                            }
                        });
                    }
                }
            };

            // 処理
            for(Purchase purchase : purchases) {
                // A pending purchase is neither saved nor consumed, so nothing is sent until the
                // purchase is later reported in a completed state.
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    // 保留中の決済は消費せずに案内のみ表示
                    _dialog2.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("決済処理")
                            .setMessage("決済は完了しておりません。お支払い対応をお願い致します。")
                            .setPositiveButton("OK", null)
                            .create()
                            .show();
                } else {
                    // 一時的に決済情報をSPに保存
                    SharedPreferences data = getSharedPreferences("_settle_status", MODE_PRIVATE);
                    // Saving before consumeAsync means a crash or failure after this point still
                    // leaves a receipt for onCreate or onRestart to resend. "random" and
                    // "product_id" are left as they were.
                    SharedPreferences.Editor editor = data.edit();
                    editor.putString("receipt", purchase.getOriginalJson());
                    editor.putString("sign", purchase.getSignature());
                    editor.apply();
                    ConsumeParams consumeParams_to_in = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    execBillingClient.consumeAsync(consumeParams_to_in, listener);
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // ユーザーが決済をキャンセル
            Toast.makeText(PointAddActivity.this, "処理がキャンセルされました。", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called when the billing connection drops. The list is rebuilt as in a failed setup:
     * non-"020" rows plus the check row if flagged. No reconnect is attempted here, so purchases
     * stay unavailable until the screen is created again.
     */
    @Override
    public void onBillingServiceDisconnected() {
        data_point = new ArrayList<>();
        for (int i = 0; i < set_point.size(); i++) {
            if (!set_point.get(i).code.equals("020")) {
                PointAddData d_add = new PointAddData();
                d_add.setId(i - 1);
                d_add.code = set_point.get(i).code;
                d_add.product_id = set_point.get(i).product_id;
                d_add.picture = set_point.get(i).picture;
                data_point.add(d_add);
            }
        }

        if(CheckButtonFlg) {
            PointAddData d_add = new PointAddData();
            d_add.setId(999);
            d_add.code = "999";
            d_add.product_id = "";
            d_add.picture = "";
            data_point.add(d_add);
        }

        // The new list must be handed to the adapter because data_point was replaced, and _dialog
        // is closed in case the connection dropped before setup finished.
        adapter_point.setAddPoint(data_point);
        adapter_point.notifyDataSetChanged();
        _dialog.dismiss();
    }

    /**
     * Ends the billing connection and closes either progress dialog before the activity goes away,
     * since a dialog still attached to a destroyed activity's window leaks that window.
     */
    @Override
    protected void onDestroy() {
        //BillingClient終了
        if(execBillingClient!=null) {
            execBillingClient.endConnection();
        }
        // A progress dialog still showing goes with the screen.
        if (_dialog != null && _dialog.isShowing()) {
            _dialog.dismiss();
        }
        if (_dialog2 != null && _dialog2.isShowing()) {
            _dialog2.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Returns maxLength characters, each drawn independently from the 62 letters and digits using
     * java.util.Random. A zero or negative length returns "". Used here with length 20 for the
     * purchase token prefix.
     */
    public static String getKeyString(int maxLength) {
        final String TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        final Random r = new Random();
        final StringBuffer sb = new StringBuffer();
        for (int i=0; i<maxLength; i++) {
            // nextInt(62) yields 0 to 61, so every index falls inside TABLE.
            sb.append(TABLE.charAt(r.nextInt(TABLE.length())));
        }
        return sb.toString();
    }

    /**
     * The hardware back key finishes the screen with the same transition as the on-screen back
     * button and returns false, so the event is not marked as handled. Other keys get the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.in_2, R.anim.out_2);
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
