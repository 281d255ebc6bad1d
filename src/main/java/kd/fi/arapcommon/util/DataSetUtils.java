/*
 * Helpers over platform `DataSet`s: field lists, null-tolerant union, and in-memory grouping that
 * builds subtotal and total rows. Both public `sum` methods read the whole data set into
 * `Object[]` rows. They group the rows with the private `sum`, which keys groups by the group-by
 * values in first-appearance order. They then write the result into a new `DataSet` through
 * `buildDataSet`. `sumlevel` marks each row's level, and the list form adds that column when it is
 * missing so detail rows can be told apart from summary rows.
 */
package kd.fi.arapcommon.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.arapcommon.report.SumParam;

/**
 * DataSet 工具
 */
public class DataSetUtils {

    /**
     * 汇总层级字段：明细行 0，小计 1，合计 2
     */
    public static final String SUMLEVEL = "sumlevel";

    private DataSetUtils() {
    }

    /**
     * 数据集的字段名（按原顺序），去掉要排除的字段（不区分大小写）。返回的列表可修改，便于追加表达式。
     *
     * @param dataSet 数据集
     * @param excludeFields 要排除的字段
     * @return 字段名列表
     */
    public static List<String> getSelectedFields(DataSet dataSet, String... excludeFields) {
        // The exclusions are lower-cased once here so that each field name only needs lower-casing
        // for the comparison.
        List<String> excludes = new ArrayList<>(excludeFields.length);
        for (String exclude : excludeFields) {
            excludes.add(exclude.toLowerCase());
        }
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        List<String> fields = new ArrayList<>(fieldNames.length);
        for (String fieldName : fieldNames) {
            if (!excludes.contains(fieldName.toLowerCase())) {
                fields.add(fieldName);
            }
        }
        return fields;
    }

    /**
     * 合并两个字段相同的数据集；其中一个为 null 时返回另一个
     */
    public static DataSet union(DataSet first, DataSet second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return first.union(second);
    }

    /**
     * 按汇总参数汇总：每个分组一行，合计字段为分组内之和；其余字段在分组内取值相同时保留该值，否则为 null。
     * 字段与原数据集相同。
     * 汇总类型有层级且数据集有 sumlevel 字段时，汇总行的 sumlevel 为该层级。
     *
     * @param dataSet 数据集（会被读完）
     * @param sumParam 汇总参数
     * @return 汇总行，按分组首次出现的顺序
     */
    public static DataSet sum(DataSet dataSet, SumParam sumParam) {
        RowMeta meta = dataSet.getRowMeta();
        List<Object[]> rows = new ArrayList<>(64);
        // Iterating consumes the data set, so the rows are copied into arrays first; both grouping
        // and rebuilding work on those copies.
        for (Row row : dataSet) {
            rows.add(toValues(row, meta));
        }
        return buildDataSet(meta, sum(rows, meta, sumParam));
    }

    /**
     * 明细行加上各汇总参数的汇总行。结果带 sumlevel 字段：数据集没有时追加，明细行为 0。
     *
     * @param dataSet 明细数据集（会被读完）
     * @param sumParams 汇总参数，如小计和合计；为 null 的跳过
     * @return 明细行在前，其后依次为各参数的汇总行
     */
    public static DataSet sum(DataSet dataSet, List<SumParam> sumParams) {
        RowMeta meta = dataSet.getRowMeta();
        boolean hasLevel = meta.containsField(SUMLEVEL);
        if (!hasLevel) {
            // Builds a meta one column wider, with `sumlevel` as an integer at the end, so detail
            // and summary rows share one layout.
            Field[] fields = new Field[meta.getFieldCount() + 1];
            System.arraycopy(meta.getFields(), 0, fields, 0, meta.getFieldCount());
            fields[fields.length - 1] = new Field(SUMLEVEL, DataType.IntegerType);
            meta = new RowMeta(fields);
        }
        List<Object[]> details = new ArrayList<>(64);
        for (Row row : dataSet) {
            Object[] values = new Object[meta.getFieldCount()];
            // Copies only the source's own field count; when `sumlevel` was added, the last slot
            // is left for the level.
            for (int i = 0; i < dataSet.getRowMeta().getFieldCount(); i++) {
                values[i] = row.get(i);
            }
            if (!hasLevel) {
                values[values.length - 1] = 0;
            }
            details.add(values);
        }
        // Detail rows come first, and each parameter groups the details only, never earlier
        // summary rows, so a grand total does not double-count subtotals.
        List<Object[]> result = new ArrayList<>(details);
        for (SumParam sumParam : sumParams) {
            if (sumParam != null) {
                result.addAll(sum(details, meta, sumParam));
            }
        }
        return buildDataSet(meta, result);
    }

