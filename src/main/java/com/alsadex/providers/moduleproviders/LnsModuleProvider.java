package com.alsadex.providers.moduleproviders;

import com.alsadex.Application;
import com.alsadex.dao.DaoSession;
import com.alsadex.dao.LnsEntityDao;
import com.alsadex.dao.LnsFieldDescriptionDao;
import com.alsadex.dao.LnsSortDao;
import com.alsadex.models.LnsEntity;
import com.alsadex.models.LnsFieldDescription;
import com.alsadex.models.LnsSort;

import org.greenrobot.greendao.Property;

import java.util.List;

/**
 * Reads the entities, field descriptions and sorts of one event's database.
 */
public class LnsModuleProvider {

    private final DaoSession mDaoSession;

    private LnsModuleProvider(final DaoSession daoSession) {
        mDaoSession = daoSession;
    }

    public static LnsModuleProvider getInstance(final long eventId) {
        return new LnsModuleProvider(Application.getInstance().getDaoSession(eventId));
    }

    /**
     * Returns null when there is no such entity.
     */
    public LnsEntity getLnsEntity(final String id) {
        return mDaoSession.getLnsEntityDao().load(id);
    }

    public List<LnsFieldDescription> getLnsFieldDescriptionByStructureId(final String structureId) {
        return mDaoSession.getLnsFieldDescriptionDao().queryBuilder()
                .where(LnsFieldDescriptionDao.Properties.IdStructure.eq(structureId)).list();
    }

    /**
     * Returns the default sort of the entity's module, or null.
     */
    public LnsSort getDefaultLnsSortForEntity(final String entityId) {
        LnsEntity lnsEntity = getLnsEntity(entityId);
        if (lnsEntity == null) {
            return null;
        }
        return mDaoSession.getLnsSortDao().queryBuilder()
                .where(LnsSortDao.Properties.IdModule.eq(lnsEntity.getIdModule()), LnsSortDao.Properties.IsDefault.eq(true))
                .limit(1).unique();
    }

    /**
     * Returns the entities of these ids in the sort's order, or by name when the sort is null.
     */
    public List<LnsEntity> getEntitiesIn(final String[] ids, final LnsSort sort) {
        Property order = LnsEntityDao.Properties.Name;
        for (Property property : mDaoSession.getLnsEntityDao().getProperties()) {
            if (sort != null && property.name.equals(sort.getOrderBy())) {
                order = property;
            }
        }
        return mDaoSession.getLnsEntityDao().queryBuilder()
                .where(LnsEntityDao.Properties.Id.in((Object[]) ids)).orderAsc(order).list();
    }
}
