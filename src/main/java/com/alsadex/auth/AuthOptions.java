package com.alsadex.auth;

/**
 * What an add-account flow needs: the event, and the login and password to suggest.
 */
public class AuthOptions {

    private final long mEventId;
    private final String mHintLogin;
    private final String mHintPassword;

    public AuthOptions(final long eventId, final String hintLogin, final String hintPassword) {
        mEventId = eventId;
        mHintLogin = hintLogin;
        mHintPassword = hintPassword;
    }

    public long getEventId() {
        return mEventId;
    }

    public String getHintLogin() {
        return mHintLogin;
    }

    public String getHintPassword() {
        return mHintPassword;
    }
}
