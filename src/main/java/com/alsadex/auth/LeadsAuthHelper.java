/*
 * Keeps track of which account of the app's account type is the current leads account for each
 * event, and gets its "leads_full" auth token through the Android AccountManager. The account name
 * is stored in the app preferences under a per-event key. getOrCreateAccount reports a stored,
 * still-existing account through Callbacks; otherwise it asks AccountManager to add one, and if
 * the authenticator returns an intent it starts GEAuthentActivity for a result. setCurrentAccount
 * writes the account, its cached token and the stored name, and only after that do
 * getCurrentAccountOrNull and getAuthTokenOrNull find it.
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
import com.alsadex.utils.CollectionsUtils;
import com.alsadex.utils.Preconditions;

import hugo.weaving.DebugLog;

import java.io.IOException;
import java.util.List;

import timber.log.Timber;

public class LeadsAuthHelper {

    /**
     * Filled with the event id, so event 42 uses the key "preferences_leads_account_name_42" and
     * each event has its own current account.
     */
    public static final String PREFERENCE_LEADS_ACCOUNT_NAME = "preferences_leads_account_name_%d";
    public static String ACCOUNT_NAME = "";

    public static final int REQUEST_CODE_CREATE_ACCOUNT = 100;

    /**
     * Returns the account whose name equals the one stored for the event, or null when no name is
     * stored or no account of the type has it.
     */
    public static Account getCurrentAccountOrNull(final Context context, final long eventId) {
        String currentAccountName = Application.getInstance().getPreferences()
                .getString(String.format(PREFERENCE_LEADS_ACCOUNT_NAME, eventId), null);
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
                // Clears the stored name only when no account of the type exists at all; a stored
                // name that matches none of several existing accounts stays.
                Application.getInstance().getPreferences().edit()
                        .putString(String.format(PREFERENCE_LEADS_ACCOUNT_NAME, eventId), null).apply();
            }
        }
        return null;
    }

    public static void getOrCreateAccount(final Activity activity, final AuthOptions authOptions, final Callbacks callbacks
    ) {
        getOrCreateAccount(activity, activity, authOptions, callbacks);
    }

    /**
     * On a match, success is reported at once and no account is added; otherwise activityLauncher
     * must be a support Fragment or an Activity, which createAccount checks.
     */
    public static void getOrCreateAccount(final Object activityLauncher, final Context context, final AuthOptions authOptions, final Callbacks callbacks
    ) {
        Preconditions.checkNotNull(callbacks);
        String currentAccountName = Application.getInstance().getPreferences()
                .getString(String.format(PREFERENCE_LEADS_ACCOUNT_NAME, authOptions.getEventId()), null);
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.alsadex.viscom.auth");
        if (!TextUtils.isEmpty(currentAccountName)) {
            if (!CollectionsUtils.isEmpty(accounts)) {
                for (Account acc : accounts) {
                    if (currentAccountName.equals(acc.name)) {
                        callbacks.onGetOrCreateAccountSuccess(acc);
                        return;
                    }
                }
            }
        }
        createAccount(activityLauncher, context, authOptions, callbacks);
    }

    @DebugLog
    public static String getAuthTokenOrNull(final Context context, final long eventId) {
        String authToken = null;
        Account account = getCurrentAccountOrNull(context, eventId);
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            try {
                // With notifyAuthFailure true, a sign-in the authenticator needs is shown as a
                // notification and null comes back instead of an intent.
                authToken = accountManager.blockingGetAuthToken(account, "leads_full", true);
            } catch (OperationCanceledException e) {
                Timber.w(e, "lel");
            } catch (IOException e) {
                Timber.w(e, "lel");
            } catch (AuthenticatorException e) {
                // An authenticator failure drops both the stored name and the account, so the next
                // getOrCreateAccount goes through account creation.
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
    }


    /**
     * Passes the event id and the login and password hints to the authenticator. Because no
     * activity is given to addAccount, the authenticator's intent comes back in the result bundle
     * for the callback to launch.
     */
    private static void createAccount(final Object activityLauncher, final Context context, final AuthOptions authOptions, final Callbacks callbacks
    ) {
        Preconditions.checkArgument(activityLauncher instanceof Fragment || activityLauncher instanceof Activity);

        Bundle options = new Bundle();
        options.putLong("key_event_id", authOptions.getEventId());
        options.putString("extra_auth_hintlogin", authOptions.getHintLogin());
        options.putString("extra_auth_hintpassword", authOptions.getHintPassword());

        AccountManager accountManager = AccountManager.get(context);
        assert accountManager != null;
        accountManager.addAccount("com.alsadex.viscom.auth", "leads_full", null, options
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
                                if (intent != null) {
                                    // Redirects the authenticator's intent to GEAuthentActivity,
                                    // keeping its action and extras, and starts it from the given
                                    // launcher; no callback method is called on this path.
                                    Intent intentToLaunch = new Intent(context, GEAuthentActivity.class);
                                    intentToLaunch.setAction(intent.getAction());
                                    intentToLaunch.putExtras(intent.getExtras());

                                    if (activityLauncher instanceof Fragment) {
                                        ((Fragment) activityLauncher).startActivityForResult(intentToLaunch, REQUEST_CODE_CREATE_ACCOUNT);
                                    } else if (activityLauncher instanceof Activity) {
                                        ((Activity) activityLauncher).startActivityForResult(intentToLaunch, REQUEST_CODE_CREATE_ACCOUNT);
                                    }

                                } else {
                                    // With no intent, the authenticator added the account itself,
                                    // so the name and type from the result are reported as
                                    // success.
                                    String name = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                                    String type = bundle.getString(AccountManager.KEY_ACCOUNT_TYPE);
                                    callbacks.onGetOrCreateAccountSuccess(new Account(name, type));
                                }
                            } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                                // An OperationCanceledException here is reported as an error,
                                // unlike the isCancelled branch above.
                                callbacks.onGetOrCreateAccountError();
                            }
                        }
                    }
                }
                , null);
    }


    /**
     * Adds the account with its password, or sets the password of an existing one, and caches the
     * token, so getAuthTokenOrNull returns it without asking the authenticator. Then marks the
     * account current for the event.
     */
    public static void setCurrentAccount(final Context context, final String username, final String password, final String token,
                                         final String refreshToken,
                                         final long eventId) {
        //create account

        Bundle userdata = new Bundle();

        Account acc = new Account(username, "com.alsadex.viscom.auth");
        // addAccountExplicitly returns false when an account with this name and type exists, and
        // then only its password is replaced.
        if (!AccountManager.get(context).addAccountExplicitly(acc, password, userdata)) {
            AccountManager.get(context).setPassword(acc, password);
        }
        // Uses the same "leads_full" type that getAuthTokenOrNull requests, so that request is
        // served from this token.
        AccountManager.get(context).setAuthToken(acc, "leads_full", token);

        Application.getInstance().getPreferences().edit().putString(String.format(PREFERENCE_LEADS_ACCOUNT_NAME, eventId), username).apply();
    }

    /**
     * Removes only the stored name; the account itself stays in AccountManager.
     */
    public static void deleteAccount(final long eventID) {
        Application.getInstance().getPreferences().edit().remove(String.format(PREFERENCE_LEADS_ACCOUNT_NAME, eventID)).apply();
    }

    private static void pickAccount(final List<Account> accounts, final Callbacks callbacks) {
        callbacks.onGetOrCreateAccountCancelled();
    }

    /**
     * Receives the outcome of getOrCreateAccount; when GEAuthentActivity is launched instead, the
     * result arrives through the launcher's onActivityResult with request code 100.
     */
    public interface Callbacks {
        void onGetOrCreateAccountSuccess(final Account account);

        void onGetOrCreateAccountCancelled();

        void onGetOrCreateAccountError();
    }
}
