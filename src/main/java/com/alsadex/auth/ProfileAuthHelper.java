/*
 * Tracks the current profile account for each event in the app preferences, using the same account
 * type as the leads helper but auth token type "full". It also copies the access and refresh
 * tokens into the Application object. When no stored account matches, getOrCreateAccount starts
 * the sign-in service with the given credentials and also asks AccountManager to add an account.
 * setCurrentAccount writes the account, its refresh token as user data, the cached token and the
 * stored name. invalidateToken clears the cached token, the stored profile data and the tokens
 * held by Application.
 */
package com.alsadex.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.alsadex.Application;
import com.alsadex.providers.moduleproviders.ProfileModuleProvider;
import com.alsadex.services.SignInUpService;
import com.alsadex.utils.CollectionsUtils;
import com.alsadex.utils.Preconditions;

import hugo.weaving.DebugLog;

import java.io.IOException;

import timber.log.Timber;

public class ProfileAuthHelper {

    /**
     * Filled with the event id, so event 7 uses "preferences_profile_account_name_7", a key
     * separate from the leads key.
     */
    public static final String PREFERENCE_ACCOUNT_NAME = "preferences_profile_account_name_%d";
    /**
     * User-data key on the account under which setCurrentAccount keeps the refresh token.
     */
    public static final String KEY_REFRESH_TOKEN = "key_profile_refresh_token";

    public static final int REQUEST_CODE_CREATE_ACCOUNT = 100;

    /**
     * Returns the account whose name equals the one stored for the event, or null when no name is
     * stored or no account of the type has it.
     */
    public static Account getCurrentAccountOrNull(final Context context, final long eventId) {
        String currentAccountName = Application.getInstance().getPreferences()
                .getString(String.format(PREFERENCE_ACCOUNT_NAME, eventId), null);
        if (!TextUtils.isEmpty(currentAccountName)) {
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccountsByType("com.alsadex.viscom.auth");
            if (!CollectionsUtils.isEmpty(accounts)) {
                for (Account acc : accounts) {
                    if (currentAccountName.equals(acc.name)) {
                        return acc;
                    }
                }
            } else {
                // The stored name is cleared only when no account of the type exists; a name
                // matching none of several accounts is kept.
                Application.getInstance().getPreferences().edit()
                        .putString(String.format(PREFERENCE_ACCOUNT_NAME, eventId), null).apply();
            }
        }
        return null;
    }

    public static void getOrCreateAccount(final Activity activity, final AuthOptions authOptions, final Callbacks callbacks,
                                          final String login, final String password, final String connectorId, final String linkId
    ) {
        getOrCreateAccount(activity, activity, authOptions, callbacks, login, password, connectorId, linkId);
    }

    /**
     * The loop does not return on a match, so success is reported for every account with the
     * stored name, and the flag keeps the sign-in and creation steps from running.
     */
    public static void getOrCreateAccount(final Object activityLauncher, final Context context, final AuthOptions authOptions, final Callbacks callbacks,
                                          final String login, final String password, final String connectorId, final String linkId
    ) {
        Preconditions.checkNotNull(callbacks);
        boolean tokenAvailable = false;
        String currentAccountName = Application.getInstance().getPreferences()
                .getString(String.format(PREFERENCE_ACCOUNT_NAME, authOptions.getEventId()), null);
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.alsadex.viscom.auth");
        if (!TextUtils.isEmpty(currentAccountName)) {
            if (!CollectionsUtils.isEmpty(accounts)) {
                for (Account acc : accounts) {
                    if (currentAccountName.equals(acc.name)) {
                        callbacks.onGetOrCreateAccountSuccess(acc);
                        tokenAvailable = true;
                    }
                }
            }
        }
        if (!tokenAvailable) {
            // Sign-in uses the event id held by Application, not the one in authOptions, and
            // starts before the addAccount request below.
            SignInUpService.startSignInProfileService(Application.getInstance()
                            .getApplicationContext(),
                    Application.getInstance().getEventId(),
                    login,
                    password,
                    connectorId,
                    linkId);
            createAccount(activityLauncher, context, authOptions, callbacks);
        }
    }

