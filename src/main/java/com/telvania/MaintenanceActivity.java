/*
 * Shows the maintenance notice saved by the launch screen: it reads the "mente" preference and
 * renders it as HTML in a WebView.
 */
package com.telvania;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class MaintenanceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance);


        // メンテナンス
        SharedPreferences preferences = getSharedPreferences("_setting_share", MODE_PRIVATE);
        String _body = preferences.getString("mente" , "");

        // An empty or missing value still renders, as an empty page.
        _body = "<html><body>" + _body + "</body></html>";

        WebView wV = findViewById(R.id.maintenance_1);
        wV.loadDataWithBaseURL(null, _body, "text/html", "utf-8", null);



    }
}
