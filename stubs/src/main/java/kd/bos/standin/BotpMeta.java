/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.GroupByMode;
import kd.bos.entity.botp.runtime.TableDefine;

/**
 * Conversion metadata of the stand-in (helper "ext"): reads the metadata files
 * (classpath metadata/&lt;key&gt;.json) for convert rules ("kind": "convertrule"), write-back rules
 * ("kind": "writebackrule") and the entry structure of entities; gives every entity and entry
 * table a stable table id.
 */
public final class BotpMeta {

    private static final String DIR = "metadata";
    private static final Map<Long, TableDefine> TABLES = new ConcurrentHashMap<>();
    private static volatile List<JSONObject> all;

    private BotpMeta() {
    }

    /** The metadata file of a key (read by MetadataFiles), or null when there is none. */
    public static JSONObject get(String key) {
        JSONObject json = MetadataFiles.get(key);
        if (json != null && json.getString("key") == null) {
            json.put("key", key);
        }
        return json;
    }

    /** Every metadata file on the classpath. */
    public static List<JSONObject> all() {
        List<JSONObject> list = all;
        if (list != null) {
            return list;
        }
        Set<String> keys = new LinkedHashSet<>();
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) {
                cl = BotpMeta.class.getClassLoader();
            }
            Enumeration<URL> urls = cl.getResources(DIR);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8)).listFiles();
                    if (files != null) {
                        for (File f : files) {
                            if (f.getName().endsWith(".json")) {
                                keys.add(f.getName().substring(0, f.getName().length() - 5));
                            }
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        if (name.startsWith(DIR + "/") && name.endsWith(".json") && name.indexOf('/', DIR.length() + 1) < 0) {
                            keys.add(name.substring(DIR.length() + 1, name.length() - 5));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot list metadata", e);
        }
        List<JSONObject> result = new ArrayList<>();
        for (String key : keys) {
            JSONObject json = get(key);
            if (json != null) {
                result.add(json);
            }
        }
        all = Collections.unmodifiableList(result);
        return all;
    }

    /** Forgets the list of files (for tests that change the files). */
    public static void clear() {
        all = null;
    }

    // ---------------------------------------------------------------- convert rules

    /** The convert rule of an id (its file key or its "id"), or null. */
    public static ConvertRuleElement convertRule(String ruleId) {
        JSONObject json = get(ruleId);
        if (json != null && "convertrule".equals(json.getString("kind"))) {
            return toRule(json);
        }
        for (JSONObject j : all()) {
            if ("convertrule".equals(j.getString("kind")) && ruleId.equals(j.getString("id"))) {
                return toRule(j);
            }
        }
        return null;
    }

    /** The convert rules from a source to a target entity; a null name matches any. */
    public static List<ConvertRuleElement> convertRules(String source, String target) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (JSONObject j : all()) {
            if ("convertrule".equals(j.getString("kind"))
                    && (source == null || source.equals(j.getString("source")))
                    && (target == null || target.equals(j.getString("target")))) {
                rules.add(toRule(j));
            }
        }
        return rules;
    }

    /** The write-back rule files whose target (the bill being saved) is the entity. */
    public static List<JSONObject> writeBackRules(String target) {
        List<JSONObject> rules = new ArrayList<>();
        for (JSONObject j : all()) {
            if ("writebackrule".equals(j.getString("kind")) && target.equals(j.getString("target"))) {
                rules.add(j);
            }
        }
        return rules;
    }

    private static ConvertRuleElement toRule(JSONObject j) {
        ConvertRuleElement rule = new ConvertRuleElement();
        rule.setId(j.getString("id") != null ? j.getString("id") : j.getString("key"));
        rule.setName(j.getString("name"));
        rule.setSourceEntityNumber(j.getString("source"));
        rule.setTargetEntityNumber(j.getString("target"));
        rule.setEnabled(!Boolean.FALSE.equals(j.getBoolean("enabled")));
        rule.setAutoSave(Boolean.TRUE.equals(j.getBoolean("autosave")));
        rule.setFilterExpression(j.getString("filter"));
        JSONArray plugins = j.getJSONArray("plugins");
        if (plugins != null) {
            for (Object p : plugins) {
                rule.getPlugins().add(String.valueOf(p));
            }
        }
        JSONObject entryMap = j.getJSONObject("entrymap");
        if (entryMap != null) {
            for (String k : entryMap.keySet()) {
                rule.getEntryMap().put(k, entryMap.getString(k));
            }
        }
        JSONObject fieldMap = j.getJSONObject("fieldmap");
        if (fieldMap != null) {
            for (String k : fieldMap.keySet()) {
                Object v = fieldMap.get(k);
                if (v instanceof JSONObject && ((JSONObject) v).containsKey("formula")) {
                    rule.getFieldMapPolicy().getFieldMaps().add(FieldMapItem.ofFormula(k, ((JSONObject) v).getString("formula")));
                } else if (v instanceof JSONObject && ((JSONObject) v).containsKey("value")) {
                    rule.getFieldMapPolicy().getFieldMaps().add(FieldMapItem.ofConst(k, ((JSONObject) v).get("value")));
                } else {
                    rule.getFieldMapPolicy().getFieldMaps().add(new FieldMapItem(k, v == null ? null : String.valueOf(v)));
                }
            }
        }
        JSONArray groupBy = j.getJSONArray("billgroupby");
        if (groupBy != null) {
            for (Object g : groupBy) {
                rule.getGroupByPolicy().getBillGroupByFields().add(String.valueOf(g));
            }
        }
        Integer mode = j.getInteger("entrygroupmode");
        if (mode != null) {
            rule.getGroupByPolicy().setGroupByMode2(GroupByMode.of(mode));
        }
        rule.getGroupByPolicy().setGroupByField2(j.getString("entrygroupfield"));
        return rule;
    }

    /** A new instance of a plug-in class named in a rule. */
    public static Object newPlugin(String className) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Class<?> c = Class.forName(className, true, cl == null ? BotpMeta.class.getClassLoader() : cl);
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    // ---------------------------------------------------------------- entity structure

    /**
     * The entries of an entity, each with the key of its parent (the entity number for an entry
     * of the bill head, else the parent entry); in file order, parents before children.
     */
    public static Map<String, String> entries(String entity) {
        Map<String, String> result = new LinkedHashMap<>();
        JSONObject json = get(entity);
        if (json != null) {
            collectEntries(json.getJSONObject("entries"), entity, result);
        }
        return result;
    }

    private static void collectEntries(JSONObject entries, String parent, Map<String, String> result) {
        if (entries == null) {
            return;
        }
        for (String key : entries.keySet()) {
            result.put(key, parent);
            JSONObject e = entries.getJSONObject(key);
            if (e != null) {
                collectEntries(e.getJSONObject("entries"), key, result);
            }
        }
    }

    /**
     * The field names of the bill head (key = the entity number) or of an entry, as the metadata
     * file lists them; empty when the file or entry is unknown.
     */
    public static Set<String> fields(String entity, String key) {
        Set<String> result = new LinkedHashSet<>();
        JSONObject json = get(entity);
        if (json == null) {
            return result;
        }
        JSONObject owner = entity.equals(key) ? json : findEntry(json.getJSONObject("entries"), key);
        if (owner != null && owner.getJSONObject("fields") != null) {
            result.addAll(owner.getJSONObject("fields").keySet());
        }
        return result;
    }

    private static JSONObject findEntry(JSONObject entries, String key) {
        if (entries == null) {
            return null;
        }
        for (String k : entries.keySet()) {
            JSONObject e = entries.getJSONObject(k);
            if (k.equalsIgnoreCase(key)) {
                return e == null ? new JSONObject() : e;
            }
            JSONObject found = e == null ? null : findEntry(e.getJSONObject("entries"), key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Whether a field path names a field of the entity: a bill-head field, "entry.field" of an
     * entry, or a field of any entry by its name alone; only the first segment after the entry
     * counts ("org.number" is the field org). "id" and "seq" always exist. True when the entity has
     * no metadata file (its fields are not known).
     */
    public static boolean hasField(String entity, String path) {
        if (get(entity) == null) {
            return true;
        }
        String[] parts = path.split("\\.");
        String first = parts[0];
        if ("id".equalsIgnoreCase(first) || containsIgnoreCase(fields(entity, entity), first)) {
            return true;
        }
        // The fields a bill gets without listing them (billno, billstatus).
        if (parts.length == 1 && kd.bos.entity.EntityMetadataCache.getDataEntityType(entity).getProperty(first) != null) {
            return true;
        }
        Map<String, String> entries = entries(entity);
        for (String entry : entries.keySet()) {
            if (entry.equalsIgnoreCase(first)) {
                return parts.length == 1 || "id".equalsIgnoreCase(parts[1]) || "seq".equalsIgnoreCase(parts[1])
                        || containsIgnoreCase(fields(entity, entry), parts[1]);
            }
        }
        for (String entry : entries.keySet()) {
            if (containsIgnoreCase(fields(entity, entry), first)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsIgnoreCase(Set<String> names, String name) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- table ids

    /**
     * The table id of the bill head (key = the entity number) or of an entry of an entity: a stable
     * number computed from the two names, so links written in one run read the same in the next.
     */
    public static Long tableId(String entity, String key) {
        String k = key == null || key.isEmpty() ? entity : key;
        long h = 0xcbf29ce484222325L;
        for (char c : (entity + "/" + k).toLowerCase().toCharArray()) {
            h ^= c;
            h *= 0x100000001b3L;
        }
        long id = (h & 0x7fffffffffffL) + 1_000_000L;
        TableDefine table = new TableDefine(id, entity, k);
        if (TABLES.putIfAbsent(id, table) == null) {
            writeEntityInfo(Collections.singletonList(table));
        }
        return id;
    }

    /**
     * Writes the table definitions into the database table t_meta_entityinfo (FId = entity number,
     * FEntityKey, FTableId), which the given SQL reads; all known ones again when the table was
     * emptied (a database reset).
     */
    public static void syncEntityInfo() {
        try (Connection c = Db.connect();
             ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM t_meta_entityinfo")) {
            if (rs.next() && rs.getLong(1) == 0L && !TABLES.isEmpty()) {
                writeEntityInfo(new ArrayList<>(TABLES.values()));
            }
        } catch (SQLException e) {
            if (!isTableMissing(e)) {
                throw new IllegalStateException("cannot read t_meta_entityinfo: " + e.getMessage(), e);
            }
        }
    }

    /** A database without the product's schema has no t_meta_entityinfo (H2 codes 42102-42104). */
    private static boolean isTableMissing(SQLException e) {
        return e.getErrorCode() >= 42102 && e.getErrorCode() <= 42104;
    }

    private static void writeEntityInfo(List<TableDefine> tables) {
        try (Connection c = Db.connect();
             PreparedStatement del = c.prepareStatement("DELETE FROM t_meta_entityinfo WHERE ftableid = ?");
             PreparedStatement ins = c.prepareStatement(
                     "INSERT INTO t_meta_entityinfo (fid, fentitykey, ftableid) VALUES (?, ?, ?)")) {
            for (TableDefine t : tables) {
                del.setLong(1, t.getTableId());
                del.executeUpdate();
                ins.setString(1, t.getEntityNumber());
                ins.setString(2, t.getEntityKey());
                ins.setLong(3, t.getTableId());
                ins.executeUpdate();
            }
        } catch (SQLException e) {
            if (!isTableMissing(e)) {
                throw new IllegalStateException("cannot write t_meta_entityinfo: " + e.getMessage(), e);
            }
        }
    }

    /** The table of an id, or null when no known entity or entry has it. */
    public static TableDefine tableDefine(Long tableId) {
        if (tableId == null) {
            return null;
        }
        TableDefine t = TABLES.get(tableId);
        if (t != null) {
            return t;
        }
        for (JSONObject j : all()) {
            String entity = j.getString("key");
            if (j.containsKey("fields") || j.containsKey("entries")) {
                tableId(entity, entity);
                for (String entry : entries(entity).keySet()) {
                    tableId(entity, entry);
                }
            }
        }
        return TABLES.get(tableId);
    }

    /** The table of an entity or entry by name (the bill head when key is empty or the entity). */
    public static TableDefine tableDefine(String entity, String key) {
        return TABLES.get(tableId(entity, key));
    }
}
