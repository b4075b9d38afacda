/*
 * Tests push handling. MyFirebaseMessagingService is built as a plain Robolectric service and
 * called directly, without any delivery from Firebase. Token uploads are found among
 * Backend.requests by their path, and the effect of each message is read from the
 * NotificationManager shadow and from the intents the screen starts when it resumes.
 */
package com.dravato.vnp2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.stream.Collectors;

import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own service.
     */
    private final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).get();

    private List<Backend.Request> pushes() {
        return Backend.requests.stream().filter( r -> r.path.equals("/apps/42/push") ).collect(Collectors.toList());
    }

    @Before
    public void allowNotifications() {
        // Without this grant, the notification count checked below could not rise.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void storedTokenIsPostedOnce() throws Exception {
        Intent next = App.next(App.main(App.launch()));
        // The token arrives before AppViewActivity exists, and building the screen is what posts
        // it; the earlier requests are cleared so only that post counts.
        service.onNewToken("token-1");
        Backend.requests.clear();

        AppViewActivity screen = App.build(AppViewActivity.class, next);
        App.idleUntil( () -> pushes().size() == 1 );
        screen.sendPushToken();
        // 300 ms gives a second post time to arrive, and the count stays at one.
        Thread.sleep(300);
        assertEquals(1, pushes().size());
        assertEquals("POST", pushes().get(0).method);
        // The token is sent as a form-encoded body.
        assertEquals("token=token-1", pushes().get(0).body);
        assertEquals("42", pushes().get(0).headers.getFirst("app_id"));
    }

    private RemoteMessage message(String type, String link) {
        // The service reads only the data fields type and link.
        return new RemoteMessage.Builder("app").addData("type", type).addData("link", link).build();
    }

    @Test
    public void notificationActionsOpenOnResumeOnce() throws Exception {
        ActivityController<AppViewActivity> screen = Robolectric.buildActivity(AppViewActivity.class, App.next(App.main(App.launch()))).setup();
        String link = "http://localhost:8765/files/more.html";

        service.onMessageReceived(message("locale", link));
        // A locale message posts one notification but opens nothing until the screen resumes.
        assertEquals(1, shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        screen.pause().resume();
        Intent opened = App.next(screen.get());
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(link, opened.getStringExtra("url"));
        // The link opens in WebViewActivity, which shows both the page and a Close button.
        assertTrue(App.seen(App.build(WebViewActivity.class, opened).getWindow().getDecorView()).containsAll(List.of(link, "Close")));

        service.onMessageReceived(message("browser", link));
        screen.pause().resume();
        opened = App.next(screen.get());
        // A browser message instead opens the link through ACTION_VIEW, with the link as the
        // intent's data.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(link, opened.getDataString());

        // A third resume with no new message starts nothing, so each message acts once.
        screen.pause().resume();
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }
}
