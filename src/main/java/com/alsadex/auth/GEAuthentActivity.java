/*
 * Shows the login form prefilled from the intent's hints, signs in on a background thread through
 * SignInUpService.signIn and hands the result back to the UI thread. On tokens it stores the
 * account through LeadsAuthHelper and finishes with RESULT_OK and the account name and type. On a
 * refusal or an error it marks the password field and stays open.
 */
package com.alsadex.auth;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alsadex.R;
import com.alsadex.services.SignInUpService;

import org.json.JSONException;

import java.io.IOException;

import timber.log.Timber;

/**
 * The login screen of an event's leads account, started by LeadsAuthHelper for result. Its extras
 * give the event and the login and password to suggest.
 */
public class GEAuthentActivity extends Activity {

    private EditText mLoginView;
    private EditText mPasswordView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geauthent);
        mLoginView = (EditText) findViewById(R.id.login);
        mPasswordView = (EditText) findViewById(R.id.password);
        // A missing hint extra gives null, which leaves the field empty.
        mLoginView.setText(getIntent().getStringExtra("extra_auth_hintlogin"));
        mPasswordView.setText(getIntent().getStringExtra("extra_auth_hintpassword"));
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The event id falls back to 0 when the intent has no key_event_id extra.
                signIn(mLoginView.getText().toString(), mPasswordView.getText().toString(),
                        getIntent().getLongExtra("key_event_id", 0));
            }
        });
    }

    private void signIn(final String login, final String password, final long eventId) {
        // The request blocks on the network, which Android forbids on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] tokens = null;
                try {
                    // No connector or link id is given, so both go out as empty form values.
                    tokens = SignInUpService.signIn(GEAuthentActivity.this, login, password, eventId, null, null);
                } catch (IOException | JSONException e) {
                    Timber.w(e, "Sign-in failed for %s", login);
                }
                // An effectively final copy, because the inner Runnable cannot capture the
                // reassigned tokens variable.
                final String[] signedIn = tokens;
                // Views may only be touched on the UI thread, so the outcome is posted back there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onSignIn(login, password, eventId, signedIn);
                    }
                });
            }
        }).start();
    }

    private void onSignIn(final String login, final String password, final long eventId, final String[] tokens) {
        if (tokens == null) {
            // A network failure and a refusal by the server look the same to the user.
            mPasswordView.setError(getString(R.string.error_sign_in));
            return;
        }
        // tokens[0] is the access token and tokens[1] the refresh token, in the order signIn
        // returns them.
        LeadsAuthHelper.setCurrentAccount(this, login, password, tokens[0], tokens[1], eventId);
        Intent result = new Intent();
        result.putExtra(AccountManager.KEY_ACCOUNT_NAME, login);
        result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.alsadex.viscom.auth");
        setResult(RESULT_OK, result);
        finish();
    }
}
