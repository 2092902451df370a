package com.telvania.host;

import com.telvania.MainActivity;
import com.telvania.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the stand-in server, launches MainActivity under Robolectric
 * as a phone does on a fresh install, and starts each screen the app opens until it rests,
 * printing each screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        StandInServer.start();
        // Plain explicit intent; a launcher adds ACTION_MAIN and CATEGORY_LAUNCHER.
        System.out.println(Phone.describe(Phone.start(MainActivity.class)));
        Phone.follow(true);
    }
}
