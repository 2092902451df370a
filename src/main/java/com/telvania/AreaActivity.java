/*
 * Shows a three-column grid of user photos fetched from the server, filtered by a search value
 * that arrives as the "search_sex" extra and may be replaced by the server's reply. onCreate reads
 * the stored user key from the local users table and the base URLs from shared preferences, posts
 * the key and the filter, then fills data_areas from the JSON reply and hands the list to
 * AreaAdapter. The tab buttons restart this activity with a new filter, and the other buttons open
 * sibling screens. A parse error or failed request dismisses the progress dialog and replaces this
 * screen with ErrorActivity.
 */
package com.telvania;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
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

public class AreaActivity extends AppCompatActivity{

	//変数
	GridView area_1;
		
	/**
	 * The adapter and the click handler must see the same list, because the handler indexes
	 * data_areas by grid position; each time the field is replaced, the new list is also passed to
	 * setList.
	 */
	AreaAdapter adapter_area;
	ArrayList<AreaData> data_areas;

	/**
	 * Raw reply body decoded as UTF-8; if decoding fails it stays empty, which does not start with
	 * "[" and so fails in the JSONObject branch and leads to the error screen.
	 */
	String j_result1="";

	/**
	 * Unread count taken from app_data1 of the reply; the exact string "0" hides the footer badge.
	 */
	String unread_cnt="";
	String _default_sex="";
	
	String _key="";
	String _url="";
	String _url_2="";

	/**
	 * Tile side in pixels, kept as a string because AreaAdapter parses it with Integer.parseInt
	 * for both width and height.
	 */
	String size="0";

