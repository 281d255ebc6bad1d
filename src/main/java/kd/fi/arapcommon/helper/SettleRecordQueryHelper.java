/*
 * Finds settlement records whose entries reference given counterpart bills and loads them whole.
 * The bill ids are flattened first. A query then collects the ids of matching records, which
 * repeat when several entries match. A second load by those ids returns full records with the
 * requested selectors, including entries that do not match the bill conditions.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 结算记录查询：单据作为对方单据（结算记录分录）参与的结算记录
 */
public class SettleRecordQueryHelper {

    private SettleRecordQueryHelper() {
    }

    /**
     * 查询分录中含有指定单据的结算记录（整张结算记录，含全部分录）
     *
     * @param settleRecordEntity 结算记录实体，如 ap_settlerecord
     * @param selectors 加载的字段
     * @param billEntity 对方单据实体，只取分录单据实体为它的记录
     * @param billIds 对方单据 id，元素也可以是 id 的集合
     * @param filter 附加条件
     * @return 结算记录
     */
    public static DynamicObject[] getSettleRecords(String settleRecordEntity, String selectors, String billEntity,
            Object[] billIds, QFilter filter) {
        List<Object> ids = flatten(billIds);
        // Empty input, or input that holds only nulls, returns an empty array without querying.
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("entry.billid", "in", ids));
        filters.add(new QFilter("entry.e_billentity", "=", billEntity));
        if (filter != null) {
            filters.add(filter);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(settleRecordEntity, "id", filters.toArray(new QFilter[0]));
        // A record with several matching entries appears once per entry in the query rows;
        // LinkedHashSet removes the repeats and keeps first-seen order.
        Set<Object> recordIds = new LinkedHashSet<>(rows.size());
        for (DynamicObject row : rows) {
            recordIds.add(row.get("id"));
        }
        // No matching record means no second load.
        if (recordIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(settleRecordEntity, selectors,
                new QFilter[]{new QFilter("id", "in", recordIds)});
    }

    /**
     * Expands collections one level and nested Object arrays to any depth, dropping nulls; a
     * collection inside a collection is added as it is. For example, 1, a list of 2 and 3, and an
     * array of 4 and null yield 1, 2, 3, 4.
     */
    private static List<Object> flatten(Object[] values) {
        List<Object> result = new ArrayList<>(values == null ? 0 : values.length);
        if (values != null) {
            for (Object value : values) {
                if (value instanceof Collection) {
                    result.addAll((Collection<?>) value);
                } else if (value instanceof Object[]) {
                    result.addAll(flatten((Object[]) value));
                } else if (value != null) {
                    result.add(value);
                }
            }
        }
        return result;
    }
}
