package com.telvania;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.telvania.host.Phone;
import com.telvania.stub.StandInServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the tests share: a fresh stand-in server, and a device that holds a member's key. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    protected StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start();
    }

    /** A registered member whose key this device holds, as after registration; returns the key. */
    protected String signedIn(String nickname, String sex) {
        // The member always gets age "27" and area "001"; only the nickname and sex vary between
        // tests.
        String key = server.keyOf(server.addMember(nickname, sex, "27", "001"));
        storeKey(key, "2");
        return key;
    }

    /** Writes the key and reg_flg into the app's users table, as the registration screens do. */
    protected static void storeKey(String key, String regFlg) {
        SQLiteDatabase db = new classData(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("userkey", key);
        values.put("reg_flg", regFlg);
        // update with an empty where clause rewrites every existing row but inserts none, so an
        // empty users table gets no key.
        db.update("users", values, "", new String[]{});
        db.close();
    }

    /** Taps the launcher icon and follows the app until it rests on a screen, which it returns. */
    protected static Activity launch() {
        Phone.start(MainActivity.class);
        return Phone.follow(false);
    }

    /** Asserts that the activity is of the type, and returns it as that type. */
    protected static <T extends Activity> T on(Class<T> type, Activity activity) {
        // Compares exact classes, so a subclass fails; a null activity fails with null as the
        // actual value.
        assertEquals(type, activity == null ? null : activity.getClass());
        return type.cast(activity);
    }

    /**
     * Sizes a circle-clipped image view twice, as a relayout does, and draws it: the clip it draws
     * through is centred in the second size, with nothing left of the first.
     */
    protected static void assertClipsToOneCircle(View view) {
        // Laying out at 200 and then at 600 means a clip cached from the first size would be
        // centred at 100, not 300.
        view.layout(0, 0, 200, 200);
        view.layout(0, 0, 600, 600);
        RectF clip = new RectF();
        view.draw(new Canvas() {
            @Override
            public boolean clipPath(Path path) {
                // Each clipPath call overwrites clip, so the asserts check the last clip drawn.
                path.computeBounds(clip, true);
                return true;
            }
        });
        // 300 is half of 600, checked with half a pixel of tolerance.
        assertEquals(300f, clip.centerX(), 0.5f);
        assertEquals(300f, clip.centerY(), 0.5f);
    }

    /** The message of the alert dialog shown last. */
    protected static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown.
        return dialog == null ? null : org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
    }
}
