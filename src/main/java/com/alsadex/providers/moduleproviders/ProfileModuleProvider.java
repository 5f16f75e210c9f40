/*
 * Deletes the profile part of one event's database through that event's cached session: first each
 * field of an entity flagged ismyprofile, then those entities. It finishes by clearing the
 * session's cache, which every user of that event's session shares.
 */
package com.alsadex.providers.moduleproviders;

import com.alsadex.Application;
import com.alsadex.dao.DaoSession;
import com.alsadex.dao.LnsEntityDao;
import com.alsadex.dao.LnsFieldDao;
import com.alsadex.models.LnsEntity;

import java.util.List;

/**
 * The signed-in user's profile in one event's database: the entities marked ismyprofile.
 */
public class ProfileModuleProvider {

    private final DaoSession mDaoSession;

    private ProfileModuleProvider(final DaoSession daoSession) {
        mDaoSession = daoSession;
    }

    public static ProfileModuleProvider getInstance(final long eventId) {
        return new ProfileModuleProvider(Application.getInstance().getDaoSession(eventId));
    }

    /**
     * Deletes the profile entities and their fields.
     */
    public void deleteProfileInformationInDatabase() {
        List<LnsEntity> profiles = mDaoSession.getLnsEntityDao().queryBuilder()
                .where(LnsEntityDao.Properties.Ismyprofile.eq(true)).list();
        for (LnsEntity profile : profiles) {
            // Deleted with a SQL statement that leaves cached LnsField objects in the session,
            // which is why clear runs at the end.
            mDaoSession.getLnsFieldDao().queryBuilder().where(LnsFieldDao.Properties.IdEntity.eq(profile.getId()))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
        }
        mDaoSession.getLnsEntityDao().deleteInTx(profiles);
        mDaoSession.clear();
    }
}
