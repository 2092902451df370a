/*
 * Drives the talk room: sending text and photos, the check made before sending, running out of
 * points, refreshing, and opening the partner's profile and attachments. It also covers a failed
 * load. The fields key, me and mio are set by aDeviceOfAkiWhomMioWrote, or by the photo test
 * itself, before room is called with a partner's number. shown flattens each on-screen message row
 * into its visible texts joined by "|" and drops the last text, the time, so rows compare without
 * clocks. The photo test plays both sides by switching the stored key to Mio and then back to Aki
 * before opening each room.
 */
package com.telvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvania.host.Phone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The talk room (TalkRoomActivity) and the screens it opens. */
public class TalkRoomTest extends AppCase {

    /**
     * Aki's device key, used to read and set points on the server.
     */
    private String key;
    /**
     * Aki's member number, which Mio's device uses as "no" to open the room with Aki.
     */
    private String me;
    /**
     * Mio's member number, the "no" that opens Aki's room with Mio.
     */
    private String mio;

    /** Signs Aki in on this device and adds Mio, who has written to Aki. */
    private void aDeviceOfAkiWhomMioWrote() {
        key = signedIn("Aki", "1");
        me = server.noOf(key);
        mio = server.addMember("Mio", "2", "25", "001");
        server.sendMessage(mio, me, "hello");
    }

