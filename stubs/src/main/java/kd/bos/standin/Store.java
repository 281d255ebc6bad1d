/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.query.QFilter;

/**
 * The one in-memory store of the stand-in: the saved objects by entity key and id. Save gives new objects and
 * new entry rows ids (from the one id sequence, see Db) and keeps a copy in which references to stored objects
 * are kept as ids; load and query give copies, so changes reach the store only by saving, or by SQL on their
 * tables (see StoreTables, which mirrors the objects of entities with a metadata file). Filters are
 * evaluated on the objects (see StoreEval).
 */
public final class Store {

    private static final Map<String, Map<Object, DynamicObject>> DATA = new LinkedHashMap<>();
    private static final CloneUtils COPIER = new CloneUtils(false, false);

    private Store() {
    }

    /** Empties the store. */
    public static synchronized void clear() {
        DATA.clear();
        StoreTables.clear();
    }

    /** A new id from the one id sequence. */
    public static long newId() {
        return Db.nextId();
    }

    /** The key an id is kept under: numbers (and numeric texts) as Long. */
    static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).trim().matches("-?\\d{1,18}")) {
            return Long.valueOf(((String) pk).trim());
        }
        return pk;
    }

    private static boolean isEmptyId(Object pk) {
        return pk == null || pk instanceof Number && ((Number) pk).longValue() == 0
                || pk instanceof String && ((String) pk).trim().isEmpty();
    }

    /**
     * The tables as they were before an open transaction first wrote them, by transaction: a rollback
     * puts them back, as the host's database does.
     */
    private static final Map<Object, Map<String, Map<Object, DynamicObject>>> UNDO = new IdentityHashMap<>();

    private static void beforeWrite(String entity) {
        Object tx = TX.currentTransaction();
        if (tx == null) {
            return;
        }
        Map<String, Map<Object, DynamicObject>> before = UNDO.get(tx);
        if (before == null) {
            Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
            UNDO.put(tx, tables);
            TX.addCommitListener(rollbacked -> {
                synchronized (Store.class) {
                    UNDO.remove(tx);
                    if (rollbacked) {
                        DATA.putAll(tables);
                    }
                }
            });
            before = tables;
        }
        before.computeIfAbsent(entity.toLowerCase(), k -> new LinkedHashMap<>(table(k)));
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(stored(entity), k -> new LinkedHashMap<>());
    }

    /**
     * The key whose objects an entity's are: the entity's own, or the entity that its metadata names in
     * {@code "objectsof"} (two entities on one table, such as a close-account view of the init records).
     */
    static String stored(String entity) {
        JSONObject meta = MetadataFiles.get(entity);
        String of = meta == null ? null : meta.getString("objectsof");
        return (of == null ? entity : of).toLowerCase();
    }

    private static String entityOf(DynamicObject obj) {
        String name = obj.getDynamicObjectType().getName();
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("An object without an entity type name cannot be saved: " + obj);
        }
        return name;
    }

    // ------------------------------------------------------------------------------------------- save

    /**
     * Saves the objects (insert or replace by id): new objects and entry rows get ids, rows without a sequence
     * number get their position; the objects count as loaded from the store afterwards.
     */
    public static synchronized DynamicObject[] save(DynamicObject[] objects) {
        if (objects == null) {
            return new DynamicObject[0];
        }
        for (DynamicObject obj : objects) {
            if (obj == null) {
                continue;
            }
            String entity = entityOf(obj);
            beforeWrite(entity);
            if (isEmptyId(obj.getPkValue())) {
                obj.set("id", newId());
            }
            giveRowIds(obj);
            DynamicObject copy = (DynamicObject) COPIER.clone(obj);
            keepReferencesAsIds(copy);
            copy.getDataEntityState().setFromDatabase(true);
            StoreTables.write(entity, table(entity).put(key(obj.getPkValue()), copy), copy);
            obj.getDataEntityState().setFromDatabase(true);
            markLoaded(obj);
        }
        return objects;
    }

    private static void giveRowIds(DynamicObject obj) {
        for (IDataEntityProperty p : new ArrayList<>(obj.getDynamicObjectType().getProperties())) {
            if (p instanceof DynamicCollectionProperty && isEntry((DynamicCollectionProperty) p)) {
                Object v = obj.get(p.getName());
                if (!(v instanceof DynamicObjectCollection)) {
                    continue;
                }
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    seq++;
                    if (isEmptyId(row.getPkValue())) {
                        row.set("id", newId());
                    }
                    if (row.getDynamicObjectType().getProperty("seq") != null && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    giveRowIds(row);
                }
            }
        }
    }

    /** Whether the collection property is an entry (a multi-select reference is not). */
    private static boolean isEntry(DynamicCollectionProperty p) {
        return !(p instanceof kd.bos.entity.property.MulBasedataProp);
    }

    private static void markLoaded(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                Object v = obj.get(p.getName());
                if (v instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        row.getDataEntityState().setFromDatabase(true);
                        markLoaded(row);
                    }
                }
            }
        }
    }

    /**
     * In a stored copy, a referenced object that is itself in the store (and of the entity the reference
     * names) is kept as its id, so loading reads it fresh; another object stays as it was given.
     */
    private static void keepReferencesAsIds(DynamicObject obj) {
        for (IDataEntityProperty p : new ArrayList<>(obj.getDynamicObjectType().getProperties())) {
            Object v = obj.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    keepReferencesAsIds(row);
                }
            } else if (v instanceof DynamicObject && p instanceof BasedataProp) {
                DynamicObject ref = (DynamicObject) v;
                String entity = ref.getDynamicObjectType().getName();
                String named = referencedEntity(obj, (DynamicProperty) p);
                if (entity != null && entity.equalsIgnoreCase(named) && !isEmptyId(ref.getPkValue())
                        && table(entity).containsKey(key(ref.getPkValue()))) {
                    obj.set(p.getName(), ref.getPkValue());
                }
            }
        }
    }

    /** The entity a reference property names (for an item-class field, the entity its type field holds). */
    private static String referencedEntity(DynamicObject owner, DynamicProperty p) {
        if (p instanceof ItemClassProp) {
            String typeField = ((ItemClassProp) p).getTypePropName();
            return owner == null || typeField == null ? null : owner.getString(typeField);
        }
        return p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null;
    }

    /** Whether the property is a reference to an object of another entity. */
    public static boolean isReference(DynamicProperty property) {
        return property instanceof BasedataProp;
    }

    /**
     * The referenced object of a bare id held in a reference property (a copy from the store), or null when
     * the property is no reference, the id is empty or the object is not stored.
     */
    public static DynamicObject resolveReference(DynamicObject owner, DynamicProperty property, Object id) {
        if (!(property instanceof BasedataProp) || isEmptyId(id) || id instanceof ILocaleString) {
            return null;
        }
        String entity = referencedEntity(owner, property);
        if (entity == null || entity.isEmpty()) {
            return null;
        }
        return load(entity, id);
    }

    /** Keeps an object read back from its SQL tables (see StoreTables) as it is. */
    static synchronized void put(String entity, DynamicObject obj) {
        beforeWrite(entity);
        table(entity).put(key(obj.getPkValue()), obj);
    }

    /** Removes an object whose row SQL deleted (see StoreTables). */
    static synchronized void remove(String entity, Object pk) {
        beforeWrite(entity);
        table(entity).remove(key(pk));
    }

    // ------------------------------------------------------------------------------------------- load

    /** A copy of the stored object, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        Map<Object, DynamicObject> t = DATA.get(stored(entity));
        DynamicObject stored = t == null ? null : t.get(key(pk));
        return stored == null ? null : copy(stored);
    }

    /** Copies of the stored objects with the ids, in the order of the ids (missing ones left out). */
    public static synchronized List<DynamicObject> load(String entity, Object[] pks) {
        List<DynamicObject> list = new ArrayList<>();
        Set<Object> seen = new LinkedHashSet<>();
        if (pks != null) {
            for (Object pk : pks) {
                if (seen.add(key(pk))) {
                    DynamicObject obj = load(entity, pk);
                    if (obj != null) {
                        list.add(obj);
                    }
                }
            }
        }
        return list;
    }

    private static DynamicObject copy(DynamicObject stored) {
        DynamicObject copy = (DynamicObject) COPIER.clone(stored);
        copy.getDataEntityState().setFromDatabase(true);
        markLoaded(copy);
        return copy;
    }

    /** Copies of all stored objects of the entity. */
    private static List<DynamicObject> all(String entity) {
        Map<Object, DynamicObject> t = DATA.get(stored(entity));
        List<DynamicObject> list = new ArrayList<>();
        if (t != null) {
            for (DynamicObject stored : t.values()) {
                list.add(copy(stored));
            }
        }
        return list;
    }

    /**
     * Copies of the stored objects that the filters select (a filter on an entry selects the objects with a
     * matching row; all rows are loaded), in the order given, at most top of them (top &lt;= 0: all).
     */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        StoreEval eval = new StoreEval();
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : all(entity)) {
            if (matches(eval, obj, filters)) {
                result.add(obj);
            }
        }
        StoreEval.sort(result, orderBy, (obj, field) -> firstValue(eval, obj, Collections.emptyMap(), field));
        return top > 0 && result.size() > top ? new ArrayList<>(result.subList(0, top)) : result;
    }

    /** Whether the filter holds on the object (a bill in memory, stored or not). */
    static synchronized boolean matches(DynamicObject obj, QFilter filter) {
        return matches(new StoreEval(), obj, new QFilter[] {filter});
    }

    private static boolean matches(StoreEval eval, DynamicObject obj, QFilter[] filters) {
        if (filters == null || filters.length == 0) {
            return true;
        }
        List<String> prefixes = prefixesOf(eval, obj.getDynamicObjectType(), StoreEval.filterPaths(filters));
        boolean[] hit = new boolean[1];
        eval.bindings(obj, prefixes, ctx -> {
            if (!hit[0] && eval.testAll(filters, obj, ctx)) {
                hit[0] = true;
            }
        });
        return hit[0];
    }

    private static Object firstValue(StoreEval eval, DynamicObject obj, Map<String, DynamicObject> ctx, String path) {
        List<Object> values = eval.values(obj, ctx, eval.normalize(obj.getDynamicObjectType(), path));
        return values.isEmpty() ? null : values.get(0);
    }

    /** The collection prefixes that the paths cross, outermost first. */
    private static List<String> prefixesOf(StoreEval eval, DynamicObjectType type, List<String> paths) {
        Set<String> prefixes = new LinkedHashSet<>();
        for (String path : paths) {
            prefixes.addAll(StoreEval.collectionPrefixes(type, eval.normalize(type, path)));
        }
        List<String> sorted = new ArrayList<>(prefixes);
        sorted.sort((a, b) -> Integer.compare(a.split("\\.").length, b.split("\\.").length));
        return sorted;
    }

    /** The ids of the objects that the filters select, in the order given, at most top (top &lt;= 0: all). */
    public static synchronized List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : load(entity, filters, orderBy, top)) {
            pks.add(obj.getPkValue());
        }
        return pks;
    }

    public static synchronized boolean exists(String entity, QFilter[] filters) {
        StoreEval eval = new StoreEval();
        for (DynamicObject obj : all(entity)) {
            if (matches(eval, obj, filters)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------- query

    /** The flat rows of a query: the column names (as the select list names them) and the rows. */
    public static final class Rows {
        public final String[] names;
        /** The property type of each column (from the entity type where known, else Object). */
        public final Class<?>[] types;
        public final List<Object[]> rows;

        Rows(String[] names, Class<?>[] types, List<Object[]> rows) {
            this.names = names;
            this.types = types;
            this.rows = rows;
        }
    }

    /**
     * Queries flat rows: one per object, or per row of each entry that the select list names ("entry.amount"
     * or a bare entry field); a filter on an entry that the select list does not name selects the objects
     * with a matching row. Columns are named as the select list names them ("org.id", or the alias of
     * "x as y"); a referenced object gives its id, a text in several languages its text.
     */
    public static synchronized Rows query(String entity, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        StoreEval eval = new StoreEval();
        List<String[]> columns = parseSelect(selectFields);
        String[] names = new String[columns.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = columns.get(i)[1];
        }
        DynamicObjectType metaType = EntityMetadataCache.getDataEntityType(entity);
        Class<?>[] types = new Class<?>[names.length];
        for (int i = 0; i < names.length; i++) {
            types[i] = columnType(metaType, eval.normalize(metaType, columns.get(i)[0]));
        }
        List<Object[]> rows = new ArrayList<>();
        List<DynamicObject> heads = new ArrayList<>();
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        for (DynamicObject obj : all(entity)) {
            DynamicObjectType type = obj.getDynamicObjectType();
            List<String> selectPaths = new ArrayList<>();
            for (String[] c : columns) {
                selectPaths.add(c[0]);
            }
            List<String> bound = prefixesOf(eval, type, selectPaths);
            List<String> filterOnly = prefixesOf(eval, type, StoreEval.filterPaths(filters));
            filterOnly.removeAll(bound);
            eval.bindings(obj, bound, ctx -> {
                boolean[] hit = new boolean[1];
                if (filterOnly.isEmpty()) {
                    hit[0] = eval.testAll(filters, obj, ctx);
                } else {
                    eval.bindings(obj, filterOnly, extra -> {
                        if (!hit[0]) {
                            Map<String, DynamicObject> all = new LinkedHashMap<>(ctx);
                            all.putAll(extra);
                            hit[0] = eval.testAll(filters, obj, all);
                        }
                    });
                }
                if (hit[0]) {
                    Object[] row = new Object[columns.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = columnValue(firstValue(eval, obj, ctx, columns.get(i)[0]));
                        if (row[i] == null && (types[i] == Boolean.class || types[i] == boolean.class)) {
                            row[i] = Boolean.FALSE; // a flag column holds 0 when never set
                        }
                        if (row[i] == null && types[i] == Long.class) {
                            row[i] = 0L; // an empty reference (or long) column holds 0, as the host's
                        }
                    }
                    rows.add(row);
                    heads.add(obj);
                    contexts.add(ctx);
                }
            });
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                order.add(i);
            }
            StoreEval.sort(order, orderBy, (i, field) -> {
                for (int c = 0; c < names.length; c++) {
                    if (names[c].equalsIgnoreCase(field)) {
                        return rows.get(i)[c];
                    }
                }
                return firstValue(eval, heads.get(i), contexts.get(i), field);
            });
            List<Object[]> sorted = new ArrayList<>();
            for (int i : order) {
                sorted.add(rows.get(i));
            }
            rows.clear();
            rows.addAll(sorted);
        }
        List<Object[]> limited = top > 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
        return new Rows(names, types, limited);
    }

    /** The columns of a select list: {path, name}; "x as y" and "x y" name the column y. */
    static List<String[]> parseSelect(String selectFields) {
        List<String[]> columns = new ArrayList<>();
        if (selectFields == null) {
            return columns;
        }
        for (String item : selectFields.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("\\s+");
            if (parts.length >= 3 && "as".equalsIgnoreCase(parts[parts.length - 2])) {
                columns.add(new String[] {parts[0], parts[parts.length - 1]});
            } else if (parts.length == 2) {
                columns.add(new String[] {parts[0], parts[1]});
            } else {
                columns.add(new String[] {s, s});
            }
        }
        return columns;
    }

    private static Object columnValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObjectCollection) {
            return null;
        }
        return v;
    }

    /** The value type of a column: the field's type (a reference gives Long, its id). */
    private static Class<?> columnType(DynamicObjectType type, String path) {
        String[] segs = path.split("\\.");
        DynamicObjectType t = type;
        for (int i = 0; i < segs.length && t != null; i++) {
            DynamicProperty p = t.getProperty(segs[i]);
            if (p == null) {
                return Object.class;
            }
            if (i == segs.length - 1) {
                if (p instanceof BasedataProp) {
                    return Long.class;
                }
                Class<?> c = p.getPropertyType();
                return ILocaleString.class.isAssignableFrom(c) ? String.class : c;
            }
            if (p instanceof DynamicCollectionProperty) {
                t = ((DynamicCollectionProperty) p).getItemType();
            } else if (p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null) {
                t = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
            } else {
                return Object.class;
            }
        }
        return Object.class;
    }

    // ------------------------------------------------------------------------------------------- delete

    /** Deletes the objects that the filters select; the number deleted. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Object> pks = queryPrimaryKeys(entity, filters, null, -1);
        return delete(entity, pks.toArray());
    }

    /** Deletes the objects with the ids; the number deleted. */
    public static synchronized int delete(String entity, Object[] pks) {
        entity = stored(entity);
        beforeWrite(entity);
        Map<Object, DynamicObject> t = DATA.get(entity.toLowerCase());
        int count = 0;
        if (t != null && pks != null) {
            for (Object pk : pks) {
                DynamicObject old = t.remove(key(pk));
                if (old != null) {
                    StoreTables.delete(entity, old);
                    count++;
                }
            }
        }
        return count;
    }
}
