package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.unittest.framework.KDAssert;

/**
 * 核销记录校验类。A verify record names its main bill in the header (billid, billentryid,
 * verifyqty) and the bills verified against it in its entry (e_billid, e_billentryid, e_verifyqty);
 * isAr selects ar_verifyrecord, else ap_verifyrecord. Quantities are compared with compareTo.
 */
public class VerifyRecordTestChecker {

    private static String getEntityName(boolean isAr) {
        // isAr false always selects the payable record entity.
        return isAr ? "ar_verifyrecord" : "ap_verifyrecord";
    }

    /**
     * 主方单据与辅方单据之间生成了核销记录（整单校验，不校验分录与数量）
     *
     * @param mainBill 主方单据（如销售出库单、采购入库单）
     * @param asstBill 辅方单据（如收入确认单、财务应付单）
     * @param isAr 是否应收
     */
    public static void verifyRecordCheck(DynamicObject mainBill, DynamicObject asstBill, boolean isAr) {
        // Only the bill ids are matched, so any entry row naming the asst bill is enough. Entries
        // and quantities are not looked at.
        boolean exists = QueryServiceHelper.exists(getEntityName(isAr), new QFilter[]{
                new QFilter("billid", "=", mainBill.getLong("id")), new QFilter("entry.e_billid", "=", asstBill.getLong("id"))});
        KDAssert.assertEquals(String.format("编号为：%s 与 %s 的单据之间未生成核销记录", mainBill.getString("billno"), asstBill.getString("billno")),
                true, exists);
    }

