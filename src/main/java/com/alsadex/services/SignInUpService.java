/*
 * Posts a login form to the server's /signin endpoint and reads back an access and a refresh
 * token. The static signIn is shared. GEAuthentActivity calls it on its own thread for the leads
 * account. startSignInProfileService instead queues an intent whose onHandleIntent calls it on the
 * service's worker thread and stores the profile account through ProfileAuthHelper.
 */
package com.alsadex.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.alsadex.R;
import com.alsadex.auth.ProfileAuthHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import timber.log.Timber;

/**
 * Signs the profile account of an event in, in the background, and stores it.
 */
public class SignInUpService extends IntentService {

    public static final String EXTRA_EVENT_ID = "key_event_id";
    public static final String EXTRA_LOGIN = "extra_login";
    public static final String EXTRA_PASSWORD = "extra_password";
    public static final String EXTRA_CONNECTOR_ID = "extra_connector_id";
    public static final String EXTRA_LINK_ID = "extra_link_id";

    public SignInUpService() {
        super("SignInUpService");
    }

    /**
     * The IntentService handles these intents one at a time, in the order they were started.
     */
    public static void startSignInProfileService(final Context context, final long eventId, final String login,
                                                 final String password, final String connectorId, final String linkId) {
        Intent intent = new Intent(context, SignInUpService.class);
        intent.putExtra(EXTRA_EVENT_ID, eventId);
        intent.putExtra(EXTRA_LOGIN, login);
        intent.putExtra(EXTRA_PASSWORD, password);
        intent.putExtra(EXTRA_CONNECTOR_ID, connectorId);
        intent.putExtra(EXTRA_LINK_ID, linkId);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // 0 when the extra is missing.
        long eventId = intent.getLongExtra(EXTRA_EVENT_ID, 0);
        String login = intent.getStringExtra(EXTRA_LOGIN);
        String password = intent.getStringExtra(EXTRA_PASSWORD);
        try {
            String[] tokens = signIn(this, login, password, eventId,
                    intent.getStringExtra(EXTRA_CONNECTOR_ID), intent.getStringExtra(EXTRA_LINK_ID));
            // A refusal is only logged; nothing is stored and the caller is not told.
            if (tokens == null) {
                Timber.w("Sign-in refused for %s", login);
            } else {
                ProfileAuthHelper.setCurrentAccount(this, login, password, tokens[0], tokens[1], eventId);
            }
        } catch (IOException | JSONException e) {
            Timber.w(e, "Sign-in failed for %s", login);
        }
    }

    /**
     * Signs in against the server. Returns the access and the refresh token, or null when the server
     * refuses. It blocks, so it must not run on the main thread.
     */
    public static String[] signIn(final Context context, final String login, final String password, final long eventId,
                                  final String connectorId, final String linkId) throws IOException, JSONException {
        // The base address comes from the server_url string resource.
        HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.server_url) + "/signin").openConnection();
        // Asking for output makes HttpURLConnection send a POST.
        connection.setDoOutput(true);
        // Each value is form-encoded: login "a b&c" becomes login=a+b%26c, and a null connector id
        // gives connectorId= with nothing after it.
        String form = "login=" + encode(login) + "&password=" + encode(password) + "&eventId=" + eventId
                + "&connectorId=" + encode(connectorId) + "&linkId=" + encode(linkId);
        connection.getOutputStream().write(form.getBytes("UTF-8"));
        // Any status other than 200 counts as a refusal and returns null.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter makes next() return the whole body as one token; an empty body
            // makes it throw NoSuchElementException.
            JSONObject reply = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            // A reply missing either key throws JSONException.
            return new String[]{reply.getString("access_token"), reply.getString("refresh_token")};
        }
    }

    private static String encode(final String value) throws IOException {
        // Null becomes an empty value rather than the text null.
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }
}
