/*
 * Checks how FieldsForDetailsBuilder.fill expands the stored fields of one entity into the list of
 * fields to show. setUp builds a small event-5 database with a module sorted on startDate, an
 * entity "expo" in two categories, five entities whose name order and start-date order differ, and
 * one field description per kind of field. Each test stores fields for expo, then runs fill
 * through a helper that reduces each result to "description:value" and compares the lists.
 */
package com.alsadex.modules.lns.details;

import static org.junit.Assert.assertEquals;

import com.alsadex.Application;
import com.alsadex.dao.DaoSession;
import com.alsadex.dao.LnsFieldDao;
import com.alsadex.models.ALnsEntityCategory;
import com.alsadex.models.LnsCategory;
import com.alsadex.models.LnsEntity;
import com.alsadex.models.LnsField;
import com.alsadex.models.LnsFieldDescription;
import com.alsadex.models.LnsModule;
import com.alsadex.models.LnsSort;
import com.alsadex.providers.moduleproviders.LnsModuleProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FieldsForDetailsBuilderTest {

    /**
     * Joins several entity ids inside one stored value, as in "al" + SEPARATOR + "bob".
     */
    private static final String SEPARATOR = String.valueOf((char) 29);
    /**
     * Milliseconds in a day: entity(..., 3) starts at 3 * DAY = 259200000 ms after the epoch, so
     * start days compare as plain numbers; DAY being long keeps startDay * DAY from overflowing
     * int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private DaoSession session;
    private FieldsForDetailsBuilder builder;

    @Before
    public void setUp() {
        // The event id is set before the session and the provider for event 5 are taken.
        app.setEventId(5);
        session = app.getCurrentDaoSession();
        builder = new FieldsForDetailsBuilder(LnsModuleProvider.getInstance(5));
        session.getLnsModuleDao().insert(new LnsModule("module", "structure"));
        // The only sort for "module", on startDate.
        session.getLnsSortDao().insert(new LnsSort(null, "module", true, "startDate"));
        session.getLnsCategoryDao().insert(new LnsCategory("zeta", "Zeta"));
        session.getLnsCategoryDao().insert(new LnsCategory("alpha", "Alpha"));
        // expo is the entity whose fields every test fills.
        session.getLnsEntityDao().insert(new LnsEntity("expo", "Expo", null, false, null, "module"));
        // Categories are linked zeta first, then alpha, so an output of alpha before zeta can only
        // come from sorting.
        session.getALnsEntityCategoryDao().insert(new ALnsEntityCategory(null, "expo", "zeta"));
        session.getALnsEntityCategoryDao().insert(new ALnsEntityCategory(null, "expo", "alpha"));
        // Name order and start-date order disagree.
        entity("al", "Al", 3);
        entity("bob", "Bob", 1);
        entity("talkLate", "Talk", 5);
        // Same name as talkLate, so only the start dates, day 2 against day 5, can order the two
        // Talks.
        entity("talkEarly", "Talk", 2);
        entity("lunch", "Lunch", 9);
        // The last argument marks a description hidden, and only "hidden" is. Fields whose
        // description id is not stored here, such as "missing", have no description.
        description("categories", "categories", null, false);
        description("dup", "text", null, false);
        description("list", "subStructure", "entitiesList", false);
        description("module", "subStructure", "module", false);
        description("hidden", "text", null, true);
        description("text", "text", null, false);
    }

    private void entity(final String id, final String name, final int startDay) {
        session.getLnsEntityDao().insert(new LnsEntity(id, name, new Date(startDay * DAY), false, null, "module"));
    }

    private void description(final String id, final String type, final String displayType, final boolean hidden) {
        session.getLnsFieldDescriptionDao().insert(new LnsFieldDescription(id, "structure", type, displayType, hidden));
    }

    /**
     * Every field belongs to expo; stringArrayValue carries the ids of an entitiesList field,
     * dupValue those of a duplicated field.
     */
    private void field(final String description, final String stringValue, final String stringArrayValue, final String dupValue) {
        session.getLnsFieldDao().insert(new LnsField(null, "expo", description, stringValue, stringArrayValue, dupValue, null));
    }

    private List<LnsField> storedFields() {
        return session.getLnsFieldDao().queryBuilder().where(LnsFieldDao.Properties.IdEntity.eq("expo")).list();
    }

    /**
     * Fills into a fresh list each time, so one call's results never mix with another's.
     */
    private List<String> fill(final List<LnsField> source) {
        List<LnsField> into = new ArrayList<>();
        builder.fill(source, into);
        List<String> shown = new ArrayList<>();
        for (LnsField field : into) {
            shown.add(field.getIdFieldDescription() + ":" + field.getStringValue());
        }
        return shown;
    }

    @Test
    public void fillExpandsEachKindOfField() {
        field("dup", null, null, "al" + SEPARATOR + "bob");
        field("list", null, "talkLate" + SEPARATOR + "lunch" + SEPARATOR + "talkEarly", null);
        field("module", "whole", null, null);
        field("hidden", "secret", null, null);
        field("text", "plain", null, null);
        field("missing", "orphan", null, null);

        // dup ids come in start-date order, bob on day 1 before al on day 3. list ids come in name
        // order, Lunch before Talk, with the two Talks ordered by start date. The hidden field and
        // the field without a description are dropped. Categories come last, sorted by name.
        assertEquals(Arrays.asList("dup:bob", "dup:al", "list:lunch", "list:talkEarly", "list:talkLate",
                "module:whole", "text:plain", "categories:alpha", "categories:zeta"), fill(storedFields()));
    }

    @Test
    public void categoriesFieldIsStoredOnce() {
        field("text", "plain", null, null);
        List<LnsField> source = storedFields();
        // Two fills on the same source must not store the categories field twice.
        fill(source);
        fill(source);
        assertEquals(Arrays.asList("text:plain", "categories:alpha", "categories:zeta"), fill(storedFields()));
        // After three fills expo holds only the text field and one stored categories field, whose
        // dupCatValue keeps the link order zeta then alpha.
        assertEquals(2, storedFields().size());
        assertEquals("zeta" + SEPARATOR + "alpha", storedFields().get(1).getDupCatValue());
    }

    @Test
    public void duplicatedValueOfOneIdOrOfUnknownIds() {
        field("dup", null, null, "unknown");
        field("dup", null, null, "x" + SEPARATOR + "y" + SEPARATOR + "z");
        // A single id with no entity is shown as it is, and three unknown ids are shown as their
        // count, 3.
        assertEquals(Arrays.asList("dup:unknown", "dup:3", "categories:alpha", "categories:zeta"), fill(storedFields()));
    }
}