    private static List<Object[]> sum(List<Object[]> rows, RowMeta meta, SumParam sumParam) {
        int[] groupIndexes = indexesOf(meta, sumParam.getGroupByFields());
        int[] sumIndexes = indexesOf(meta, sumParam.getSummaryFields());
        // Without a sum type there is no level, and summary rows keep the level value of their
        // first row.
        Integer level = sumParam.getSumType() == null ? null : sumParam.getSumType().getSumLevel();
        int levelIndex = meta.containsField(SUMLEVEL) ? meta.getFieldIndex(SUMLEVEL) : -1;
        // A `LinkedHashMap` keeps groups in first-appearance order. `List` keys compare element by
        // element, so equal values, nulls included, share a group, and an empty group-by list puts
        // every row in one group.
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>(64);
        for (Object[] row : rows) {
            List<Object> key = new ArrayList<>(groupIndexes.length);
            for (int index : groupIndexes) {
                key.add(row[index]);
            }
            Object[] group = groups.get(key);
            if (group == null) {
                // A shallow clone, so the first row of a group stays unchanged in `rows`, where
                // later parameters read it again.
                group = row.clone();
                for (int index : sumIndexes) {
                    // Summary values become `BigDecimal` on the group's first row, with null as
                    // zero, so the cast in the add below always holds.
                    group[index] = toBigDecimal(row[index]);
                }
                if (level != null && levelIndex >= 0) {
                    group[levelIndex] = level;
                }
                groups.put(key, group);
            } else {
                for (int index : sumIndexes) {
                    group[index] = ((BigDecimal) group[index]).add(toBigDecimal(row[index]));
                }
                for (int i = 0; i < group.length; i++) {
                    // A field that differs within the group becomes null and then stays null,
                    // because null never equals a later non-null value. For example, grouping by
                    // org with amount summed, (A,x,10) and (A,y,5) give (A,null,15).
                    if (!contains(sumIndexes, i) && i != levelIndex && !Objects.equals(group[i], row[i])) {
                        group[i] = null;
                    }
                }
            }
        }
        return new ArrayList<>(groups.values());
    }

    private static boolean contains(int[] indexes, int index) {
        for (int i : indexes) {
            if (i == index) {
                return true;
            }
        }
        return false;
    }

    private static int[] indexesOf(RowMeta meta, List<String> fields) {
        int[] indexes = new int[fields.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = meta.getFieldIndex(fields.get(i));
        }
        return indexes;
    }

    private static Object[] toValues(Row row, RowMeta meta) {
        Object[] values = new Object[meta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(i);
        }
        return values;
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Other numbers go through their text, so Integer 5 becomes 5 and Double 0.1 becomes 0.1
        // exactly; text that is not a number throws `NumberFormatException`.
        return new BigDecimal(value.toString());
    }

    private static DataSet buildDataSet(RowMeta meta, List<Object[]> rows) {
        // Each row must match the meta's width, which both callers ensure by building rows from
        // that same meta.
        DataSetBuilder builder = Algo.create(DataSetUtils.class.getName()).createDataSetBuilder(meta);
        for (Object[] row : rows) {
            builder.append(row);
        }
        return builder.build();
    }
}
