/*
 * Expands the stored fields of one entity into the flat list that a details screen shows. fill
 * takes the entity from the first source field and loads the field descriptions of its structure.
 * For a "categories" description it builds and saves a field holding the entity's category ids,
 * but only if no stored field for that entity has a category value yet. Each source field then
 * goes through buildFieldsForDetails, which drops hidden fields and expands multi-value, category
 * and sub-structure fields into one copy per id through addNewStringValueField.
 */
package com.alsadex.modules.lns.details;

import com.alsadex.Application;
import com.alsadex.dao.LnsFieldDao;
import com.alsadex.models.ALnsEntityCategory;
import com.alsadex.models.LnsEntity;
import com.alsadex.models.LnsField;
import com.alsadex.models.LnsFieldDescription;
import com.alsadex.models.LnsSort;
import com.alsadex.providers.moduleproviders.LnsModuleProvider;
import com.alsadex.utils.BooleanUtils;
import com.alsadex.utils.CollectionsUtils;
import com.alsadex.utils.DateUtils;
import com.alsadex.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Builds a list of fields. Manages deserialization of lnsField with values stored as strings and of categories stored in other part.
 */
public class FieldsForDetailsBuilder {
    private LnsModuleProvider mProvider;

    public FieldsForDetailsBuilder(LnsModuleProvider provider) {
        mProvider = provider;
    }

    /**
     * @param source    input raw fields
     * @param into      resulting fields
     */
    public void fill(List<LnsField> source, List<LnsField> into) {
        LnsEntity lnsEntity;
        List<LnsFieldDescription> lnsFieldDescriptions;
        // source must not be empty, since its first field's entity id chooses the entity and
        // structure used for every field.
        lnsEntity = mProvider.getLnsEntity(source.get(0).getIdEntity());
        String structureId;
        // An entity that is the user's own profile carries its own structure id, while any other
        // entity takes the structure of its module.
        if (lnsEntity.getIsmyprofile()) {
            structureId = lnsEntity.getStructure_id();
        } else
            structureId = lnsEntity.getLnsModule().getIdStructure();
        lnsFieldDescriptions = mProvider.getLnsFieldDescriptionByStructureId(structureId);


        for (LnsFieldDescription lnsFieldDescription : lnsFieldDescriptions) {
            if(lnsFieldDescription.getType().equals("categories")) {
                // Character code 29 separates ids inside stored multi-value strings; collectDup
                // and collectSubEntitiesList split on the same character.
                final String delim = Character.toString((char) 29);
                StringBuilder sb = new StringBuilder();
                List<ALnsEntityCategory> aLnsEntityCategoryList = lnsEntity.getALnsEntityCategoryList();
                for (int i=0;i<aLnsEntityCategoryList.size();i++){
                    sb.append(aLnsEntityCategoryList.get(i).getIdCategory()).append(delim);
                }
                // Removes the trailing delimiter, so category ids "a" and "b" give "a", code 29,
                // "b"; an empty category list leaves an empty string.
                if (sb.length() > 0)
                    sb.deleteCharAt(sb.length() - 1);

                LnsField lnsFieldToAdd = new LnsField();
                lnsFieldToAdd.setIdEntity(lnsEntity.getId());
                lnsFieldToAdd.setLnsEntity(lnsEntity);
                lnsFieldToAdd.setDupCatValue(sb.toString());

                lnsFieldToAdd.setIdFieldDescription(lnsFieldDescription.getId());
                lnsFieldToAdd.setLnsFieldDescription(lnsFieldDescription);


                // Finds any stored field of this entity that already has a category value, so the
                // synthetic categories field is created and saved at most once per entity.
                List<LnsField> arLnsField = Application.getInstance().getCurrentDaoSession().getLnsFieldDao().queryBuilder().where(LnsFieldDao.Properties.IdEntity.eq(lnsEntity.getId()),LnsFieldDao.Properties.DupCatValue.isNotNull()).list();


                LnsField lnsField = null;
                if (!CollectionsUtils.isEmpty(arLnsField)) {
                    if (arLnsField.size() >= 1)

                        lnsField = arLnsField.get(0);
                }

                if (lnsField == null) {
                    // Appending to source makes the loop below expand the new field together with
                    // the given ones.
                    source.add(lnsFieldToAdd);
                    Application.getInstance().getCurrentDaoSession().getLnsFieldDao().insertOrReplace(lnsFieldToAdd);

                }

            }
        }

        for (LnsField lnsField : source) {
            buildFieldsForDetails(into, lnsField);
        }


    }

