/*
 * Drives the withdrawal and release flows through clicks and checks two things after each step:
 * the parameters the server received and the account state it holds. Each test signs in, then uses
 * withdrawalScreen to go from my page to the menu to the withdrawal screen. The first test
 * withdraws and checks that the app closes. It then launches the app twice to try the release
 * screen's refuse path, then a failed release and a successful retry. The second test forces a
 * refused withdrawal and checks that the screen stays open with an alert until back-to-menu is
 * clicked. Each Phone.next() call takes one started activity, so a null result proves that no
 * further screen was opened.
 */
package com.telvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvania.host.Phone;

import org.junit.Test;

/** Withdrawal and release, reached through the menu. */
public class WithdrawalTest extends AppCase {

    @Test
    public void withdrawalClosesTheAppAndTheNextLaunchOffersRelease() {
        String key = signedIn("Aki", "1");
        WithdrawalActivity screen = withdrawalScreen();
        Phone.click(screen, R.id.with_2);
        assertEquals(key, server.lastParams("Run_Withdrawal.php").get("key"));
        assertEquals("WITHDRAWN", server.stateOf(key));
        TopMainActivity end = on(TopMainActivity.class, Phone.next());
        assertTrue(end.isFinishing());
        assertEquals(1, server.count("Scene_MyPage.php"));
        assertNull(Phone.next());

        // "No" only closes the screen; the account stays withdrawn.
        ReleaseActivity release = on(ReleaseActivity.class, launch());
        Phone.click(release, R.id.release_2);
        assertTrue(release.isFinishing());
        assertNull(Phone.next());
        assertEquals("WITHDRAWN", server.stateOf(key));

        release = on(ReleaseActivity.class, launch());
        // Queued just before the click, so only the first release attempt gets NG and the retry
        // below reaches the normal release.
        server.replyOnce("Start_WithdrawalRelease.php", 200, "{\"exe_result1\":\"NG\"}");
        Phone.click(release, R.id.release_1);
        assertEquals("失敗しました。再度やり直して下さい。", alertMessage());
        assertNull(Phone.next());
        Phone.click(release, R.id.release_1);
        on(TopMainActivity.class, Phone.next());
        assertEquals(key, server.lastParams("Start_WithdrawalRelease.php").get("key"));
        assertEquals("REGISTERED", server.stateOf(key));
    }

    @Test
    public void refusedWithdrawalShowsTheRetryAlertAndBackReturnsToTheMenu() {
        String key = signedIn("Aki", "1");
        WithdrawalActivity screen = withdrawalScreen();
        server.replyOnce("Run_Withdrawal.php", 200, "{\"exe_result1\":\"NG\"}");
        Phone.click(screen, R.id.with_2);
        assertEquals("失敗しました。再度やり直して下さい。", alertMessage());
        assertNull(Phone.next());
        assertFalse(screen.isFinishing());

        Phone.click(screen, R.id.with_1);
        on(MenuActivity.class, Phone.next());
        assertTrue(screen.isFinishing());
        assertEquals("REGISTERED", server.stateOf(key));
    }

    /** My page → menu → withdrawal, as the user gets there. */
    private WithdrawalActivity withdrawalScreen() {
        Phone.click(on(TopMainActivity.class, launch()), R.id.menu);
        Phone.click(on(MenuActivity.class, Phone.next()), R.id.menu_2);
        return on(WithdrawalActivity.class, Phone.next());
    }
}
