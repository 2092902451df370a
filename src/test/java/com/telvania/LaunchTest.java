/*
 * Drives app start-up under Robolectric against AppCase's in-process server, and checks which
 * screen each start path lands on. The paths are a new install, a device already signed in, a
 * stored key of a registered account, maintenance, no network and broken replies. Each test first
 * arranges server or device state, then passes launch() to on() with the screen class it expects.
 * The server's call counters and last parameters then show which scripts the launch called or
 * skipped.
 */
package com.telvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;
import com.telvania.host.Phone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Launch, the error screen and the maintenance screen. */
public class LaunchTest extends AppCase {

    @Test
    public void freshInstallIssuesAKeyAndRestsOnTheInitialChoice() {
        // With no key stored on the device, launch must call Start_Key1 once for a new key. It
        // then hands that key to Start_Key2, and the server must still hold the key in state NEW.
        on(InitialActivity.class, launch());
        assertEquals(1, server.count("Start_Key1.php"));
        String key = server.lastParams("Start_Key2.php").get("key");
        assertEquals("NEW", server.stateOf(key));
    }

    @Test
    public void registeredDeviceOpensMyPageWithoutAskingTheServer() {
        // The device is already signed in, so launch reaches my page with no Start_Key2 call at
        // all.
        signedIn("Aki", "1");
        on(TopMainActivity.class, launch());
        assertEquals(0, server.count("Start_Key2.php"));
        // classApplication has started Adjust, so PointAddActivity's revenue events are tracked.
        assertTrue(Adjust.isEnabled());
    }

    @Test
    public void keyOfARegisteredAccountOnAnUnflaggedDeviceIsFlaggedAndOpensMyPage() {
        // The account exists on the server, but the device stores its key with flag "1", so this
        // first launch must check it once through Start_Key2.
        String key = server.keyOf(server.addMember("Aki", "1", "27", "001"));
        storeKey(key, "1");
        on(TopMainActivity.class, launch());
        assertEquals(1, server.count("Start_Key2.php"));
        // REG2 stores reg_flg "2", so the next launch goes straight to my page.
        launch();
        // The count is still 1 after the second launch, so the flagged key never goes back to
        // Start_Key2.
        assertEquals(1, server.count("Start_Key2.php"));
    }

    @Test
    public void maintenanceShowsTheStoredHtml() {
        // Maintenance is decided before any key is issued, so Start_Key1 stays at zero.
        server.setMaintenance("<p>closed</p>");
        MaintenanceActivity screen = on(MaintenanceActivity.class, launch());
        WebView web = screen.findViewById(R.id.maintenance_1);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>closed</p>"));
        assertEquals(0, server.count("Start_Key1.php"));
    }

    @Test
    public void noNetworkOpensTheErrorScreenWhoseButtonStartsAgain() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so launch must open the error screen before
        // it ever calls Set_AppData.
        shadowOf(cm).setActiveNetworkInfo(null);
        ErrorActivity error = on(ErrorActivity.class, launch());
        assertEquals(0, server.count("Set_AppData.php"));
        // The network comes back before the error button is pressed, so the fresh start it
        // triggers can reach the server and land on InitialActivity.
        shadowOf(cm).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                        android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        android.net.NetworkInfo.State.CONNECTED));
        Phone.click(error, R.id.error_1);
        on(InitialActivity.class, Phone.follow(false));
    }

    @Test
    public void unreadableOrFailedRepliesOpenTheErrorScreen() {
        // Each replyOnce breaks one reply in turn: a non-JSON body, a 500 status, then an empty
        // exe_result1 from Start_Key1. Every one must end on the error screen, and the empty key
        // means Start_Key2 is never called.
        server.replyOnce("Set_AppData.php", 200, "<html>busy</html>");
        on(ErrorActivity.class, launch());
        server.replyOnce("Set_AppData.php", 500, "");
        on(ErrorActivity.class, launch());
        server.replyOnce("Start_Key1.php", 200, "{\"exe_result1\":\"\"}");
        on(ErrorActivity.class, launch());
        assertNull(server.lastParams("Start_Key2.php"));
    }
}
