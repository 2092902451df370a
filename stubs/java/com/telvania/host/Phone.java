package com.telvania.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvania.stub.StandInServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for the phone's part of the host (Robolectric runs the app): it builds and starts each
 * activity the app asks for, lets the main looper run while replies of the stand-in server arrive,
 * and reads what a screen shows. Used by the start command and by the tests.
 */
public final class Phone {

    private static Application booted;
    private static final Map<Activity, ActivityController<? extends Activity>> running = new HashMap<>();

    private Phone() {
    }

    /** Starts the activity that the intent names and lets it run until the app is quiet. */
    public static Activity start(Intent intent) {
        boot();
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Every intent builds a fresh instance through create, start and resume; launch modes
            // and intent flags, which Android applies, play no part here.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            running.put(controller.get(), controller);
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What the system does when the app's process starts and Robolectric leaves undone: it creates
     * the manifest's content providers (Firebase's start-up is one), and the device has an ANDROID_ID.
     */
    private static void boot() {
        Application app = RuntimeEnvironment.getApplication();
        if (booted == app) {
            return;
        }
        booted = app;
        running.clear();
        ContentResolver resolver = app.getContentResolver();
        if (Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID,
                    Long.toHexString(Double.doubleToLongBits(Math.random())));
        }
        try {
            PackageInfo info = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers) {
                Robolectric.setupContentProvider(
                        Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts a screen of the app as its launcher or another screen would. */
    public static Activity start(Class<? extends Activity> type) {
        return start(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /**
     * The next activity of the app that it asked for, started; null when it asked for none. An
     * intent that names no component (a picker, a link) is for another app, which is not run here.
     */
    public static Activity next() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent == null ? null : start(intent);
    }

    /** Starts each activity the app asks for in turn until it asks for none; returns the last, or null. */
    public static Activity follow(boolean print) {
        Activity last = null;
        for (Activity a = next(); a != null; a = next()) {
            last = a;
            if (print) {
                System.out.println(describe(a));
            }
        }
        return last;
    }

    /**
     * Presses the back key on a screen. When the screen finishes, the system pauses, stops and
     * destroys it, as Robolectric leaves undone; the main looper is not run otherwise.
     */
    public static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        if (activity.isFinishing()) {
            // Only this screen is torn down; Android would also resume the screen beneath it,
            // which nothing does here.
            running.remove(activity).pause().stop().destroy();
        }
    }

    /** Clicks a view and lets the app run. */
    public static void click(Activity activity, int id) {
        // performClick calls the listener directly, skipping the touch events that a real tap
        // dispatches first.
        activity.findViewById(id).performClick();
        settle();
    }

    /**
     * Runs the main looper until the stand-in server has no request in hand and nothing has been
     * posted to the looper for a while (the HTTP client answers on the main looper), 20 s at most.
     */
    public static void settle() {
        // Android has no such timer: work posted after 300 quiet ms, or past 20 s, is left for a
        // later settle.
        long end = System.currentTimeMillis() + 20000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
            if (!looper.isIdle()) {
                looper.idle();
                quietSince = System.currentTimeMillis();
            } else if (StandInServer.inFlight() > 0) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 300) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The activity's name and the texts it shows: text views, and the word of each image button. */
    public static String describe(Activity activity) {
        return activity.getClass().getSimpleName() + " " + texts(activity);
    }

    /** The texts the activity shows, as describe lists them. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        } else if (view instanceof ImageView && view.isClickable() && view.getContentDescription() != null) {
            texts.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
