/*
 * Tests a member's profile screen (ProfileDataActivity). openProfile reaches it from my page's
 * photo search the first time, and from the last grid's footer after that. It keeps the grid in a
 * field so its cell count can be checked, and position picks the cell tapped. Other members are
 * set up through AppCase's server and through asMember, which changes their data over HTTP as
 * their own device would. The tests cover the fields shown, the full-size photo popup, the talk
 * button, liking with the like list, and block and report removing a member from search.
 */
package com.telvania;

import static com.telvania.LikeListTest.asMember;
import static com.telvania.SearchTest.tap;
import static com.telvania.SearchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.telvania.host.Phone;

import java.util.Base64;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A member's profile (ProfileDataActivity), opened from the photo search grid. */
public class ProfileTest extends AppCase {

    /**
     * The photo search screen opened last. It stays null until the first openProfile, which also
     * signs in.
     */
    private AreaActivity grid;

    /** Launches as a signed-in man, opens the photo search from the footer and taps cell position. */
    private ProfileDataActivity openProfile(int position) {
        if (grid == null) {
            signedIn("Aki", "1");
            Phone.click(on(TopMainActivity.class, launch()), R.id.foot_search);
        } else {
            Phone.click(grid, R.id.foot_search);
        }
        grid = on(AreaActivity.class, Phone.next());
        // tap, from SearchTest, taps the grid cell, and the screen it opens must be the profile.
        return on(ProfileDataActivity.class, tap(grid.findViewById(R.id.area_1), position));
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static int likeIcon(ProfileDataActivity profile) {
        // The resource the like button's drawable came from: iine while not liked, iined while
        // liked.
        return shadowOf(((ImageButton) profile.findViewById(R.id.profile_10)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the button, then the confirm dialog's button (AlertDialog.BUTTON_POSITIVE or _NEGATIVE). */
    private static void confirm(ProfileDataActivity profile, int button, int answer) {
        Phone.click(profile, button);
        // answer is AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE. settle lets any request it
        // starts finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
        Phone.settle();
    }

    @Test
    public void profileShowsTheMemberItsFullSizePhotoAndOpensTheTalkRoom() throws Exception {
        // Hana is added after Mio and shows in cell 0, with Mio in cell 1.
        server.addMember("Mio", "2", "41", "002");
        String hana = server.addMember("Hana", "2", "22", "001");
        // Posting three bytes as Base64 to Run_Photo gives Hana a real photo, while Mio keeps the
        // placeholder.
        asMember(server.keyOf(hana), "Run_Photo.php", "data", Base64.getEncoder().encodeToString(new byte[] {1, 2, 3}));
        asMember(server.keyOf(hana), "Run_ChangeData.php", "name", "Hana", "area", "001", "prof1", "Tennis",
                "prof2", "Cats", "comment", "Hello");
        ProfileDataActivity profile = openProfile(0);

        assertEquals(hana, server.lastParams("Scene_Profile.php").get("no"));
        assertEquals("Hana さん", text(profile.findViewById(R.id.profile_2)));
        // Sex, age and area are shown as labels taken from FormActivity's arrays.
        assertEquals(FormActivity.data_sex[2], text(profile.findViewById(R.id.profile_3)));
        assertEquals(FormActivity.data_age[2], text(profile.findViewById(R.id.profile_4)));
        assertEquals(FormActivity.data_pref[12], text(profile.findViewById(R.id.profile_5)));
        assertEquals("Tennis", text(profile.findViewById(R.id.profile_7)));
        assertEquals("Cats", text(profile.findViewById(R.id.profile_8)));
        assertEquals("Hello", text(profile.findViewById(R.id.profile_9)));

        // The real photo opens full size; either close view closes it.
        Phone.click(profile, R.id.profile_1);
        assertTrue(popup().isShowing());
        popup().getContentView().findViewById(R.id.popup_1).performClick();
        assertFalse(popup().isShowing());
        Phone.click(profile, R.id.profile_1);
        assertTrue(popup().isShowing());
        popup().getContentView().findViewById(R.id.popup_2).performClick();
        assertFalse(popup().isShowing());

        Phone.click(profile, R.id.profile_6);
        on(TalkRoomActivity.class, Phone.next());
        assertEquals(hana, server.lastParams("Scene_TalkDetail.php").get("no"));

        // A placeholder photo opens nothing.
        profile = openProfile(1);
        assertEquals("Mio さん", text(profile.findViewById(R.id.profile_2)));
        // With Mio's placeholder, tapping the photo must show no new popup, so the latest popup
        // stays the earlier one.
        PopupWindow last = popup();
        Phone.click(profile, R.id.profile_1);
        assertEquals(last, popup());
    }

    @Test
    public void likeTogglesTheIconAndTheLikeList() {
        server.addMember("Hana", "2", "22", "001");
        ProfileDataActivity profile = openProfile(0);
        assertEquals(R.drawable.iine, likeIcon(profile));

        // One tap likes Hana: the icon turns to iined, and the like list reached from my page
        // holds only her.
        Phone.click(profile, R.id.profile_10);
        assertEquals(R.drawable.iined, likeIcon(profile));
        Phone.click(profile, R.id.foot_mypage);
        Phone.click(on(TopMainActivity.class, Phone.next()), R.id.top_8);
        AdapterView<?> likes = on(LikeActivity.class, Phone.next()).findViewById(R.id.like_1);
        assertEquals(1, likes.getAdapter().getCount());
        assertEquals("Hana", text(likes.getAdapter().getView(0, null, likes).findViewById(R.id.list_like_4)));

        // profile is still the same object behind the newer screens, so it can be tapped again to
        // unlike, and the list is then empty.
        Phone.click(profile, R.id.profile_10);
        assertEquals(R.drawable.iine, likeIcon(profile));
        Phone.click(profile, R.id.foot_mypage);
        Phone.click(on(TopMainActivity.class, Phone.next()), R.id.top_8);
        likes = on(LikeActivity.class, Phone.next()).findViewById(R.id.like_1);
        assertEquals(0, likes.getAdapter().getCount());

        // An NG reply keeps the icon unchanged and shows a failure toast.
        server.replyOnce("Run_Favorite.php", 200, "{\"exe_result1\":\"NG\"}");
        Phone.click(profile, R.id.profile_10);
        assertEquals("処理に失敗しました。", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.iine, likeIcon(profile));

        // Closing the screen while a like is out takes its progress dialog down with it.
        synchronized (server) { // the stand-in answers nothing while its lock is held
            // The click starts the request without settling, and the request cannot complete while
            // the lock is held.
            profile.findViewById(R.id.profile_10).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            Phone.back(profile);
            assertFalse(progress.isShowing());
        }
        // settle runs once the lock is released, so the held request can complete.
        Phone.settle();
    }

    @Test
    public void blockAndReportCloseTheProfileAndTakeTheMemberOutOfSearch() {
        server.addMember("Hana", "2", "22", "001");
        server.addMember("Yui", "2", "27", "001");
        ProfileDataActivity profile = openProfile(0);
        // Yui, added after Hana, is in cell 0.
        assertEquals("Yui さん", text(profile.findViewById(R.id.profile_2)));
        // Declining the block sends no Run_Block and leaves the screen open.
        confirm(profile, R.id.profile_11, AlertDialog.BUTTON_NEGATIVE);
        assertNull(server.lastParams("Run_Block.php"));
        assertFalse(profile.isFinishing());

        confirm(profile, R.id.profile_11, AlertDialog.BUTTON_POSITIVE);
        assertEquals("ブロックしました。", ShadowToast.getTextOfLatestToast());
        assertTrue(profile.isFinishing());

        profile = openProfile(0);
        // After the block, only Hana remains in the grid.
        assertEquals(1, ((AdapterView<?>) grid.findViewById(R.id.area_1)).getCount());
        assertEquals("Hana さん", text(profile.findViewById(R.id.profile_2)));
        // Report is confirmed the same way and also blocks, so the next search grid is empty.
        confirm(profile, R.id.profile_12, AlertDialog.BUTTON_POSITIVE);
        assertEquals("通報し、ブロックしました。", ShadowToast.getTextOfLatestToast());
        assertTrue(profile.isFinishing());

        Phone.click(grid, R.id.foot_search);
        grid = on(AreaActivity.class, Phone.next());
        assertEquals(0, ((AdapterView<?>) grid.findViewById(R.id.area_1)).getCount());
    }
}
