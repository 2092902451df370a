/*
 * Takes a new user from the first launch through the terms screen and the registration form to my
 * page. Along the way it checks both the screens and what the fake server stored for the device
 * key. The key the app sent to Start_Key2.php on first launch is read back from the server log and
 * used to look up the state and fields that registration wrote. A second test makes the server
 * refuse registration once, and checks that the form stays put while the key is still in state
 * NEW.
 */
package com.telvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvania.host.Phone;

import org.junit.Test;

/** New registration, from a fresh install to my page. */
public class RegistrationTest extends AppCase {

    @Test
    public void freshInstallAgreesToTheTermsRegistersAndOpensMyPage() {
        Activity initial = on(InitialActivity.class, launch());
        // The key is known only from what the app sent on first launch, so it is read from the
        // server's record of that call.
        String key = server.lastParams("Start_Key2.php").get("key");
        Phone.click(initial, R.id.initial_1);
        RegistDescriptActivity terms = on(RegistDescriptActivity.class, Phone.next());
        assertTrue(html(terms, R.id.descript_1).contains("Terms of use"));
        assertTrue(html(terms, R.id.descript_2).contains("Privacy policy"));

        Phone.click(terms, R.id.descript_4);
        // Without the agreement box ticked, the button only shows an alert; the null from
        // Phone.next() below proves no screen was started.
        assertEquals("利用規約、プライバシーポリシーに同意して下さい。", alertMessage());
        assertNull(Phone.next());
        ((CheckBox) terms.findViewById(R.id.descript_3)).setChecked(true);
        Phone.click(terms, R.id.descript_4);
        RegistNewActivity form = on(RegistNewActivity.class, Phone.next());

        Phone.click(form, R.id.regist_5);
        assertEquals("ニックネームを入力して下さい。", alertMessage());
        // Zero calls to Start_RegIndividual.php show the empty nickname is refused on the device
        // before anything is sent.
        assertEquals(0, server.count("Start_RegIndividual.php"));

        ((EditText) form.findViewById(R.id.regist_1)).setText("Mika");
        // The sex and age lists have no "all" entry: position 1 is code "2", position 2 code "25".
        ((Spinner) form.findViewById(R.id.regist_2)).setSelection(1);
        ((Spinner) form.findViewById(R.id.regist_3)).setSelection(2);
        ((Spinner) form.findViewById(R.id.regist_4)).setSelection(28);
        Phone.click(form, R.id.regist_5);
        TopMainActivity top = on(TopMainActivity.class, Phone.follow(false));
        assertEquals("Mika", ((TextView) top.findViewById(R.id.top_1)).getText().toString());
        assertEquals("REGISTERED", server.stateOf(key));
        assertEquals("2", server.field(key, "sex"));
        assertEquals("25", server.field(key, "age"));
        // "002" is the area code the form maps position 28 to.
        assertEquals("002", server.field(key, "area"));

        // Registered on this device: the next launch opens my page without asking the server.
        on(TopMainActivity.class, launch());
        // Start_Key2.php is still counted once after the second launch, so the stored registration
        // is used without asking the server.
        assertEquals(1, server.count("Start_Key2.php"));
    }

    @Test
    public void refusedRegistrationShowsTheRetryAlertAndStays() {
        on(InitialActivity.class, launch());
        String key = server.lastParams("Start_Key2.php").get("key");
        // The form is started directly, skipping the terms screen, because only the refused reply
        // is under test.
        RegistNewActivity form = on(RegistNewActivity.class, Phone.start(RegistNewActivity.class));
        ((EditText) form.findViewById(R.id.regist_1)).setText("Mika");
        // replyOnce overrides only the next reply from that endpoint; an exe_result1 of NG is the
        // refusal.
        server.replyOnce("Start_RegIndividual.php", 200, "{\"exe_result1\":\"NG\"}");
        Phone.click(form, R.id.regist_5);
        assertEquals("失敗しました。再度やり直して下さい。", alertMessage());
        assertNull(Phone.next());
        // NEW shows the server kept the device unregistered after the refused attempt.
        assertEquals("NEW", server.stateOf(key));
    }

    private static String html(Activity activity, int id) {
        // The HTML last passed to loadDataWithBaseURL is read from the WebView's shadow, so the
        // terms texts are checked without rendering.
        return shadowOf((WebView) activity.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }
}
