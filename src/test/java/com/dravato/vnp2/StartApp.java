/*
 * A runnable walkthrough rather than a check. It launches the app, optionally asking for an
 * edition and page from system properties, then prints what App.seen finds on the start screen and
 * the menu, and on the reader when an edition was asked for. Each http or file URL it meets is
 * also fetched and printed as plain text.
 */
package com.dravato.vnp2;

import android.content.Intent;
import android.webkit.WebView;

import com.artifex.mupdfdemo.PdfActivity;

import java.io.InputStream;
import java.net.URL;

import manage.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app against the back-end stand-in and prints what a user sees:
 * mvn -q test -Dtest=StartApp [-Dedition=ed1 -Dpage=1]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static void print(String title, android.view.View root) throws Exception {
        System.out.println("== " + title);
        for ( String seen : App.seen(root) ) {
            System.out.println("  " + seen);
            // Entries can be null, and only http and file URLs are fetched.
            if ( seen != null && seen.matches("(http|file):.*") ) {
                try ( InputStream in = new URL(seen).openStream() ) {
                    // Tags become spaces and runs of whitespace collapse, giving one line of text
                    // per page.
                    System.out.println("    | " + new String(in.readAllBytes()).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
                }
            }
        }
    }

    @Test
    public void run() throws Exception {
        Intent launch = App.launch();
        if ( System.getProperty("edition") != null ) {
            // With only an edition given, page defaults to -1.
            launch.putExtra("edition", System.getProperty("edition")).putExtra("page", Integer.getInteger("page", -1));
        }
        AppViewActivity screen = App.start(launch);
        print("Tab " + screen.currentTab + " with the overlay", screen.contentView);
        print("Menu", screen.menu);
        // Set only when the launch asked for an edition.
        if ( MainActivity.openEditionId != null ) {
            // The same one-second advance that ReaderTest uses before the reader intent is looked
            // for.
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            PdfActivity reader = App.build(PdfActivity.class, App.next(Utility.mainActivity));
            App.idleUntil( () -> reader.pdfManager.pdfReader != null );
            print("Reader, edition " + reader.pdfManager.hash, reader.pdfManager);
        }
    }
}
