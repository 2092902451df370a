package com.telvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvania.host.Phone;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The help list and detail, and notices: list, detail, read marks. */
public class HelpAndNoticeTest extends AppCase {

    @Test
    public void helpRowOpensThatItemsTitleAndHtml() {
        signedIn("Aki", "1");
        Phone.click(launch(), R.id.top_9);
        SupportActivity help = on(SupportActivity.class, Phone.next());
        ListView list = help.findViewById(R.id.support_1);
        // populateItems builds the rows, so the titles appear among the texts read next.
        shadowOf(list).populateItems();
        assertTrue(Phone.texts(help).containsAll(Arrays.asList("How to use points", "How to change my profile")));

        tapRow(list, 1);
        DescriptActivity detail = on(DescriptActivity.class, Phone.next());
        // Row 1 is the second topic, and its no, "2", is what the detail request carries.
        assertEquals("2", server.lastParams("Scene_HelpDetail.php").get("no"));
        assertEquals("How to change my profile", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertTrue(html(detail, R.id.description_1).contains("<p>Open my page and tap the edit button.</p>"));
    }

    @Test
    public void noticesShowHtmlOrTextByFormatAndReadingOneLowersTheBadge() {
        signedIn("Aki", "1");
        Activity top = launch();
        assertEquals("3", ((TextView) top.findViewById(R.id.top_12)).getText().toString());
        Phone.click(top, R.id.top_11);
        InfoActivity notices = on(InfoActivity.class, Phone.next());
        ListView list = notices.findViewById(R.id.infolist_1);
        assertEquals(3, list.getCount());

        tapRow(list, 1); // type "2", HTML
        // Reads the intent that InfoActivity started without removing it from the queue, so its
        // view extra can be checked.
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("2", asked.getStringExtra("view"));
        InfoDataActivity html = on(InfoDataActivity.class, Phone.next());
        assertEquals("Campaign", ((TextView) html.findViewById(R.id.info_1)).getText().toString());
        assertTrue(html(html, R.id.info_2).contains("<p>Double points this week.</p>"));
        // Without the view extra the notice opens as HTML, as with an empty one.
        asked.removeExtra("view");
        html = on(InfoDataActivity.class, Phone.start(asked));
        assertEquals("Campaign", ((TextView) html.findViewById(R.id.info_1)).getText().toString());

        tapRow(list, 2); // type "3", text
        asked = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("1", asked.getStringExtra("view"));
        InfoDataActivity text = on(InfoDataActivity.class, Phone.next());
        assertEquals("Short maintenance next Monday night.",
                ((TextView) text.findViewById(R.id.info_3)).getText().toString());
        // The type of the tapped notice, "3", is what the detail request sends.
        assertEquals("3", server.lastParams("Scene_InfoDetail.php").get("type"));

        Phone.click(text, R.id.foot_mypage);
        Activity mine = on(TopMainActivity.class, Phone.next());
        // The count read "3" on the first visit; the top screen now shows "1" and keeps the view
        // visible.
        assertEquals("1", ((TextView) mine.findViewById(R.id.top_12)).getText().toString());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.top_12).getVisibility());
    }

    @Test
    public void emptyListsShowNoRowsAndUnreadableRepliesOpenTheErrorScreen() {
        signedIn("Aki", "1");
        Activity top = launch();
        // An object reply means no rows, and the list must then be empty rather than leading to
        // the error screen.
        server.replyOnce("Scene_HelpList.php", 200, "{\"app_data1\":\"0\"}");
        Phone.click(top, R.id.top_9);
        assertEquals(0, ((ListView) on(SupportActivity.class, Phone.next()).findViewById(R.id.support_1)).getCount());

        // An array whose second item lacks the list's fields makes InfoActivity give way to
        // ErrorActivity.
        server.replyOnce("Scene_InfoList.php", 200, "[{\"app_data1\":\"0\"},{\"info_data1\":\"1\"}]");
        Phone.click(top, R.id.top_11);
        on(InfoActivity.class, Phone.next());
        on(ErrorActivity.class, Phone.next());

        Phone.click(top, R.id.top_9);
        ListView list = on(SupportActivity.class, Phone.next()).findViewById(R.id.support_1);
        // A 500 on the detail request sends DescriptActivity on to the error screen.
        server.replyOnce("Scene_HelpDetail.php", 500, "");
        tapRow(list, 0);
        on(DescriptActivity.class, Phone.next());
        on(ErrorActivity.class, Phone.next());
    }

    private static void tapRow(ListView list, int position) {
        // Rows are built first so that getView and performItemClick have a real row to work with;
        // Phone.settle then runs before the test reads the next screen.
        shadowOf(list).populateItems();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Phone.settle();
    }

    private static String html(Activity activity, int id) {
        // Returns the HTML last passed to loadDataWithBaseURL, which is the wrapped page string,
        // not what the WebView rendered.
        return shadowOf((WebView) activity.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }
}
