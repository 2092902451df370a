/*
 * Lists profiles for one sex filter, with area and age left open. onCreate reads the last stored
 * user key and two base URLs, attaches an empty adapter over data_result and then posts the
 * search. The response appends rows to that same list and calls notifyDataSetChanged. Row taps and
 * the top_3 button read the state filled in by that response and by the search_sex extra. A
 * network or parse failure opens ErrorActivity and closes this screen.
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
 * List form of the photo search: every area and age for the sex filter in "search_sex". top_3
 * returns to the photo grid with the same filter.
 */
public class IndividualActivity extends AppCompatActivity {
	/**
	 * Backing list shared by reference with adapter_result. Rows are appended in response order,
	 * so a tapped position indexes this list directly.
	 */
	ArrayList<ResultData> data_result;
	ResultAdapter adapter_result;

	ListView individual_1;

	private ProgressDialog _dialog;

	String j_result1 = "";
	String unread_cnt = "";
	String _key = "";
	String _url = "";
	/**
	 * Prefix for profile image paths. The values no_man and no_woman are stored without it.
	 */
	String _url_2 = "";
	/**
	 * Sex filter taken from the search_sex extra. It is sent as search_2 and handed back to
	 * AreaActivity by top_3.
	 */
	String _sex = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_individual);

		_sex = getIntent().getStringExtra("search_sex");

		classData hlpr = new classData(getApplicationContext());
		SQLiteDatabase db = hlpr.getReadableDatabase();
		Cursor csr = db.query("users", new String[]{"userkey"}, null, null, null, null, null);
		// 最後の行のuserkeyを使う
		for (boolean isEof = csr.moveToFirst(); isEof; isEof = csr.moveToNext()) {
			// Each row overwrites _key, so an empty table leaves it as the empty string.
			_key = csr.getString(0);
		}
		csr.close();
		db.close();

		SharedPreferences data1 = getSharedPreferences("_setting_share", MODE_PRIVATE);
		_url = data1.getString("url_1", "");
		_url_2 = data1.getString("url_2", "");

		individual_1 = findViewById(R.id.individual_1);

		data_result = new ArrayList<ResultData>();
		adapter_result = new ResultAdapter(IndividualActivity.this);
		adapter_result.setList(data_result);
		// The adapter is attached before the request, so the list stays empty until onSuccess adds
		// rows and notifies it.
		individual_1.setAdapter(adapter_result);

		_dialog = new ProgressDialog(this);
		_dialog.setIndeterminate(true);
		_dialog.setMessage("データ取得中");
		_dialog.show();

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("key", _key);
		// 地域・年齢は "-"（すべて）
		params.put("search_1", "-");
		params.put("search_2", _sex);
		params.put("search_3", "-");
		client.post(_url + "Scene_SearchResult.php", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					j_result1 = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					j_result1 = "";
				}

				try {
					// ResultActivityと同じ形：配列なら[0]が未読数、[1..]がプロフィール
					if (j_result1.startsWith("[")) {
						JSONArray root = new JSONArray(j_result1);
						// Element 0 carries only app_data1 and the loop starts at 1. For example,
						// a response of three elements gives two rows with ids 1 and 2.
						unread_cnt = root.getJSONObject(0).getString("app_data1");

						for (int i = 1; i < root.length(); i++) {
							JSONObject json_data = root.getJSONObject(i);
							ResultData data = new ResultData();
							data.setId(i);
							data.no = json_data.getString("user_prof1");
							// no_man and no_woman are kept as bare values. Any other value is
							// treated as a path and joined to _url_2.
							if (json_data.getString("user_prof2").equals("no_man") || json_data.getString("user_prof2").equals("no_woman")) {
								data.image = json_data.getString("user_prof2");
							} else {
								data.image = _url_2 + json_data.getString("user_prof2");
							}
							data.city = json_data.getString("user_prof3");
							// Only "1" maps to ♂. Every other value, including an empty string,
							// becomes ♀.
							if (json_data.getString("user_prof4").equals("1")) {
								data.sex = "♂";
							} else {
								data.sex = "♀";
							}
							data.name = json_data.getString("user_prof5");
							data.age = json_data.getString("user_prof6");

							data_result.add(data);
						}
					} else {
						// An object instead of an array carries only the unread count and leaves
						// the list empty.
						JSONObject root = new JSONObject(j_result1);
						unread_cnt = root.getString("app_data1");
					}

					TextView ct = findViewById(R.id.foot_talk_count);
					if (unread_cnt.equals("0")) {
						ct.setText("");
						ct.setVisibility(View.GONE);
					} else {
						ct.setText(unread_cnt);
						ct.setVisibility(View.VISIBLE);
					}

					// Rows were added to the list the adapter already holds, so this refresh is
					// what makes them appear.
					adapter_result.notifyDataSetChanged();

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

		// プロフィール
		individual_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
				// Position i matches data_result because the adapter shows that list in order, and
				// only the row's no is passed on. This screen is not finished, so leaving the
				// profile returns here.
				Intent intent = new Intent(getApplication(), ProfileDataActivity.class);
				intent.putExtra("no", data_result.get(i).no);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		// 写真で表示（同じ性別の条件でAreaActivityへ）
		ImageButton b2 = findViewById(R.id.top_3);
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reopens the photo grid with the same sex filter and closes this list.
				Intent intent = new Intent(getApplication(), AreaActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("search_sex", _sex);
				startActivity(intent);

				finish();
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
				// The footer search opens AreaActivity without search_sex, unlike top_3.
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
