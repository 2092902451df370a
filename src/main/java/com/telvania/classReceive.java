/*
 * Turns Firebase data-message pushes into system notifications. onMessageReceived passes the
 * message and the data_1, data_2 and data_3 values to sendNotification. sendNotification picks the
 * screen from data_1: "1" opens TalkRoomActivity with "no", "2" opens InfoDataActivity with "no",
 * "type" and "view", and any other value opens MainActivity. One random number serves as both the
 * PendingIntent request code and the notification id.
 */
package com.telvania;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

public class classReceive extends  FirebaseMessagingService{
    public void onMessageReceived(RemoteMessage rm) {
        // Pushes without a data payload are ignored. When there is data, all four keys must be
        // present, since toString is called on each value.
        if (rm.getData().size() > 0) {

            Map<String, String> data = rm.getData();
            sendNotification(
                    data.get("message").toString(),
                    data.get("data_1").toString(),
                    data.get("data_2").toString(),
                    data.get("data_3").toString()
            );
        }
    }

    private void sendNotification(String message, String data_1, String data_2, String data_3) {

        // オレオ
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            // Creating the channel with the same id on every push is allowed, so the channel
            // always exists before notify runs.
            NotificationChannel notificationChannel = new NotificationChannel("push_telvania","お知らせ",NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Random rnd = new Random();
        // Gives a number from 1 to 11111. Distinct request codes keep the PendingIntents of
        // separate notifications apart, so each keeps its own extras. Two pushes that draw the
        // same number share an id, and the later one replaces the earlier one.
        int su = rnd.nextInt(11111) + 1;

        Intent notificationIntent = new Intent(this, MainActivity.class);

        if (data_1.equals("1")) {
            notificationIntent = new Intent(this, TalkRoomActivity.class);
            notificationIntent.putExtra("no", data_2);
        } else if (data_1.equals("2")) {
            notificationIntent = new Intent(this, InfoDataActivity.class);
            notificationIntent.putExtra("no", data_2);
            notificationIntent.putExtra("type", data_3);
            // data_3 "3" sets view to "1", and any other data_3 sets it to "2".
            if (data_3.equals("3")) {
                notificationIntent.putExtra("view", "1");
            } else {
                notificationIntent.putExtra("view", "2");
            }
        }

        // NEW_TASK is required because the activity is started from outside an activity context.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent contentIntent = PendingIntent.getActivity(this, su,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification.Builder  builder  =  new  Notification.Builder(this)
                .setSmallIcon(R.drawable.icon_512_nt)
                .setContentTitle("恋コミ")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(contentIntent);

        // オレオ
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Oreo and later, the notification is tied to the channel created at the top of
            // this method.
            builder.setChannelId("push_telvania");
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(su, builder.build());
    }
}
