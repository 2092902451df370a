/*
 * Shows one conversation thread and lets the user send text or a photo to it. onCreate reads the
 * stored user key from the local users table and the endpoint bases from shared preferences, then
 * posts the key and the thread number to Scene_TalkDetail.php and turns the JSON reply into
 * TalkRoomData rows for TalkRoomAdapter. The send button posts the text, an optional Base64 JPEG
 * picked through image_launcher, and the latest coordinates to Run_TalkSend.php; on success it
 * reloads the thread the same way. The fields _key, _no, _url and _url_2 must be filled in
 * onCreate before any request is built. The location callback updates _latitude and _longitude
 * while the screen lives, from get_location in onCreate until onDestroy removes the updates.
 */
package com.telvania;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state lives in package-private or private fields rather than locals, because the anonymous
 * listeners and HTTP handlers created in onCreate read and overwrite it long after onCreate
 * returns.
 */
public class TalkRoomActivity extends AppCompatActivity {

    /**
     * Created in onCreate just before get_location, which needs it; onDestroy checks it for null
     * before removing updates.
     */
    FusedLocationProviderClient fusedLocationClient;
    LocationRequest locationRequest;
    /**
     * One callback instance is built at construction and passed both to requestLocationUpdates and
     * to removeLocationUpdates, so the removal matches the registration.
     */
    LocationCallback locationCallback = new get_location_call();

    /**
     * Indeterminate spinners: _dialog covers thread loads and _dialog2 covers a send. After a
     * successful send the code dismisses the second and shows the first while it reloads.
     */
    private ProgressDialog _dialog;
    private ProgressDialog _dialog2;
    /**
     * Picked photo; null means no attachment. It decides what a tap on room_3 does and whether a
     * send carries a photo.
     */
    private Bitmap _attachBit;
    /**
     * Set just before each send: a Base64 JPEG when a photo is attached, otherwise "-".
     */
    String _attachEncode;

    ListView room_1;
    /**
     * Rebuilt as a new list on each load and then handed to the adapter, so item clicks that index
     * it by position see the same entries the list shows.
     */
    ArrayList<TalkRoomData> data_room;
    TalkRoomAdapter adapter_room;

    /**
     * Registered as a field initializer, which puts it in place before the activity starts, as the
     * result API needs. It receives the document picked from the room_3 tap and decodes it into
     * _attachBit.
     */
    private final ActivityResultLauncher<Intent> image_launcher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if(result.getResultCode() != RESULT_OK) return;

            Uri img_uri = null;
            if(result.getData() != null){
                img_uri = result.getData().getData();
            }
            // A cancelled pick or an empty result leaves any earlier attachment as it was.
            if(img_uri == null) return;

            try{
                InputStream in = getContentResolver().openInputStream(img_uri);

                // A bounds-only decode reads the width and height without allocating pixels. That
                // consumes the stream, so it is closed and the URI is opened again for the real
                // decode.
                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, option);
                in.close();
                in = getContentResolver().openInputStream(img_uri);

                // Each side is divided by 500 to get a scale factor. A 3000x2000 image gives w=6
                // and h=4, so it takes the downsampling branch; a 1200x900 image gives h=1.8,
                // which is not above 2, so it is decoded at full size.
                float IMG_SIZE = 500;
                float w = option.outWidth / IMG_SIZE;
                float h = option.outHeight / IMG_SIZE;
                if(w > 2 && h > 2){
                    BitmapFactory.Options rsize_option = new BitmapFactory.Options();
                    // The smaller factor is used and floored, so neither side ends up below about
                    // 500 pixels. In the 3000x2000 case size=4, the loop sets inSampleSize to 2
                    // and then 4, and the decode returns roughly 750x500. A size of 7 also stops
                    // at 4.
                    float size = w>h ? h : w;
                    size = (float)Math.floor(size);
                    // largest power of two not above the smaller scale factor
                    for (int i = 2; i <= (int)size; i *= 2) {
                        rsize_option.inSampleSize = i;
                    }
                    this._attachBit = BitmapFactory.decodeStream(in, null, rsize_option);
                }
                else{
                    this._attachBit = BitmapFactory.decodeStream(in);
                }
                in.close();

