/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * The data of a form: one bill (or form object) with its entries. Values are read and set by field key;
 * an entry field takes the row index (a sub-entry field works on the current row of its parent entry,
 * unless AbstractFormDataModel's methods with a parent row are used).
 * Setting a value that changes it tells the form's plug-ins (propertyChanged) unless the model is
 * initializing (between beginInit and endInit).
 */
public interface IDataModel {

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    /** Sets a base data field to the object of that number (null when there is none). */
    void setItemValueByNumber(String key, String number);

    void setItemValueByNumber(String key, String number, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    /** The property of a field or entry of the form's entity (head, entries and sub-entries), or null. */
    IDataEntityProperty getProperty(String key);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int insertEntryRow(String entryKey, int row);

    /** Inserts count new rows after the row; returns their indexes. */
    int[] appendEntryRow(String entryKey, int row, int count);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    /** Adds one row per row of the setter, with its values; returns the new rows' indexes. */
    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    void beginInit();

    void endInit();

    boolean isInitializing();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    /** Keeps the current data as the state later changes are compared against. */
    void updateCache();

    /** Replaces the data with a new object of the entity, defaults filled. */
    void createNewData();

    /** Replaces the data with the stored object of the primary key. */
    void load(Object pk);
}
