/*
 * Exercises the photo search grid, the list form it links to, and the condition search form with
 * its result list. It drives the screens with taps and checks both what they show and the search
 * parameters the app sent to the fake server. openPhotoSearch signs in a man of area "002" and
 * opens the grid from the footer, while tap, names and shown read the screens the way a user
 * would. Each test adds its members before opening the grid, because the grid is filled by the
 * request made when it opens. The last test sends back unreadable or failing replies and expects
 * the error screen to open on top of the search screen.
 */
package com.telvania;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvania.host.Phone;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Photo search (AreaActivity, IndividualActivity) and condition search (FormActivity, ResultActivity). */
public class SearchTest extends AppCase {

    /** Signs in a man of area "002", launches and taps the footer's search button. */
    private AreaActivity openPhotoSearch() {
        // Aki is a man ("1") of area "002"; the area decides which entry the form preselects, and
        // the sex decides the grid's default filter.
        storeKey(server.keyOf(server.addMember("Aki", "1", "27", "002")), "2");
        TopMainActivity top = on(TopMainActivity.class, launch());
        Phone.click(top, R.id.foot_search);
        return on(AreaActivity.class, Phone.next());
    }

    /** Taps the item at position in a grid or list, as the user does. */
    static Activity tap(AdapterView<?> list, int position) {
        // The row view is built by the adapter and passed along with its position and id, so the
        // item click listener runs as if the user had touched it; a null convertView makes getView
        // build a fresh row.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        // Returns the screen the click started, or null when none was started.
        return Phone.next();
    }

    /** The nicknames the profile screens of the grid's cells show, in grid order. */
    private static List<String> names(AdapterView<?> list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each cell is opened in turn and its profile's nickname is read, so the list keeps
            // the order the grid received and carries the suffix the profile screen adds.
            names.add(text(on(ProfileDataActivity.class, tap(list, i)).findViewById(R.id.profile_2)));
        }
        return names;
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static List<Integer> shown(Activity screen, int... ids) {
        List<Integer> shown = new ArrayList<>();
        for (int id : ids) {
            // Only VISIBLE counts; GONE and INVISIBLE views are both left out.
            if (screen.findViewById(id).getVisibility() == View.VISIBLE) shown.add(id);
        }
        return shown;
    }

    @Test
    public void photoSearchFiltersBySexAndOpensTheTappedProfile() throws Exception {
        server.addMember("Hana", "2", "22", "001");
        // Gone withdraws before the search, so the grid must leave out a withdrawn member even
        // though her sex and area match.
        LikeListTest.asMember(server.keyOf(server.addMember("Gone", "2", "22", "001")), "Run_Withdrawal.php");
        server.addMember("Yui", "2", "31", "002");
        server.addMember("Ken", "1", "25", "001");
        AreaActivity grid = openPhotoSearch();

        // First open: no filter asked ("0"); the reply's default (women, for a man) rules the buttons.
        assertEquals("0", server.lastParams("Scene_SearchPhotoList.php").get("search"));
        // The hidden button is the one for the filter in use: with women as the default, top_0 and
        // top_1 show and top_2 is hidden.
        assertEquals(List.of(R.id.top_0, R.id.top_1), shown(grid, R.id.top_0, R.id.top_1, R.id.top_2));
        // Ken is left out as a man, and Yui comes before Hana even though she was added later, so
        // the grid keeps the reply's order.
        assertEquals(List.of("Yui さん", "Hana さん"), names(grid.findViewById(R.id.area_1)));

        Phone.click(grid, R.id.top_1);
        grid = on(AreaActivity.class, Phone.next());
        // Tapping top_1 sends search "1", which returns only men, and top_1 is now the hidden
        // button.
        assertEquals("1", server.lastParams("Scene_SearchPhotoList.php").get("search"));
        assertEquals(List.of(R.id.top_0, R.id.top_2), shown(grid, R.id.top_0, R.id.top_1, R.id.top_2));
        assertEquals(List.of("Ken さん"), names(grid.findViewById(R.id.area_1)));

        Phone.click(grid, R.id.top_0);
        grid = on(AreaActivity.class, Phone.next());
        // "-" asks for everyone, so the man and both women appear, still without Gone.
        assertEquals("-", server.lastParams("Scene_SearchPhotoList.php").get("search"));
        assertEquals(List.of(R.id.top_1, R.id.top_2), shown(grid, R.id.top_0, R.id.top_1, R.id.top_2));
        assertEquals(List.of("Ken さん", "Yui さん", "Hana さん"), names(grid.findViewById(R.id.area_1)));
    }