                // The room_3 icon is switched to show that a photo is attached; the next tap on it
                // discards the photo and restores the addpic icon.
                ImageView _img = findViewById(R.id.room_3);
                _img.setImageResource(R.drawable.addpic_a);
            }
            catch(IOException e){
                Toast.makeText(this, "読み込みに失敗しました。", Toast.LENGTH_SHORT).show();
            }
            catch(OutOfMemoryError e){
                Toast.makeText(this, "サイズが大き過ぎました。", Toast.LENGTH_SHORT).show();
                return;
            }
        }
    );

    /**
     * Raw response bodies: j_result1 holds the last thread load and j_result2 the last send reply.
     */
    String j_result1 = "";
    String j_result2 = "";
    /**
     * Kept as the server's string and compared with "0" to decide whether the unread badge is
     * shown.
     */
    String unread_cnt = "";
    String _name = "";
    String _msg = "";
    String _result = "";
    String _key = "";
    String _url = "";
    String _url_2 = "";
    String _no = "";
    /**
     * Both stay "-" until the first location result arrives, and that is what a send carries
     * before then.
     */
    String _latitude = "-";
    String _longitude = "-";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        setContentView(R.layout.activity_talk_room);

        // Thread number passed by the caller. An empty string closes the screen at once; any other
        // value is posted as "no" on every request.
        this._no = intent.getStringExtra("no");
        if(this._no!=null && this._no.equals("")){
            finish();
            return;
        }

        // Every row of users is walked and each overwrites _key, so with several rows the last one
        // read wins, and with none _key stays "".
        classData db_helper = new classData(getApplicationContext());
        SQLiteDatabase db = db_helper.getReadableDatabase();
        Cursor dbCursor = db.query("users", new String[]{"userkey"}, null, null,null,null, null);
        for(boolean isEof = dbCursor.moveToFirst(); isEof; isEof = dbCursor.moveToNext()){
            _key = dbCursor.getString(0);
        }
        dbCursor.close();
        db.close();


        // url_1 is the base for the PHP endpoints and url_2 the base prefixed to avatar paths;
        // both default to "" when unset.
        SharedPreferences objData = getSharedPreferences("_setting_share", MODE_PRIVATE);
        this._url = objData.getString("url_1","");
        this._url_2 = objData.getString("url_2","");


        // Both dialogs are built once here and reused by every load and send.
        this._dialog = new ProgressDialog(this);
        this._dialog.setIndeterminate(true);
        this._dialog.setMessage("データ取得中");

        this._dialog2 = new ProgressDialog(this);
        this._dialog2.setIndeterminate(true);
        this._dialog2.setMessage("メール送信中");

        room_1 = findViewById(R.id.room_1);
        this.data_room = new ArrayList<TalkRoomData>();

        // The adapter starts with the empty list; each completed load replaces it with a new list.
        this.adapter_room = new TalkRoomAdapter(this);
        this.adapter_room.setList(this.data_room);

        room_1.setAdapter(adapter_room);


        // The location client must exist before get_location registers for updates.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        get_location();

        // First thread load, authenticated by the stored key and scoped to the thread number.
        this._dialog.show();
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("key", this._key);
        params.put("no", this._no);

        asyncHttpClient.post(_url + "Scene_TalkDetail.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    // The body is decoded as UTF-8; if that fails the body is treated as empty.
                    j_result1 = new String(bytes, "UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    j_result1 = "";
                }

                try {
                    // An empty body only closes the spinner and leaves the list and title as they
                    // were.
                    if(!j_result1.equals("")){
                        data_room = new ArrayList<TalkRoomData>();

                        // An array reply holds a header at index 0 (app_data1 unread count,
                        // user_prof1 name) and messages from index 1. A four-element array yields
                        // three rows with ids 0, 1 and 2; each row's user_name is the header name.
                        if(j_result1.startsWith("[")){
                            JSONArray jsonArray = new JSONArray(j_result1);
                            JSONObject jobj = jsonArray.getJSONObject(0);
                            unread_cnt = jobj.getString("app_data1");
                            _name = jobj.getString("user_prof1");

                            for(int i = 1; i < jsonArray.length(); i++){
                                JSONObject jobj2 = jsonArray.getJSONObject(i);

                                TalkRoomData room_data = new TalkRoomData();
                                room_data.setId(i-1);
                                room_data.type = jobj2.getString("talk_data1");
                                room_data.no = jobj2.getString("talk_data2");
                                room_data.message = jobj2.getString("talk_data3");
                                room_data.time = jobj2.getString("talk_data4");
                                room_data.attach = jobj2.getString("talk_data5");
                                // The values no_man and no_woman are stored as they are; any other
                                // talk_data6 value is prefixed with _url_2 to form a full image
                                // address.
                                if(jobj2.getString("talk_data6").equals("no_man") || jobj2.getString("talk_data6").equals("no_woman")){
                                    room_data.user_image = jobj2.getString("talk_data6");
                                }
                                else{
                                    room_data.user_image = _url_2 + jobj2.getString("talk_data6");
                                }
                                room_data.user_name = _name;

                                data_room.add(room_data);
                            }

                            TextView tv = findViewById(R.id.title);
                            tv.setText(_name);

                            tv = findViewById(R.id.foot_talk_count);
                            // A count of "0" hides the footer badge entirely; any other string is
                            // shown as it is.
                            if(unread_cnt.equals("0")){
                                tv.setText("");
                                tv.setVisibility(View.GONE);
                            }
                            else{
                                tv.setText(unread_cnt);
                                tv.setVisibility(View.VISIBLE);
                            }

                            adapter_room.setList(data_room);
                            adapter_room.notifyDataSetChanged();
                        }
                        else{
                            // An object reply carries only the header, so the fresh empty
                            // data_room goes to the adapter and no messages are shown.
                            JSONObject jobj = new JSONObject(j_result1);
                            unread_cnt = jobj.getString("app_data1");
                            _name = jobj.getString("user_prof1");

                            TextView tv = findViewById(R.id.title);
                            tv.setText(_name);

                            tv = findViewById(R.id.foot_talk_count);
                            if(unread_cnt.equals("0")){
                                tv.setText("");
                                tv.setVisibility(View.GONE);
                            }
                            else{
                                tv.setText(unread_cnt);
                                tv.setVisibility(View.VISIBLE);
                            }

                            adapter_room.setList(data_room);
                            adapter_room.notifyDataSetChanged();
                        }

                        // Moves the list to the end of the loaded entries, where the newest
                        // messages are.
                        room_1.setSelection(data_room.size());

                        _dialog.dismiss();
                    }
                    else{
                        _dialog.dismiss();
                    }
                }
                catch (JSONException e) {
                    _dialog.dismiss();

                    Intent intent = new Intent(getApplication(), ErrorActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                _dialog.dismiss();

                Intent intent = new Intent(getApplication(), ErrorActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });


        // Row clicks branch on the clicked view's id. The ids list_room3_3 and list_room2_4 open
        // TalkAttachActivity for that entry's no, the ids list_room3_1 and list_room2_1 open
        // ProfileDataActivity for the thread's _no, and any other id does nothing.
        room_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taking focus here pulls it off the room_4 text field, whose focus listener then
                // hides the keyboard.
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                view.requestFocus();

                if(view.getId() == R.id.list_room3_3 || view.getId() == R.id.list_room2_4){
                    Intent intent = new Intent(getApplication(), TalkAttachActivity.class);
                    // position indexes data_room, which is the list last given to the adapter.
                    intent.putExtra("no", data_room.get(position).no);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                else if(view.getId() == R.id.list_room3_1 || view.getId() == R.id.list_room2_1){
                    Intent intent = new Intent(getApplication(), ProfileDataActivity.class);
                    intent.putExtra("no", _no);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });

        // A new screen starts with no attachment, so the first room_3 tap opens the picker.
        this._attachBit = null;
        ImageView _img = findViewById(R.id.room_3);
        _img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                view.requestFocus();

                // room_3 toggles: with no photo it opens the system document picker for images,
                // and with a photo it discards it and restores the addpic icon.
                if( _attachBit==null ){
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    image_launcher.launch(intent);
                }
                else{
                    ImageView _img = findViewById(R.id.room_3);
                    _img.setImageResource(R.drawable.addpic);
                    _attachBit = null;
                }
            }
        });

        _img = findViewById(R.id.room_5);
        _img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                view.requestFocus();


                // The message text is read only at send time, so edits up to the tap are included.
                TextView tv = findViewById(R.id.room_4);
                _msg = tv.getText().toString();

                // An empty text with no photo is refused with an error dialog and no request.
                if( _attachBit==null && _msg.equals("") ){
                    new android.app.AlertDialog.Builder(TalkRoomActivity.this)
                            .setTitle("エラー")
                            .setMessage("本文を入力するか、写真を選択して下さい。")
                            .setPositiveButton("OK",null)
                            .create()
                            .show();
                    return;
                }

                // The photo is compressed as JPEG at quality 100 and Base64-encoded. A photo with
                // no text is sent with the text PHOTO_NO, so the message field is never empty.
                if(_attachBit != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    _attachBit.compress(Bitmap.CompressFormat.JPEG,100,baos);
                    _attachEncode = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

                    if(_msg.equals("")) _msg = "PHOTO_NO";
                }
                else{
                    // "-" tells the server there is no attachment.
                    _attachEncode = "-";
                }

                // The send posts key, thread number, text, attachment and both coordinates.
                _dialog2.show();
                AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("key", _key);
                params.put("no", _no);
                params.put("message", _msg);
                params.put("attach", _attachEncode);
                // location1 carries the longitude and location2 the latitude. Both
                // stay "-" until the first location fix arrives.
                params.put("location1", _longitude);
                params.put("location2", _latitude);

                asyncHttpClient.post(_url + "Run_TalkSend.php", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                        try {
                            j_result2 = new String(bytes, "UTF-8");
                        }
                        catch (UnsupportedEncodingException e) {
                            j_result2 = "";
                        }

                        try {
                            JSONObject jobj = new JSONObject(j_result2);
                            _result = jobj.getString("exe_result1");
                            // On OK the input and attachment are cleared, the send spinner gives
                            // way to the load spinner, and the thread is fetched again.
                            if(_result.equals("OK")){
                                TextView tv = findViewById(R.id.room_4);
                                tv.setText("");

                                _attachBit = null;
                                ImageView _img = findViewById(R.id.room_3);
                                _img.setImageResource(R.drawable.addpic);

                                _dialog2.dismiss();
                                _dialog.show();

                                AsyncHttpClient asyncHttpClient3 = new AsyncHttpClient();
                                RequestParams params3 = new RequestParams();
                                params3.put("key", _key);
                                params3.put("no", _no);

                                // This reload parses like the first load, with two differences: an
                                // empty body goes on to JSON parsing and fails into ErrorActivity,
                                // and completion is confirmed with a dialog.
                                asyncHttpClient3.post(_url + "Scene_TalkDetail.php", params3, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                                        try {
                                            j_result1 = new String(bytes, "UTF-8");
                                        }
                                        catch (UnsupportedEncodingException e) {
                                            j_result1 = "";
                                        }

                                        try {
                                            data_room = new ArrayList<TalkRoomData>();

                                            if(j_result1.startsWith("[")){
                                                JSONArray jsonArray = new JSONArray(j_result1);
                                                JSONObject jobj = jsonArray.getJSONObject(0);
                                                unread_cnt = jobj.getString("app_data1");
                                                _name = jobj.getString("user_prof1");

                                                for(int i = 1; i < jsonArray.length(); i++){
                                                    JSONObject jobj2 = jsonArray.getJSONObject(i);

                                                    TalkRoomData room_data = new TalkRoomData();
                                                    room_data.setId(i-1);
                                                    room_data.type = jobj2.getString("talk_data1");
                                                    room_data.no = jobj2.getString("talk_data2");
                                                    room_data.message = jobj2.getString("talk_data3");
                                                    room_data.time = jobj2.getString("talk_data4");
                                                    room_data.attach = jobj2.getString("talk_data5");
                                                    if(jobj2.getString("talk_data6").equals("no_man") || jobj2.getString("talk_data6").equals("no_woman")){
                                                        room_data.user_image = jobj2.getString("talk_data6");
                                                    }
                                                    else{
                                                        room_data.user_image = _url_2 + jobj2.getString("talk_data6");
                                                    }
                                                    room_data.user_name = _name;

                                                    data_room.add(room_data);
                                                }

                                                TextView tv = findViewById(R.id.foot_talk_count);
                                                if(unread_cnt.equals("0")){
                                                    tv.setText("");
                                                    tv.setVisibility(View.GONE);
                                                }
                                                else{
                                                    tv.setText(unread_cnt);
                                                    tv.setVisibility(View.VISIBLE);
                                                }

                                                adapter_room.setList(data_room);
                                                adapter_room.notifyDataSetChanged();
                                            }
                                            else{
                                                // In the object branch only the unread badge changes
                                                // here; the title and _name keep their earlier
                                                // values.
                                                JSONObject jobj = new JSONObject(j_result1);
                                                unread_cnt = jobj.getString("app_data1");

                                                TextView tv = findViewById(R.id.foot_talk_count);
                                                if(unread_cnt.equals("0")){
                                                    tv.setText("");
                                                    tv.setVisibility(View.GONE);
                                                }
                                                else{
                                                    tv.setText(unread_cnt);
                                                    tv.setVisibility(View.VISIBLE);
                                                }

                                                adapter_room.setList(data_room);
                                                adapter_room.notifyDataSetChanged();
                                            }

                                            // Jumps to the newest entries before the completion
                                            // dialog appears.
                                            room_1.setSelection(data_room.size());

                                            _dialog.dismiss();

                                            new android.app.AlertDialog.Builder(TalkRoomActivity.this)
                                                    .setTitle("完了")
                                                    .setMessage("送信が完了しました。")
                                                    .setPositiveButton("OK",null)
                                                    .create()
                                                    .show();
                                        }
                                        catch (JSONException e) {
                                            _dialog.dismiss();

                                            Intent intent = new Intent(getApplication(), ErrorActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                        _dialog.dismiss();

                                        Intent intent = new Intent(getApplication(), ErrorActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                            }
                            else if(_result.equals("NG1")){
                                _dialog2.dismiss();

                                Intent intent = new Intent(getApplication(), PoinLackActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                            else if(_result.equals("NG2")){
                                new android.app.AlertDialog.Builder(TalkRoomActivity.this)
                                        .setTitle("エラー")
                                        .setMessage("NGワードが含まれています。")
                                        .setPositiveButton("OK",null)
                                        .create()
                                        .show();

                                _dialog2.dismiss();
                            }
                            else if(_result.equals("NG3")){
                                new android.app.AlertDialog.Builder(TalkRoomActivity.this)
                                        .setTitle("エラー")
                                        .setMessage("文字数が多過ぎます。")
                                        .setPositiveButton("OK",null)
                                        .create()
                                        .show();

                                _dialog2.dismiss();
                            }
                            else if(_result.equals("NG4")){
                                new android.app.AlertDialog.Builder(TalkRoomActivity.this)
                                        .setTitle("エラー")
                                        .setMessage("承認がまだ完了しておりません。")
                                        .setPositiveButton("OK",null)
                                        .create()
                                        .show();

                                _dialog2.dismiss();
                            }
                            else{
                                new android.app.AlertDialog.Builder(TalkRoomActivity.this)
                                        .setTitle("エラー")
                                        .setMessage("メール送信に失敗しました。")
                                        .setPositiveButton("OK",null)
                                        .create()
                                        .show();

                                _dialog2.dismiss();
                            }
                        }
                        catch (JSONException e) {
                            _dialog2.dismiss();

                            Intent intent = new Intent(getApplication(), ErrorActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        _dialog2.dismiss();

                        Intent intent = new Intent(getApplication(), ErrorActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });

        // room_2 reloads the thread on demand. Parsing matches the post-send reload without the
        // confirmation dialog, so an empty body also ends in ErrorActivity.
        ImageButton ib = findViewById(R.id.room_2);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                _dialog.show();
                AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("key", _key);
                params.put("no", _no);

                asyncHttpClient.post(_url + "Scene_TalkDetail.php", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                        try {
                            j_result1 = new String(bytes, "UTF-8");
                        }
                        catch (UnsupportedEncodingException e) {
                            j_result1 = "";
                        }

                        try {
                            data_room = new ArrayList<TalkRoomData>();

                            if(j_result1.startsWith("[")){
                                JSONArray jsonArray = new JSONArray(j_result1);
                                JSONObject jobj = jsonArray.getJSONObject(0);
                                unread_cnt = jobj.getString("app_data1");
                                _name = jobj.getString("user_prof1");

                                for(int i = 1; i < jsonArray.length(); i++){
                                    JSONObject jobj2 = jsonArray.getJSONObject(i);

                                    TalkRoomData room_data = new TalkRoomData();
                                    room_data.setId(i-1);
                                    room_data.type = jobj2.getString("talk_data1");
                                    room_data.no = jobj2.getString("talk_data2");
                                    room_data.message = jobj2.getString("talk_data3");
                                    room_data.time = jobj2.getString("talk_data4");
                                    room_data.attach = jobj2.getString("talk_data5");
                                    if(jobj2.getString("talk_data6").equals("no_man") || jobj2.getString("talk_data6").equals("no_woman")){
                                        room_data.user_image = jobj2.getString("talk_data6");
                                    }
                                    else{
                                        room_data.user_image = _url_2+jobj2.getString("talk_data6");
                                    }
                                    room_data.user_name = _name;

                                    data_room.add(room_data);
                                }

                                TextView tv = findViewById(R.id.foot_talk_count);
                                if(unread_cnt.equals("0")){
                                    tv.setText("");
                                    tv.setVisibility(View.GONE);
                                }
                                else{
                                    tv.setText(unread_cnt);
                                    tv.setVisibility(View.VISIBLE);
                                }

                                adapter_room.setList(data_room);
                                adapter_room.notifyDataSetChanged();
                            }
                            else{
                                JSONObject jobj = new JSONObject(j_result1);
                                unread_cnt = jobj.getString("app_data1");

                                TextView tv = findViewById(R.id.foot_talk_count);
                                if(unread_cnt.equals("0")){
                                    tv.setText("");
                                    tv.setVisibility(View.GONE);
                                }
                                else{
                                    tv.setText(unread_cnt);
                                    tv.setVisibility(View.VISIBLE);
                                }

                                adapter_room.setList(data_room);
                                adapter_room.notifyDataSetChanged();
                            }

                            room_1.setSelection(data_room.size());

                            _dialog.dismiss();
                        }
                        catch (JSONException e) {
                            _dialog.dismiss();

                            Intent intent = new Intent(getApplication(), ErrorActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        _dialog.dismiss();

                        Intent intent = new Intent(getApplication(), ErrorActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });

        // Back closes the screen with the in_2/out_2 transition, the same as the hardware back
        // key.
        ib = findViewById(R.id.back);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.in_2, R.anim.out_2);
            }
        });

        // The menu and footer buttons each open their screen with NEW_TASK and CLEAR_TOP, without
        // finishing this one.
        ib = findViewById(R.id.menu);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(), MenuActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        ib = findViewById(R.id.foot_mypage);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(), TopMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        ib = findViewById(R.id.foot_search);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(), AreaActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        ib = findViewById(R.id.foot_talk);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(), TalkUserActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        ib = findViewById(R.id.foot_addpt);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(), PointAddActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        // The keyboard starts hidden and appears only when the text field is used.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        TextView tv = findViewById(R.id.room_4);
        // When room_4 loses focus the keyboard is hidden; the click handlers above request focus
        // on other views partly to trigger this.
        tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
    }


    /**
     * Asks for fine location with request code 2000 when it is not yet granted, then builds the
     * request and registers the shared callback in either case. Updates ask for high accuracy
     * every 10 seconds and no faster than every 2 seconds. The null looper sends callbacks to the
     * calling thread's looper, here the main thread.
     */
    void get_location(){
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},2000);
        }

        locationRequest = LocationRequest.create ();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(2000);

        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    @Override
    protected void onDestroy() {
        // Location updates stop with this screen.
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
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
     * Keeps the coordinates of the newest fix as strings for the next send; no UI is touched.
     */
    private class get_location_call extends LocationCallback {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);

            // A null result keeps the previous coordinates.
            if(locationResult == null){
                return;
            }

            // With several fixes in one batch only the most recent is kept.
            Location location = locationResult.getLastLocation();
            _latitude = String.valueOf(location.getLatitude());
            _longitude = String.valueOf(location.getLongitude());
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.in_2, R.anim.out_2);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
