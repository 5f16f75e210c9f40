/*
 * Checks ProfileAuthHelper against Robolectric's AccountManager, the app's preferences and the
 * event databases. Setting an account stores its password and refresh token on the account and
 * both tokens under the event's preference keys. getOrCreateAccount reports a stored match, or
 * else starts SignInUpService for the app's current event. Invalidating the token wipes the
 * current event's profile rows and tokens.
 */
package com.alsadex.auth;

import static com.alsadex.TestSupport.ACCOUNT_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alsadex.Application;
import com.alsadex.TestSupport;
import com.alsadex.dao.DaoSession;
import com.alsadex.models.LnsEntity;
import com.alsadex.models.LnsField;
import com.alsadex.services.SignInUpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileAuthHelperTest {

    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private final AccountManager accountManager = AccountManager.get(app);

    private String preference(final String format, final long eventId) {
        // Reads an event's formatted preference key, or null when it is absent.
        return app.getPreferences().getString(String.format(format, eventId), null);
    }

    @Test
    public void setCurrentAccountKeepsTheRefreshTokenAndTheEventTokens() {
        ProfileAuthHelper.setCurrentAccount(app, "ann", "secret", "token", "refresh", 42);

        Account account = ProfileAuthHelper.getCurrentAccountOrNull(app, 42);
        assertEquals(new Account("ann", ACCOUNT_TYPE), account);
        // The refresh token is kept on the account as user data, not only in the preferences.
        assertEquals("refresh", accountManager.getUserData(account, ProfileAuthHelper.KEY_REFRESH_TOKEN));
        assertEquals("token", preference(Application.PREFERENCE_ACCESS_TOKEN, 42));
        assertEquals("refresh", preference(Application.PREFERENCE_REFRESH_TOKEN, 42));
        ProfileAuthHelper.deleteAccount(42);
        assertNull(ProfileAuthHelper.getCurrentAccountOrNull(app, 42));

        // Signing in again to the existing account replaces its password and refresh token.
        ProfileAuthHelper.setCurrentAccount(app, "ann", "new", "token2", "refresh2", 42);
        // The old Account object still matches, since accounts compare by name and type.
        assertEquals("new", accountManager.getPassword(account));
        assertEquals("refresh2", accountManager.getUserData(account, ProfileAuthHelper.KEY_REFRESH_TOKEN));
    }

    @Test
    public void getOrCreateAccountReportsAStoredMatchElseStartsTheSignInForTheCurrentEvent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        ProfileAuthHelper.Callbacks callbacks = TestSupport.recorder(ProfileAuthHelper.Callbacks.class, calls);
        // With an authenticator registered, the add answers with an intent instead of failing.
        shadowOf(accountManager).addAuthenticator(ACCOUNT_TYPE);
        // The current event is 7 while the options name 42, which shows which id the service
        // receives.
        app.setEventId(7);

        // The authenticator answers the add with an intent: no callback.
        ProfileAuthHelper.getOrCreateAccount(activity, new AuthOptions(42, "ann", null), callbacks, "ann", "secret", "c", "l");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SignInUpService.class.getName(), service.getComponent().getClassName());
        // The service gets the app's current event, not the options' event id.
        assertEquals(7, service.getLongExtra(SignInUpService.EXTRA_EVENT_ID, 0));
        assertEquals("ann", service.getStringExtra(SignInUpService.EXTRA_LOGIN));
        assertEquals("secret", service.getStringExtra(SignInUpService.EXTRA_PASSWORD));

        ProfileAuthHelper.setCurrentAccount(app, "ann", "secret", "token", "refresh", 42);
        ProfileAuthHelper.getOrCreateAccount(activity, new AuthOptions(42, "ann", null), callbacks, "ann", "secret", "c", "l");
        assertEquals(Arrays.asList("onGetOrCreateAccountSuccess"), calls);
        // getNextStartedService consumed the earlier intent, so null here means no second sign-in
        // was started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void invalidateTokenWipesTheCurrentEventsProfileAndTokens() {
        app.setEventId(7);
        ProfileAuthHelper.setCurrentAccount(app, "ann", "secret", "token", "refresh", 7);
        DaoSession session = app.getCurrentDaoSession();
        // Constructor arguments follow the schema: id, name, startDate, ismyprofile, structure_id,
        // idModule; only this first entity is a profile.
        session.getLnsEntityDao().insert(new LnsEntity("me", "Ann", null, true, null, null));
        session.getLnsEntityDao().insert(new LnsEntity("other", "Bob", null, false, null, null));
        // A null id lets the database assign one.
        session.getLnsFieldDao().insert(new LnsField(null, "me", null, "x", null, null, null));

        ProfileAuthHelper.invalidateToken(app, "token");
        assertNull(ProfileAuthHelper.getAuthTokenOrNull(app, 7));
        assertNull(session.getLnsEntityDao().load("me"));
        // The non-profile entity survives.
        assertNotNull(session.getLnsEntityDao().load("other"));
        // The profile's field is gone too.
        assertEquals(0, session.getLnsFieldDao().count());
        assertNull(preference(Application.PREFERENCE_ACCESS_TOKEN, 7));
        assertNull(preference(Application.PREFERENCE_REFRESH_TOKEN, 7));
    }
}
