/*
 * Sends screen views and actions to Firebase Analytics through one shared instance. screenView
 * remembers the current and previous screen so that sendPrevious can report the earlier one again.
 * Every event goes through action, which drops it until start has supplied the analytics instance.
 */
package com.dravato.vnp2;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Reports screens and actions to analytics once started; before that nothing is sent.
 */
public class AppEvents {
    private static final AppEvents sharedInstance = new AppEvents();
    private FirebaseAnalytics analytics;
    private String[] current;
    private String[] previous;

    public static AppEvents getSharedInstance() {
        return sharedInstance;
    }

    public void start(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public void screenView(String type, String id) {
        // The shift happens even before start, because only action checks for analytics.
        previous = current;
        current = new String[]{ type, id };
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, type);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, id);
        action(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    public void action(String name, Bundle bundle) {
        if ( analytics != null ) {
            analytics.logEvent(name, bundle);
        }
    }

    /**
     * Reports again the screen shown before the last one (the reader), once.
     */
    public void sendPrevious() {
        if ( previous == null ) return;
        String[] screen = previous;
        screenView(screen[0], screen[1]);
        // Cleared after screenView has set previous to the screen before the re-sent one. After A
        // then B this sends A once, and a second call does nothing.
        previous = null;
    }
}
