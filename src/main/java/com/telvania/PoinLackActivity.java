/*
 * Two buttons: one sends the user on to PointAddActivity and the other closes this screen.
 */
package com.telvania;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown when a talk message could not be sent for lack of points (Run_TalkSend NG1). No request.
 */
public class PoinLackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poin_lack);

        // ポイント追加
        ImageButton b1 = findViewById(R.id.lack_1);
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This screen finishes after starting PointAddActivity, so leaving the points
                // screen does not come back here.
                Intent intent = new Intent(getApplication(), PointAddActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                finish();
            }
        });

        // 戻る
        ImageButton b2 = findViewById(R.id.back);
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes with the in_2/out_2 slide in place of the default exit animation.
                finish();
                overridePendingTransition(R.anim.in_2, R.anim.out_2);
            }
        });
    }
}
