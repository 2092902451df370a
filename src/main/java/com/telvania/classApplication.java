/*
 * Starts the Adjust SDK once per process, using the app token from string resources and the
 * sandbox environment, and forwards every activity's resume and pause to Adjust through lifecycle
 * callbacks.
 */
package com.telvania;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

/**
 * Starts the Adjust SDK, so that PointAddActivity's Adjust.trackEvent calls are sent.
 */
public class classApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        AdjustConfig config = new AdjustConfig(this, getString(R.string.adjust_app_token), AdjustConfig.ENVIRONMENT_SANDBOX);
        Adjust.onCreate(config);

        // Registered once here, the callbacks cover every activity, so no screen has to report its
        // own resume and pause.
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }

    // 画面の表示・非表示をAdjustに伝える
    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            // Only resume and pause are forwarded; the other callbacks are left empty.
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
