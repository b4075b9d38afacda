/*
 * Tests API and Configuration against Backend at localhost:8765, starting each test from a freshly
 * started AppViewActivity. call issues one engineCall and waits until the delegate has filled
 * answer. The headers and paths the server received are read back from Backend.requests.
 */
package com.dravato.vnp2;

import static org.junit.Assert.*;

import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;
import manage.Utility;
import manage.Versioning;
import manage.server.API;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * API and Configuration through the manage.* framework, against the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {
    private AppViewActivity screen;
    /**
     * Holds command, tag and map. cmd is written last, so a non-null answer[0] means the other two
     * are already in place.
     */
    private final Object[] answer = new Object[3];
    private final API.APIInterface delegate = (cmd, tag, map) -> {
        answer[1] = tag;
        answer[2] = map;
        answer[0] = cmd;
    };

    @Before
    public void start() throws Exception {
        screen = App.start(App.launch());
    }

    private void call(String url, HashMap<String, String> args) throws Exception {
        // Cleared first so the wait cannot pass on the previous call's answer.
        answer[0] = null;
        API.getSharedInstance().engineCall(url, delegate, "tag", args);
        App.idleUntil( () -> answer[0] != null );
    }

    @Test
    public void engineCallAddsTheQueryAndParsesLeniently() throws Exception {
        HashMap<String, String> args = new HashMap<>();
        args.put("bundle", "com.dravato.vnp2");
        String registry = "http://localhost:8765/registry/com.dravato.vnp2.json";
        call(registry, args);
        // The arguments become a query string, and the delegate's cmd is the full URL with it,
        // here registry plus ?bundle=com.dravato.vnp2.
        assertEquals(registry + "?bundle=com.dravato.vnp2", answer[0]);
        assertEquals("tag", answer[1]);
        // The parsed map gives applicationRepoId back as the string "42".
        assertEquals("42", ((Map) answer[2]).get("applicationRepoId"));
    }

    @Test
    public void failedConfigurationDropsTheCallAndOpensTheLandingPage() throws Exception {
        String host = Configuration.shared.host;
        // A host with /missing appended makes the configuration load fail.
        Configuration.shared.host = host + "/missing";
        Configuration.shared.loadConfiguration( configuration -> answer[0] = configuration );
        Intent landing = App.next(Utility.mainActivity);
        // The host is put back before any assertion, so a failing check does not leave the broken
        // host for later tests.
        Configuration.shared.host = host;

        assertEquals(WebViewActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals("http://localhost:8765/files/landing.html", landing.getStringExtra("url"));
        assertTrue(landing.getBooleanExtra("nativeApp", false) && landing.getBooleanExtra("hideClose", false));
        assertTrue(Utility.mainActivity.isFinishing());
        // The callback given to loadConfiguration never ran.
        assertNull(answer[0]);
        List<String> seen = App.seen(App.build(WebViewActivity.class, landing).getWindow().getDecorView());
        // The hideClose extra means no Close label appears on the landing page.
        assertTrue(seen.contains("http://localhost:8765/files/landing.html") && !seen.contains("Close"));
    }

    @Test
    public void removeRequestStopsThePendingCallback() throws Exception {
        API.getSharedInstance().engineCall(Configuration.shared.url("favorites"), delegate, "tag");
        // The callback is removed right after the call is issued, before any answer can come back.
        API.getSharedInstance().removeRequest(delegate);
        // Waiting until the server has seen the favorites request proves the call was really sent.
        // The 300 ms that follow give its response time to return, so a null answer means the
        // callback was dropped.
        App.idleUntil( () -> Backend.requests.stream().anyMatch( r -> r.path.endsWith("/favorites.json") ) );
        Thread.sleep(300);
        App.idleUntil( () -> true );
        assertNull(answer[0]);
    }

    @Test
    public void loginTokenIsSentOnlyWhileStored() throws Exception {
        Versioning.getInstance().setValue("login_token", "secret");
        // Headers are rebuilt from stored values only on refreshHeaders, so each change to
        // login_token is followed by a refresh.
        Configuration.shared.refreshHeaders();
        Backend.requests.clear();
        call(Configuration.shared.url("language"), null);
        // Requests were cleared just before, so entry 0 is the language call; app_id 42 goes along
        // with the token.
        assertEquals("secret", Backend.requests.get(0).headers.getFirst("login-token"));
        assertEquals("42", Backend.requests.get(0).headers.getFirst("app_id"));

        // Storing null removes the token, and after the refresh the login-token header is absent.
        Versioning.getInstance().setValue("login_token", null);
        Configuration.shared.refreshHeaders();
        Backend.requests.clear();
        call(Configuration.shared.url("language"), null);
        assertNull(Backend.requests.get(0).headers.getFirst("login-token"));
    }
}