    /**
     * Filter sent as the search parameter; it is "0" when no extra is given, and the values set in
     * this class are "0", "1", "2" and "-".
     */
    String _sex = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_area);

		// A missing extra, as when the footer search button starts this screen, keeps the default
		// "0".
		String _get_sex = getIntent().getStringExtra("search_sex");
        if(_get_sex != null)
        {
            _sex = _get_sex;
        }

        // The tab matching the active filter is hidden and the other two are shown; any value
        // other than "1" or "2" hides top_0 instead.
        if (_sex.equals("1"))
        {
            findViewById(R.id.top_0).setVisibility(View.VISIBLE);
            findViewById(R.id.top_1).setVisibility(View.GONE);
            findViewById(R.id.top_2).setVisibility(View.VISIBLE);
        }
        else if (_sex.equals("2"))
        {
            findViewById(R.id.top_0).setVisibility(View.VISIBLE);
            findViewById(R.id.top_1).setVisibility(View.VISIBLE);
            findViewById(R.id.top_2).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.top_0).setVisibility(View.GONE);
            findViewById(R.id.top_1).setVisibility(View.VISIBLE);
            findViewById(R.id.top_2).setVisibility(View.VISIBLE);
        }

        //データベース---------------------------------
		classData cdata = new classData(getApplicationContext());
		SQLiteDatabase db = cdata.getReadableDatabase();
		String[] columns = {"userkey"};
		Cursor cursor = db.query("users", columns, null, null, null, null, null);
		// Every row is read and each overwrites _key, so the last row returned wins; with no rows
		// _key stays empty and is still sent.
		boolean b = cursor.moveToFirst(); while(b) {
		    _key = cursor.getString(0);
			b = cursor.moveToNext();
		}
		cursor.close();
		db.close();
	    //--------------------------------------------

		//URL-------------------------------------
		SharedPreferences pref_setting  = getSharedPreferences("_setting_share", MODE_PRIVATE);
		// Missing settings give empty strings, so the request URL becomes only the script name and
		// image paths are used without a prefix.
		_url = pref_setting.getString("url_1", "");
		_url_2 = pref_setting.getString("url_2","");
		//--------------------------------------  

		_dialog = new ProgressDialog(this);
        _dialog.setIndeterminate(true);
        _dialog.setMessage("データ取得中");
		
		area_1 = findViewById(R.id.area_1);

			data_areas = new ArrayList<>();
			adapter_area = new AreaAdapter(AreaActivity.this);
			adapter_area.setList(data_areas);
			area_1.setAdapter(adapter_area);

		//サイズ決定
		Display disp = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        disp.getSize(point);
 		// One third of the screen width after taking off 200 px, to match the three columns set
 		// below; a 1080 px wide screen gives (1080-200)/3 = 293 with integer division.
 		size=String.valueOf((point.x-200)/3);

		_dialog.show();
		
		AsyncHttpClient client = new AsyncHttpClient();
	    RequestParams params = new RequestParams();
		params.put("key", _key);
		params.put("search", _sex);

		// The success path and both error paths dismiss the dialog shown above.
		client.post(_url+"Scene_SearchPhotoList.php", params, new AsyncHttpResponseHandler() {
				@Override
		    	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                    	//レスポンスがUTF-8だと信じて、エンコードを指定して文字列に変換
                        j_result1 = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        j_result1 = "";
                    } 
					
					try {

						data_areas = new ArrayList<AreaData>();

                        // An array reply carries a header object at index 0 followed by one object
                        // per user; any other reply is read as one object holding only the unread
                        // count, which leaves the grid empty. An empty array throws JSONException
                        // at index 0 and so reaches the error screen.
                        if(j_result1.startsWith("[")){

							//データがあれば
							JSONArray json = new JSONArray(j_result1);
							JSONObject json_0 = json.getJSONObject(0);
							unread_cnt = json_0.getString("app_data1");
							_default_sex = json_0.getString("app_data2");

							//Sex
							if(_default_sex.equals("1"))
							{
								_sex = "1";

                                findViewById(R.id.top_0).setVisibility(View.VISIBLE);
                                findViewById(R.id.top_1).setVisibility(View.GONE);
                                findViewById(R.id.top_2).setVisibility(View.VISIBLE);
							}
							else if (_default_sex.equals("2"))
							{
								_sex = "2";

                                findViewById(R.id.top_0).setVisibility(View.VISIBLE);
                                findViewById(R.id.top_1).setVisibility(View.VISIBLE);
                                findViewById(R.id.top_2).setVisibility(View.GONE);
							}
							else
							{
								_sex = "-";

                                findViewById(R.id.top_0).setVisibility(View.GONE);
                                findViewById(R.id.top_1).setVisibility(View.VISIBLE);
                                findViewById(R.id.top_2).setVisibility(View.VISIBLE);
							}
							
							// Starting at 1 skips the header; each tile's id is its JSON index, so
							// the first user gets id 1 while sitting at grid position 0.
							for (int i = 1; i < json.length(); i++) {
								JSONObject json_1 = json.getJSONObject(i);
								
								final AreaData data = new AreaData();
								data.setId(i);

								data.no = json_1.getString("user_prof1");
								// These two values are stored bare so AreaAdapter can show a
								// placeholder drawable; any other value is a path joined to the
								// image base URL.
								if(json_1.getString("user_prof2").equals("no_man") || json_1.getString("user_prof2").equals("no_woman"))
								{
									data.image = json_1.getString("user_prof2");
								}
								else
								{
									data.image = _url_2+json_1.getString("user_prof2");
								}

								data.size = size;
								data_areas.add(data);
							}
							
                       	}else{
							
							//データがなければ
					   		JSONObject json = new JSONObject(j_result1);
							unread_cnt = json.getString("app_data1");

						}

						//トーク数
						TextView page_talk_count = findViewById(R.id.foot_talk_count);
						if(unread_cnt.equals("0")){
							page_talk_count.setText("");
							page_talk_count.setVisibility(View.GONE);
						}else{
							page_talk_count.setText(unread_cnt);
							page_talk_count.setVisibility(View.VISIBLE);
						}
					
						// The adapter is pointed at the new list before notifying, because the
						// list it held was replaced above.
						adapter_area.setList(data_areas);
						adapter_area.notifyDataSetChanged();

						_dialog.dismiss();
					
					}catch (JSONException e) {

						  // Any JSONException, such as a missing key or an unparseable body,
						  // dismisses the dialog and swaps this screen for the error screen.
						  _dialog.dismiss();

				   		  //エラーページ遷移
					      Intent i = new Intent(getApplication(),ErrorActivity.class);
					      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					      startActivity(i);
						  finish();
					}   
				}

		    	@Override
		    	public void onFailure(int statusCode, Header[] headers, byte[] responseBody,Throwable error) {

					  // A failed request is handled the same way as a parse error.
					  _dialog.dismiss();

			   		  //エラーページ遷移
				      Intent i = new Intent(getApplication(),ErrorActivity.class);
				      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				      startActivity(i);
					  finish();    		     
		    	}
		    });

		area_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

          		Intent i = new Intent(getApplication(),ProfileDataActivity.class);
				// The user number of the tapped tile is what the profile screen receives.
				i.putExtra("no", data_areas.get(position).no);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 

				startActivity(i);

            	}
        });
		
		// Three columns match the divisor used for the tile size.
		area_1.setNumColumns(3);

		findViewById(R.id.area_2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(getApplication(),FormActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);

			}
		});
		
		// Each tab starts a new copy of this screen with its own filter and finishes this one, so
		// the screen is replaced rather than stacked.
		findViewById(R.id.top_0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(getApplication(),AreaActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// "-" falls to the else branch in onCreate, so the new screen hides top_0.
				i.putExtra("search_sex", "-"); 
				startActivity(i);
			
				finish();
			}
		});

		findViewById(R.id.top_1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(getApplication(),AreaActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("search_sex", "1"); 
				startActivity(i);
			
				finish();
			}
		});
		findViewById(R.id.top_2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(getApplication(),AreaActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("search_sex", "2"); 
				startActivity(i);
			
				finish();
			}
		});

		findViewById(R.id.top_3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
				Intent i = new Intent(getApplication(),IndividualActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				// Passes the filter as it stands now, which the server reply may have changed from
				// the one this screen was opened with.
				i.putExtra("search_sex", _sex); 
				startActivity(i);
			
				finish();
			}
		});
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
				// Same exit as the hardware back key handled in onKeyDown.
				finish();
				overridePendingTransition(R.anim.in_2, R.anim.out_2);
			}
		});
		
		findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(getApplication(),MenuActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			    startActivity(i);
			}
		});
		
		findViewById(R.id.foot_mypage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(getApplication(),TopMainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			    startActivity(i);
			}
		});
		
		findViewById(R.id.foot_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// No extra is added, so the started screen uses the default filter "0"; unlike the
				// tabs, this handler does not call finish itself.
				Intent i = new Intent(getApplication(),AreaActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			    startActivity(i);
			}
		});
		
		findViewById(R.id.foot_talk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(getApplication(),TalkUserActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			    startActivity(i);
			}
		});
		
		findViewById(R.id.foot_addpt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(getApplication(),PointAddActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			    startActivity(i);
			}
		});
		
	}
	
	//通信用ダイアログ
	private ProgressDialog _dialog;  
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here: the screen finishes with the custom slide transition and false is
        // returned instead of passing the key on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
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
