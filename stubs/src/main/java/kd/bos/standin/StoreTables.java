/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;

/**
 * The stored objects of the entities with a metadata file, mirrored in H2 tables made from the metadata, so
 * that the given SQL sees and changes them. A head row keys on fid, an entry row on fentryid with fid (the
 * head's or the parent row's id) and fseq; a field's column is its "column" setting, else f + its name (a
 * leading "e_" dropped; references f + name + id), in its level's table or the table of its "table" setting.
 * The tables are made at schema load (existing tables get the missing columns); saves and deletes of the
 * store write them; a statement of DB that writes one of them is read back into the stored objects.
 */
public final class StoreTables {

    /** One table: the level of an entity it holds (path "" the head, else the entry path) and its columns. */
    static final class Table {
        final String name;
        final String entity;
        final String path;
        final String key;
        final Map<String, String> columns = new LinkedHashMap<>();
        final Map<String, DynamicProperty> props = new LinkedHashMap<>();

        Table(String name, String entity, String path) {
            this.name = name;
            this.entity = entity;
            this.path = path;
            this.key = path.isEmpty() ? "fid" : "fentryid";
        }
    }

    private static final Set<String> NOT_ENTITIES = new HashSet<>(java.util.Arrays.asList("form", "list", "report",
            "convertrule", "writebackrule", "extension", "queue", "service", "unittest", "app"));
    private static final Pattern WRITE = Pattern.compile(
            "^\\s*(?:update|insert\\s+into|merge\\s+into|delete\\s+from|delete)\\s+([a-z0-9_]+)");

    private static Map<String, Table> tables;
    private static Map<String, List<Table>> byEntity;
    private static volatile boolean created;

    private StoreTables() {
    }

    /** The tables by name, built once from the metadata files of entities. */
    private static synchronized Map<String, Table> tables() {
        if (tables == null) {
            Map<String, Table> all = new LinkedHashMap<>();
            Map<String, List<Table>> of = new HashMap<>();
            for (String key : MetadataFiles.keys()) {
                JSONObject meta = MetadataFiles.get(key);
                String kind = meta == null ? null : meta.getString("kind");
                if (kind == null || NOT_ENTITIES.contains(kind)) {
                    continue;
                }
                MainEntityType type = EntityMetadataCache.getDataEntityType(key);
                Map<String, Table> own = new LinkedHashMap<>();
                addLevel(key.toLowerCase(), "", type, meta, type.getAlias(), own);
                for (Table t : own.values()) {
                    all.putIfAbsent(t.name, t);
                }
                of.put(key.toLowerCase(), new ArrayList<>(own.values()));
            }
            byEntity = of;
            tables = all;
        }
        return tables;
    }

