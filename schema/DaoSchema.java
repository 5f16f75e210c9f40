/*
 * Declares the tables of one event's database for greenDAO's generator and writes the model and
 * DAO sources into the folder named by the first argument. Modules, categories, entities, field
 * descriptions, fields and sorts each get a table. Entities point to a module through idModule,
 * the join table ALnsEntityCategory links entities to categories, and each field points to its
 * entity and its field description. LnsField's hand-written constructor takes its values in the
 * order its properties are declared here.
 */
import org.greenrobot.greendao.generator.DaoGenerator;
import org.greenrobot.greendao.generator.Entity;
import org.greenrobot.greendao.generator.Property;
import org.greenrobot.greendao.generator.Schema;

/**
 * The schema of an event's database. The build runs this with greendao-generator to write the
 * models (com.alsadex.models) and their DAOs (com.alsadex.dao) into the folder given as argument.
 */
public class DaoSchema {

    public static void main(String[] args) throws Exception {
        // Version 1 of the schema; raising it makes DaoMaster.DevOpenHelper, which Application
        // uses, drop and recreate every table on the next open.
        Schema schema = new Schema(1, "com.alsadex.models");
        schema.setDefaultJavaPackageDao("com.alsadex.dao");

        Entity module = schema.addEntity("LnsModule");
        module.addStringProperty("id").primaryKey();
        module.addStringProperty("idStructure");

        Entity category = schema.addEntity("LnsCategory");
        category.addStringProperty("id").primaryKey();
        category.addStringProperty("name");

        Entity entity = schema.addEntity("LnsEntity");
        entity.addStringProperty("id").primaryKey();
        entity.addStringProperty("name");
        entity.addDateProperty("startDate");
        entity.addBooleanProperty("ismyprofile");
        entity.addStringProperty("structure_id");
        // The to-one is keyed on the new idModule column, so LnsEntity.getIdModule holds the
        // module's string id, which LnsModuleProvider matches against LnsSort.idModule.
        entity.addToOne(module, entity.addStringProperty("idModule").getProperty());

        Entity entityCategory = schema.addEntity("ALnsEntityCategory");
        // An autoincremented Long key; nothing makes the pair of idEntity and idCategory unique,
        // so the same link can be stored twice.
        entityCategory.addIdProperty();
        Property idEntity = entityCategory.addStringProperty("idEntity").getProperty();
        entityCategory.addToOne(category, entityCategory.addStringProperty("idCategory").getProperty());
        // The to-many is joined on the idEntity property created above and appears on LnsEntity as
        // aLnsEntityCategoryList.
        entity.addToMany(entityCategory, idEntity).setName("aLnsEntityCategoryList");

        Entity fieldDescription = schema.addEntity("LnsFieldDescription");
        fieldDescription.addStringProperty("id").primaryKey();
        fieldDescription.addStringProperty("idStructure");
        fieldDescription.addStringProperty("type");
        fieldDescription.addStringProperty("displayType");
        fieldDescription.addBooleanProperty("hidden");

        // LnsField is hand-written, for its copy constructor; only its DAO is generated.
        Entity field = schema.addEntity("LnsField");
        field.setSkipGeneration(true);
        field.addIdProperty();
        Property fieldIdEntity = field.addStringProperty("idEntity").getProperty();
        Property idFieldDescription = field.addStringProperty("idFieldDescription").getProperty();
        field.addStringProperty("stringValue");
        field.addStringProperty("stringArrayValue");
        field.addStringProperty("dupValue");
        field.addStringProperty("dupCatValue");
        field.addToOne(entity, fieldIdEntity);
        field.addToOne(fieldDescription, idFieldDescription);

        // One way to sort a module's entities: orderBy names the LnsEntity property to sort by.
        Entity sort = schema.addEntity("LnsSort");
        sort.addIdProperty();
        sort.addStringProperty("idModule");
        sort.addBooleanProperty("isDefault");
        sort.addStringProperty("orderBy");

        // args[0] must be given; with no argument this throws ArrayIndexOutOfBoundsException
        // before any file is written.
        new DaoGenerator().generateAll(schema, args[0]);
    }
}