    /** Launches the app and opens the room with the partner, as the other screens do. */
    private static TalkRoomActivity room(String no) {
        // Location was allowed earlier, so the room asks no permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The app is launched first, then the room is started directly with the partner's number
        // as its "no" extra.
        launch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TalkRoomActivity.class);
        intent.putExtra("no", no);
        return on(TalkRoomActivity.class, Phone.start(intent));
    }

    /** The rows the message list shows on screen, each as its texts but the time. */
    private static List<String> shown(TalkRoomActivity screen) {
        ListView list = screen.findViewById(R.id.room_1);
        List<String> rows = new ArrayList<>();
        // getChildCount counts only the rows laid out on screen, unlike the adapter's count.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = texts(list.getChildAt(i), new ArrayList<>());
            rows.add(String.join("|", texts.subList(0, texts.size() - 1)));
        }
        return rows;
    }

    private static List<String> texts(View v, List<String> out) {
        // A hidden view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        // TextView is checked before ViewGroup, so a Button or EditText, being a TextView, is read
        // as text.
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    /** Taps a view inside a row the message list shows. */
    private static void tapInRow(TalkRoomActivity screen, int row, int id) {
        ListView list = screen.findViewById(R.id.room_1);
        // getChildAt indexes the laid-out rows, so the row must be on screen.
        list.getChildAt(row).findViewById(id).performClick();
        Phone.settle();
    }

    private static void send(TalkRoomActivity screen, String text) {
        ((TextView) screen.findViewById(R.id.room_4)).setText(text);
        Phone.click(screen, R.id.room_5);
    }

    @Test
    public void textSentInARoomWithMessagesShowsAndCostsPoints() {
        aDeviceOfAkiWhomMioWrote();
        TopMainActivity top = on(TopMainActivity.class, launch());
        Phone.click(top, R.id.foot_talk);
        TalkUserActivity talks = on(TalkUserActivity.class, Phone.next());
        ListView list = talks.findViewById(R.id.user_1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TalkRoomActivity screen = on(TalkRoomActivity.class, Phone.next());
        assertEquals("Mio", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        // Mio's row shows her name and the message, with the time dropped by shown.
        assertEquals(Arrays.asList("Mio|hello"), shown(screen));

        send(screen, "How are you?");
        assertEquals("送信が完了しました。", alertMessage());
        // Aki's own row shows only the text, with no name.
        assertEquals(Arrays.asList("Mio|hello", "How are you?"), shown(screen));
        // The input box is emptied after a successful send.
        assertEquals("", ((TextView) screen.findViewById(R.id.room_4)).getText().toString());
        // Aki has 90 points after one text message.
        assertEquals(90, server.pointsOf(key));
        // No location fix can be had here, so both coordinates go as "-".
        assertEquals("-", server.lastParams("Run_TalkSend.php").get("location1"));
        assertEquals("-", server.lastParams("Run_TalkSend.php").get("location2"));
        // No picture was picked, so attach is sent as "-".
        assertEquals("-", server.lastParams("Run_TalkSend.php").get("attach"));
    }

    @Test
    public void nothingToSendAlertsAndLackOfPointsLeadsToBuyingPoints() {
        aDeviceOfAkiWhomMioWrote();
        TalkRoomActivity screen = room(mio);
        send(screen, "");
        assertEquals("本文を入力するか、写真を選択して下さい。", alertMessage());
        // The empty check is local, and nothing reaches Run_TalkSend.php.
        assertEquals(0, server.count("Run_TalkSend.php"));

        server.setPoints(key, 0);
        send(screen, "How are you?");
        // With zero points, sending opens the point-lack screen; no row is added, the text stays
        // in the box and no points are charged.
        PoinLackActivity lack = on(PoinLackActivity.class, Phone.next());
        assertEquals(Arrays.asList("Mio|hello"), shown(screen));
        assertEquals("How are you?", ((TextView) screen.findViewById(R.id.room_4)).getText().toString());
        assertEquals(0, server.pointsOf(key));
        Phone.click(lack, R.id.lack_1);
        on(PointAddActivity.class, Phone.next());
    }

    @Test
    public void refreshShowsWhatThePartnerSentAndTheAvatarOpensTheProfile() {
        aDeviceOfAkiWhomMioWrote();
        TalkRoomActivity screen = room(mio);
        server.sendMessage(mio, me, "are you there?");
        // room_2 reloads the messages and brings in the one Mio sent after the room opened.
        Phone.click(screen, R.id.room_2);
        assertEquals(Arrays.asList("Mio|hello", "Mio|are you there?"), shown(screen));

        // Tapping the avatar in Mio's second row opens her profile, which is requested with her
        // number.
        tapInRow(screen, 1, R.id.list_room2_1);
        ProfileDataActivity profile = on(ProfileDataActivity.class, Phone.next());
        assertEquals(mio, profile.getIntent().getStringExtra("no"));
        assertEquals(mio, server.lastParams("Scene_Profile.php").get("no"));
    }

    @Test
    public void photosPickedByThePartnerOpenInTheAttachmentScreen() {
        key = signedIn("Aki", "1");
        me = server.noOf(key);
        mio = server.addMember("Mio", "2", "25", "001");
        // Mio's device: a photo alone, then a photo with text.
        storeKey(server.keyOf(mio), "2");
        TalkRoomActivity mios = room(me);
        pickPhoto(mios, 40, 30);
        // A photo with empty text is sent with message PHOTO_NO and an attach other than "-".
        send(mios, "");
        assertEquals("PHOTO_NO", server.lastParams("Run_TalkSend.php").get("message"));
        assertNotEquals("-", server.lastParams("Run_TalkSend.php").get("attach"));
        pickPhoto(mios, 30, 60);
        send(mios, "look");
        // Mio's own rows show a placeholder text for the photo-only message and only the text for
        // the second one.
        assertEquals(Arrays.asList("(画像を添付しました。)", "look"), shown(mios));

        storeKey(key, "2");
        TalkRoomActivity screen = room(mio);
        // On Aki's side each of Mio's rows offers a link to its attachment; the photo-only row
        // holds it in list_room3_3 and the row with text in list_room2_4.
        assertEquals(Arrays.asList("Mio|添付画像を見る", "Mio|look|添付画像を見る"), shown(screen));
        tapInRow(screen, 0, R.id.list_room3_3);
        // The sizes 40x30 and 30x60 tell the two pictures apart, which proves each link opens its
        // own attachment.
        assertEquals("40x30", picture(on(TalkAttachActivity.class, Phone.next())));
        tapInRow(screen, 1, R.id.list_room2_4);
        assertEquals("30x60", picture(on(TalkAttachActivity.class, Phone.next())));
    }

    /** Taps the attach button and answers the document picker with a JPEG of the given size. */
    private static void pickPhoto(TalkRoomActivity screen, int width, int height) {
        Phone.click(screen, R.id.room_3);
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The picker is asked to open a document of any image type.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real JPEG is encoded, so the app decodes actual pixels of the given size.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The size is part of the URI, which keeps the two picked pictures apart in the content
        // resolver.
        Uri uri = Uri.parse("content://media/picked/" + width + "x" + height);
        // The supplier builds a new stream for each read, so the app can open the URI more than
        // once.
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        // The result is delivered as the picker would deliver it, with the URI as its data.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        Phone.settle();
    }

    /** Size of the picture the attachment screen shows once Picasso has delivered it (it batches for 200 ms). */
    private static String picture(TalkAttachActivity attach) {
        ImageView image = attach.findViewById(R.id.attach_1);
        // Up to 20 rounds of 250 ms, five seconds in all and each longer than the 200 ms batch,
        // run until a drawable arrives.
        for (int i = 0; i < 20 && image.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Phone.settle();
        }
        // If nothing arrived, the drawable is null and this line fails the test.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void failedRoomLoadOpensTheErrorScreen() {
        aDeviceOfAkiWhomMioWrote();
        // Only the room's first load gets a 500 with an empty body.
        server.replyOnce("Scene_TalkDetail.php", 500, "");
        TalkRoomActivity screen = room(mio);
        on(ErrorActivity.class, Phone.next());
        // The room also finishes, so only the error screen is left.
        assertTrue(screen.isFinishing());
    }
}
