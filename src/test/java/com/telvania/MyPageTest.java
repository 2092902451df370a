/*
 * Tests my page (TopMainActivity) and profile photo uploads. The values on my page are checked
 * against server state arranged first: name, points, prefecture label, unread badges, the start
 * popup, the rotating banner and the notice screen. The photo tests tap top_3 and answer the
 * document picker with bytes served through Robolectric's content resolver. They then follow the
 * upload to Run_Photo.php and on to the image Picasso shows. Each test JPEG has its own width, so
 * the width read back from a view shows which upload it is.
 */
package com.telvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telvania.host.Phone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/** My page and the profile photo upload. */
public class MyPageTest extends AppCase {

    @Test
    public void myPageShowsProfilePointsAndUnreadBadges() {
        String key = signedIn("Aki", "1");
        // 250 points must show as "250Pt" in top_2.
        server.setPoints(key, 250);
        // One message from Ben to this member makes the talk footer badge read 1.
        server.sendMessage(server.addMember("Ben", "2", "30", "002"), server.noOf(key), "hello");
        TopMainActivity top = on(TopMainActivity.class, launch());
        assertEquals("Aki", shown(top, R.id.top_1));
        assertEquals("250Pt", shown(top, R.id.top_2));
        // The prefecture text is looked up by code: the index of "001" in api_pref picks the label
        // in data_pref, so the two arrays must stay aligned.
        assertEquals(FormActivity.data_pref[Arrays.asList(FormActivity.api_pref).indexOf("001")], shown(top, R.id.top_5));
        assertEquals("1", shown(top, R.id.foot_talk_count));
        assertEquals("3", shown(top, R.id.top_12));
    }

    @Test
    public void startPopupShowsOncePerLaunchAndItsCloseViewClosesIt() {
        signedIn("Aki", "2");
        TopMainActivity top = on(TopMainActivity.class, launch());
        // For this account the server sends a start popup whose HTML contains "Welcome!".
        PopupWindow popup = app().getLatestPopupWindow();
        assertTrue(popup.isShowing());
        WebView web = popup.getContentView().findViewById(R.id.popup_webview);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Welcome!"));
        ((ViewGroup) popup.getContentView()).getChildAt(1).performClick();
        assertFalse(popup.isShowing());

        // Reopening my page calls Scene_MyPage a second time but shows no new popup: the latest
        // popup is still the one closed above, so it shows once per launch.
        Phone.click(top, R.id.foot_mypage);
        on(TopMainActivity.class, Phone.next());
        assertSame(popup, app().getLatestPopupWindow());
        assertEquals(2, server.count("Scene_MyPage.php"));
    }

    @Test
    public void bannerRotatesAndItsTapOpensTheLinkOfTheBannerShown() {
        signedIn("Aki", "1");
        TopMainActivity top = on(TopMainActivity.class, launch());
        assertEquals(View.VISIBLE, top.findViewById(R.id.bannerLayout).getVisibility());

        // The first banner links to the API root, opened with ACTION_VIEW.
        top.findViewById(R.id.bannerButton).performClick();
        Intent link = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("http://api.app.example/"), link.getData());

