/*
 * Helpers for writing invoiced figures back from write-off finance bills to the source estimated
 * bills. Both public write-back entry points delegate to one private method, which skips empty
 * input and passes the bills to BusBillWriteBackFromFinBillService. The other methods supply
 * field-name maps for estimated and finance bills, derive the invoiced quantity in proportion to
 * amounts, and recompute an estimated bill's header totals from its entries.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BusBillModel;
import kd.fi.arapcommon.model.FinApBillModel;
import kd.fi.arapcommon.model.FinArBillModel;
import kd.fi.arapcommon.service.BusBillWriteBackFromFinBillService;

/**
 * 调整核销单（财务应收应付单）回写源头暂估单的已开票信息：字段对照、已开票数量和表头汇总
 */
public class WriteOffBillWriteBackHelper {

    /**
     * 按金额折算已开票数量时的精度
     */
    private static final int QTY_SCALE = 10;

    private WriteOffBillWriteBackHelper() {
    }

    /**
     * 核销单保存后回写源头暂估单
     *
     * @param writeOffBills 核销单（同一实体）
     * @param reverse 是否反向回写（扣减已开票）
     */
    public static void writeBackForSave(DynamicObject[] writeOffBills, boolean reverse) {
        // Behaves exactly like writeBackForUnAudit; only the method name differs.
        writeBack(writeOffBills, reverse);
    }

    /**
     * 核销单反审核时回写源头暂估单
     *
     * @param writeOffBills 核销单（同一实体）
     * @param reverse 是否反向回写（扣减已开票）
     */
    public static void writeBackForUnAudit(DynamicObject[] writeOffBills, boolean reverse) {
        writeBack(writeOffBills, reverse);
    }

    /**
     * 暂估单的字段对照：e_recAmt 价税合计、e_recLocalAmt 本位币价税合计
     */
    public static Map<String, String> getBusBillPropertyMap(boolean isAr) {
        Map<String, String> map = new HashMap<>(4);
        // Receivable and payable estimated bills name the same amounts differently, so the keys
        // stay fixed and only the mapped field names change.
        map.put("e_recAmt", isAr ? "e_recamount" : "e_pricetaxtotal");
        map.put("e_recLocalAmt", isAr ? "e_reclocalamt" : "e_pricetaxtotalbase");
        return map;
    }

    /**
     * 财务应收（应付）单的字段对照：detailEntry 明细分录、e_recAmt 价税合计、e_recLocalAmt 本位币价税合计、
     * e_amount 不含税金额、e_locamt 不含税本位币金额、e_quantity 数量
     */
    public static Map<String, String> getFinBillPropertyMap(boolean isAr) {
        // The field names are taken from the model instance, so receivable bills get
        // FinArBillModel's names and payable bills get FinApBillModel's names.
        BillModel model = isAr ? new FinArBillModel() : new FinApBillModel();
        Map<String, String> map = new HashMap<>(8);
        map.put("detailEntry", model.ENTRY);
        map.put("e_recAmt", model.E_PRICETAXTOTAL);
        map.put("e_recLocalAmt", model.E_PRICETAXTOTALLOC);
        map.put("e_amount", model.E_AMOUNT);
        map.put("e_locamt", model.E_LOCALAMT);
        map.put("e_quantity", model.E_QUANTITY);
        return map;
    }

    /**
     * 按财务单实体取字段对照，ar_ 开头为财务应收单，否则为财务应付单
     */
    public static Map<String, String> getFinBillPropertyMap(String finBillEntity) {
        // A null entity key, or one that does not start with ar_, is mapped as payable.
        return getFinBillPropertyMap(finBillEntity != null && finBillEntity.startsWith("ar_"));
    }

    /**
     * 按金额折算的已开票数量：数量 × 已开票含税金额 / 含税金额，含税金额为 0 时为 0
     *
     * @param busEntryRow 暂估单分录
     * @param isAr 是否应收
     * @return 已开票数量
     */
    public static BigDecimal getInvoiceQty(DynamicObject busEntryRow, boolean isAr) {
        // Only the total-amount field name depends on isAr; e_invoicedamt and e_quantity are read
        // under the same names for both sides. A zero total returns early to avoid dividing by
        // zero.
        BigDecimal recAmt = busEntryRow.getBigDecimal(getBusBillPropertyMap(isAr).get("e_recAmt"));
        if (recAmt.signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal invoicedAmt = busEntryRow.getBigDecimal("e_invoicedamt");
        BigDecimal quantity = busEntryRow.getBigDecimal("e_quantity");
        // Multiplies before dividing to keep precision, then rounds half-up to 10 places; for
        // example, quantity 3, invoiced 50 and total 150 give 3 × 50 / 150 = 1.0000000000.
        return quantity.multiply(invoicedAmt).divide(recAmt, QTY_SCALE, RoundingMode.HALF_UP);
    }

    /**
     * 按分录重算暂估单表头的已开票、未开票金额
     */
    public static void resetHeadAmt(DynamicObject busBill) {
        BusBillModel model = new BusBillModel();
        // Each pair maps an entry field to the header field that receives its sum.
        String[][] pairs = {
            {model.E_INVOICEDAMT, model.HEAD_INVOICEDAMT},
            {model.E_INVOICEDLOCAMT, model.HEAD_INVOICEDLOCAMT},
            {model.E_UNINVOICEDAMT, model.HEAD_UNINVOICEDAMT},
            {model.E_UNINVOICEDLOCAMT, model.HEAD_UNINVOICEDLOCAMT},
        };
        // The entries are summed once for each of the four pairs; a bill with no entry rows gets
        // zero in every header total.
        for (String[] pair : pairs) {
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject entry : busBill.getDynamicObjectCollection(model.ENTRY)) {
                sum = sum.add(entry.getBigDecimal(pair[0]));
            }
            busBill.set(pair[1], sum);
        }
    }

    private static void writeBack(DynamicObject[] writeOffBills, boolean reverse) {
        // Null or empty input returns before the service is created.
        if (writeOffBills == null || writeOffBills.length == 0) {
            return;
        }
        new BusBillWriteBackFromFinBillService().writeBack(Arrays.asList(writeOffBills), reverse);
    }
}
