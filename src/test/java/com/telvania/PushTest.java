/*
 * Checks that a push data message given to classReceive posts exactly one notification, and that
 * tapping it leads to the screen the data fields choose. The push helper clears earlier
 * notifications and feeds a RemoteMessage built from message and data_1 to data_3 into a service
 * that Robolectric sets up. It then asserts that one notification was posted with the message as
 * its text, and returns the intent held by its content PendingIntent. The talk test also checks
 * that the manifest routes the messaging event to classReceive, and it follows the intent into the
 * room.
 */
package com.telvania;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.telvania.host.Phone;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A data message from the push service posts a notification that opens the right screen. */
public class PushTest extends AppCase {

    /** Hands a data message to the app's messaging service, as the system does; returns the intent its notification opens. */
    private static Intent push(String message, String data1, String data2, String data3) {
        // The shadow of this manager records what the app posts, which is what the count below
        // reads.
        NotificationManager manager = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll(); // earlier ones were dismissed, so the one posted now is the only one
        // The message goes straight to onMessageReceived on a service created through
        // setupService, so no real push connection is involved; data_1 to data_3 carry what
        // decides the screen.
        Robolectric.setupService(classReceive.class).onMessageReceived(new RemoteMessage.Builder("x@fcm")
                .addData("message", message).addData("data_1", data1).addData("data_2", data2).addData("data_3", data3)
                .build());
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one notification shows the service posted once for one message.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(message, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is the one the PendingIntent would start, so callers can check its
        // component and extras without tapping.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void talkPushOpensTheRoomOfTheSender() {
        // Mio writes to Aki before launch, so the room opened below has a history and a title to
        // show.
        String me = server.noOf(signedIn("Aki", "1"));
        String mio = server.addMember("Mio", "2", "25", "001");
        server.sendMessage(mio, me, "hello");
        launch();
        // The system hands messaging events to the service the manifest names for them.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("com.telvania");
        // queryIntentServices resolves against the manifest's intent filters, so this fails if
        // classReceive stops declaring the MESSAGING_EVENT action.
        assertEquals(classReceive.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(event, 0).get(0).serviceInfo.name);

        // data_1 "1" marks a talk message, and data_2 holds the sender's member number, which
        // becomes the room's "no" extra; data_3 is not checked here.
        Intent opens = push("Mio sent you a message", "1", mio, "-");
        assertEquals(TalkRoomActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(mio, opens.getStringExtra("no"));
        // The room is started from the notification's own intent alone, with no earlier screen,
        // and must still find its title.
        TalkRoomActivity room = on(TalkRoomActivity.class, Phone.start(opens));
        assertEquals("Mio", ((TextView) room.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void noticePushOpensTheNoticeAndOtherPushesTheApp() {
        // With data_1 "2" the intent opens InfoDataActivity; data_2 "3" becomes "no" and data_3
        // "3" becomes "type", and "view" comes out as "1".
        Intent notice = push("Maintenance", "2", "3", "3");
        assertEquals(InfoDataActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals("3", notice.getStringExtra("no"));
        assertEquals("3", notice.getStringExtra("type"));
        assertEquals("1", notice.getStringExtra("view"));

        // The same kind of push with type "2" gives view "2", so view follows the type rather than
        // holding a fixed value.
        notice = push("Campaign", "2", "2", "2");
        assertEquals(InfoDataActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals("2", notice.getStringExtra("type"));
        assertEquals("2", notice.getStringExtra("view"));

        // A data_1 of "9" matches neither a talk nor a notice, and the intent falls back to
        // MainActivity.
        Intent other = push("News", "9", "-", "-");
        assertEquals(MainActivity.class.getName(), other.getComponent().getClassName());
    }
}