    private static void addLevel(String entity, String path, DynamicObjectType type, JSONObject level, String table,
            Map<String, Table> own) {
        JSONObject fields = level == null ? null : level.getJSONObject("fields");
        JSONObject entries = level == null ? null : level.getJSONObject("entries");
        own.computeIfAbsent(table.toLowerCase(), n -> new Table(n, entity, path));
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if (p instanceof EntryProp) {
                EntryType entryType = (EntryType) ((EntryProp) p).getItemType();
                addLevel(entity, path.isEmpty() ? name : path + "." + name, entryType,
                        entries == null ? null : entries.getJSONObject(name), entryType.getAlias(), own);
                continue;
            }
            if (p instanceof DynamicCollectionProperty || "id".equals(name)) {
                continue;
            }
            Object spec = fields == null ? null : fields.get(name);
            JSONObject settings = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
            String tableName = settings.containsKey("table") ? settings.getString("table").toLowerCase() : table.toLowerCase();
            Table t = own.computeIfAbsent(tableName, n -> new Table(n, entity, path));
            String column = settings.getString("column");
            if (column == null) {
                String base = "seq".equals(name) ? "seq" : name.startsWith("e_") ? name.substring(2) : name;
                column = "f" + base + (p instanceof BasedataProp ? "id" : "");
                if (t.columns.containsValue(column)) {
                    column = "f" + name + (p instanceof BasedataProp ? "id" : "");
                }
            }
            t.columns.put(name, column.toLowerCase());
            t.props.put(name, (DynamicProperty) p);
        }
    }

    private static List<Table> of(String entity) {
        tables();
        return byEntity.getOrDefault(entity.toLowerCase(), new ArrayList<>());
    }

    // ------------------------------------------------------------------------------------------- tables

    /** Makes the tables, or adds the missing columns to a table that the schema made (at schema load). */
    static void create(Connection c) throws SQLException {
        try (Statement s = c.createStatement()) {
            for (Table t : tables().values()) {
                s.execute("CREATE TABLE IF NOT EXISTS " + t.name + " (fid BIGINT" + (t.path.isEmpty() ? " PRIMARY KEY"
                        : ", fentryid BIGINT PRIMARY KEY") + ")");
                for (Map.Entry<String, String> col : t.columns.entrySet()) {
                    s.execute("ALTER TABLE " + t.name + " ADD COLUMN IF NOT EXISTS " + col.getValue() + " "
                            + sqlType(t.props.get(col.getKey())));
                }
            }
        }
        created = true;
    }

    private static String sqlType(DynamicProperty p) {
        Class<?> c = p.getPropertyType();
        if (p instanceof BasedataProp || c == Long.class) {
            return "BIGINT DEFAULT 0";
        }
        if (c == BigDecimal.class) {
            return "DECIMAL(23,10) DEFAULT 0";
        }
        if (c == Integer.class) {
            return "INT DEFAULT 0";
        }
        if (c == Boolean.class) {
            return "CHAR(1) DEFAULT '0'";
        }
        return Date.class.isAssignableFrom(c) ? "TIMESTAMP" : "VARCHAR";
    }

    /** Empties the tables (with the store). */
    static void clear() {
        if (!created) {
            return;
        }
        try (Connection c = Db.connect(); Statement s = c.createStatement()) {
            for (Table t : tables().values()) {
                s.execute("DELETE FROM " + t.name);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot empty the tables of the store: " + e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------------------------------- store to SQL

    /** Writes a saved object's rows (old: the object as stored before, or null); other columns are kept. */
    static void write(String entity, DynamicObject old, DynamicObject obj) {
        List<Table> own = of(entity);
        if (own.isEmpty()) {
            return;
        }
        withConnection(c -> {
            for (Table t : own) {
                Set<Object> kept = new HashSet<>();
                for (Object[] r : rows(obj, t.path)) {
                    DynamicObject row = (DynamicObject) r[0];
                    List<String> cols = new ArrayList<>();
                    List<Object> values = new ArrayList<>();
                    cols.add(t.key);
                    values.add(Store.key(row.getPkValue()));
                    if (!t.path.isEmpty()) {
                        cols.add("fid");
                        values.add(Store.key(r[1]));
                    }
                    for (Map.Entry<String, String> col : t.columns.entrySet()) {
                        cols.add(col.getValue());
                        values.add(toSql(t.props.get(col.getKey()), row));
                    }
                    kept.add(Store.key(row.getPkValue()));
                    StringBuilder sql = new StringBuilder("MERGE INTO ").append(t.name).append(" (")
                            .append(String.join(", ", cols)).append(") KEY (").append(t.key).append(") VALUES (");
                    for (int i = 0; i < cols.size(); i++) {
                        sql.append(i == 0 ? "?" : ", ?");
                    }
                    update(c, sql.append(")").toString(), values);
                }
                if (old != null) {
                    for (Object[] r : rows(old, t.path)) {
                        Object id = Store.key(((DynamicObject) r[0]).getPkValue());
                        if (!kept.contains(id)) {
                            update(c, "DELETE FROM " + t.name + " WHERE " + t.key + " = ?", java.util.Collections.singletonList(id));
                        }
                    }
                }
            }
        });
    }

    /** Deletes a deleted object's rows. */
    static void delete(String entity, DynamicObject old) {
        List<Table> own = of(entity);
        if (own.isEmpty()) {
            return;
        }
        withConnection(c -> {
            for (Table t : own) {
                for (Object[] r : rows(old, t.path)) {
                    update(c, "DELETE FROM " + t.name + " WHERE " + t.key + " = ?",
                            java.util.Collections.singletonList(Store.key(((DynamicObject) r[0]).getPkValue())));
                }
            }
        });
    }

    /** The rows of an object at a path ("" the object itself), each with its parent's id. */
    private static List<Object[]> rows(DynamicObject obj, String path) {
        List<Object[]> rows = new ArrayList<>();
        if (path.isEmpty()) {
            rows.add(new Object[] {obj, null});
            return rows;
        }
        int dot = path.lastIndexOf('.');
        String entry = path.substring(dot + 1);
        for (Object[] parent : rows(obj, dot < 0 ? "" : path.substring(0, dot))) {
            DynamicObject p = (DynamicObject) parent[0];
            Object v = p.get(entry);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(new Object[] {row, p.getPkValue(), p});
                }
            }
        }
        return rows;
    }

    /**
     * The column value of a field, as its type reads it (a reference: its id, unresolved); a value that the
     * type does not read (such as "" in a number field) is null.
     */
    private static Object toSql(DynamicProperty p, DynamicObject row) {
        Class<?> c = p.getPropertyType();
        Object v = p instanceof BasedataProp ? row.get(p.getName() + "_id") : row.get(p.getName());
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            v = ((ILocaleString) v).getLocaleValue();
        }
        if (p instanceof BasedataProp || c == Long.class || c == Integer.class || c == BigDecimal.class) {
            String text = v instanceof Number || v instanceof String ? v.toString().trim() : "";
            if (!text.matches("[-+]?\\d+(\\.\\d*)?([eE][-+]?\\d+)?")) {
                return null;
            }
            return c == BigDecimal.class ? new BigDecimal(text) : (Object) new BigDecimal(text).longValue();
        }
        if (c == Boolean.class) {
            return v == null ? null : Boolean.TRUE.equals(v) || "1".equals(v.toString().trim())
                    || "true".equalsIgnoreCase(v.toString().trim()) ? "1" : "0";
        }
        if (Date.class.isAssignableFrom(c)) {
            return v instanceof Date ? new Timestamp(((Date) v).getTime()) : null;
        }
        return v == null ? null : v.toString();
    }

    // ------------------------------------------------------------------------------------------- SQL to store

    /** The table of the stored objects that a writing statement writes, or null. */
    private static Table target(String sql) {
        Matcher m = WRITE.matcher(sql.toLowerCase(Locale.ROOT));
        return m.find() ? tables().get(m.group(1)) : null;
    }

    /** Before a statement: the keys of the stored objects' table it writes, or null when it writes none. */
    public static Set<Object> before(Connection c, String sql) throws SQLException {
        Table t = target(sql);
        if (t == null) {
            return null;
        }
        Set<Object> keys = new HashSet<>();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT " + t.key + " FROM " + t.name)) {
            while (rs.next()) {
                keys.add(Store.key(rs.getObject(1)));
            }
        }
        return keys;
    }

    /**
     * After a statement that wrote a table of stored objects: its rows are read back into the objects (a new
     * row gives a new object or entry row, a row gone removes it), and the changed objects are stored.
     */
    public static void after(Connection c, String sql, Set<Object> before) throws SQLException {
        Table t = target(sql);
        if (t == null || before == null) {
            return;
        }
        List<Map<String, Object>> read = new ArrayList<>();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT * FROM " + t.name)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                }
                read.add(row);
            }
        }
        synchronized (Store.class) {
            Map<Object, DynamicObject> heads = new LinkedHashMap<>();
            for (DynamicObject obj : Store.load(t.entity, (kd.bos.orm.query.QFilter[]) null, null, -1)) {
                heads.put(Store.key(obj.getPkValue()), obj);
            }
            Map<Object, Object[]> rows = index(heads, t.path);
            Map<Object, Object[]> parents = t.path.contains(".") ? index(heads, t.path.substring(0, t.path.lastIndexOf('.')))
                    : null;
            Set<DynamicObject> changed = new LinkedHashSet<>();
            Set<Object> keys = new HashSet<>();
            for (Map<String, Object> values : read) {
                Object id = Store.key(values.get(t.key));
                keys.add(id);
                Object[] found = rows.get(id);
                DynamicObject row = found == null ? null : (DynamicObject) found[0];
                DynamicObject head = found == null ? null : heads.get(found[2]);
                if (row == null) {
                    Object parentId = Store.key(values.get("fid"));
                    if (t.path.isEmpty()) {
                        row = new DynamicObject(EntityMetadataCache.getDataEntityType(t.entity));
                        head = row;
                        heads.put(id, row);
                    } else {
                        Object[] parent = parents == null ? new Object[] {heads.get(parentId), null, parentId}
                                : parents.get(parentId);
                        if (parent == null || parent[0] == null) {
                            continue;
                        }
                        String entry = t.path.substring(t.path.lastIndexOf('.') + 1);
                        row = ((DynamicObject) parent[0]).getDynamicObjectCollection(entry).addNew();
                        head = heads.get(parent[2]);
                    }
                    row.set("id", id);
                    changed.add(head);
                }
                for (Map.Entry<String, String> col : t.columns.entrySet()) {
                    DynamicProperty p = t.props.get(col.getKey());
                    Object value = values.get(col.getValue());
                    if (!same(toSql(p, row), value)) {
                        row.set(p instanceof BasedataProp ? p.getName() + "_id" : p.getName(), fromSql(p, value));
                        changed.add(head);
                    }
                }
            }
            for (Object id : before) {
                Object[] gone = keys.contains(id) ? null : rows.get(id);
                if (gone != null && t.path.isEmpty()) {
                    Store.remove(t.entity, id);
                } else if (gone != null) {
                    ((DynamicObject) gone[3]).getDynamicObjectCollection(t.path.substring(t.path.lastIndexOf('.') + 1))
                            .remove(gone[0]);
                    changed.add(heads.get(gone[2]));
                }
            }
            for (DynamicObject head : changed) {
                Store.put(t.entity, head);
            }
        }
    }

    /** The rows at a path by id: {row, parent id, head id, parent object}. */
    private static Map<Object, Object[]> index(Map<Object, DynamicObject> heads, String path) {
        Map<Object, Object[]> index = new HashMap<>();
        for (Map.Entry<Object, DynamicObject> head : heads.entrySet()) {
            for (Object[] r : rows(head.getValue(), path)) {
                DynamicObject row = (DynamicObject) r[0];
                index.put(Store.key(row.getPkValue()), new Object[] {row, r[1], head.getKey(),
                        r.length > 2 ? r[2] : null});
            }
        }
        return index;
    }

    /** Whether the column value equals the value written for the field. */
    private static boolean same(Object written, Object read) {
        return Objects.equals(norm(written), norm(read));
    }

    private static Object norm(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros();
        }
        return v instanceof String ? ((String) v).trim() : v;
    }

    /** The field value of a column value. */
    private static Object fromSql(DynamicProperty p, Object v) {
        Class<?> c = p.getPropertyType();
        if (p instanceof BasedataProp) {
            return v instanceof Number && ((Number) v).longValue() == 0 ? null : Store.key(v);
        }
        if (c == BigDecimal.class) {
            return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
        }
        if (c == Boolean.class) {
            return v instanceof Boolean ? v : v != null && ("1".equals(v.toString().trim())
                    || "true".equalsIgnoreCase(v.toString().trim()));
        }
        if (c == Integer.class || c == Long.class) {
            long n = v == null ? 0 : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
            return c == Integer.class ? (Object) (int) n : (Object) n;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (p instanceof MuliLangTextProp) {
            return new LocaleString(v == null ? "" : v.toString());
        }
        return v == null ? "" : v.toString();
    }

    // ------------------------------------------------------------------------------------------- JDBC

    private interface Work {
        void run(Connection c) throws SQLException;
    }

    /** Works on the transaction's connection, or outside one on a connection that commits at once. */
    private static void withConnection(Work work) {
        try {
            Connection tx = TX.currentConnection();
            if (tx != null) {
                work.run(tx);
                return;
            }
            try (Connection c = Db.connect()) {
                work.run(c);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot write the tables of the store: " + e.getMessage(), e);
        }
    }

    private static void update(Connection c, String sql, List<Object> values) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            ps.executeUpdate();
        }
    }
}
