/*
 * Checks LeadsAuthHelper's account bookkeeping through Robolectric's AccountManager and the app's
 * preferences. The current account is tied to an event id. A stored name that points at no account
 * is dropped only once no account of the type is left. getOrCreateAccount answers from a stored
 * match or reports a failed add. The cached auth token lasts until it is invalidated.
 */
package com.alsadex.auth;

import static com.alsadex.TestSupport.ACCOUNT_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Looper;

import com.alsadex.Application;
import com.alsadex.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LeadsAuthHelperTest {

    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private final AccountManager accountManager = AccountManager.get(app);

    @Test
    public void currentAccountIsTheOneSetForTheEventUntilDeleted() {
        LeadsAuthHelper.setCurrentAccount(app, "ann", "secret", "token", "refresh", 42);

        assertEquals(new Account("ann", ACCOUNT_TYPE), LeadsAuthHelper.getCurrentAccountOrNull(app, 42));
        assertEquals("secret", accountManager.getPassword(new Account("ann", ACCOUNT_TYPE)));
        // Accounts are kept per event, so event 43 sees none.
        assertNull(LeadsAuthHelper.getCurrentAccountOrNull(app, 43));
        LeadsAuthHelper.deleteAccount(42);
        assertNull(LeadsAuthHelper.getCurrentAccountOrNull(app, 42));
        // After deletion the same name can be set again, and the new password replaces the old
        // one.
        LeadsAuthHelper.setCurrentAccount(app, "ann", "new", "token2", "refresh2", 42);
        assertEquals("new", accountManager.getPassword(new Account("ann", ACCOUNT_TYPE)));
    }

    @Test
    public void storedNameIsClearedOnlyWhenNoAccountOfTheTypeExists() {
        String key = String.format(LeadsAuthHelper.PREFERENCE_LEADS_ACCOUNT_NAME, 42);
        // Stores a name for event 42 with no account behind it.
        app.getPreferences().edit().putString(key, "gone").apply();
        LeadsAuthHelper.setCurrentAccount(app, "bob", "secret", "token", "refresh", 43);

        assertNull(LeadsAuthHelper.getCurrentAccountOrNull(app, 42));
        // While another account of the type exists, the stale name is kept.
        assertEquals("gone", app.getPreferences().getString(key, null));
        accountManager.removeAccountExplicitly(new Account("bob", ACCOUNT_TYPE));
        assertNull(LeadsAuthHelper.getCurrentAccountOrNull(app, 42));
        // Once no account of the type is left, the lookup clears the stored name.
        assertNull(app.getPreferences().getString(key, null));
    }

    @Test
    public void getOrCreateAccountReportsAStoredMatchAtOnceAndAFailedAddAsError() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        LeadsAuthHelper.Callbacks callbacks = TestSupport.recorder(LeadsAuthHelper.Callbacks.class, calls);

        // No authenticator of the type is registered, so the add fails.
        LeadsAuthHelper.getOrCreateAccount(activity, new AuthOptions(42, "ann", null), callbacks);
        // The failure arrives as a posted callback, so the looper must run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onGetOrCreateAccountError"), calls);

        calls.clear();
        LeadsAuthHelper.setCurrentAccount(app, "ann", "secret", "token", "refresh", 42);
        LeadsAuthHelper.getOrCreateAccount(activity, new AuthOptions(42, "ann", null), callbacks);
        // A stored match is reported at once, with no looper idle needed.
        assertEquals(Arrays.asList("onGetOrCreateAccountSuccess"), calls);
    }

    @Test
    public void authTokenIsTheCachedOneUntilInvalidated() {
        assertNull(LeadsAuthHelper.getAuthTokenOrNull(app, 42));
        LeadsAuthHelper.setCurrentAccount(app, "ann", "secret", "token", "refresh", 42);

        assertEquals("token", LeadsAuthHelper.getAuthTokenOrNull(app, 42));
        LeadsAuthHelper.invalidateToken(app, "token");
        // Invalidating the token drops it, so the lookup returns null again.
        assertNull(LeadsAuthHelper.getAuthTokenOrNull(app, 42));
    }
}
