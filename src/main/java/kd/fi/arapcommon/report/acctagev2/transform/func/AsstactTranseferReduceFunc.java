/*
 * Rewrites the asstact column of each row from an asstact id to the masterid of the matching
 * supplier or customer record. The reduce step copies the group's rows, collects their asstact ids
 * per asstact type, queries bd_supplier and bd_customer once per type to build an id-to-masterid
 * map, then replaces the ids and emits the rows. Column indexes are resolved once in the
 * constructor, and the output row layout is the input one.
 */
package kd.fi.arapcommon.report.acctagev2.transform.func;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.util.TransformUtil;

public class AsstactTranseferReduceFunc extends GroupReduceFunction{

    private RowMeta rowMeta;
    private Map<String, Integer> indexs;

    public AsstactTranseferReduceFunc(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.indexs = buildIndexs();
    }

    /**
     * Only columns that exist are indexed, so a dataset without asstact passes through untouched
     * and one without asstacttype is looked up under the type all.
     */
    private Map<String, Integer> buildIndexs() {
        List<String> columns = new ArrayList<>(2);
        List<String> fieldNames = Arrays.asList(rowMeta.getFieldNames());
        if (fieldNames.contains("asstact")) {
            columns.add("asstact");
        }
        if (fieldNames.contains("asstacttype")) {
            columns.add("asstacttype");
        }
        return TransformUtil.buildIndexs(rowMeta, columns);
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // 往来单位id map<往来单位类型,往来单位id集合>
        Map<String, Set<Long>> asstactIdMap = new HashMap<>(3);
        // 先copy并处理每行数据的往来单位id字段，后续replace
        List<RowX> rows = new ArrayList<>(100);
        // Copies are kept in a list because the rows are read twice, once to collect ids and once
        // to rewrite and emit them, and the copies are what get modified.
        for (RowX row : iterable) {
            rows.add(row.copy());
        }
        // 按往来单位类型收集往来单位id
        for (RowX row : rows) {
            Integer asstactIndex = indexs.get("asstact");
            if (asstactIndex != null) {
                // 往来单位类型如有则取，否则为all
                Integer asstactTypeIndex = indexs.get("asstacttype");
                String asstactType = asstactTypeIndex == null ? "all" : row.getString(asstactTypeIndex);
                // getOrDefault returns a fresh set for a new type, so the set is put back into the
                // map after the add.
                Set<Long> asstactIds = asstactIdMap.getOrDefault(asstactType, new HashSet<Long>(1));

                Long asstactId = row.getLong(asstactIndex);
                asstactIds.add(asstactId);

                asstactIdMap.put(asstactType, asstactIds);
            }
        }
        // 查询拆分后的往来单位类型和往来单位id，一并查询出关联的组合主数据id
        Map<Long, Long> asstactId2MasterIdMap = new HashMap<>(2);
        // Types other than bd_supplier, bd_customer and all are not queried, so their rows keep
        // the original id.
        for (Map.Entry<String, Set<Long>> asstactMap : asstactIdMap.entrySet()) {
            String asstactType = asstactMap.getKey();
            Set<Long> asstactIds = asstactMap.getValue();
            if ("bd_supplier".equals(asstactType) || "bd_customer".equals(asstactType)) {
                DynamicObjectCollection asstacts = QueryServiceHelper.query(asstactType, "id,masterid", new QFilter[] {new QFilter("id", "in", asstactIds)});
                for (DynamicObject asstact : asstacts) {
                    asstactId2MasterIdMap.put(asstact.getLong("id"), asstact.getLong("masterid"));
                }
            } else if ("all".equals(asstactType)) {
                // 供应商
                DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", "id,masterid", new QFilter[] {new QFilter("id", "in", asstactIds)});
                for (DynamicObject supplier : suppliers) {
                    asstactId2MasterIdMap.put(supplier.getLong("id"), supplier.getLong("masterid"));
                }
                // 客户
                DynamicObjectCollection customers = QueryServiceHelper.query("bd_customer", "id,masterid", new QFilter[] {new QFilter("id", "in", asstactIds)});
                for (DynamicObject customer : customers) {
                    asstactId2MasterIdMap.put(customer.getLong("id"), customer.getLong("masterid"));
                }
            }
        }
        // 使用组合主数据id替换往来单位id
        for (RowX row : rows) {
            Integer asstactIndex = indexs.get("asstact");
            if (asstactIndex != null) {
                Long asstactId = row.getLong(asstactIndex);
                Long asstactMasterId = asstactId2MasterIdMap.get(asstactId);
                // Ids with no matching record keep their original value; every row is still
                // emitted.
                if (asstactMasterId != null) {
                    row.set(asstactIndex, asstactMasterId);
                }
            }
            collector.collect(row);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Only values change, so the input row meta serves as the result layout.
        return rowMeta;
    }

}
