/*
 * Drives AppViewActivity the way its pages and the user do: by sending named messages through
 * MessageHandlerManager, by calling the JavaScript bridge, and by pressing back. Results are read
 * from Robolectric's record of each WebView's last loaded URL and from what App.seen finds on
 * screen. Each test builds the app anew from launch, and static values such as
 * AppViewActivity.orientation or the analytics field are set by hand where a test depends on them.
 */
package com.dravato.vnp2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.Gravity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import manage.downloadmanager.DownloadManager;
import manage.message.MessageHandlerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static String url(WebAppView view) {
        // This is the last URL handed to load, not a page reached later through history.
        return shadowOf(view.web).getLastLoadedUrl();
    }

    private static void changeTab(String id) {
        // The parameter is a one-entry map {"id": id}, sent with no sender.
        MessageHandlerManager.sharedManager().sendMessage("changeTab", Collections.singletonMap("id", id), null);
    }

    /**
     * Lets the drawer's animation run, as drawing would.
     */
    private static void settle(AppViewActivity screen) {
        // 20 steps of 50 ms advance the clock one second in all, and computeScroll after each step
        // lets the drawer move to match.
        for ( int i = 0; i < 20; i++ ) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            screen.drawerLayout.computeScroll();
        }
    }

    private static void turnToLandscape(AppViewActivity screen) {
        // The current configuration is copied with only the orientation changed and handed
        // straight to onConfigurationChanged, without recreating the activity.
        android.content.res.Configuration landscape = new android.content.res.Configuration(screen.getResources().getConfiguration());
        landscape.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        screen.onConfigurationChanged(landscape);
    }

    @Test
    public void changeTabShowsEachKindOfTab() throws Exception {
        AppViewActivity screen = App.start(App.launch());
        changeTab("kiosk");
        // kiosk loads its page from files/apps, and its banner shows in a further web view inside
        // webAppView.
        assertTrue(url(screen.webAppView).endsWith("/files/apps/kiosk.html"));
        assertTrue(App.seen(screen.webAppView).contains("http://localhost:8765/files/banner.html"));

        changeTab("more");
        assertEquals("http://localhost:8765/files/more.html", url(screen.webAppView));
        assertTrue(App.seen(screen.webAppView).contains("Back"));

        changeTab("help");
        // help is the more page with #help, and it shows without the Back label that more has.
        assertEquals("http://localhost:8765/files/more.html#help", url(screen.webAppView));
        assertFalse(App.seen(screen.webAppView).contains("Back"));

        // An unknown id leaves the tab as it was, still help.
        changeTab("nowhere");
        assertEquals("help", screen.currentTab);
        MessageHandlerManager.sharedManager().sendMessage("changeMainTab", null, null);
        assertEquals("home", screen.currentTab);
        assertEquals("http://localhost:8765/files/home.html", url(screen.webAppView));
    }

    @Test
    public void webAppMessagesReachTheScreen() throws Exception {
        AppViewActivity screen = App.start(App.launch());
        // The menu's web view exposes the bridge under the name app, and sendMessage takes its
        // parameter as a JSON string.
        WebAppView.Bridge bridge = (WebAppView.Bridge) shadowOf(screen.menu.web).getJavascriptInterface("app");
        bridge.sendMessage("changeTab", "{\"id\":\"kiosk\"}");
        // The tab changes only once the main looper runs, hence the wait instead of a direct
        // check.
        App.idleUntil( () -> "kiosk".equals(screen.currentTab) );

        bridge.sendMessage("showMenu", null);
        settle(screen);
        assertTrue(screen.drawerLayout.isDrawerOpen(Gravity.START));
        bridge.sendMessage("hideMenu", null);
        settle(screen);
        // isDrawerVisible being false means the drawer is fully closed, not merely sliding out.
        assertFalse(screen.drawerLayout.isDrawerVisible(Gravity.START));
    }

    @Test
    public void backClosesTheOverlayThenWalksHistoryThenReturnsToTheStartTab() throws Exception {
        AppViewActivity screen = App.start(App.launch());
        // The overlay shows at start, and the first back hides it before anything else happens.
        assertTrue(App.seen(screen.contentView).contains("http://localhost:8765/files/overlay.html"));
        screen.onBackPressed();
        assertFalse(App.seen(screen.contentView).contains("http://localhost:8765/files/overlay.html"));

        changeTab("more");
        // With history available, back steps the web view back once instead of changing the tab.
        shadowOf(screen.webAppView.web).setCanGoBack(true);
        screen.onBackPressed();
        assertEquals(1, shadowOf(screen.webAppView.web).getGoBackInvocations());
        shadowOf(screen.webAppView.web).setCanGoBack(false);
        // With no history off the start tab, back returns to home, and back on home finishes the
        // activity.
        screen.onBackPressed();
        assertEquals("home", screen.currentTab);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void analyticsReportOnlyWhenGa4Android() throws Exception {
        Field analytics = AppEvents.class.getDeclaredField("analytics");
        analytics.setAccessible(true);
        // Cleared so the AppViewActivity built next decides afresh, from ga4_android, whether to
        // report.
        analytics.set(AppEvents.getSharedInstance(), null);
        Intent next = App.next(App.main(App.launch()));
        // Set after MainActivity has loaded the configuration but before AppViewActivity is built,
        // which is when the flag is read.
        Configuration.shared.configuration.put("ga4_android", "false");
        ShadowLog.clear();
        App.build(AppViewActivity.class, next);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());

        Configuration.shared.configuration.put("ga4_android", "true");
        App.build(AppViewActivity.class, next);
        AppEvents.getSharedInstance().screenView("reader", "ed1");
        AppEvents.getSharedInstance().sendPrevious();
        AppEvents.getSharedInstance().sendPrevious();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // Two sendPrevious calls still give three entries in all, with the first and the last both
        // for home.
        assertEquals(3, logs.size());
        assertTrue(logs.get(0).msg.contains("screen_name=home"));
        assertTrue(logs.get(2).msg.contains("screen_name=home"));
    }

    @Test
    public void startPurgesOldEditionsOnly() throws Exception {
        Intent next = App.next(App.main(App.launch()));
        File folder = DownloadManager.getInstance().folder();
        File old = new File(folder, "old"), recent = new File(folder, "recent"), data = new File(folder, "data");
        Files.write(old.toPath(), "%PDF-1.4".getBytes());
        Files.write(recent.toPath(), "%PDF-1.4".getBytes());
        Files.write(data.toPath(), "{}".getBytes());
        // One day past the retention span, in milliseconds; if RETENTION_DAYS were 30, this is 31
        // × 86,400,000 ms back. 24L makes the product a long before it can overflow.
        long longAgo = System.currentTimeMillis() - (manageEditions.RETENTION_DAYS + 1) * 24L * 3600 * 1000;
        old.setLastModified(longAgo);
        data.setLastModified(longAgo);

        App.build(AppViewActivity.class, next);
        assertFalse(old.exists());
        // old and data are equally old, and only the one starting with a PDF header is removed.
        assertTrue(recent.exists() && data.exists());
    }

    @Test
    public void phoneLocksPortrait() throws Exception {
        AppViewActivity screen = App.start(App.launch());
        turnToLandscape(screen);
        // On the default phone-sized screen, turning to landscape is answered by locking portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletSendsOrientationChange() throws Exception {
        AppViewActivity screen = App.start(App.launch());
        Object[] sent = new Object[1];
        // Registered after start, so this listener survives until the next App.main clears the
        // map.
        MessageHandlerManager.sharedManager().listenToMessage("orientationChange", (sender, name, param) -> sent[0] = param);
        // Starting from 1 makes the landscape configuration a change, and 2, the
        // ORIENTATION_LANDSCAPE value, is expected in the message.
        AppViewActivity.orientation = 1;
        turnToLandscape(screen);
        assertEquals(2, sent[0]);
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
    }
}