    /**
     * Fields with no description, with type "hidden", or with the hidden flag set add nothing to
     * result.
     */
    private void buildFieldsForDetails(List<LnsField> result, LnsField lnsField) {
        if (lnsField == null) return;
        LnsFieldDescription lfd = lnsField.getLnsFieldDescription();
        if (lfd == null) {
            Timber.e("Found lnsFieldDescription null for field %s", lnsField.getId());
            return;
        }

        //we don't handle fields of this type
        if ("hidden".equals(lfd.getType())) {
            return;
        }

        //check if field hidden
        if (BooleanUtils.isTrue(lfd.getHidden())) {
            return;
        }

        //sub structure handling
        if ("subStructure".equals(lfd.getType())) {

            // entitiesList and entitiesDetailedList are expanded the same way, module is passed
            // through unchanged, and any other display type adds nothing.
            if ("entitiesList".equals(lfd.getDisplayType())) {
                collectSubEntitiesList(result, lnsField);

            }
            else if ("entitiesDetailedList".equals(lfd.getDisplayType())) {
                collectSubEntitiesList(result, lnsField);

            }  else if ("module".equals(lfd.getDisplayType())) {

                    result.add(lnsField);

            }
            return;
        }

        // A non-null dupValue wins over the categories type, so a categories field that has a
        // dupValue is split as ordinary ids.
        if (lnsField.getDupValue() != null) {
            collectDup(result, lnsField);
        } else  if (lnsField.getLnsFieldDescription().getType().equals("categories")) {
            collectDupCat(result, lnsField);
        }
        else {
            result.add(lnsField);
        }
    }

    private void collectDup(List<LnsField> result, LnsField lnsField) {
        // A value of "x", code 29, "y", code 29, "z" splits into three ids; a single id is copied
        // directly without any entity lookup.
        String[] stringIds = StringUtils.split(lnsField.getDupValue(),String.valueOf((char) 29));
        if (CollectionsUtils.isEmpty(stringIds))
            return;
        if (stringIds.length == 1) {
            addNewStringValueField(result, lnsField, stringIds[0]);
            return;
        }

        // The default sort is taken from the first id's entity and applied when loading all of the
        // listed entities.
        LnsSort lnsSort = mProvider.getDefaultLnsSortForEntity(stringIds[0]);
        List<LnsEntity> list = mProvider.getEntitiesIn(stringIds, lnsSort);



        if (!CollectionsUtils.isEmpty(list)) {
            for (LnsEntity lnsEntity : list) {
                                if (lnsEntity != null) {
                    addNewStringValueField(result, lnsField, lnsEntity.getId());
                }
            }
        } else {
            // When no entities are found, a single copy is added whose value is the number of ids,
            // for example "3" for three ids.
            addNewStringValueField(result, lnsField, String.valueOf(stringIds.length));
        }
    }

    private void collectDupCat(List<LnsField> result, LnsField lnsField) {

        // Uses the entity's category list rather than the stored category string, and sorts that
        // list in place by category name before adding one copy per category id.
        List<ALnsEntityCategory> list = lnsField.getLnsEntity().getALnsEntityCategoryList();

        Collections.sort(list,new Comparator<ALnsEntityCategory>() {
            @Override
            public int compare(ALnsEntityCategory lhs, ALnsEntityCategory rhs) {

                return lhs.getLnsCategory().getName().compareTo(rhs.getLnsCategory().getName());
            }
        });

        for (int i=0;i<list.size();i++) {
            addNewStringValueField(result, lnsField, list.get(i).getIdCategory());
        }
        }







    private void collectSubEntitiesList(List<LnsField> result, LnsField lnsField) {
        // Ids that do not resolve to an entity are skipped without any log.
        String[] ids = StringUtils.split(lnsField.getStringArrayValue(), String.valueOf((char) 29));

        ArrayList<LnsEntity> list = new ArrayList<>();

        if (!CollectionsUtils.isEmpty(ids)) {
            for (String id : ids) {
                LnsEntity lnsEntity  = mProvider.getLnsEntity(id);
                if(lnsEntity!=null)
                list.add(lnsEntity);



            }

            Collections.sort(list, new Comparator<LnsEntity>() {
                @Override
                public int compare(LnsEntity lhs, LnsEntity rhs) {
                    String lhsName = lhs.getName();
                    String rhsName = rhs.getName();
                    // Ties on name fall back to the start-date difference; if that comparison
                    // throws, the pair is left equal at 0.
                    int sComp = lhsName.compareTo(rhsName);
                    if (sComp == 0) {
                        try {
                            Date d1 = lhs.getStartDate();
                            Date d2 = rhs.getStartDate();
                            sComp = DateUtils.getDifference(d1, d2, TimeZone.getDefault());
                        } catch (Exception e) {

                        }

                    }
                    return sComp;
                }
            });

            for (LnsEntity item : list) {
                                addNewStringValueField(result, lnsField, item.getId());
            }

        }
    }

    private void addNewStringValueField(List<LnsField> into, LnsField lnsField, String stringValue) {
        // The copy starts from the original field, and only its string value and description are
        // set afterwards.
        LnsField newField = new LnsField(lnsField);
        newField.setStringValue(stringValue);
        newField.setLnsFieldDescription(lnsField.getLnsFieldDescription());
        into.add(newField);
    }
}
