/*
 * Covers the notification setting and profile edit screens opened from my page. Each screen reads
 * the stored values into its controls, sends the user's choice to the fake server and answers with
 * an alert. SAVED and RETRY are the alert texts after a success and after a refused save, and
 * server.field reads back what the server stored for the key. areaPosition turns an area code into
 * a spinner position through FormActivity.api_pref, the list the edit screen's area spinner
 * follows.
 */
package com.telvania;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvania.host.Phone;

import java.util.Arrays;

import org.junit.Test;

/** Notification settings and profile edit. */
public class SettingsTest extends AppCase {

    /**
     * SAVED follows a save the server accepted; RETRY follows a reply of exe_result1 NG.
     */
    private static final String SAVED = "登録が完了しました。", RETRY = "失敗しました。再度やり直して下さい。";

    @Test
    public void notificationSettingShowsTheStoredChoiceAndSavesTheOther() {
        String key = signedIn("Aki", "1");
        Activity top = launch();
        Phone.click(top, R.id.top_14);
        SettingNotificationActivity settings = on(SettingNotificationActivity.class, Phone.next());
        Spinner choice = settings.findViewById(R.id.edit_1);
        assertEquals(0, choice.getSelectedItemPosition()); // "2": receive, the stored default

        choice.setSelection(1);
        Phone.click(settings, R.id.edit_2);
        assertEquals(SAVED, alertMessage());
        // Position 1 is stored as "1", while position 0 stands for "2", so positions and codes
        // differ.
        assertEquals("1", server.field(key, "notification"));

        // Reopening from the same top screen reads the setting again, so position 1 proves the
        // saved value came back.
        Phone.click(top, R.id.top_14);
        settings = on(SettingNotificationActivity.class, Phone.next());
        assertEquals(1, ((Spinner) settings.findViewById(R.id.edit_1)).getSelectedItemPosition());
        // Only this save is refused, so the alert is the retry one rather than the saved one.
        server.replyOnce("Run_NotificationSettings.php", 200, "{\"exe_result1\":\"NG\"}");
        Phone.click(settings, R.id.edit_2);
        assertEquals(RETRY, alertMessage());
    }

    @Test
    public void editedProfileIsSavedAndShowsOnMyPage() {
        String key = signedIn("Aki", "1");
        Activity top = launch();
        Phone.click(top, R.id.top_13);
        ChangeDataActivity edit = on(ChangeDataActivity.class, Phone.next());
        assertEquals("Aki", text(edit, R.id.change_1));
        Spinner area = edit.findViewById(R.id.change_2);
        // The stored area "001" must be preselected, which is checked by its position in api_pref.
        assertEquals(areaPosition("001"), area.getSelectedItemPosition());

        ((EditText) edit.findViewById(R.id.change_1)).setText("Akira");
        // The area is set by code through areaPosition, so the test does not depend on the order
        // of the list.
        area.setSelection(areaPosition("047"));
        ((EditText) edit.findViewById(R.id.change_3)).setText("Tennis");
        ((EditText) edit.findViewById(R.id.change_4)).setText("Cooking");
        ((EditText) edit.findViewById(R.id.change_5)).setText("Nice to meet you");
        Phone.click(edit, R.id.change_6);
        assertEquals(SAVED, alertMessage());
        assertEquals("047", server.field(key, "area"));
        // The text from change_4 is stored under prof2.
        assertEquals("Cooking", server.field(key, "prof2"));

        Phone.click(edit, R.id.foot_mypage);
        // My page is newly started from the edit screen's footer and has to show the saved values.
        TopMainActivity mine = on(TopMainActivity.class, Phone.next());
        assertEquals("Akira", text(mine, R.id.top_1));
        // top_5 shows the area label, which is data_pref at the same position that "047" has in
        // api_pref.
        assertEquals(FormActivity.data_pref[areaPosition("047")], text(mine, R.id.top_5));
        assertEquals("Tennis", text(mine, R.id.top_6));
        assertEquals("Nice to meet you", text(mine, R.id.top_10));
    }

    @Test
    public void emptyNicknameIsRefusedBeforeSendingAndARefusedSaveAsksToRetry() {
        String key = signedIn("Aki", "1");
        Phone.click(launch(), R.id.top_13);
        ChangeDataActivity edit = on(ChangeDataActivity.class, Phone.next());
        ((EditText) edit.findViewById(R.id.change_1)).setText("");
        Phone.click(edit, R.id.change_6);
        assertEquals("ニックネームを入力して下さい。", alertMessage());
        // No Run_ChangeData.php call shows the empty nickname is stopped on the device.
        assertEquals(0, server.count("Run_ChangeData.php"));

        ((EditText) edit.findViewById(R.id.change_1)).setText("Akira");
        server.replyOnce("Run_ChangeData.php", 200, "{\"exe_result1\":\"NG\"}");
        Phone.click(edit, R.id.change_6);
        assertEquals(RETRY, alertMessage());
        // The refused save leaves the stored nickname at "Aki".
        assertEquals("Aki", server.field(key, "nickname"));
    }

    private static int areaPosition(String code) {
        // indexOf returns -1 for a code that is not in api_pref.
        return Arrays.asList(FormActivity.api_pref).indexOf(code);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
