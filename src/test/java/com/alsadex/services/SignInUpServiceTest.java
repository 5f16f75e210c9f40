/*
 * Runs the profile sign-in from ProfileAuthHelper through SignInUpService against a local sign-in
 * server, then checks what is stored for event 7. Each test starts its own server first and stops
 * it afterwards. signIn gives the helper the login "ann" with a password, takes the service intent
 * the helper started and runs the service on it. The tests expect "secret" to be accepted and
 * "wrong" to be refused.
 */
package com.alsadex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alsadex.Application;
import com.alsadex.TestSupport;
import com.alsadex.auth.AuthOptions;
import com.alsadex.auth.ProfileAuthHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import stubs.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInUpServiceTest {

    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private SignInServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer(app);
        // Event 7 matches the AuthOptions and every lookup below.
        app.setEventId(7);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the sign-in as the app does, and runs the service with the intent it was started with. */
    private void signIn(final String password) {
        ProfileAuthHelper.getOrCreateAccount(Robolectric.buildActivity(android.app.Activity.class).setup().get(),
                new AuthOptions(7, null, null), TestSupport.recorder(ProfileAuthHelper.Callbacks.class, new ArrayList<>()),
                "ann", password, "connector", "link");
        // The helper only starts the service. Its intent comes from Robolectric's record of
        // started services, and calling onHandleIntent directly finishes the work before the
        // asserts run.
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(SignInUpService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void storesTheProfileAccountOnASuccessfulSignIn() {
        signIn("secret");
        assertNotNull(ProfileAuthHelper.getCurrentAccountOrNull(app, 7));
        // The stored token must be the one the server last issued to ann.
        assertEquals(server.accessTokens.get("ann"), ProfileAuthHelper.getAuthTokenOrNull(app, 7));
    }

    @Test
    public void storesNothingOnARefusal() {
        signIn("wrong");
        assertNull(ProfileAuthHelper.getCurrentAccountOrNull(app, 7));
        // Also reads the raw access-token preference for event 7, so nothing was written under
        // that key.
        assertNull(app.getPreferences().getString(String.format(Application.PREFERENCE_ACCESS_TOKEN, 7), null));
    }
}
