/*
 * Test helpers that drive the app under Robolectric. launch starts Backend on stubs/backend/www
 * and makes the MainActivity intent. main builds that activity, next waits for the activity it
 * starts, and start builds that one as AppViewActivity. idleUntil, which every wait here rests on,
 * runs the main looper until a condition holds. seen and click walk a view tree to read or press
 * what a user would.
 */
package com.dravato.vnp2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.artifex.mupdfdemo.PdfActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Backend;
import manage.message.MessageHandlerManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for tests and StartApp: the back-end stand-in, and the activities built from the
 * intents that the app starts.
 */
public class App {

    public static Intent launch() throws IOException {
        Backend.start(new File("stubs/backend/www"));
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms and gives up after 10 seconds. The condition is checked before each
        // idle, so one already true returns without running the looper. Meanwhile other threads
        // get real time, and whatever they post runs on the next idle.
        for ( long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10) ) {
            if ( System.currentTimeMillis() > end ) throw new AssertionError("Timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The next activity started, past the permission requests.
     */
    public static Intent next(Activity activity) throws InterruptedException {
        // A one-element array lets the lambda hand back the intent it took. Each intent is taken
        // off the queue, so permission requests are consumed and passed over.
        Intent[] next = new Intent[1];
        idleUntil( () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next[0].getAction()) );
        return next[0];
    }

    public static <T extends Activity> T build(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume until visible, so its views
        // exist when the builder returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * MainActivity started from launch, with the listeners and reader that earlier tests left behind
     * dropped.
     */
    public static MainActivity main(Intent launch) throws Exception {
        // The map is private, so reflection reaches it. Clearing it before the build means only
        // activities built from here on receive messages.
        Field listeners = MessageHandlerManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((Map) listeners.get(MessageHandlerManager.sharedManager())).clear();
        PdfActivity.pdfActivity = null;
        return build(MainActivity.class, launch);
    }

    public static AppViewActivity start(Intent launch) throws Exception {
        // MainActivity decides what comes next, and start builds whatever intent it starts as
        // AppViewActivity.
        return build(AppViewActivity.class, next(main(launch)));
    }

    /**
     * What a user sees under root: each text shown, and each web page as its URL.
     */
    public static List<String> seen(View root) {
        List<String> seen = new ArrayList<>();
        // A hidden view drops out with its whole subtree; MainScreenTest sees the overlay vanish
        // this way after back.
        if ( root.getVisibility() != View.VISIBLE ) return seen;
        if ( root instanceof WebView ) seen.add(shadowOf((WebView) root).getLastLoadedUrl());
        // Buttons are TextViews, so labels such as Close or OK are listed too.
        if ( root instanceof TextView ) seen.add(((TextView) root).getText().toString());
        if ( root instanceof ViewGroup ) {
            for ( int i = 0; i < ((ViewGroup) root).getChildCount(); i++ ) seen.addAll(seen(((ViewGroup) root).getChildAt(i)));
        }
        return seen;
    }

    public static void click(View root, String label) {
        // Every TextView with that exact text is clicked, not just the first, and visibility is
        // not checked.
        if ( root instanceof TextView && label.equals(((TextView) root).getText().toString()) ) {
            root.performClick();
        } else if ( root instanceof ViewGroup ) {
            for ( int i = 0; i < ((ViewGroup) root).getChildCount(); i++ ) click(((ViewGroup) root).getChildAt(i), label);
        }
    }
}
