/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/**
 * The model of a form: one object of the form's entity, held here and changed in place. Fields are found
 * in the entity type (head, entries and sub-entries); a value set is converted to the field's type (numbers
 * to BigDecimal for decimal fields, an id to the stored object for a base data field, null when it is not
 * stored); a change that alters the value tells the change listeners (propertyChanged) unless the model is
 * initializing. Entry rows are added and deleted with afterAddRow, beforeDeleteRow and afterDeleteRow.
 */
public abstract class AbstractFormDataModel implements IDataModel {

    private final String entityId;
    private final MainEntityType entityType;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private int initDepth;
    private boolean dataChanged;

    protected AbstractFormDataModel(String entityId, MainEntityType entityType) {
        this.entityId = entityId;
        this.entityType = entityType;
        this.dataEntity = new DynamicObject(entityType);
    }

    public String getEntityId() {
        return entityId;
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    // ------------------------------------------------------------------------------------------ data

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // The includeEntry flag is ignored in this stub, which always returns the same held object
        // with whatever entry rows it already has. The platform's model differs: with true it also
        // brings in entry rows that were not yet loaded.
        return dataEntity;
    }

    /** Replaces the data with the given object (a loaded or copied bill). */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = entityType.findProperty(key);
        if (p == null && dataEntity.getDataEntityType() != entityType
                && dataEntity.getDataEntityType() instanceof EntityType) {
            p = ((EntityType) dataEntity.getDataEntityType()).findProperty(key);
        }
        return p;
    }

    @Override
    public void createNewData() {
        setDataEntity(new DynamicObject(entityType));
    }

    @Override
    public void load(Object pk) {
        DynamicObject stored = Store.load(entityId, pk);
        if (stored == null) {
            throw new KDBizException("The " + entityId + " of id " + pk + " does not exist.");
        }
        setDataEntity(stored);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    /** The stand-in keeps the model in memory, so there is no cache to write. */
    @Override
    public void updateCache() {
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public boolean isInitializing() {
        return initDepth > 0;
    }

    // ---------------------------------------------------------------------------------------- values

    @Override
    public Object getValue(String key) {
        String entry = entryOfField(key, false);
        if (entry == null || entry.isEmpty()) {
            return dataEntity.get(key);
        }
        return getValue(key, getEntryCurrentRowIndex(entry), -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    /** The value of a field of a row whose parent entry's row is given (-1: its current row). */
    public Object getValue(String key, int row, int parentRow) {
        String entry = entryOfField(key, true);
        if (entry == null || entry.isEmpty()) {
            return dataEntity.get(key);
        }
        DynamicObject owner = rowObject(entry, row, parentRow);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOfField(key, false);
        if (entry == null || entry.isEmpty()) {
            setValue(key, value, -1, -1);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry), -1);
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    /** Sets a field of a row whose parent entry's row is given (-1: its current row). */
    public void setValue(String key, Object value, int row, int parentRow) {
        String entry = row < 0 ? entryOfField(key, false) : entryOfField(key, true);
        DynamicObject owner;
        int rowIndex = 0;
        int parentIndex = -1;
        if (entry == null || entry.isEmpty()) {
            owner = dataEntity;
        } else {
            String parentEntry = parentEntryKey(entry);
            if (parentEntry != null) {
                parentIndex = parentRow < 0 ? getEntryCurrentRowIndex(parentEntry) : parentRow;
            }
            rowIndex = row < 0 ? getEntryCurrentRowIndex(entry) : row;
            owner = rowObject(entry, rowIndex, parentIndex);
            if (owner == null) {
                throw new KDBizException("Row " + rowIndex + " of entry " + entry + " of " + entityId
                        + " does not exist (it has " + getEntryRowCount(entry) + " rows).");
            }
        }
        IDataEntityProperty p = owner.getDataEntityType().getProperty(key);
        Object newValue = convert(owner, p, value);
        Object oldValue = owner.get(key);
        owner.set(key, newValue);
        if (same(oldValue, newValue) || isInitializing()) {
            return;
        }
        dataChanged = true;
        IDataEntityProperty changed = owner.getDataEntityType().getProperty(key);
        PropertyChangedArgs args = new PropertyChangedArgs(changed,
                new ChangeData[] {new ChangeData(rowIndex, parentIndex, owner, oldValue, newValue)});
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.propertyChanged(args);
        }
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        setValue(key, findByNumber(key, number, -1));
    }

    @Override
    public void setItemValueByNumber(String key, String number, int row) {
        setValue(key, findByNumber(key, number, row), row);
    }

    private DynamicObject findByNumber(String key, String number, int row) {
        IDataEntityProperty p = getProperty(key);
        if (!(p instanceof BasedataProp) || number == null || number.isEmpty()) {
            return null;
        }
        String base = ((BasedataProp) p).getBaseEntityId();
        if (p instanceof kd.bos.entity.property.ItemClassProp) {
            String typeField = ((kd.bos.entity.property.ItemClassProp) p).getTypePropName();
            base = String.valueOf(row < 0 ? getValue(typeField) : getValue(typeField, row));
        }
        List<DynamicObject> found = Store.load(base, new QFilter[] {new QFilter("number", "=", number)}, null, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    // --------------------------------------------------------------------------------------- entries

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey, -1);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return rowObject(entryKey, row, -1);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row, int parentRow) {
        return rowObject(entryKey, row, parentRow);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey.toLowerCase());
        int count = getEntryRowCount(entryKey);
        if (row == null || row >= count) {
            return count > 0 ? (row == null ? 0 : count - 1) : -1;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey.toLowerCase(), row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = rowsForChange(entryKey);
        int index = rows.size();
        insertRows(entryKey, rows, index, 1);
        setEntryCurrentRowIndex(entryKey, index);
        return index;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = rowsForChange(entryKey);
        int index = Math.max(0, Math.min(row, rows.size()));
        insertRows(entryKey, rows, index, 1);
        setEntryCurrentRowIndex(entryKey, index);
        return index;
    }

    @Override
    public int[] appendEntryRow(String entryKey, int row, int count) {
        DynamicObjectCollection rows = rowsForChange(entryKey);
        int index = Math.max(0, Math.min(row + 1, rows.size()));
        return insertRows(entryKey, rows, index, count);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = rowsForChange(entryKey);
        return insertRows(entryKey, rows, rows.size(), count);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = rowsForChange(entryKey);
        int start = rows.size();
        List<DynamicObject> added = new ArrayList<>();
        for (int i = 0; i < setter.getCount(); i++) {
            DynamicObject row = newRow(rows);
            for (String field : setter.getFields()) {
                row.set(field, convert(row, row.getDataEntityType().getProperty(field), setter.get(field, i)));
            }
            added.add(row);
        }
        return addRows(entryKey, rows, start, added);
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        if (rows == null || rowIndexes == null || rowIndexes.length == 0) {
            return;
        }
        EntryProp entryProp = entryProperty(entryKey, rows);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp, rowIndexes.clone());
        if (!isInitializing()) {
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.beforeDeleteRow(before);
                if (before.isCancel()) {
                    return;
                }
            }
        }
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size() && (i == sorted.length - 1 || sorted[i] != sorted[i + 1])) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        dataChanged = true;
        if (!isInitializing()) {
            AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryProp, rowIndexes.clone());
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.afterDeleteRow(after);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        if (rows != null && !rows.isEmpty()) {
            rows.clear();
            dataChanged = true;
        }
        currentRows.remove(entryKey.toLowerCase());
    }

    // ---------------------------------------------------------------------------------------- helpers

    private int[] insertRows(String entryKey, DynamicObjectCollection rows, int index, int count) {
        List<DynamicObject> added = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            added.add(newRow(rows));
        }
        return addRows(entryKey, rows, index, added);
    }

    private int[] addRows(String entryKey, DynamicObjectCollection rows, int index, List<DynamicObject> added) {
        int[] indexes = new int[added.size()];
        RowDataEntity[] rowData = new RowDataEntity[added.size()];
        for (int i = 0; i < added.size(); i++) {
            DynamicObject row = added.get(i);
            rows.add(index + i, row);
            if (row.getParent() == null) {
                row.setParent(rows.getParent());
            }
            indexes[i] = index + i;
            rowData[i] = new RowDataEntity(index + i, row);
        }
        renumber(rows);
        if (added.isEmpty()) {
            return indexes;
        }
        dataChanged = true;
        if (!isInitializing()) {
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProperty(entryKey, rows), rowData);
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.afterAddRow(args);
            }
        }
        return indexes;
    }

    private static DynamicObject newRow(DynamicObjectCollection rows) {
        DynamicObjectType type = rows.getDynamicObjectType();
        return new DynamicObject(type == null ? new DynamicObjectType() : type);
    }

    /** Numbers the rows 1, 2, ... in their "seq" field where the row type has one. */
    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (row.getDataEntityType().getProperty("seq") != null) {
                row.set("seq", i + 1);
            }
        }
    }

    private EntryProp entryProperty(String entryKey, DynamicObjectCollection rows) {
        IDataEntityProperty p = getProperty(entryKey);
        if (p == null && rows != null && rows.getParent() instanceof DynamicObject) {
            p = ((DynamicObject) rows.getParent()).getDataEntityType().getProperty(entryKey);
        }
        return p instanceof EntryProp ? (EntryProp) p : null;
    }

    /** The rows of the entry (of the parent entry's current or given row for a sub-entry), or null. */
    private DynamicObjectCollection rows(String entryKey, int parentRow) {
        String parentEntry = parentEntryKey(entryKey);
        DynamicObject owner = dataEntity;
        if (parentEntry != null) {
            owner = rowObject(parentEntry, parentRow < 0 ? getEntryCurrentRowIndex(parentEntry) : parentRow, -1);
        }
        return owner == null ? null : owner.getDynamicObjectCollection(entryKey);
    }

    private DynamicObjectCollection rowsForChange(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        if (rows == null) {
            throw new KDBizException("The entry " + entryKey + " of " + entityId
                    + " has no current row of its parent entry to add rows to.");
        }
        return rows;
    }

    private DynamicObject rowObject(String entryKey, int row, int parentRow) {
        DynamicObjectCollection rows = rows(entryKey, parentRow);
        return rows == null || row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    /** The key of the entry that holds the entry, or null for an entry of the head. */
    private String parentEntryKey(String entryKey) {
        IDataEntityProperty p = getProperty(entryKey);
        if (!(p instanceof EntryProp)) {
            return null;
        }
        IDataEntityType parent = p.getParent();
        return parent == null || parent == entityType || parent instanceof MainEntityType ? null : parent.getName();
    }

    /**
     * The entry holding a field: "" for the head, the entry key, or null when the entity knows no such
     * field. With a row given, an unknown field goes to the only entry of the entity (an error when there
     * is none or several).
     */
    private String entryOfField(String key, boolean rowGiven) {
        IDataEntityProperty p = getProperty(key);
        if (p != null) {
            IDataEntityType parent = p.getParent();
            if (parent == null || parent == entityType || parent instanceof MainEntityType) {
                return "";
            }
            return parent.getName();
        }
        if (!rowGiven) {
            return null;
        }
        List<String> entries = new ArrayList<>();
        for (IDataEntityProperty q : dataEntity.getDataEntityType().getProperties()) {
            if (q instanceof EntryProp) {
                entries.add(q.getName());
            }
        }
        if (entries.size() == 1) {
            return entries.get(0);
        }
        throw new KDBizException("The field " + key + " is not in the metadata of " + entityId
                + ", so its entry is unknown (entries: " + entries + ").");
    }

    /** Whether a set changed nothing (numbers by value, objects by primary key). */
    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            Object pa = ((DynamicObject) a).getPkValue();
            Object pb = ((DynamicObject) b).getPkValue();
            return a == b || pa != null && Objects.equals(String.valueOf(pa), String.valueOf(pb));
        }
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return a == b;
        }
        return Objects.equals(a, b);
    }

    // ------------------------------------------------------------------------------------ conversion

    /** Converts a value to what the property holds (see the class comment). */
    protected Object convert(DynamicObject owner, IDataEntityProperty p, Object v) {
        if (p == null) {
            return v;
        }
        if (p instanceof MulBasedataProp) {
            return mulBasedata(owner, (MulBasedataProp) p, v);
        }
        if (p instanceof BasedataProp) {
            if (v == null || v instanceof DynamicObject) {
                return v;
            }
            return Store.resolveReference(owner, (DynamicProperty) p, v);
        }
        Class<?> t = p.getPropertyType();
        if (t == null || v == null && !(t == BigDecimal.class || t == Boolean.class || t == String.class)) {
            return v;
        }
        if (t == BigDecimal.class) {
            if (v == null || v.toString().trim().isEmpty()) {
                return BigDecimal.ZERO;
            }
            return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
        }
        if (t == Boolean.class || t == boolean.class) {
            if (v instanceof Boolean) {
                return v;
            }
            return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
        }
        if (t == Integer.class || t == int.class) {
            return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
        }
        if (t == Long.class || t == long.class) {
            return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
        }
        if (t == String.class) {
            if (v == null) {
                return "";
            }
            if (v instanceof ILocaleString) {
                return ((ILocaleString) v).getLocaleValue();
            }
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
        if (Date.class.isAssignableFrom(t)) {
            return toDate(v);
        }
        if (ILocaleString.class.isAssignableFrom(t) && !(v instanceof ILocaleString)) {
            return new LocaleString(v.toString());
        }
        return v;
    }

    private static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new KDBizException("Not a date: " + s);
        }
    }

    /** The rows of a multi base data field for the given objects or ids (each referenced object resolved). */
    private static DynamicObjectCollection mulBasedata(DynamicObject owner, MulBasedataProp p, Object v) {
        // Rows of a multi base data field are taken as they are; a collection of the objects themselves is wrapped.
        if (v instanceof DynamicObjectCollection
                && ((DynamicObjectCollection) v).getDynamicObjectType().getProperty("fbasedataid") != null) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType(), owner);
        List<Object> items = new ArrayList<>();
        if (v instanceof Object[]) {
            items.addAll(Arrays.asList((Object[]) v));
        } else if (v instanceof Collection) {
            items.addAll((Collection<?>) v);
        } else if (v != null) {
            items.add(v);
        }
        DynamicProperty ref = p.getItemType().getProperty("fbasedataid");
        for (Object item : items) {
            DynamicObject target = item instanceof DynamicObject ? (DynamicObject) item
                    : Store.resolveReference(null, ref, item);
            if (target != null) {
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", target);
            }
        }
        return rows;
    }
}
