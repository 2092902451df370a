/*
 * Loads the user's notices and lists their titles. onCreate reads the last stored user key and the
 * base URL, binds an ArrayAdapter to info_title and then posts the request. The response fills
 * three parallel lists in step and refreshes the adapter. Row taps read the no and type lists at
 * the tapped position, so all three lists must keep the same length and order. A network or parse
 * failure opens ErrorActivity and closes this screen.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

/**
 * Notice list. A tap opens InfoDataActivity with the item's no, type and view.
 */
public class InfoActivity extends AppCompatActivity {
	private ProgressDialog _dialog;
	String j_result1 = "";

	String unread_cnt = "";

	String _key = "";
	String _url = "";

	ListView infolist_1;
	/**
	 * Parallel lists filled in the same loop pass, so index k in each belongs to the k-th row
	 * shown.
	 */
	ArrayList<String> info_no;
	ArrayList<String> info_type;
	ArrayList<String> info_title;
	/**
	 * Shows info_title directly. Adding to that list and then calling notifyDataSetChanged is how
	 * rows appear.
	 */
	ArrayAdapter<String> adapter_info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		classData hlpr = new classData(getApplicationContext());
		SQLiteDatabase db = hlpr.getReadableDatabase();
		Cursor csr = db.query("users", new String[]{"userkey"}, null, null, null, null, null);
		// 最後の行のuserkeyを使う
		for (boolean isEof = csr.moveToFirst(); isEof; isEof = csr.moveToNext()) {
			// Each row overwrites _key, so with no rows it stays the empty string.
			_key = csr.getString(0);
		}
		csr.close();
		db.close();

		SharedPreferences data1 = getSharedPreferences("_setting_share", MODE_PRIVATE);
		_url = data1.getString("url_1", "");

		infolist_1 = findViewById(R.id.infolist_1);
		info_no = new ArrayList<String>();
		info_type = new ArrayList<String>();
		info_title = new ArrayList<String>();
		adapter_info = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, info_title);
		infolist_1.setAdapter(adapter_info);

		_dialog = new ProgressDialog(this);
		_dialog.setIndeterminate(true);
		_dialog.setMessage("データ取得中");
		_dialog.show();

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("key", _key);
		client.post(_url + "Scene_InfoList.php", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					j_result1 = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					j_result1 = "";
				}

				try {
					// 配列なら[0]が未読数、[1..]がお知らせ。オブジェクトならお知らせなし
					if (j_result1.startsWith("[")) {
						JSONArray root = new JSONArray(j_result1);
						// Element 0 carries only the unread count, so notices start at index 1.
						// For example, four elements give three notices.
						unread_cnt = root.getJSONObject(0).getString("app_data1");

						for (int i = 1; i < root.length(); i++) {
							JSONObject json_data = root.getJSONObject(i);
							// info_data1 to info_data3 feed no, type and title. A missing key
							// throws and ends on the error screen.
							info_no.add(json_data.getString("info_data1"));
							info_type.add(json_data.getString("info_data2"));
							info_title.add(json_data.getString("info_data3"));
						}
					} else {
						JSONObject root = new JSONObject(j_result1);
						// An object instead of an array carries only the unread count and leaves
						// the list empty.
						unread_cnt = root.getString("app_data1");
					}

					TextView ct = findViewById(R.id.foot_talk_count);
					// Only the exact string "0" hides the badge.
					if (unread_cnt.equals("0")) {
						ct.setText("");
						ct.setVisibility(View.GONE);
					} else {
						ct.setText(unread_cnt);
						ct.setVisibility(View.VISIBLE);
					}

					adapter_info.notifyDataSetChanged();

					_dialog.dismiss();

				} catch (JSONException e) {
					_dialog.dismiss();
					Intent intent1 = new Intent(getApplication(), ErrorActivity.class);
					intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent1);
					finish();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				_dialog.dismiss();
				Intent intent2 = new Intent(getApplication(), ErrorActivity.class);
				intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent2);
				finish();
			}
		});

		// お知らせ詳細：type "3" は view "1"、それ以外は "2"（classReceiveと同じ）
		infolist_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
				// Position i indexes the parallel lists directly because the adapter shows
				// info_title in order. This screen is not finished, so it stays under
				// InfoDataActivity.
				Intent intent = new Intent(getApplication(), InfoDataActivity.class);
				intent.putExtra("no", info_no.get(i));
				intent.putExtra("type", info_type.get(i));
				if (info_type.get(i).equals("3")) {
					intent.putExtra("view", "1");
				} else {
					intent.putExtra("view", "2");
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		// 戻る
		ImageButton b1 = findViewById(R.id.back);
		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_2, R.anim.out_2);
			}
		});

		// 下バー
		ImageButton b3 = findViewById(R.id.foot_mypage);
		// Footer buttons open their screen with CLEAR_TOP and NEW_TASK and finish this one.
		b3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), TopMainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

				finish();
			}
		});

		ImageButton b4 = findViewById(R.id.foot_search);
		b4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), AreaActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

				finish();
			}
		});

		ImageButton b5 = findViewById(R.id.foot_talk);
		b5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), TalkUserActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

				finish();
			}
		});

		ImageButton b6 = findViewById(R.id.foot_addpt);
		b6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), PointAddActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

				finish();
			}
		});
	}

	/**
	 * The back key closes the screen with the slide animation. Other keys get default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns false after finishing. Other keys return whatever the super handler
		// returns.
		boolean ret = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				overridePendingTransition(R.anim.in_2, R.anim.out_2);

				break;
			default:
				ret = super.onKeyDown(keyCode, event);
		}

		return ret;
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
