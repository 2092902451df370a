/*
 * Shows one notice fetched from the server. onCreate checks the "no" and "type" extras and picks a
 * layout. It loads the user key from the local "users" table and the base URL from shared
 * preferences, then posts them to Scene_InfoDetail.php while a progress dialog is up. The response
 * handler fills in the title, the body (as HTML or plain text) and the unread badge, or opens
 * ErrorActivity on a network or parsing failure. The back button and the back key close the screen
 * with the same animation, and the menu and footer buttons open other screens.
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
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoDataActivity extends AppCompatActivity {
	private ProgressDialog _dialog;
	/**
	 * Raw response text, decoded as UTF-8 in onSuccess before it is parsed as JSON.
	 */
	String j_result1 = "";

	String _type = "";
	String _title = "";
	String _msg = "";
	String unread_cnt = "";

	String _key = "";
	String _url = "";

	String no = "";
	/**
	 * The "0" default never survives onCreate, because it is replaced by the "type" extra even
	 * when that extra is missing.
	 */
	String type = "0";
	String view = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		no = intent.getStringExtra("no");
		// Only an empty extra closes the screen; a missing one leaves no as null and it is still
		// sent with the request.
		if (no != null) {
			if (no.equals("")) {
				finish();
				return;
			}
		}

		// A missing extra makes type null here; as with no, only an empty string ends the screen.
		type = intent.getStringExtra("type");
		if (type != null) {
			if (type.equals("")) {
				finish();
				return;
			}
		}

		// A missing or empty "view" falls back to "2", which selects activity_info_data. Any other
		// value selects activity_info_data2.
		view = intent.getStringExtra("view");
		if (view == null || view.equals("")) {
			view = "2";
		}

		if (view.equals("2")) {
			setContentView(R.layout.activity_info_data);
		} else {
			setContentView(R.layout.activity_info_data2);
		}

		classData hlpr = new classData(getApplicationContext());
		SQLiteDatabase db = hlpr.getReadableDatabase();
		Cursor csr = db.query("users", new String[]{"userkey"}, null, null, null, null, null);
		// Each row overwrites _key, so the last row's userkey is used; with no rows _key stays "".
		for (boolean isEof = csr.moveToFirst(); isEof; isEof = csr.moveToNext()) {
			_key = csr.getString(0);
		}
		csr.close();
		db.close();

		SharedPreferences data1 = getSharedPreferences("_setting_share", MODE_PRIVATE);
		// With no saved "url_1", the request URL is just the script name.
		_url = data1.getString("url_1", "");

		_dialog = new ProgressDialog(this);
		_dialog.setIndeterminate(true);
		_dialog.setMessage("データ取得中");
		_dialog.show();

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("key", _key);
		params.put("no", no);
		params.put("type", type);
		// The dialog shown just above is dismissed on every path through these callbacks, whether
		// the request succeeds, fails or returns bad data.
		client.post(_url + "Scene_InfoDetail.php", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					j_result1 = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					j_result1 = "";
				}

				try {
					// getString throws JSONException when any of the four keys is absent or the
					// body is not a JSON object, so the user is sent to ErrorActivity instead of
					// seeing a half-filled screen.
					JSONObject content = new JSONObject(j_result1);
					_type = content.getString("info_data1");
					_title = content.getString("info_data2");
					_msg = content.getString("info_data3");

					unread_cnt = content.getString("app_data1");

					TextView l1 = findViewById(R.id.info_1);
					l1.setText(_title);

					// Type "2" marks HTML content, which is wrapped in a minimal document and
					// loaded into the WebView info_2; any other type shows the raw text in info_3.
					if (_type.equals("2")) {
						_msg = "<html><body>" + _msg + "</body></html>";
						WebView l2 = findViewById(R.id.info_2);
						l2.loadDataWithBaseURL(null, _msg, "text/html", "utf-8", null);
					} else {
						TextView l3 = findViewById(R.id.info_3);
						l3.setText(_msg);
					}

					TextView ct = findViewById(R.id.foot_talk_count);
					// Only the exact string "0" hides the badge; any other value, including an
					// empty string, is shown as is.
					if (unread_cnt.equals("0")) {
						ct.setText("");
						ct.setVisibility(View.GONE);
					} else {
						ct.setText(unread_cnt);
						ct.setVisibility(View.VISIBLE);
					}

					_dialog.dismiss();

				} catch (JSONException e) {
					_dialog.dismiss();
					// CLEAR_TOP with NEW_TASK removes any activities above an existing
					// ErrorActivity in its task, and finish keeps the back key from returning to
					// this screen.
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

		ImageButton b1 = findViewById(R.id.back);
		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uses the same exit animation as the back key in onKeyDown.
				finish();
				overridePendingTransition(R.anim.in_2, R.anim.out_2);
			}
		});

		ImageButton b2 = findViewById(R.id.menu);
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The menu and footer buttons start their screens without finishing this one, so
				// it stays in the back stack.
				Intent intent = new Intent(getApplication(), MenuActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		// 下バー
		ImageButton b3 = findViewById(R.id.foot_mypage);
		b3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), TopMainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		ImageButton b4 = findViewById(R.id.foot_search);
		b4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), AreaActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		ImageButton b5 = findViewById(R.id.foot_talk);
		b5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), TalkUserActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		ImageButton b6 = findViewById(R.id.foot_addpt);
		b6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), PointAddActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
			// The back key is handled here so that closing uses the in_2/out_2 animation; all
			// other keys get the default handling.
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