    @Test
    public void listFormKeepsTheFilterAndLeadsBackToTheGridAndOnToTheForm() {
        server.addMember("Hana", "2", "22", "001");
        server.addMember("Ken", "1", "25", "001");
        AreaActivity grid = openPhotoSearch();
        Phone.click(grid, R.id.top_3);
        IndividualActivity list = on(IndividualActivity.class, Phone.next());
        // The list form repeats the grid's filter "2" in search_2 and sends no area ("-") in
        // search_1, which leaves only Hana.
        assertEquals("2", server.lastParams("Scene_SearchResult.php").get("search_2"));
        assertEquals("-", server.lastParams("Scene_SearchResult.php").get("search_1"));
        AdapterView<?> rows = list.findViewById(R.id.individual_1);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Hana", text(row.findViewById(R.id.list_result_4)));
        assertEquals("♀", text(row.findViewById(R.id.list_result_3)));
        assertEquals("Hana さん", text(on(ProfileDataActivity.class, tap(rows, 0)).findViewById(R.id.profile_2)));

        Phone.click(list, R.id.top_3);
        grid = on(AreaActivity.class, Phone.next());
        // Back on the grid, the filter is still "2", carried through the list screen.
        assertEquals("2", server.lastParams("Scene_SearchPhotoList.php").get("search"));
        Phone.click(grid, R.id.area_2);
        on(FormActivity.class, Phone.next());
    }

    @Test
    public void conditionSearchListsOnlyMembersOfTheAreaSexAndAgeBand() {
        server.addMember("Hana", "2", "22", "002");
        server.addMember("Yui", "2", "27", "002");
        server.addMember("Mai", "2", "23", "001");
        server.addMember("Ken", "1", "21", "002");
        AreaActivity grid = openPhotoSearch();
        Phone.click(grid, R.id.area_2);
        FormActivity form = on(FormActivity.class, Phone.next());

        // The saved area "002" is selected by its position in the form's own code list.
        Spinner area = form.findViewById(R.id.form_1);
        // api_pref maps a spinner position to the area code the API uses, so the preselection is
        // checked through the code rather than the label.
        assertEquals("002", FormActivity.api_pref[area.getSelectedItemPosition()]);
        ((Spinner) form.findViewById(R.id.form_2)).setSelection(2);
        ((Spinner) form.findViewById(R.id.form_3)).setSelection(2);
        // Position 2 of form_2 sends sex "2" and position 2 of form_3 sends age band "20", as the
        // parameters below show.
        Phone.click(form, R.id.form_4);
        ResultActivity result = on(ResultActivity.class, Phone.next());
        assertEquals("002", server.lastParams("Scene_SearchResult.php").get("search_1"));
        assertEquals("2", server.lastParams("Scene_SearchResult.php").get("search_2"));
        assertEquals("20", server.lastParams("Scene_SearchResult.php").get("search_3"));

        AdapterView<?> rows = result.findViewById(R.id.result_1);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Hana", text(row.findViewById(R.id.list_result_4)));
        assertEquals("♀", text(row.findViewById(R.id.list_result_3)));
        // data_pref and data_age hold labels at the same positions as the codes, so the row's area
        // and age texts are checked against the selected positions.
        assertEquals(FormActivity.data_pref[area.getSelectedItemPosition()], text(row.findViewById(R.id.list_result_2)));
        assertEquals(FormActivity.data_age[2], text(row.findViewById(R.id.list_result_5)));
        assertClipsToOneCircle(row.findViewById(R.id.list_result_1));
        assertEquals("Hana さん", text(on(ProfileDataActivity.class, tap(rows, 0)).findViewById(R.id.profile_2)));
    }

    @Test
    public void unreadableSearchRepliesOpenTheErrorScreen() {
        server.addMember("Hana", "2", "22", "002");
        AreaActivity grid = openPhotoSearch();
        Phone.click(grid, R.id.area_2);
        FormActivity form = on(FormActivity.class, Phone.next());
        // A 200 reply that is not JSON counts as unreadable: the result screen still opens, and
        // the error screen then opens on top of it.
        server.replyOnce("Scene_SearchResult.php", 200, "<html>busy</html>");
        Phone.click(form, R.id.form_4);
        on(ResultActivity.class, Phone.next());
        on(ErrorActivity.class, Phone.next());

        // A 500 with an empty body on the grid's request leads to the error screen in the same
        // way, this time from the footer.
        server.replyOnce("Scene_SearchPhotoList.php", 500, "");
        Phone.click(form, R.id.foot_search);
        on(AreaActivity.class, Phone.next());
        on(ErrorActivity.class, Phone.next());
    }
}
