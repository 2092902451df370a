/*
 * Follows a takeover code from the menu of a signed-in device to a second and then a third fresh
 * install. newDevice resets the stored key so that the next launch acts as a fresh install and
 * reaches the code form. The key each install sent to Start_Key2.php identifies that install on
 * the fake server. The test checks the empty-code alert, the toast for a wrong code, the move of
 * the account to the new key while the old key disappears, and the refusal of a code that was
 * already used.
 */
package com.telvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.telvania.host.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Takeover to a new device, reached through the menu. */
public class TakeoverTest extends AppCase {

    @Test
    public void codeFromTheMenuCarriesTheAccountToAnotherDeviceOnce() {
        String oldKey = signedIn("Aki", "1");
        Phone.click(on(TopMainActivity.class, launch()), R.id.menu);
        MenuActivity menu = on(MenuActivity.class, Phone.next());
        Phone.click(menu, R.id.menu_1);
        String code = text(on(IssueActivity.class, Phone.next()), R.id.issue_1);
        assertFalse(code.isEmpty());

        RegistCodeActivity form = newDevice();
        String newKey = server.lastParams("Start_Key2.php").get("key");
        Phone.click(form, R.id.code_2);
        assertEquals("コードを入力して下さい。", alertMessage());
        // The empty code is caught before any takeover request is made.
        assertEquals(0, server.count("Start_TakeOverCode.php"));

        ((EditText) form.findViewById(R.id.code_1)).setText("WRONG123");
        Phone.click(form, R.id.code_2);
        assertEquals("失敗しました。", ShadowToast.getTextOfLatestToast());
        // A wrong code only shows a toast and opens no screen.
        assertNull(Phone.next());

        ((EditText) form.findViewById(R.id.code_1)).setText(code);
        Phone.click(form, R.id.code_2);
        // The takeover request carries the new device's key, which the server then registers.
        assertEquals(newKey, server.lastParams("Start_TakeOverCode.php").get("key"));
        assertEquals("Aki", text(on(TopMainActivity.class, Phone.next()), R.id.top_1));
        assertEquals("REGISTERED", server.stateOf(newKey));
        // The old key has no state any more, so the account now lives only under the new key.
        assertNull(server.stateOf(oldKey));

        // The code is used up: a third device that types it is refused.
        form = newDevice();
        String thirdKey = server.lastParams("Start_Key2.php").get("key");
        ((EditText) form.findViewById(R.id.code_1)).setText(code);
        // Resetting the toasts ensures that the toast read below comes from this refusal and not
        // from the earlier one with the same text.
        ShadowToast.reset();
        Phone.click(form, R.id.code_2);
        assertEquals("失敗しました。", ShadowToast.getTextOfLatestToast());
        assertNull(Phone.next());
        // The refused third device stays NEW.
        assertEquals("NEW", server.stateOf(thirdKey));
    }

    /** Another device: a fresh install gets a new key, and its user taps "takeover". */
    private RegistCodeActivity newDevice() {
        storeKey("", "1");
        Activity initial = on(InitialActivity.class, launch());
        Phone.click(initial, R.id.initial_2);
        return on(RegistCodeActivity.class, Phone.next());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