    @DebugLog
    public static String getAuthTokenOrNull(final Context context, final long eventId) {
        String authToken = null;
        Account account = getCurrentAccountOrNull(context, eventId);
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            try {
                authToken = accountManager.blockingGetAuthToken(account, "full", true);
            } catch (OperationCanceledException e) {
                Timber.w(e, "lel");
            } catch (IOException e) {
                Timber.w(e, "lel");
            } catch (AuthenticatorException e) {
                // An authenticator failure removes the stored name and the account, so the next
                // getOrCreateAccount signs in and creates one again.
                deleteAccount(eventId);
                accountManager.removeAccount(account, null, null);
                Timber.w(e, "lel");
            }
        }
        return authToken;
    }


    public static void invalidateToken(final Context context, final String authToken) {
        AccountManager accountManager = AccountManager.get(context);
        accountManager.invalidateAuthToken("com.alsadex.viscom.auth", authToken);
        // Deletes the stored profile data and the Application tokens for Application's current
        // event id, which may differ from the event the token belonged to.
        ProfileModuleProvider.getInstance(Application.getInstance().getEventId()).deleteProfileInformationInDatabase();
        Application.getInstance().setAccessToken(Application.getInstance().getEventId(), null);
        Application.getInstance().setRefreshToken(Application.getInstance().getEventId(), null);
    }

    private static void createAccount(final Object activityLauncher, final Context context, final AuthOptions authOptions, final Callbacks callbacks
    ) {
        // Requires a support Fragment or an Activity launcher and passes the event id and the
        // login and password hints to the authenticator as addAccount options.
        Preconditions.checkArgument(activityLauncher instanceof Fragment || activityLauncher instanceof Activity);
        Bundle options = new Bundle();
        options.putLong("key_event_id", authOptions.getEventId());
        options.putString("extra_auth_hintlogin", authOptions.getHintLogin());
        options.putString("extra_auth_hintpassword", authOptions.getHintPassword());

        AccountManager accountManager = AccountManager.get(context);
        assert accountManager != null;
        accountManager.addAccount("com.alsadex.viscom.auth", "full", null, options
                , null
                , new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(final AccountManagerFuture<Bundle> future) {
                        if (future.isCancelled()) {
                            callbacks.onGetOrCreateAccountCancelled();
                        } else {
                            try {
                                Bundle bundle = future.getResult();
                                Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                                // Only a result without an intent triggers a callback; when the
                                // authenticator returns an intent, no Callbacks method is called
                                // and no activity is started.
                                if (intent == null) {
                                    String name = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                                    String type = bundle.getString(AccountManager.KEY_ACCOUNT_TYPE);
                                    callbacks.onGetOrCreateAccountSuccess(new Account(name, type));
                                }
                            } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                                // getResult throws these for cancellation, I/O failure or an
                                // authenticator error, and all three become one error callback.
                                callbacks.onGetOrCreateAccountError();
                            }
                        }
                    }
                }
                , null);
    }


    public static void setCurrentAccount(final Context context, final String username, final String password, final String token,
                                         final String refreshToken,
                                         final long eventId) {
        //create account

        Bundle userdata = new Bundle();
        // The user-data bundle is applied only when addAccountExplicitly creates the account, so
        // the existing-account branch sets the refresh token separately.
        userdata.putString(KEY_REFRESH_TOKEN, refreshToken);

        Account acc = new Account(username, "com.alsadex.viscom.auth");
        if (!AccountManager.get(context).addAccountExplicitly(acc, password, userdata)) {
            // The account exists already: keep the new credentials on it.
            AccountManager.get(context).setPassword(acc, password);
            AccountManager.get(context).setUserData(acc, KEY_REFRESH_TOKEN, refreshToken);
        }
        // Uses the same "full" type that getAuthTokenOrNull requests, so that call can return this
        // cached token.
        AccountManager.get(context).setAuthToken(acc, "full", token);

        Application.getInstance().getPreferences().edit().putString(String.format(PREFERENCE_ACCOUNT_NAME, eventId), username).apply();
        // Application keeps the same tokens per event; invalidateToken later sets them to null.
        Application.getInstance().setAccessToken(eventId, token);
        Application.getInstance().setRefreshToken(eventId, refreshToken);
    }

    /**
     * Removes only the stored name; the account stays, but getCurrentAccountOrNull returns null
     * for this event afterwards.
     */
    public static void deleteAccount(final long eventID) {
        Application.getInstance().getPreferences().edit().remove(String.format(PREFERENCE_ACCOUNT_NAME, eventID)).apply();
    }

    /**
     * Receives the outcome of getOrCreateAccount: success with the matched or created account,
     * cancellation, or an error from addAccount.
     */
    public interface Callbacks {
        void onGetOrCreateAccountSuccess(final Account account);

        void onGetOrCreateAccountCancelled();

        void onGetOrCreateAccountError();
    }
}
