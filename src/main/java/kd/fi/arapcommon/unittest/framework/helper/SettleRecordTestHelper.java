/*
 * Finds and updates settlement records between main and assisting bills, for receivables or
 * payables as chosen by a flag. Every query is built from the same pair of filters: the main bill
 * id, and an assisting bill id found in an entry row. The load methods first query only ids, then
 * load the full records. setIsVoucherToTrue changes loaded records in memory and saves them in one
 * call.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 结算记录辅助类：按主方、辅方单据查询结算记录，标记结算记录已生成凭证
 */
public class SettleRecordTestHelper {

    /**
     * 结算记录实体标识
     *
     * @param isAr 是否应收
     */
    private static String getEntityName(boolean isAr) {
        // The flag picks between two entities that are queried with the same filters.
        return isAr ? "ar_settlerecord" : "ap_settlerecord";
    }

    /**
     * 加载主方为 mainBillIds 中的单据、辅方为 asstBillIds 中的单据的结算记录（含红冲记录）
     *
     * @param mainBillIds 主方单据id
     * @param asstBillIds 辅方单据id
     * @param isAr 是否应收
     * @return 完整的结算记录
     */
    public static DynamicObject[] loadData(Long[] mainBillIds, Long[] asstBillIds, boolean isAr) {
        // Builds the main-bill and assisting-bill filters and loads through the filter overload.
        return loadData(buildFilters(mainBillIds, asstBillIds), isAr);
    }

    /**
     * 按条件加载完整的结算记录（含分录）
     *
     * @param filters 过滤条件
     * @param isAr 是否应收
     */
    public static DynamicObject[] loadData(QFilter[] filters, boolean isAr) {
        String entityName = getEntityName(isAr);
        // The query returns only ids, because the full records are loaded by id next.
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "id", filters);
        // A record matching through several entry rows appears once per row; its id is kept once.
        Object[] ids = rows.stream().map(row -> row.get("id")).distinct().toArray();
        // Loads each distinct record once, with its entries and all its fields.
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * 主方、辅方单据之间是否存在结算记录
     */
    public static boolean exists(Long[] mainBillIds, Long[] asstBillIds, boolean isAr) {
        // Tests existence only, without loading any record.
        return QueryServiceHelper.exists(getEntityName(isAr), buildFilters(mainBillIds, asstBillIds));
    }

    /**
     * 主方、辅方单据之间是否存在红冲的结算记录（已生成凭证的结算记录反结算时生成）
     */
    public static boolean existsWriteOff(Long[] mainBillIds, Long[] asstBillIds, boolean isAr) {
        QFilter[] filters = buildFilters(mainBillIds, asstBillIds);
        // Copies into a new array, so the array from buildFilters is left as it is, with the
        // write-off filter added last.
        QFilter[] writeOffFilters = new QFilter[filters.length + 1];
        System.arraycopy(filters, 0, writeOffFilters, 0, filters.length);
        // Adding iswrittenoff = true keeps only red write-off records between the same bills.
        writeOffFilters[filters.length] = new QFilter("iswrittenoff", "=", Boolean.TRUE);
        return QueryServiceHelper.exists(getEntityName(isAr), writeOffFilters);
    }

    /**
     * 将结算记录标记为已生成凭证并保存；此后反结算生成红冲记录而不是删除原记录
     *
     * @param settleRecords 结算记录
     */
    public static void setIsVoucherToTrue(DynamicObject[] settleRecords) {
        // All records are marked first and then saved together in one save call.
        for (DynamicObject settleRecord : settleRecords) {
            settleRecord.set("isvoucher", Boolean.TRUE);
        }
        SaveServiceHelper.save(settleRecords);
    }

    /**
     * Both conditions must hold: the main bill id is one of mainBillIds, and an entry row's bill
     * id is one of asstBillIds.
     */
    private static QFilter[] buildFilters(Long[] mainBillIds, Long[] asstBillIds) {
        return new QFilter[]{new QFilter("mainbillid", "in", mainBillIds), new QFilter("entry.billid", "in", asstBillIds)};
    }
}
