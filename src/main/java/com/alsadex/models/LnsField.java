/*
 * Holds one stored field value of an entity and resolves its entity and field description lazily
 * through the DAO session that LnsFieldDao attaches. Each to-one keeps a resolved-key twin. A
 * getter reloads only when the foreign key no longer equals that twin, and a setter updates the
 * object, the key and the twin together, so no reload follows. The copy constructor carries over
 * the session and the resolved objects as well as the values.
 */
package com.alsadex.models;

import com.alsadex.dao.DaoSession;

import java.util.Objects;

/**
 * A raw field of an entity. Unlike the other models it is written by hand, for its copy
 * constructor; its DAO, LnsFieldDao, is generated from the schema.
 */
public class LnsField {
    private Long id;
    private String idEntity;
    private String idFieldDescription;
    private String stringValue;
    private String stringArrayValue;
    private String dupValue;
    private String dupCatValue;

    /**
     * Null until the DAO attaches the field; while it is null the relation getters never load and
     * return whatever was last set.
     */
    private transient DaoSession daoSession;
    private LnsEntity lnsEntity;
    /**
     * The idEntity value that lnsEntity was loaded for.
     */
    private transient String lnsEntity__resolvedKey;
    private LnsFieldDescription lnsFieldDescription;
    private transient String lnsFieldDescription__resolvedKey;

    public LnsField() {
    }

    /**
     * Parameters follow the order in which the schema declares LnsField's properties; keep the two
     * in step.
     */
    public LnsField(Long id, String idEntity, String idFieldDescription, String stringValue, String stringArrayValue,
                    String dupValue, String dupCatValue) {
        this.id = id;
        this.idEntity = idEntity;
        this.idFieldDescription = idFieldDescription;
        this.stringValue = stringValue;
        this.stringArrayValue = stringArrayValue;
        this.dupValue = dupValue;
        this.dupCatValue = dupCatValue;
    }

    /**
     * Copies the values of the field, its resolved relations and its session.
     */
    public LnsField(LnsField other) {
        this(other.id, other.idEntity, other.idFieldDescription, other.stringValue, other.stringArrayValue,
                other.dupValue, other.dupCatValue);
        // The related objects are shared with other, not copied, so a change made through the
        // copy's getLnsEntity shows on the original too.
        daoSession = other.daoSession;
        lnsEntity = other.lnsEntity;
        lnsEntity__resolvedKey = other.lnsEntity__resolvedKey;
        lnsFieldDescription = other.lnsFieldDescription;
        lnsFieldDescription__resolvedKey = other.lnsFieldDescription__resolvedKey;
    }

    /** Called by the DAO when the field is loaded or stored. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getIdEntity() {
        return idEntity;
    }

    public void setIdEntity(String idEntity) {
        this.idEntity = idEntity;
    }

    public String getIdFieldDescription() {
        return idFieldDescription;
    }

    public void setIdFieldDescription(String idFieldDescription) {
        this.idFieldDescription = idFieldDescription;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringArrayValue() {
        return stringArrayValue;
    }

    public void setStringArrayValue(String stringArrayValue) {
        this.stringArrayValue = stringArrayValue;
    }

    public String getDupValue() {
        return dupValue;
    }

    public void setDupValue(String dupValue) {
        this.dupValue = dupValue;
    }

    public String getDupCatValue() {
        return dupCatValue;
    }

    public void setDupCatValue(String dupCatValue) {
        this.dupCatValue = dupCatValue;
    }

    /** To-one relation, resolved on first access. */
    public LnsEntity getLnsEntity() {
        // Objects.equals lets null match null, so a field that has never had an idEntity returns
        // null without a query. After setIdEntity("e2") on a field resolved for "e1", the keys
        // differ and the next call loads e2.
        if (daoSession != null && !Objects.equals(idEntity, lnsEntity__resolvedKey)) {
            // load gives null when no entity has that id; the key is still recorded, so the miss
            // is not retried until idEntity changes.
            lnsEntity = daoSession.getLnsEntityDao().load(idEntity);
            lnsEntity__resolvedKey = idEntity;
        }
        return lnsEntity;
    }

    public void setLnsEntity(LnsEntity lnsEntity) {
        this.lnsEntity = lnsEntity;
        // Setting null clears the foreign key as well.
        idEntity = lnsEntity == null ? null : lnsEntity.getId();
        lnsEntity__resolvedKey = idEntity;
    }

    /** To-one relation, resolved on first access. */
    public LnsFieldDescription getLnsFieldDescription() {
        // Same scheme as getLnsEntity, keyed on idFieldDescription.
        if (daoSession != null && !Objects.equals(idFieldDescription, lnsFieldDescription__resolvedKey)) {
            lnsFieldDescription = daoSession.getLnsFieldDescriptionDao().load(idFieldDescription);
            lnsFieldDescription__resolvedKey = idFieldDescription;
        }
        return lnsFieldDescription;
    }

    public void setLnsFieldDescription(LnsFieldDescription lnsFieldDescription) {
        this.lnsFieldDescription = lnsFieldDescription;
        idFieldDescription = lnsFieldDescription == null ? null : lnsFieldDescription.getId();
        lnsFieldDescription__resolvedKey = idFieldDescription;
    }
}
