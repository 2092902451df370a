/*
 * Wires three buttons: two open other screens on top of this one, and the third closes it.
 */
package com.telvania;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Menu screen. Opens the take-over code screen and the withdrawal screen. No request.
 */
public class MenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // 引継ぎコード発行
        ImageButton b1 = findViewById(R.id.menu_1);
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This screen is not finished here, so leaving IssueActivity returns to the menu.
                Intent intent = new Intent(getApplication(), IssueActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // 退会
        ImageButton b2 = findViewById(R.id.menu_2);
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // As above, the withdrawal screen opens on top and the menu stays underneath.
                Intent intent = new Intent(getApplication(), WithdrawalActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // 戻る
        ImageButton b3 = findViewById(R.id.back);
        b3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes with the in_2/out_2 slide in place of the default exit animation.
                finish();
                overridePendingTransition(R.anim.in_2, R.anim.out_2);
            }
        });
    }
}
