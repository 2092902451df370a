/*
 * Shows the member home screen of the app: on creation it reads a stored user key and two base
 * URLs, posts the key to a page endpoint, and fills profile text, unread badges, an optional
 * one-time HTML popup and a rotating banner from the JSON reply. The key and the first URL are
 * shared by every request here, so both must be loaded in onCreate before any post is sent. After
 * the page is built, the Firebase messaging token is posted to a token endpoint. Tapping the
 * profile image opens a picker, and the chosen image is downscaled, JPEG-encoded, Base64-encoded
 * and posted together with the key.
 */
package com.telvania;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class TopMainActivity extends AppCompatActivity {
	
	/**
	 * Base URL for every server call; each endpoint name is appended to it, and it is read from
	 * the "url_1" preference in onCreate.
	 */
	String _url = "";
	/**
	 * The user key sent as "key" in every request; it keeps the value of the last row read from
	 * the users table in onCreate.
	 */
	String _key = "";
	/**
	 * One indeterminate progress dialog reused by every request; it is shown before a post and
	 * dismissed in that post's success and failure paths.
	 */
	private ProgressDialog _dialog;
	LinearLayout bannerLayout;
	ImageButton bannerButton;
	/**
	 * Assigned only when the start popup is shown, and dismissed by close(View).
	 */
	PopupWindow popWin;

	/**
	 * Registered in a field initializer because AndroidX requires result launchers to be
	 * registered before the activity reaches STARTED; the top_3 image click launches it with an
	 * image-picker intent.
	 */
	private final ActivityResultLauncher<Intent> image_launcher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> {
				// A cancelled picker returns a result code other than RESULT_OK and leaves the
				// screen unchanged.
				if (result.getResultCode() != Activity.RESULT_OK) {
					return;
				}

				// The picked document's URI is in the result intent's data, and either of them may
				// be null.
				final Uri uri = (result.getData() != null) ? result.getData().getData() : null;
				if (uri == null) {
					return;
				}

				// 画像の選択ミスなどによるエラーを回避する
				try {
					InputStream inputStream;
					BitmapFactory.Options options;
					float p_w;
					float p_h;

					// 選択した画像を読み込み
					inputStream = getContentResolver().openInputStream(uri);

					// 読み込んだ画像のサイズを取得する
					options = new BitmapFactory.Options();
					// The first pass reads only the image width and height into options, without
					// allocating pixels.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(inputStream, null, options);
					// The bounds pass has consumed the stream, so the URI is opened again before
					// the real decode.
					inputStream.close();

					// 選択した画像を読み直し
					inputStream = getContentResolver().openInputStream(uri);
					// Ratios of each side to 500 px: a 3000x2000 image gives p_w = 6 and p_h = 4.
					p_w = options.outWidth / 500f;
					p_h = options.outHeight / 500f;
					Bitmap img;

					// Subsampling is used only when both sides exceed 1000 px; a 1200x800 image
					// (ratios 2.4 and 1.6) is decoded at full size.
					if (p_w > 2 && p_h > 2) {
						options = new BitmapFactory.Options();
						float p_num = Math.min(p_w, p_h);
						int p_size = 2;

						// Picks the largest power of two not above floor of the smaller ratio:
						// with p_num = 4, inSampleSize becomes 2 and then 4, and the loop stops at
						// 8, so 3000x2000 decodes at 750x500. Both decoded sides therefore stay at
						// or above about 500 px.
						while (p_size <= (int) Math.floor(p_num)) {
							options.inSampleSize = p_size;
							p_size *= 2;
						}
						// options here is a fresh instance, so only inSampleSize is set on this
						// decode.
						img = BitmapFactory.decodeStream(inputStream, null, options);
					} else {
						img = BitmapFactory.decodeStream(inputStream);
					}
					inputStream.close();
					// A document that is no image decodes to null and takes the read failure path.
					if (img == null) {
						throw new IOException("not an image");
					}

					// Base64エンコード
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// Re-encodes as JPEG at quality 100, whatever format the picked file used.
					img.compress(Bitmap.CompressFormat.JPEG, 100, stream);

					String base_64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);

					// 画像をサーバへ送信
					_dialog.show();

					AsyncHttpClient client = new AsyncHttpClient();
					RequestParams param = new RequestParams();
					param.put("key", _key);
					param.put("data", base_64);
					// Posts the key and the Base64 image text as form fields; the progress dialog
					// shown above is dismissed in both callbacks.
					client.post(_url + "Run_Photo.php", param, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int http_status_code, Header[] headers, byte[] response_body) {

							try {
								// If UTF-8 were unsupported the body becomes "", which the JSON
								// parse below rejects, so that case also leads to the error
								// screen.
								j_result2 = new String(response_body, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								j_result2 = "";
							}
							try {
								// A body that is not JSON, or that lacks "exe_result1", throws
								// JSONException and takes the error-screen path below.
								JSONObject json_root = new JSONObject(j_result2);
								exe_result = json_root.getString("exe_result1");
								// Only the exact string "OK" counts as success and shows a dialog;
								// any other value shows a short failure toast.
								if (exe_result.equals("OK")) {
									new AlertDialog.Builder(TopMainActivity.this)
											.setTitle("投稿完了")
											.setMessage("承認されるまでお待ち下さい。")
											.setPositiveButton("OK", null)
											.create()
											.show();
								} else {
									Toast.makeText(TopMainActivity.this, "失敗しました。", Toast.LENGTH_SHORT).show();
								}
								_dialog.dismiss();
							} catch (JSONException e) {
								// A malformed reply replaces this screen with ErrorActivity, and
								// finish removes this screen from the stack.
								_dialog.dismiss();
								Intent intent = new Intent(getApplication(), ErrorActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								finish();
							}
						}

						@Override
						public void onFailure(int http_status_code, Header[] headers, byte[] response_body, Throwable error) {
							// A network or HTTP failure takes the same route to ErrorActivity as a
							// malformed reply.
							_dialog.dismiss();

							Intent intent = new Intent(getApplication(), ErrorActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							finish();
						}
					});
				} catch (IOException e) {
					/* 画像の読み込みに失敗した場合は、エラーメッセージ表示 */
					Toast.makeText(
							TopMainActivity.this,
							"読み込みに失敗しました。",
							Toast.LENGTH_SHORT
					).show();
				} catch (OutOfMemoryError e) {
					/* 画像サイズが大きすぎる場合はエラーメッセージ表示 */
					Toast.makeText(
							TopMainActivity.this,
							"サイズが大き過ぎました。",
							Toast.LENGTH_SHORT
					).show();
				}
			}
	);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_main);

		// Being started with the extra type = "end" closes this screen at once, before any
		// database, preference or network work.
		user_type = getIntent().getStringExtra("type");
		if (user_type != null && user_type.equals("end")) {
			finish();
			return;
		}

		// Reads the stored user key through the classData helper; no request is sent before this
		// key is loaded.
		classData helper = new classData(getApplicationContext());

		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = db.query("users", new String[] {"userkey"}, null, null, null, null, null);

		// moveToFirst returns false on an empty table, so with no rows the loop body never runs
		// and _key stays "".
		boolean isEof = cursor.moveToFirst();
		while (isEof) {
			_key = cursor.getString(0);

			isEof = cursor.moveToNext();
		}
		cursor.close();
		db.close();

		// url_1 is the endpoint base, url_2 the prefix for image paths from the server, and start
		// defaults to "off", so the popup shows only when some other code has stored "on".
		SharedPreferences pref = getSharedPreferences("_setting_share", MODE_PRIVATE);
		_url = pref.getString("url_1", "");
		_url_2 = pref.getString("url_2", "");
		_start = pref.getString("start", "off");

		// Created before the first post because every callback here dismisses it.
		_dialog = new ProgressDialog(TopMainActivity.this);
		_dialog.setIndeterminate(true);
		_dialog.setMessage("データ取得中");

		bannerLayout = findViewById(R.id.bannerLayout);
		bannerButton = findViewById(R.id.bannerButton);
		
		_dialog.show();

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams param = new RequestParams();
		// Form fields for the page request: the user key plus the two location values.
		param.put("key", _key);
		
		// _longitude and _latitude are never assigned in this class, so both are always sent as "-".
		param.put("longitude", _longitude);
		param.put("latitude", _latitude);
		
		// Builds the whole page from this reply; every failure path ends on ErrorActivity.
		client.post(_url + "Scene_MyPage.php", param, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int http_status_code, Header[] headers, byte[] response_body) {

				try {
					// Same fallback as the photo upload: an empty string here makes the JSON parse
					// throw.
					j_result1 = new String(response_body, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					j_result1 = "";
				}
				
				try {
					// Every field is read with getString, so one missing key aborts the whole
					// parse and leads to the error screen, even for a banner slot that is not
					// used.
					JSONObject json_root = new JSONObject(j_result1);
					my_prof1 = json_root.getString("user_prof1");
					my_prof2 = json_root.getString("user_prof2");
					my_prof3 = json_root.getString("user_prof3");
					my_prof4 = json_root.getString("user_prof4");
					my_prof5 = json_root.getString("user_prof5");
					my_prof6 = json_root.getString("user_prof6");
					my_prof7 = json_root.getString("user_prof7");
					my_prof8 = json_root.getString("user_prof8");
					my_prof9 = json_root.getString("user_prof9");

					_data1 = json_root.getString("app_data1");
					_data4 = json_root.getString("app_data4");
					unread_cnt = json_root.getString("app_data2");
					unread_info = json_root.getString("app_data3");

					advViewFlg = json_root.getString("b_view_flg");
					advImg0 = json_root.getString("b_img1");
					advUrl0 = json_root.getString("b_url1");
					advImg1 = json_root.getString("b_img2");
					advUrl1 = json_root.getString("b_url2");
					advImg2 = json_root.getString("b_img3");
					advUrl2 = json_root.getString("b_url3");
					advImg3 = json_root.getString("b_img4");
					advUrl3 = json_root.getString("b_url4");
					advImg4 = json_root.getString("b_img5");
					advUrl4 = json_root.getString("b_url5");
					advImg5 = json_root.getString("b_img6");
					advUrl5 = json_root.getString("b_url6");
					advImg6 = json_root.getString("b_img7");
					advUrl6 = json_root.getString("b_url7");
					advImg7 = json_root.getString("b_img8");
					advUrl7 = json_root.getString("b_url8");
					advImg8 = json_root.getString("b_img9");
					advUrl8 = json_root.getString("b_url9");
					advImg9 = json_root.getString("b_img10");
					advUrl9 = json_root.getString("b_url10");
					advImg10 = json_root.getString("b_img11");
					advUrl10 = json_root.getString("b_url11");
					advImg11 = json_root.getString("b_img12");
					advUrl11 = json_root.getString("b_url12");
					advImg12 = json_root.getString("b_img13");
					advUrl12 = json_root.getString("b_url13");
					advImg13 = json_root.getString("b_img14");
					advUrl13 = json_root.getString("b_url14");
					advImg14 = json_root.getString("b_img15");
					advUrl14 = json_root.getString("b_url15");
					advImg15 = json_root.getString("b_img16");
					advUrl15 = json_root.getString("b_url16");
					advImg16 = json_root.getString("b_img17");
					advUrl16 = json_root.getString("b_url17");
					advImg17 = json_root.getString("b_img18");
					advUrl17 = json_root.getString("b_url18");
					advImg18 = json_root.getString("b_img19");
					advUrl18 = json_root.getString("b_url19");
					advImg19 = json_root.getString("b_img20");
					advUrl19 = json_root.getString("b_url20");
					// b_chgtime arrives as a string and is parsed to whole seconds-like units used
					// for the banner delay.
					advChangeTime = Integer.parseInt(json_root.getString("b_chgtime"));

					// Resets "start" to "off" after a good reply; _start was read before this, so
					// the popup can show on this launch but not on the next unless "start" is
					// stored as "on" again.
					SharedPreferences pref = getSharedPreferences("_setting_share", MODE_PRIVATE);
					SharedPreferences.Editor e = pref.edit();
					e.putString("start", "off");
					e.apply();
					
					// Any app_data1 value other than "0" sends the user to SubActivity instead of
					// building this page.
					if (!_data1.equals("0")) {
						Intent intent = new Intent(getApplication(), SubActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						finish();

						// The dialog is dismissed after finish has been called, since the callback
						// still runs to its end.
						_dialog.dismiss();
					} else {
						
						ImageView div_view_3 = findViewById(R.id.top_3);
						
						// The two literal values select bundled drawables; any other value is
						// treated as a path under _url_2 and loaded with Picasso.
						if (my_prof4.equals("no_man")) {
							div_view_3.setImageResource(R.drawable.noimage_man);
						} else if (my_prof4.equals("no_woman")) {
							div_view_3.setImageResource(R.drawable.noimage_wo);
						} else {
							Picasso.with(getApplicationContext())
									.load(_url_2 + my_prof4)
									.into(div_view_3);
						}
						
						TextView div_1 = findViewById(R.id.top_1);
						TextView div_1_1 = findViewById(R.id.top_1_1);

						if (!my_prof2.equals("")) {
							div_1.setText(my_prof2);
						}

						// my_prof1 = "1" selects one text color for both name views, and every
						// other value selects the second color.
						if (my_prof1.equals("1")) {
							div_1.setTextColor(Color.parseColor("#246fc3"));
							div_1_1.setTextColor(Color.parseColor("#246fc3"));
						} else {
							div_1.setTextColor(Color.parseColor("#e51c74"));
							div_1_1.setTextColor(Color.parseColor("#e51c74"));
						}

						TextView div_2 = findViewById(R.id.top_2);
						// The value from user_prof3 is shown with the suffix "Pt", so "120"
						// displays as "120Pt".
						div_2.setText(my_prof3 + "Pt");

						TextView div_4 = findViewById(R.id.top_4);
						div_4.setText(my_prof5);

						TextView div_5 = findViewById(R.id.top_5);
						div_5.setText(my_prof6);

						TextView div_6 = findViewById(R.id.top_6);
						div_6.setText(my_prof7);

						TextView div_7 = findViewById(R.id.top_7);
						div_7.setText(my_prof8);

						TextView div_10_1 = findViewById(R.id.top_10);
						div_10_1.setText(my_prof9);

						TextView div_12 = findViewById(R.id.top_12);
						// A count of "0" hides the badge with GONE so it takes no layout space;
						// any other value is shown as sent.
						if (unread_info.equals("0")) {
							div_12.setText("");
							div_12.setVisibility(View.GONE);
						} else {
							div_12.setText(unread_info);
							div_12.setVisibility(View.VISIBLE);
						}

						TextView div_foot_1 = findViewById(R.id.foot_talk_count);
						if (unread_cnt.equals("0")) {
							div_foot_1.setText("");
							div_foot_1.setVisibility(View.GONE);
						} else {
							div_foot_1.setText(unread_cnt);
							div_foot_1.setVisibility(View.VISIBLE);
						}

						// The popup needs both the start flag read in onCreate and HTML content;
						// "-" in app_data4 means no popup.
						if (_start.equals("on")) {
							if (!_data4.equals("-")) {
								LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_top_main, null);

								WebView webView = layout.findViewById(R.id.popup_webview);
								// The HTML is loaded with a null base URL, so it is shown from the
								// string alone; software layering plus a transparent background
								// lets the popup's layout show behind the page.
								webView.loadDataWithBaseURL(null, _data4, "text/html", "utf-8", null);
								webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
								webView.setBackgroundColor(Color.TRANSPARENT);

								// MATCH_PARENT in both directions makes the popup cover the whole
								// window; being focusable and not outside-touchable, it keeps
								// input until close(View) dismisses it.
								popWin = new PopupWindow(findViewById(R.id.top_layout));
								popWin.setWindowLayoutMode(
										ViewGroup.LayoutParams.MATCH_PARENT,
										ViewGroup.LayoutParams.MATCH_PARENT
								);
								popWin.setContentView(layout);
								popWin.setBackgroundDrawable(null);
								popWin.setOutsideTouchable(false);
								popWin.setFocusable(true);

								popWin.showAtLocation((View) findViewById(R.id.top_layout), Gravity.CENTER, 0, 0);
							}
						}

						// The banner is shown only for b_view_flg = "2"; any other value hides the
						// banner area.
						if (advViewFlg.equals("2")) {
							bannerLayout.setVisibility(View.VISIBLE);
							
							Picasso.with(getApplicationContext())
									.load(_url_2 + advImg0)
									.into(bannerButton);
							// advNowURL always belongs to the image on display, so a click opens
							// the current banner's link.
							advNowURL = advUrl0;
							
							//広告切り替え用の処理
							advRunnable = new Runnable(){
								@Override
								public void run(){
									// Each tick moves to the next slot; a slot whose image is "-"
									// wraps back to slot 0. With advImg1 set and advImg2 = "-",
									// the banner alternates 0, 1, 0, 1.
									advNowSelect++;
									
									switch(advNowSelect) {
									case 1:
										if (advImg1.equals("-")) {
											advNowSelect = 0;
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg0)
													.into(bannerButton);
											advNowURL = advUrl0;
										} else {
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg1)
													.into(bannerButton);
											advNowURL = advUrl1;
										}
										break;
									case 2:
										if (advImg2.equals("-")) {
											advNowSelect = 0;
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg0)
													.into(bannerButton);
											advNowURL = advUrl0;
										} else {
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg2)
													.into(bannerButton);
											advNowURL = advUrl2;
										}
										break;
									case 3:
										if (advImg3.equals("-")) {
											advNowSelect = 0;
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg0)
													.into(bannerButton);
											advNowURL = advUrl0;
										} else {
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg3)
													.into(bannerButton);
											advNowURL = advUrl3;
										}
										break;
									case 4:
										if (advImg4.equals("-")) {
											advNowSelect = 0;
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg0)
													.into(bannerButton);
											advNowURL = advUrl0;
										} else {
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg4)
													.into(bannerButton);
											advNowURL = advUrl4;
										}
										break;
									case 5:
										if (advImg5.equals("-")) {
											advNowSelect = 0;
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg0)
													.into(bannerButton);
											advNowURL = advUrl0;
										} else {
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg5)
													.into(bannerButton);
											advNowURL = advUrl5;
										}
										break;
									case 6:
										if (advImg6.equals("-")) {
											advNowSelect = 0;
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg0)
													.into(bannerButton);
											advNowURL = advUrl0;
										} else {
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg6)
													.into(bannerButton);
											advNowURL = advUrl6;
										}
										break;
									case 7:
										if (advImg7.equals("-")) {
											advNowSelect = 0;
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg0)
													.into(bannerButton);
											advNowURL = advUrl0;
										} else {
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg7)
													.into(bannerButton);
											advNowURL = advUrl7;
										}
										break;
									case 8:
										if (advImg8.equals("-")) {
											advNowSelect = 0;
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg0)
													.into(bannerButton);
											advNowURL = advUrl0;
										} else {
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg8)
													.into(bannerButton);
											advNowURL = advUrl8;
										}
										break;
									case 9:
										if (advImg9.equals("-")) {
											advNowSelect = 0;
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg0)
													.into(bannerButton);
											advNowURL = advUrl0;
										} else {
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg9)
													.into(bannerButton);
											advNowURL = advUrl9;
										}
										break;
									case 10:
										if (advImg10.equals("-")) {
											advNowSelect = 0;
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg0)
													.into(bannerButton);
											advNowURL = advUrl0;
										} else {
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg10)
													.into(bannerButton);
											advNowURL = advUrl10;
										}
										break;
									case 11:
										if (advImg11.equals("-")) {
											advNowSelect = 0;
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg0)
													.into(bannerButton);
											advNowURL = advUrl0;
										} else {
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg11)
													.into(bannerButton);
											advNowURL = advUrl11;
										}
										break;
									case 12:
										if (advImg12.equals("-")) {
											advNowSelect = 0;
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg0)
													.into(bannerButton);
											advNowURL = advUrl0;
										} else {
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg12)
													.into(bannerButton);
											advNowURL = advUrl12;
										}
										break;
									case 13:
										if (advImg13.equals("-")) {
											advNowSelect = 0;
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg0)
													.into(bannerButton);
											advNowURL = advUrl0;
										} else {
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg13)
													.into(bannerButton);
											advNowURL = advUrl13;
										}
										break;
									case 14:
										if (advImg14.equals("-")) {
											advNowSelect = 0;
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg0)
													.into(bannerButton);
											advNowURL = advUrl0;
										} else {
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg14)
													.into(bannerButton);
											advNowURL = advUrl14;
										}
										break;
									case 15:
										if (advImg15.equals("-")) {
											advNowSelect = 0;
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg0)
													.into(bannerButton);
											advNowURL = advUrl0;
										} else {
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg15)
													.into(bannerButton);
											advNowURL = advUrl15;
										}
										break;
									case 16:
										if (advImg16.equals("-")) {
											advNowSelect = 0;
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg0)
													.into(bannerButton);
											advNowURL = advUrl0;
										} else {
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg16)
													.into(bannerButton);
											advNowURL = advUrl16;
										}
										break;
									case 17:
										if (advImg17.equals("-")) {
											advNowSelect = 0;
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg0)
													.into(bannerButton);
											advNowURL = advUrl0;
										} else {
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg17)
													.into(bannerButton);
											advNowURL = advUrl17;
										}
										break;
									case 18:
										if (advImg18.equals("-")) {
											advNowSelect = 0;
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg0)
													.into(bannerButton);
											advNowURL = advUrl0;
										} else {
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg18)
													.into(bannerButton);
											advNowURL = advUrl18;
										}
										break;
									case 19:
										if (advImg19.equals("-")) {
											advNowSelect = 0;
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg0)
													.into(bannerButton);
											advNowURL = advUrl0;
										} else {
											Picasso.with(getApplicationContext())
													.load(_url_2 + advImg19)
													.into(bannerButton);
											advNowURL = advUrl19;
										}
										break;
									// After slot 19 the counter reaches 20, falls to default and
									// restarts at slot 0, so at most 20 banners rotate.
									default:
										advNowSelect = 0;
										Picasso.with(getApplicationContext())
												.load(_url_2 + advImg0)
												.into(bannerButton);
										advNowURL = advUrl0;
										break;
									}
									// The delay is advChangeTime times 1111 milliseconds, so a
									// b_chgtime of "5" gives 5555 ms between banners. Re-posting
									// here keeps the rotation going until onDestroy removes it.
									advHandler.postDelayed(advRunnable, advChangeTime * 1111);
								}
							};
							// The first switch waits one full interval; slot 0 is already on
							// screen from the load above.
							advHandler.postDelayed(advRunnable, advChangeTime * 1111);
							bannerButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// An empty link makes the banner inert; otherwise the URL is
									// handed to whatever app handles ACTION_VIEW.
									if (!advNowURL.equals("")) {
										Uri uri = Uri.parse(advNowURL);
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										startActivity(intent);
									}
								}
							});
						} else {
							bannerLayout.setVisibility(View.GONE);
						}

						_dialog.dismiss();

						// Sent only once the page has been built; if getting the token fails,
						// nothing is posted and no dialog is shown.
						FirebaseMessaging.getInstance().getToken()
							.addOnCompleteListener(new OnCompleteListener<String>() {
								@Override
								public void onComplete(Task<String> task) {
									// The reply to the token post is not read, so both callbacks
									// only dismiss the dialog.
									if (task.isSuccessful()) {
										_dialog.show();

										AsyncHttpClient client = new AsyncHttpClient();
										RequestParams param = new RequestParams();
										param.put("key", _key);
										param.put("token_push", task.getResult());
										client.post(_url + "Run_Token.php", param, new AsyncHttpResponseHandler() {
											@Override
											public void onSuccess(int http_status_code, Header[] headers, byte[] response_body) {
												_dialog.dismiss();
											}

											@Override
											public void onFailure(int http_status_code, Header[] headers, byte[] response_body, Throwable error) {
												_dialog.dismiss();
											}
										});
									}
								}
							});
					}
				} catch (JSONException e) {
					// A reply missing any expected key, or one that is not JSON, ends here.
					_dialog.dismiss();

					Intent intent = new Intent(getApplication(), ErrorActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();
				}
			}

			// A network failure or non-2xx status on the page request also leaves for
			// ErrorActivity.
			@Override
			public void onFailure(int http_status_code, Header[] headers, byte[] response_body, Throwable error) {
				_dialog.dismiss();

				Intent intent = new Intent(getApplication(), ErrorActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		});


		// Tapping the profile image starts the picker, whose result drives the upload in
		// image_launcher.
		ImageView div_3 = findViewById(R.id.top_3);
		div_3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to documents that
				// can be opened as streams, and the type limits it to images.
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				image_launcher.launch(intent);
			}
		});


		// Each of these buttons starts another screen with CLEAR_TOP and NEW_TASK, leaving this
		// screen running in the background.
		ImageButton div_8 = findViewById(R.id.top_8);
		div_8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), LikeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		ImageButton div_9 = findViewById(R.id.top_9);
		div_9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), SupportActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		ImageButton div_11 = findViewById(R.id.top_11);
		div_11.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), InfoActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		ImageButton div_13 = findViewById(R.id.top_13);
		div_13.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), ChangeDataActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		ImageButton div_14 = findViewById(R.id.top_14);
		div_14.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), SettingNotificationActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});


		ImageButton div_15 = findViewById(R.id.menu);
		div_15.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), MenuActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		
		// Targets this same class, so the home screen can be started again from its own footer.
		ImageButton div_foot_2 = findViewById(R.id.foot_mypage);
		div_foot_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), TopMainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		ImageButton div_foot_3 = findViewById(R.id.foot_search);
		div_foot_3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), AreaActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		ImageButton div_foot_4 = findViewById(R.id.foot_talk);
		div_foot_4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), TalkUserActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		ImageButton div_foot_5 = findViewById(R.id.foot_addpt);
		div_foot_5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), PointAddActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

	}
	
	/**
	 * popWin is assigned only on the popup path in the page callback, so this relies on the popup
	 * having been shown.
	 */
	public void close(View v){
		popWin.dismiss();
	}

	@Override
	protected void onDestroy() {
		// The banner runnable reposts itself; it stops with this screen.
		advHandler.removeCallbacks(advRunnable);
		// A progress dialog still showing goes with the screen.
		if (_dialog != null && _dialog.isShowing()) {
			_dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen with the in_2/out_2 transition instead of the default back
		// handling; all other keys go to the superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.in_2,R.anim.out_2);

			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Raw reply text of the page request and of the photo upload, kept only to be parsed.
	 */
	String j_result1 = "";
	String j_result2 = "";
	
	String user_type = "";
	/**
	 * Both start as "-" and are sent unchanged with the page request.
	 */
	String _latitude = "-";
	String _longitude = "-";
	
	/**
	 * Prefix joined to every image path from the server, for the profile image and the banners;
	 * read from "url_2".
	 */
	String _url_2 = "";
	String _start = "";

	String my_prof1 = "";
	String my_prof2 = "";
	String my_prof3 = "";
	String my_prof4 = "";
	String my_prof5 = "";
	String my_prof6 = "";
	String my_prof7 = "";
	String my_prof8 = "";
	String my_prof9 = "";
	/**
	 * app_data1 decides between this page and SubActivity; app_data4 holds the popup HTML, or "-"
	 * for none.
	 */
	String _data1 = "";
	String _data4 = "";

	String unread_cnt = "";
	String unread_info = "";

	/**
	 * Banner switch, then twenty image and link pairs from b_img1..b_img20 and b_url1..b_url20,
	 * mapped to indices 0 to 19.
	 */
	String advViewFlg = "";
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

	String exe_result = "";
	
	/**
	 * Reposts itself through advHandler after each switch, and onDestroy removes it.
	 */
	private Runnable advRunnable;
	/**
	 * Index of the banner on display: 0 to 19 between ticks, raised by one at each tick.
	 */
	int advNowSelect = 0;
	/**
	 * Replaced by b_chgtime before the runnable is first posted, so the initial 10 never sets a
	 * delay.
	 */
	int advChangeTime = 10;
	/**
	 * Link for the banner on display; it is updated together with every image change.
	 */
	String advNowURL = "";
	/**
	 * Created in a field initializer while the activity is being constructed, so banner ticks run
	 * on the thread that owns the views.
	 */
	private Handler advHandler = new Handler();
	
}
