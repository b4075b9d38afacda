/*
 * Tests app start. It checks the default start tab and menu, and starting offline from what an
 * earlier online start stored. Offline is made by removing the active network from the
 * ConnectivityManager shadow, the value NetworkChangeReceiver.refreshConnection reads.
 */
package com.dravato.vnp2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import backend.Backend;
import manage.downloadmanager.DownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what refreshConnection treats as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    @Test
    public void startShowsTheStartTabAndTheMenu() throws Exception {
        AppViewActivity screen = App.start(App.launch());
        assertEquals("home", screen.currentTab);
        assertEquals("http://localhost:8765/files/home.html", shadowOf(screen.webAppView.web).getLastLoadedUrl());
        assertTrue(shadowOf(screen.menu.web).getLastLoadedUrl().endsWith("/files/apps/menu.html"));
    }

    @Test
    public void offlineStartUsesStoredRoutingConfigurationAndResources() throws Exception {
        // The first start, online, stores what the offline start then reads.
        App.start(App.launch());
        goOffline();
        Backend.requests.clear();

        Intent next = App.next(App.main(App.launch()));
        // The whole second start, up to its next activity, makes no request at all.
        assertTrue(Backend.requests.isEmpty());
        AppViewActivity screen = App.build(AppViewActivity.class, next);
        assertEquals("http://localhost:8765/files/home.html", shadowOf(screen.webAppView.web).getLastLoadedUrl());
        assertTrue(shadowOf(screen.menu.web).getLastLoadedUrl().endsWith("/files/apps/menu.html"));
    }

    @Test
    public void offlineStartWithACachedConfigurationOfTheWrongShapeShowsTheOfflineNotice() throws Exception {
        App.start(App.launch());
        String url = Configuration.shared.url("configuration");
        // Written under the name DownloadManager derives from the configuration URL, with tabs as
        // a string, so the offline start reads a cached copy of the wrong shape.
        Files.write(new File(DownloadManager.getInstance().folder(), UUID.nameUUIDFromBytes(url.getBytes()).toString()).toPath(), "{\"tabs\": \"home\"}".getBytes());
        goOffline();

        MainActivity main = App.main(App.launch());
        App.idleUntil( () -> App.seen(main.getWindow().getDecorView()).contains(Configuration.shared.i18n("error.offline")) );
        // start_tab reads as empty, so nothing from the malformed file was taken up.
        assertEquals("", Configuration.shared.get("start_tab"));
    }
}