    /**
     * 主方分录与辅方分录之间的核销记录：须存在，主方核销数量合计、辅方分录核销数量合计等于期望值
     */
    public static void verifyRecordCheck(long mainBillId, long mainEntryId, long asstBillId, long asstEntryId,
                                         BigDecimal mainVerifyQty, BigDecimal asstVerifyQty, boolean isAr) {
        // The entry filters pick records that contain the asst row, but each record's entry may
        // hold other rows too, hence the row match below.
        DynamicObject[] records = BusinessDataServiceHelper.load(getEntityName(isAr),
                "id,billid,billentryid,verifyqty,entry.e_billid,entry.e_billentryid,entry.e_verifyqty",
                new QFilter[]{new QFilter("billid", "=", mainBillId), new QFilter("billentryid", "=", mainEntryId),
                        new QFilter("entry.e_billid", "=", asstBillId), new QFilter("entry.e_billentryid", "=", asstEntryId)});
        KDAssert.assertEquals("未生成对应核销记录", true, records.length > 0);
        BigDecimal mainQty = BigDecimal.ZERO;
        BigDecimal asstQty = BigDecimal.ZERO;
        for (DynamicObject record : records) {
            // The header quantity is summed once per record, so two records of 3 and 2 give 5.
            mainQty = mainQty.add(record.getBigDecimal("verifyqty"));
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                // Only the row for the given asst bill and entry is added. Other rows of the same
                // record are skipped.
                if (row.getLong("e_billid") == asstBillId && row.getLong("e_billentryid") == asstEntryId) {
                    asstQty = asstQty.add(row.getBigDecimal("e_verifyqty"));
                }
            }
        }
        KDAssert.assertEquals(String.format("核销记录主方核销数量[%s]与期待值[%s]不一致", mainQty, mainVerifyQty), 0, mainVerifyQty.compareTo(mainQty));
        KDAssert.assertEquals(String.format("核销记录辅方核销数量[%s]与期待值[%s]不一致", asstQty, asstVerifyQty), 0, asstVerifyQty.compareTo(asstQty));
    }

    /**
     * 主方单据与辅方单据之间是否存在核销记录
     *
     * @param expected 预期是否存在
     */
    public static void checkVerifyRecordExists(long mainBillId, long asstBillId, boolean expected, boolean isAr) {
        boolean exists = QueryServiceHelper.exists(getEntityName(isAr), new QFilter[]{
                new QFilter("billid", "=", mainBillId), new QFilter("entry.e_billid", "=", asstBillId)});
        KDAssert.assertEquals(expected ? "未生成对应核销记录" : "对应核销记录未删除", expected, exists);
    }

    /**
     * 主方单据与被冲销的辅方单据之间生成了红冲核销记录（分录冲销标识为是）
     */
    public static void redVerifyRecordCheck(long mainBillId, long asstBillId, boolean isAr) {
        boolean exists = QueryServiceHelper.exists(getEntityName(isAr), new QFilter[]{
                new QFilter("billid", "=", mainBillId), new QFilter("entry.e_billid", "=", asstBillId),
                new QFilter("entry.e_iswrittenoff", "=", Boolean.TRUE)});
        KDAssert.assertEquals("未生成红冲核销记录", true, exists);
    }

    /**
     * 校验单据分录的核销记录数量。
     * isMain chooses how records are found: by the bill and entry in the header, or, for the asst
     * side, by the bill and entry in the record's entry among records of the given main bills. isBack
     * true expects the records to be gone.
     *
     * @param isBack 是否已反核销（预期无核销记录）
     * @param mainBillIds 主方单据id（辅方查询时使用）
     * @param billId 单据id
     * @param billEntryId 单据分录id
     * @param verifyQty 核销数量合计
     * @param verifyBaseQty 核销基本数量合计
     * @param isMain 单据是否为核销主方
     * @param isAr 是否应收
     */
    public static void checkVerifyRecord(boolean isBack, List<Long> mainBillIds, Long billId, long billEntryId,
                                         BigDecimal verifyQty, BigDecimal verifyBaseQty, boolean isMain, boolean isAr) {
        // mainBillIds is used only for the asst side, where it keeps records of other main bills
        // out. With isMain it is not read and may be null.
        QFilter[] filters = isMain
                ? new QFilter[]{new QFilter("billid", "=", billId), new QFilter("billentryid", "=", billEntryId)}
                : new QFilter[]{new QFilter("billid", "in", mainBillIds), new QFilter("entry.e_billid", "=", billId),
                        new QFilter("entry.e_billentryid", "=", billEntryId)};
        DynamicObject[] records = BusinessDataServiceHelper.load(getEntityName(isAr),
                "id,verifyqty,verifybaseqty,entry.e_billid,entry.e_billentryid,entry.e_verifyqty,entry.e_verifybaseqty", filters);
        // With isBack the expected quantities are never read, and any remaining record fails.
        if (isBack) {
            KDAssert.assertEquals("对应的核销记录没有删除", false, records.length > 0);
            return;
        }
        KDAssert.assertEquals("没有查到对应的核销记录", true, records.length > 0);
        BigDecimal qtySum = BigDecimal.ZERO;
        BigDecimal baseQtySum = BigDecimal.ZERO;
        for (DynamicObject record : records) {
            // The main side reads the header quantities. The asst side reads only matching entry
            // rows.
            if (isMain) {
                qtySum = qtySum.add(record.getBigDecimal("verifyqty"));
                baseQtySum = baseQtySum.add(record.getBigDecimal("verifybaseqty"));
                continue;
            }
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                if (row.getLong("e_billid") == billId && row.getLong("e_billentryid") == billEntryId) {
                    qtySum = qtySum.add(row.getBigDecimal("e_verifyqty"));
                    baseQtySum = baseQtySum.add(row.getBigDecimal("e_verifybaseqty"));
                }
            }
        }
        KDAssert.assertEquals(String.format("核销记录核销数量合计[%s]与期待值[%s]不一致", qtySum, verifyQty), 0, verifyQty.compareTo(qtySum));
        KDAssert.assertEquals(String.format("核销记录核销基本数量合计[%s]与期待值[%s]不一致", baseQtySum, verifyBaseQty), 0, verifyBaseQty.compareTo(baseQtySum));
    }
}
