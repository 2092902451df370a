/*
 * Tests the like list screen. Likes are made through direct form POSTs, sent as the member's own
 * device would, and the list is then opened from my page. Rows are read through the list's adapter
 * instead of the screen, so rows off screen count too. Paging is checked by scrolling to the last
 * row of a full page of ten, which must ask for page 2. A shorter page ends paging, and an empty
 * JSON array reply opens the error screen.
 */
package com.telvania;

import static com.telvania.SearchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.telvania.host.Phone;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The like list (LikeActivity), opened from my page's top_8. */
public class LikeListTest extends AppCase {

    /** Sends a request as the member's own device would (form POST with its key); asserts it answered OK. */
    static void asMember(String key, String script, String... params) throws Exception {
        // The params alternate name and value, so ("no", "5") appends "&no=5". An odd count throws
        // ArrayIndexOutOfBoundsException when the missing value is read. Values are URL-encoded,
        // but the key is appended as it is.
        StringBuilder body = new StringBuilder("key=" + key);
        for (int i = 0; i < params.length; i += 2) {
            body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.app.example/api/4/" + script).openConnection();
        // setDoOutput together with writing the body makes this a POST carrying the form.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // Reading the input stream performs the request, and a 4xx or 5xx status makes it throw
        // IOException. Success only requires the substring "OK, with its leading quote, somewhere
        // in the reply.
        assertTrue(new String(c.getInputStream().readAllBytes(), "UTF-8").contains("\"OK"));
        c.disconnect();
    }

    /** Signs in, likes the members (oldest first) and opens the like list from my page. */
    private LikeActivity openLikeList(String... liked) throws Exception {
        // Likes are sent in argument order, so the last member liked is the newest and is shown in
        // the first row.
        String key = signedIn("Aki", "1");
        for (String no : liked) {
            asMember(key, "Run_Favorite.php", "no", no);
        }
        // top_8 on my page opens the like list, which then must be the next screen started.
        Phone.click(on(TopMainActivity.class, launch()), R.id.top_8);
        return on(LikeActivity.class, Phone.next());
    }

    private static View row(ListView list, int position) {
        // Passing no recycled view builds a fresh row from the adapter's current data, even for
        // positions that are off screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // list_like_4 is the row's name text.
            names.add(text(row(list, i).findViewById(R.id.list_like_4)));
        }
        return names;
    }

    @Test
    public void likedMembersArePagedAndTheRowButtonsOpenTalkAndProfile() throws Exception {
        String[] liked = new String[12];
        List<String> newestFirst = new ArrayList<>();
        // Twelve members, P1 to P12, are liked oldest first. newestFirst grows at its head and
        // ends as P12 down to P1, the order the list shows.
        for (int i = 0; i < liked.length; i++) {
            liked[i] = server.addMember("P" + (i + 1), "2", "25", "001");
            newestFirst.add(0, "P" + (i + 1));
        }
        ListView list = openLikeList(liked).findViewById(R.id.like_1);
        assertEquals("1", server.lastParams("Scene_FavoriteList.php").get("page"));
        // Page one holds ten rows, P12 down to P3.
        assertEquals(newestFirst.subList(0, 10), names(list));

        // Scrolling to the end of the full first page asks for page 2 and adds its rows below.
        list.setSelection(9);
        // settle lets the page-2 request and the adapter update finish before the next asserts.
        Phone.settle();
        assertEquals("2", server.lastParams("Scene_FavoriteList.php").get("page"));
        // P2 and P1 were appended, so all twelve are now listed.
        assertEquals(newestFirst, names(list));

        // Row 0 is P12, the newest, so its talk button (list_like_5) must request liked[11]. Row
        // 11 is P1, whose profile button (list_like_6) must request liked[0].
        row(list, 0).findViewById(R.id.list_like_5).performClick();
        on(TalkRoomActivity.class, Phone.next());
        assertEquals(liked[11], server.lastParams("Scene_TalkDetail.php").get("no"));
        row(list, 11).findViewById(R.id.list_like_6).performClick();
        ProfileDataActivity profile = on(ProfileDataActivity.class, Phone.next());
        assertEquals(liked[0], server.lastParams("Scene_Profile.php").get("no"));
        assertEquals("P1 さん", text(profile.findViewById(R.id.profile_2)));
    }

    @Test
    public void aShortPageEndsPagingAndAnUnreadableReplyOpensTheErrorScreen() throws Exception {
        // With one like the first page has one row, a short page, so scrolling must not fetch
        // again and the call count stays at 1.
        LikeActivity screen = openLikeList(server.addMember("Hana", "2", "25", "001"));
        ListView list = screen.findViewById(R.id.like_1);
        list.setSelection(0);
        Phone.settle();
        assertEquals(1, server.count("Scene_FavoriteList.php"));
        assertEquals(List.of("Hana"), names(list));

        // An empty array counts as unreadable. Reopening the list through my page starts
        // LikeActivity, which then passes on to ErrorActivity.
        server.replyOnce("Scene_FavoriteList.php", 200, "[]");
        Phone.click(screen, R.id.foot_mypage);
        Phone.click(on(TopMainActivity.class, Phone.next()), R.id.top_8);
        on(LikeActivity.class, Phone.next());
        on(ErrorActivity.class, Phone.next());
    }
}
