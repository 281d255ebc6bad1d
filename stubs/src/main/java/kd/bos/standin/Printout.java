/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;

/** The runner's plain text of bills, rows, operation results and other values. */
final class Printout {

    /** Rows printed of a data set or list at most. */
    static final int MAX_ROWS = 50;

    private Printout() {
    }

    /** A value as short text: numbers plainly, dates as yyyy-MM-dd[ HH:mm:ss], referenced objects by id. */
    static String value(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.signum() == 0 ? "0" : d.toPlainString();
        }
        if (v instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) v);
            boolean dayOnly = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0
                    && c.get(Calendar.SECOND) == 0;
            return new SimpleDateFormat(dayOnly ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof ILocaleString) {
            return String.valueOf(((ILocaleString) v).getLocaleValue());
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Object pk = o.getPkValue();
            return pk == null ? inline(o) : String.valueOf(pk);
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                items.add(inline(row));
            }
            return items.toString();
        }
        if (v instanceof Map) {
            Map<String, String> m = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(e.getKey()), value(e.getValue()));
            }
            return m.toString();
        }
        if (v instanceof Collection) {
            List<String> items = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                items.add(value(o));
            }
            return items.toString();
        }
        if (v.getClass().isArray()) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                items.add(value(Array.get(v, i)));
            }
            return items.toString();
        }
        return String.valueOf(v);
    }

    /** An object's set fields on one line: {@code {a=1, b=x}} (no entries). */
    static String inline(DynamicObject o) {
        Map<String, String> m = new LinkedHashMap<>();
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            Object v = o.get(p.getName());
            if (!(v instanceof DynamicObjectCollection) && isSet(v)) {
                m.put(p.getName(), value(v));
            }
        }
        return m.toString();
    }

    /** Whether a value is worth printing: not null, not empty text, not zero, not false. */
    private static boolean isSet(Object v) {
        if (v == null || v instanceof Boolean && !((Boolean) v)) {
            return false;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).signum() != 0;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() != 0L || ((Number) v).doubleValue() != 0.0;
        }
        if (v instanceof ILocaleString) {
            String s = ((ILocaleString) v).getLocaleValue();
            return s != null && !s.isEmpty();
        }
        return !(v instanceof CharSequence) || ((CharSequence) v).length() > 0;
    }

    /**
     * A bill: a head line {@code entity id: f=v, ...} and a line per entry row {@code   entry#seq: f=v, ...}.
     * With fields named ({@code "billno"}, {@code "detailentry.price"}), just those; otherwise every field
     * that holds something (not empty, zero or false).
     */
    static void bill(StringBuilder out, String indent, DynamicObject bill, List<String> fields) {
        String entity = bill.getDataEntityType().getName();
        out.append(indent).append(entity).append(' ').append(value(bill.getPkValue())).append(": ");
        List<String> head = new ArrayList<>();
        Map<String, List<String>> entries = new LinkedHashMap<>();
        if (fields != null && !fields.isEmpty()) {
            for (String f : fields) {
                int dot = f.indexOf('.');
                IDataEntityProperty p = dot > 0 ? bill.getDataEntityType().getProperty(f.substring(0, dot)) : null;
                if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                    entries.computeIfAbsent(f.substring(0, dot), k -> new ArrayList<>()).add(f.substring(dot + 1));
                } else {
                    head.add(f);
                }
            }
        }
        List<String> parts = new ArrayList<>();
        if (head.isEmpty() && entries.isEmpty()) {
            for (IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
                Object v = bill.get(p.getName());
                if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                    entries.put(p.getName(), null);
                } else if (!"id".equalsIgnoreCase(p.getName()) && isSet(v)) {
                    parts.add(p.getName() + "=" + value(v));
                }
            }
        } else {
            for (String f : head) {
                parts.add(f + "=" + value(bill.get(f)));
            }
        }
        out.append(String.join(", ", parts)).append('\n');
        for (Map.Entry<String, List<String>> e : entries.entrySet()) {
            for (DynamicObject row : bill.getDynamicObjectCollection(e.getKey())) {
                out.append(indent).append("  ").append(e.getKey()).append('#').append(row.getInt("seq"))
                        .append(" (id ").append(value(row.getPkValue())).append("): ");
                if (e.getValue() == null) {
                    String line = inline(row);
                    out.append(line, 1, line.length() - 1);
                } else {
                    List<String> rowParts = new ArrayList<>();
                    for (String f : e.getValue()) {
                        int dot = f.indexOf('.');
                        Object sub = dot > 0 ? row.get(f.substring(0, dot)) : null;
                        if (sub instanceof DynamicObjectCollection) {
                            // a nested entry's field: its rows' values in order
                            List<Object> values = new ArrayList<>();
                            for (DynamicObject subRow : (DynamicObjectCollection) sub) {
                                values.add(subRow.get(f.substring(dot + 1)));
                            }
                            rowParts.add(f + "=" + value(values));
                        } else {
                            rowParts.add(f + "=" + value(row.get(f)));
                        }
                    }
                    out.append(String.join(", ", rowParts));
                }
                out.append('\n');
            }
        }
    }

    /** An operation's outcome: success or failure with its message, the bills that passed, each message. */
    static void operation(StringBuilder out, String indent, OperationResult result) {
        out.append(indent).append(result.getOperateKey()).append(": ")
                .append(result.isSuccess() ? "success" : "failed");
        if (result.getMessage() != null && !result.getMessage().isEmpty()) {
            out.append(" - ").append(result.getMessage());
        }
        out.append('\n');
        Map<Object, String> billNos = result.getBillNos();
        if (!result.getSuccessPkIds().isEmpty()) {
            List<String> passed = new ArrayList<>();
            for (Object pk : result.getSuccessPkIds()) {
                passed.add(billNo(billNos, pk));
            }
            out.append(indent).append("  passed: ").append(String.join(", ", passed)).append('\n');
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            out.append(indent).append("  ").append(billNo(billNos, info.getPkValue())).append(": ")
                    .append(info.getLevel()).append(": ").append(info.getMessage()).append('\n');
        }
    }

    private static String billNo(Map<Object, String> billNos, Object pk) {
        for (Map.Entry<Object, String> e : billNos.entrySet()) {
            if (String.valueOf(e.getKey()).equals(String.valueOf(pk)) && e.getValue() != null
                    && !e.getValue().isEmpty()) {
                return e.getValue() + " (id " + pk + ")";
            }
        }
        return "id " + pk;
    }

    /** A data set's rows as a header line and one line per row (at most {@link #MAX_ROWS}); returns the rows. */
    static List<Map<String, Object>> rows(StringBuilder out, String indent, DataSet ds) {
        List<Map<String, Object>> rows = new ArrayList<>();
        String[] names = ds.getRowMeta().getFieldNames();
        out.append(indent).append(String.join(" | ", names)).append('\n');
        for (Row r : ds) {
            Map<String, Object> row = new LinkedHashMap<>();
            List<String> cells = new ArrayList<>();
            for (int i = 0; i < names.length; i++) {
                row.put(names[i], r.get(i));
                cells.add(value(r.get(i)));
            }
            rows.add(row);
            if (rows.size() <= MAX_ROWS) {
                out.append(indent).append(String.join(" | ", cells)).append('\n');
            }
        }
        if (rows.size() > MAX_ROWS) {
            out.append(indent).append("... ").append(rows.size() - MAX_ROWS).append(" more rows\n");
        }
        out.append(indent).append(rows.size()).append(rows.size() == 1 ? " row\n" : " rows\n");
        return rows;
    }
}
