/*
 * Holds the process-wide state: the singleton set in onCreate, the current event id and each
 * event's tokens in the default shared preferences, and one cached greenDAO session per event.
 * Callers reach it through getInstance, which returns null before onCreate has run, then use
 * getCurrentDaoSession or getDaoSession to work on an event's database.
 */
package com.alsadex;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alsadex.dao.DaoMaster;
import com.alsadex.dao.DaoSession;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * The app: keeps the current event, each event's tokens and the session of each event's database.
 */
public class Application extends android.app.Application {

    public static final String PREFERENCE_EVENT_ID = "preferences_event_id";
    /**
     * Format these with an event id, like the account helpers' keys.
     */
    public static final String PREFERENCE_ACCESS_TOKEN = "preferences_access_token_%d";
    /**
     * For event 42 the keys are preferences_access_token_42 and preferences_refresh_token_42.
     */
    public static final String PREFERENCE_REFRESH_TOKEN = "preferences_refresh_token_%d";

    private static Application sInstance;

    /**
     * Sessions by event id, kept open for the life of the process and guarded by getDaoSession's
     * lock.
     */
    private final Map<Long, DaoSession> mDaoSessions = new HashMap<>();

    public static Application getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Timber.plant(new Timber.DebugTree());
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public long getEventId() {
        // 0 when no event has been set, so getCurrentDaoSession then opens event_0.db.
        return getPreferences().getLong(PREFERENCE_EVENT_ID, 0);
    }

    public void setEventId(final long eventId) {
        // apply writes to disk in the background, but a following getEventId already sees the new
        // value.
        getPreferences().edit().putLong(PREFERENCE_EVENT_ID, eventId).apply();
    }

    /**
     * A null token removes the event's one.
     */
    public void setAccessToken(final long eventId, final String accessToken) {
        getPreferences().edit().putString(String.format(PREFERENCE_ACCESS_TOKEN, eventId), accessToken).apply();
    }

    public void setRefreshToken(final long eventId, final String refreshToken) {
        getPreferences().edit().putString(String.format(PREFERENCE_REFRESH_TOKEN, eventId), refreshToken).apply();
    }

    public DaoSession getCurrentDaoSession() {
        return getDaoSession(getEventId());
    }

    /**
     * Each event has its own database, opened once; DaoMaster creates its tables.
     */
    public synchronized DaoSession getDaoSession(final long eventId) {
        // synchronized so that two threads asking for the same new event cannot each open a
        // session and overwrite the other's map entry.
        DaoSession daoSession = mDaoSessions.get(eventId);
        if (daoSession == null) {
            // For event 42 the file is event_42.db; the helper itself is not kept once the
            // database is open.
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, String.format("event_%d.db", eventId));
            daoSession = new DaoMaster(helper.getWritableDb()).newSession();
            mDaoSessions.put(eventId, daoSession);
        }
        return daoSession;
    }
}
