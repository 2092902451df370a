/*
 * Fetches and shows a code returned by Scene_TakeOverCode.php. onCreate reads the user key from
 * the local "users" table and the base URL from shared preferences, then posts the key behind a
 * progress dialog. It puts the returned code in issue_1 and updates the unread badge. A network
 * failure, or a response missing either field, opens ErrorActivity and closes this screen. The
 * back button and the back key close it with the in_2/out_2 animation, and each footer button
 * opens its screen and also finishes this one.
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

public class IssueActivity extends AppCompatActivity {
	private ProgressDialog _dialog;
	String j_result1 = "";

	/**
	 * Code text from the "app_data1" field of the response.
	 */
	String _code = "";

	String unread_cnt = "";

	String _key = "";
	String _url = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_issue);

		classData hlpr = new classData(getApplicationContext());
		SQLiteDatabase db = hlpr.getReadableDatabase();
		Cursor csr = db.query("users", new String[]{"userkey"}, null, null, null, null, null);
		// Each row overwrites _key, so the last row's userkey wins; with no rows an empty key is
		// sent.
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
		// Only the key is sent; the dialog shown above is dismissed in both callbacks.
		client.post(_url + "Scene_TakeOverCode.php", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					j_result1 = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					j_result1 = "";
				}

				try {
					// Both app_data1 and app_data2 are required, because getString throws
					// JSONException if either is absent or the body is not a JSON object, and that
					// leads to ErrorActivity.
					JSONObject content = new JSONObject(j_result1);
					_code = content.getString("app_data1");

					unread_cnt = content.getString("app_data2");

					TextView l1 = findViewById(R.id.issue_1);
					l1.setText(_code);

					TextView ct = findViewById(R.id.foot_talk_count);
					// Only the exact string "0" hides the badge; any other value is shown as is.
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
					Intent intent1 = new Intent(getApplication(), ErrorActivity.class);
					// CLEAR_TOP with NEW_TASK removes any activities above an existing
					// ErrorActivity in its task, and finish keeps this failed screen out of the
					// back stack.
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
				finish();
				overridePendingTransition(R.anim.in_2, R.anim.out_2);
			}
		});

		// 下バー
		ImageButton b3 = findViewById(R.id.foot_mypage);
		b3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each footer button finishes this screen after starting its target, so this
				// screen does not stay under it.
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

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
			// The back key closes with the same animation as the back button; all other keys get
			// the default handling.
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
