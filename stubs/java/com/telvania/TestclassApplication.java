/*
 * Just these three; Android grants each declared normal permission.
 */
package com.telvania;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * Stand-in for the install's part of the host: Robolectric uses this class in place of
 * classApplication (its Test-prefixed name) and, as a phone does at install, grants the normal
 * permissions the manifest asks for before the app's own onCreate runs.
 */
public class TestclassApplication extends classApplication {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK);
        super.onCreate();
    }
}
