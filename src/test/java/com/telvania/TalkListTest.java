/*
 * Tests the talk list opened from my page's footer: paging, unread labels, the footer count,
 * opening a room, the rotating banner and deleting with a long press. openFromMyPage launches the
 * app and navigates to the list. rows renders each adapter row as one string of name, last message
 * and unread label, so whole lists can be compared. Paging is driven by moving the list selection
 * and letting Phone.settle run the pending work, after which the next page is expected at the end
 * of the list.
 */
package com.telvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvania.host.Phone;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The talk list (TalkUserActivity), opened from my page's footer. */
public class TalkListTest extends AppCase {

    /** Launches the app and taps the footer's talk button on my page. */
    private static TalkUserActivity openFromMyPage() {
        TopMainActivity top = on(TopMainActivity.class, launch());
        Phone.click(top, R.id.foot_talk);
        return on(TalkUserActivity.class, Phone.next());
    }

    /** Each row as the adapter draws it: "name message unread-label". */
    private static List<String> rows(TalkUserActivity screen) {
        ListView list = screen.findViewById(R.id.user_1);
        List<String> rows = new ArrayList<>();
        // Rows come from the adapter, not from the laid-out children, so rows scrolled off the
        // screen still count.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.list_user_4) + " " + text(row, R.id.list_user_5) + " "
                    + text(row, R.id.list_user_3));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void conversationsArePagedMarkedUnreadAndOpenTheirRoom() {
        String me = server.noOf(signedIn("Aki", "1"));
        for (int i = 1; i <= 10; i++) {
            // Each of the ten partners writes to Aki, so every one of their rows is unread, and
            // P10 writes last.
            server.sendMessage(server.addMember("P" + i, "2", "25", "001"), me, "hi " + i);
        }
        String mio = server.addMember("Mio", "2", "25", "001");
        // Aki writes to Mio last, so Mio's conversation is the newest, but its label is empty
        // because the last message is Aki's own.
        server.sendMessage(me, mio, "hello Mio");
        TalkUserActivity screen = openFromMyPage();

        List<String> rows = rows(screen);
        // There are eleven conversations but ten rows, because the first page holds ten.
        assertEquals(10, rows.size());
        assertEquals("Mio hello Mio ", rows.get(0));
        assertEquals("P10 hi 10 未読", rows.get(1));
        // The footer shows 10 for the ten partners' unread messages; Mio's row adds none.
        assertEquals("10", ((TextView) screen.findViewById(R.id.foot_talk_count)).getText().toString());

        // Scrolling to the last row asks for page 2, whose row is added below.
        ListView list = screen.findViewById(R.id.user_1);
        // Selecting row 9, the last of page 1, triggers the request for page 2 once the pending
        // work runs.
        list.setSelection(9);
        Phone.settle();
        assertEquals("2", server.lastParams("Scene_TalkList.php").get("page"));
        rows = rows(screen);
        assertEquals(11, rows.size());
        // P1 wrote earliest, so it arrives on page 2 at the end of the list.
        assertEquals("P1 hi 1 未読", rows.get(10));

        // Position 0 is Mio, so the room receives Mio's number as "no".
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TalkRoomActivity room = on(TalkRoomActivity.class, Phone.next());
        assertEquals(mio, room.getIntent().getStringExtra("no"));
        assertEquals("Mio", ((TextView) room.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void bannerShowsAndOpensTheLinkOfTheBannerOnShow() {
        signedIn("Aki", "1");
        TalkUserActivity screen = openFromMyPage();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bannerLayout).getVisibility());

        // The first banner on show has a link, so a click starts a VIEW intent for it.
        screen.findViewById(R.id.bannerButton).performClick();
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://api.app.example/", link.getDataString());

        // After b_chgtime seconds the second banner, which has no link, is on show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        screen.findViewById(R.id.bannerButton).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Once the screen is closed its banner stops changing.
        Phone.back(screen);
        // advNowSelect is the index of the banner on show, and it staying the same after another
        // five seconds shows the rotation stopped with the screen.
        int shown = screen.advNowSelect;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(shown, screen.advNowSelect);
    }

    @Test
    public void longPressDeletesAConversationAfterConfirmingAndAFailureToasts() {
        String me = server.noOf(signedIn("Aki", "1"));
        for (int i = 1; i <= 9; i++) {
            server.sendMessage(server.addMember("P" + i, "2", "25", "001"), me, "hi " + i);
        }
        String mio = server.addMember("Mio", "2", "25", "001");
        server.sendMessage(mio, me, "hello");
        TalkUserActivity screen = openFromMyPage();
        // Nine partners plus Mio make ten rows, exactly one page.
        assertEquals(10, rows(screen).size());

        longPress(screen, 0);
        assertEquals("一覧から削除を行っていいですか。", alertMessage());
        // Confirming sends Run_TalkDelete.php with the number of row 0, which is Mio as the newest
        // conversation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertEquals(mio, server.lastParams("Run_TalkDelete.php").get("no"));
        List<String> rows = rows(screen);
        // After the delete the list is loaded again with nine rows, and P9 is now first.
        assertEquals(9, rows.size());
        assertEquals("P9 hi 9 未読", rows.get(0));
        // The reloaded first page is the whole list now, so scrolling to its end loads nothing more.
        ListView list = screen.findViewById(R.id.user_1);
        list.setSelection(8);
        Phone.settle();
        assertEquals(9, rows(screen).size());
        // Two list requests in all: the opening load and the reload after the delete.
        assertEquals(2, server.count("Scene_TalkList.php"));

        server.replyOnce("Run_TalkDelete.php", 200, "{\"exe_result1\":\"NG\"}");
        longPress(screen, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        // The refused delete shows a toast and leaves all nine rows in place.
        assertEquals("失敗しました。", ShadowToast.getTextOfLatestToast());
        assertEquals(9, rows(screen).size());
    }

    /** A long press on a row, as the list reports it to its listener. */
    private static void longPress(TalkUserActivity screen, int position) {
        ListView list = screen.findViewById(R.id.user_1);
        // The registered listener is called directly with the row view, and the position is passed
        // as the row id as well.
        list.getOnItemLongClickListener().onItemLongClick(
                list, list.getAdapter().getView(position, null, list), position, position);
        Phone.settle();
    }
}