        // 5 s x 1111 ms later the second banner (empty link: inert) shows; then the first again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5555));
        top.findViewById(R.id.bannerButton).performClick();
        assertNull(app().getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5555));
        top.findViewById(R.id.bannerButton).performClick();
        assertEquals(Uri.parse("http://api.app.example/"),
                app().getNextStartedActivity().getData());

        // Once the screen is closed its banner stops changing.
        Phone.back(top);
        // advNowSelect is the index of the banner shown. It must not change after back, which
        // proves the rotation stopped when the screen closed.
        int shown = top.advNowSelect;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5555));
        assertEquals(shown, top.advNowSelect);
    }

    @Test
    public void anAccountWithANoticeSeesTheSubScreenInsteadOfMyPage() {
        String key = signedIn("Aki", "1");
        // A notice stored for this key sends launch to SubActivity instead of my page. That screen
        // requests Scene_Sub with the member's key and loads the notice HTML.
        server.setSub(key, "<p>Please read our new rules.</p>");
        SubActivity sub = on(SubActivity.class, launch());
        WebView web = sub.findViewById(R.id.sub_1);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>Please read our new rules.</p>"));
        assertEquals(key, server.lastParams("Scene_Sub.php").get("key"));
    }

    @Test
    public void buttonsOpenTheirScreens() {
        signedIn("Aki", "1");
        TopMainActivity top = on(TopMainActivity.class, launch());
        // ids and screens are parallel arrays: each click must start the class at the same index.
        // getNextStartedActivity removes the intent it returns, so each pass sees only its own
        // start.
        int[] ids = {R.id.top_8, R.id.top_9, R.id.top_11, R.id.top_13, R.id.top_14, R.id.menu,
                R.id.foot_mypage, R.id.foot_search, R.id.foot_talk, R.id.foot_addpt};
        Class<?>[] screens = {LikeActivity.class, SupportActivity.class, InfoActivity.class, ChangeDataActivity.class,
                SettingNotificationActivity.class, MenuActivity.class, TopMainActivity.class, AreaActivity.class,
                TalkUserActivity.class, PointAddActivity.class};
        for (int i = 0; i < ids.length; i++) {
            top.findViewById(ids[i]).performClick();
            Intent started = app().getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void unreadableOrFailedMyPageOpensTheErrorScreen() {
        signedIn("Aki", "1");
        // A JSON object without the other fields counts as unreadable, just as a 500 status does,
        // and both lead to the error screen.
        server.replyOnce("Scene_MyPage.php", 200, "{\"user_prof1\":\"1\"}");
        on(ErrorActivity.class, launch());
        server.replyOnce("Scene_MyPage.php", 500, "");
        on(ErrorActivity.class, launch());
    }

    @Test
    public void pickedPhotoIsUploadedAndThenShowsOnMyPageAndInTheSearchGrid() {
        String key = signedIn("Aki", "1");
        TopMainActivity top = on(TopMainActivity.class, launch());
        // The 53-pixel width is the marker read back later from my page and from the search grid.
        pick(top, 53);
        // A successful upload shows this alert message.
        assertEquals("承認されるまでお待ち下さい。", alertMessage());
        // field gives the path the server stored the photo under, which is also the tail of the
        // image URL Picasso loads.
        String path = server.field(key, "photo");
        assertEquals(key, server.lastParams("Run_Photo.php").get("key"));
        // The stand-in numbers photos from 1 again in each test; Picasso's memory cache outlives a test.
        Picasso.with(top).invalidate("https://api.app.example/api/4/img/" + path);

        Phone.click(top, R.id.foot_mypage);
        TopMainActivity again = on(TopMainActivity.class, Phone.next());
        // The reopened page must show the uploaded image, 53 wide, and clip it to one circle.
        assertEquals(53, picture(again.findViewById(R.id.top_3)));
        assertClipsToOneCircle(again.findViewById(R.id.top_3));

        // Another member on this device finds it in the photo search grid.
        storeKey(server.keyOf(server.addMember("Mei", "2", "25", "001")), "2");
        Phone.click(launch(), R.id.foot_search);
        AreaActivity area = on(AreaActivity.class, Phone.next());
        GridView grid = area.findViewById(R.id.area_1);
        // Cell 0 of Mei's search grid shows Aki's uploaded photo.
        assertEquals(53, picture(grid.getAdapter().getView(0, null, grid).findViewById(R.id.list_area_2)));
    }

    @Test
    public void refusedUploadOrUnreadableDocumentShowsItsFailureToast() {
        signedIn("Aki", "1");
        TopMainActivity top = on(TopMainActivity.class, launch());
        // An NG result shows the failure toast, and the success alert must not appear.
        server.replyOnce("Run_Photo.php", 200, "{\"exe_result1\":\"NG\"}");
        pick(top, 20);
        assertEquals("失敗しました。", ShadowToast.getTextOfLatestToast());
        assertNotEquals("承認されるまでお待ち下さい。", alertMessage());

        // A document that is no image is not sent (a phone decodes it to null, as set here).
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        pick(top, "not a picture".getBytes(StandardCharsets.UTF_8));
        assertEquals("読み込みに失敗しました。", ShadowToast.getTextOfLatestToast());
        // There is still only the one Run_Photo call, so the non-image never reached the server.
        assertEquals(1, server.count("Run_Photo.php"));
    }

    /** Taps the photo and answers the picker it opens with a JPEG of that width, as the document picker does. */
    private static void pick(Activity top, int width) {
        // The height of 29 is fixed and only the width varies, so width alone identifies the
        // picture. The JPEG quality of 90 does not change the dimensions.
        Bitmap bitmap = Bitmap.createBitmap(width, 29, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        pick(top, jpeg.toByteArray());
    }

    /** Taps the photo and answers the picker it opens with the document, as the document picker does. */
    private static void pick(Activity top, byte[] document) {
        // The URI ends in the document's byte length. Registering it lets the content resolver
        // hand these bytes back when the app opens the picked URI.
        Uri uri = Uri.parse("content://com.example.photos/document/" + document.length);
        shadowOf(top.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(document));
        Phone.click(top, R.id.top_3);
        // The photo tap must start an ACTION_OPEN_DOCUMENT picker for images. The result is then
        // delivered straight to the activity, as if the user had chosen uri.
        Intent picker = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(top).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        Phone.settle();
    }

    /** Width of the picture an image view shows once Picasso has delivered it (it batches for 200 ms). */
    private static int picture(View view) {
        ImageView image = (ImageView) view;
        // Polls at most 20 times, 250 ms of looper time each (5 s in all), and stops as soon as a
        // drawable appears. If none came, the cast below throws NullPointerException.
        for (int i = 0; i < 20 && image.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Phone.settle();
        }
        // The image view must hold a BitmapDrawable, and its width is the marker set by pick.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static String shown(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // A hidden field fails here even if its text matches.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
