/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataSets;
import kd.bos.standin.Store;

/**
 * Queries the store for flat rows: one row per object, or per entry row when the select list names entry
 * fields; columns named as the select list names them ("org.id", "entry.amount", the alias of "x as y").
 * See Store.query. A data set query may also compute expressions ("case when x = 'a' then y else 0 end as z").
 */
public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    /** The rows in the order given, at most top of them (top &lt;= 0: all). */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        Store.Rows rows = Store.query(entityName, selectFields, filters, orderBy, top);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (int i = 0; i < rows.names.length; i++) {
            rowType.addProperty(new DynamicProperty(rows.names[i], rows.types[i]));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] values : rows.rows) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < values.length; i++) {
                row.set(rows.names[i], values[i]);
            }
            result.add(row);
        }
        return result;
    }

    /** As query(entityName, ...); the algo key names the query on the host only. */
    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields,
            QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields,
            QFilter[] filters, String orderBy, int top) {
        return query(entityName, selectFields, filters, orderBy, top);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return Store.exists(entityName, filters);
    }

    /** Whether an object with the id is stored. */
    public static boolean exists(String entityName, Object pk) {
        return Store.load(entityName, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        return Store.queryPrimaryKeys(entityName, filters, orderBy, top);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    /** The rows of query as a data set; its fields have the types of the entity's fields. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        List<String> items = selectItems(selectFields);
        if (items.size() == 1 && items.get(0).replace(" ", "").equalsIgnoreCase("count(1)")) {
            // the number of rows, one row as SQL gives it
            int count = Store.query(entityName, "id", filters, null, top).rows.size();
            return DataSets.of(new String[] {items.get(0)}, new DataType[] {DataType.IntegerType},
                    java.util.Collections.singletonList(new Object[] {count}));
        }
        if (items.stream().anyMatch(QueryServiceHelper::isExpression)) {
            // Expressions (case when ..., a - b): the fields they name are read, then the items are computed.
            Set<String> fields = new LinkedHashSet<>();
            for (String item : items) {
                Matcher m = IDENT.matcher(item.replaceAll("'[^']*'", "''"));
                while (m.find()) {
                    String name = m.group();
                    if (!KEYWORDS.contains(name.toLowerCase()) && EntityMetadataCache.getDataEntityType(entityName)
                            .getProperty(name.split("\\.")[0]) != null) {
                        fields.add(name.toLowerCase());
                    }
                }
            }
            return queryDataSet(algoKey, entityName, String.join(",", fields), filters, orderBy, top)
                    .select(items.toArray(new String[0]));
        }
        Store.Rows rows = Store.query(entityName, selectFields, filters, orderBy, top);
        DataType[] types = new DataType[rows.names.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = rows.types[i] == Object.class ? null : DataType.ofClass(rows.types[i]);
        }
        return DataSets.of(rows.names, types, rows.rows);
    }

    private static final Pattern IDENT = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");
    private static final Pattern SIMPLE = Pattern.compile(
            "\\s*([A-Za-z_][A-Za-z0-9_.]*|-?\\d+(\\.\\d+)?)(\\s+(as\\s+)?[A-Za-z_][A-Za-z0-9_]*)?\\s*",
            Pattern.CASE_INSENSITIVE);
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("case", "when", "then", "else", "end",
            "and", "or", "not", "in", "is", "null", "as", "like"));

    /** The items of a select list, split at the commas outside brackets and quotes. */
    private static List<String> selectItems(String selectFields) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder item = new StringBuilder();
        for (char c : (selectFields == null ? "" : selectFields).toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                items.add(item.toString().trim());
                item.setLength(0);
                continue;
            }
            item.append(c);
        }
        if (item.toString().trim().length() > 0) {
            items.add(item.toString().trim());
        }
        return items;
    }

    private static boolean isExpression(String item) {
        return !SIMPLE.matcher(item).matches();
    }
}
