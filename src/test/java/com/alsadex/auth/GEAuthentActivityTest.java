/*
 * Drives the login screen under Robolectric against a local SignInServer that is started before
 * each test and stopped after it. The screen opens with a wrong password hint and is signed in to
 * show the refusal. It is then signed in again with the right password to show that it finishes
 * and stores the server's token for the event.
 */
package com.alsadex.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.SignInServer;

/**
 * Also the app's start: it opens the login screen against the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GEAuthentActivityTest {

    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private SignInServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
     * time so runnables posted by runOnUiThread get to run. It returns on timeout without failing,
     * and the next assertion fails instead.
     */
    private static void waitUntil(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void signsTheLeadsAccountInAndStaysOpenOnARefusal() throws Exception {
        // The intent that LeadsAuthHelper builds from the authenticator's.
        Intent intent = new Intent(app, GEAuthentActivity.class).setAction("com.alsadex.viscom.auth.LOGIN")
                .putExtra("key_event_id", 42L)
                .putExtra("extra_auth_hintlogin", "ann")
                .putExtra("extra_auth_hintpassword", "wrong");
        Activity activity = Robolectric.buildActivity(GEAuthentActivity.class, intent).setup().get();
        EditText login = activity.findViewById(R.id.login);
        EditText password = activity.findViewById(R.id.password);
        assertEquals("ann", login.getText().toString());

        activity.findViewById(R.id.sign_in).performClick();
        waitUntil(() -> password.getError() != null);
        assertEquals(activity.getString(R.string.error_sign_in), password.getError().toString());
        assertFalse(activity.isFinishing());
        // A refusal stores no account for event 42.
        assertNull(LeadsAuthHelper.getCurrentAccountOrNull(app, 42));

        password.setText("secret");
        activity.findViewById(R.id.sign_in).performClick();
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The token LeadsAuthHelper returns for event 42 is the one the server issued for that
        // login.
        assertEquals(server.accessTokens.get("ann"), LeadsAuthHelper.getAuthTokenOrNull(app, 42));
    }
}
