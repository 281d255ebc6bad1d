/*
 * Assertion helpers for unit tests of estimate bills. Each row or header check looks up field
 * names from the bill's model and reads either one entry row or the whole entry collection. Every
 * comparison ends in assertAmt, whose message shows the bill number, the row or header, the field
 * label, then the actual and expected values. The journal checks instead query the journal
 * entities, by source bill id or by bill number and source bill type.
 */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.model.BusApBillModel;
import kd.fi.arapcommon.model.BusArBillModel;
import kd.fi.arapcommon.model.BusBillModel;

/**
 * 暂估应付单（ap_busbill）、暂估应收单（ar_busbill）校验类。
 * The field names come from the bill's model (BusApBillModel or BusArBillModel, chosen by the bill's
 * entity), so one check serves both bills; rows are taken by zero-based position and shown one-based
 * in the messages. Amounts are compared with compareTo, so scale is ignored.
 */
public class BusBillTestChecker {

    /**
     * 校验明细行金额：金额，金额（折本），价税合计，价税合计（折本）
     */
    public static void entryCheckByAmt(DynamicObject busBill, BigDecimal amount, BigDecimal localAmt,
                                       BigDecimal priceTaxTotal, BigDecimal priceTaxTotalLoc, int rowIndex) {
        // getModel and getRow each build a fresh model object. rowIndex is zero-based, so 0 checks
        // the first row.
        BusBillModel model = getModel(busBill);
        DynamicObject row = getRow(busBill, rowIndex);
        // Neither the expected value nor the stored field may be null, because assertAmt calls
        // compareTo on the expected value with the actual value as its argument.
        assertRow(busBill, rowIndex, "金额", amount, row.getBigDecimal(model.E_AMOUNT));
        assertRow(busBill, rowIndex, "金额折本币", localAmt, row.getBigDecimal(model.E_LOCALAMT));
        assertRow(busBill, rowIndex, "价税合计", priceTaxTotal, row.getBigDecimal(model.E_PRICETAXTOTAL));
        assertRow(busBill, rowIndex, "价税合计折本币", priceTaxTotalLoc, row.getBigDecimal(model.E_PRICETAXTOTALLOC));
    }

    /**
     * 校验明细行单价：单价，含税单价，实际单价，实际含税单价
     */
    public static void entryCheckByPrice(DynamicObject busBill, BigDecimal unitPrice, BigDecimal taxUnitPrice,
                                         BigDecimal actUnitPrice, BigDecimal actTaxUnitPrice, int rowIndex) {
        // Same pattern as the amount check: four price fields of one row, compared in the order
        // listed.
        BusBillModel model = getModel(busBill);
        DynamicObject row = getRow(busBill, rowIndex);
        assertRow(busBill, rowIndex, "单价", unitPrice, row.getBigDecimal(model.E_UNITPRICE));
        assertRow(busBill, rowIndex, "含税单价", taxUnitPrice, row.getBigDecimal(model.E_TAXUNITPRICE));
        assertRow(busBill, rowIndex, "实际单价", actUnitPrice, row.getBigDecimal(model.E_ACTUNITPRICE));
        assertRow(busBill, rowIndex, "实际含税单价", actTaxUnitPrice, row.getBigDecimal(model.E_ACTTAXUNITPRICE));
    }

    /**
     * 校验明细行税额与折扣额：税额，税额（折本），折扣额，折扣额（折本）
     */
    public static void entryCheckByTax(DynamicObject busBill, BigDecimal tax, BigDecimal taxLocalAmt,
                                       BigDecimal discountAmt, BigDecimal discountLocalAmt, int rowIndex) {
        // Discount fields go through the same helper as tax, so a row without a discount must be
        // passed zero, not null.
        BusBillModel model = getModel(busBill);
        DynamicObject row = getRow(busBill, rowIndex);
        assertRow(busBill, rowIndex, "税额", tax, row.getBigDecimal(model.E_TAX));
        assertRow(busBill, rowIndex, "税额折本币", taxLocalAmt, row.getBigDecimal(model.E_TAXLOCALAMT));
        assertRow(busBill, rowIndex, "折扣额", discountAmt, row.getBigDecimal(model.E_DISCOUNTAMOUNT));
        assertRow(busBill, rowIndex, "折扣额折本币", discountLocalAmt, row.getBigDecimal(model.E_DISCOUNTLOCALAMT));
    }

    /**
     * 校验明细行计价数量
     */
    public static void entryCheckByQty(DynamicObject busBill, BigDecimal quantity, int rowIndex) {
        BusBillModel model = getModel(busBill);
        // The row is fetched inline because quantity is the only field checked.
        assertRow(busBill, rowIndex, "数量", quantity, getRow(busBill, rowIndex).getBigDecimal(model.E_QUANTITY));
    }

    /**
     * 校验明细行开票数据：未开票数量，未开票金额，未开票金额（折本）
     */
    public static void entryCheckByInvoice(DynamicObject busBill, BigDecimal unInvoicedQty, BigDecimal unInvoicedAmt,
                                           BigDecimal unInvoicedLocAmt, int rowIndex) {
        // Un-invoiced quantity is compared with the same BigDecimal helper as the amounts, so its
        // scale is ignored as well.
        BusBillModel model = getModel(busBill);
        DynamicObject row = getRow(busBill, rowIndex);
        assertRow(busBill, rowIndex, "未开票数量", unInvoicedQty, row.getBigDecimal(model.E_UNINVOICEDQTY));
        assertRow(busBill, rowIndex, "未开票金额", unInvoicedAmt, row.getBigDecimal(model.E_UNINVOICEDAMT));
        assertRow(busBill, rowIndex, "未开票金额折本币", unInvoicedLocAmt, row.getBigDecimal(model.E_UNINVOICEDLOCAMT));
    }

    /**
     * 校验明细行冲回数据：未冲回数量，未冲回金额，未冲回金额（折本）
     */
    public static void entryCheckByWoff(DynamicObject busBill, BigDecimal unWoffQty, BigDecimal unWoffAmt,
                                        BigDecimal unWoffLocAmt, int rowIndex) {
        // Each row is checked independently, so checking several rows takes one call per rowIndex.
        BusBillModel model = getModel(busBill);
        DynamicObject row = getRow(busBill, rowIndex);
        assertRow(busBill, rowIndex, "未冲回数量", unWoffQty, row.getBigDecimal(model.E_UNWOFFQTY));
        assertRow(busBill, rowIndex, "未冲回金额", unWoffAmt, row.getBigDecimal(model.E_UNWOFFAMT));
        assertRow(busBill, rowIndex, "未冲回金额折本币", unWoffLocAmt, row.getBigDecimal(model.E_UNWOFFLOCAMT));
    }

    /**
     * 校验暂估应收单明细行收入确认数据：已确认金额，未确认金额
     */
    public static void confirmAmtCheck(DynamicObject busBill, BigDecimal confirmedAmt, BigDecimal unConfirmAmt, int rowIndex) {
        // No entity check is made here: the model chosen by getModel supplies the confirmed and
        // unconfirmed field names for whatever bill is passed.
        BusBillModel model = getModel(busBill);
        DynamicObject row = getRow(busBill, rowIndex);
        assertRow(busBill, rowIndex, "已确认金额", confirmedAmt, row.getBigDecimal(model.E_CONFIRMEDAMT));
        assertRow(busBill, rowIndex, "未确认金额", unConfirmAmt, row.getBigDecimal(model.E_UNCONFIRMAMT));
    }

    /**
     * 校验表头金额等于明细行合计：价税合计、金额、税额、未冲回金额、未开票金额（含折本）
     */
    public static void headCheck(DynamicObject busBill) {
        BusBillModel model = getModel(busBill);
        // The entry collection is read once, and each of the nine header checks below sums it
        // again for its own field.
        DynamicObjectCollection entry = busBill.getDynamicObjectCollection(model.ENTRY);
        // For example, rows with price tax totals 100.00 and 50.5 sum to 150.50, which passes
        // against a header of 150.5.
        assertHead(busBill, "价税合计", model.HEAD_PRICETAXTOTAL, entry, model.E_PRICETAXTOTAL);
        assertHead(busBill, "价税合计折本币", model.HEAD_PRICETAXTOTALLOC, entry, model.E_PRICETAXTOTALLOC);
        assertHead(busBill, "金额", model.HEAD_AMOUNT, entry, model.E_AMOUNT);
        assertHead(busBill, "金额折本币", model.HEAD_LOCALAMT, entry, model.E_LOCALAMT);
        assertHead(busBill, "税额", model.HEAD_TAX, entry, model.E_TAX);
        assertHead(busBill, "未冲回金额", model.HEAD_UNWOFFAMT, entry, model.E_UNWOFFAMT);
        assertHead(busBill, "未冲回金额折本币", model.HEAD_UNWOFFLOCAMT, entry, model.E_UNWOFFLOCAMT);
        assertHead(busBill, "未开票金额", model.HEAD_UNINVOICEDAMT, entry, model.E_UNINVOICEDAMT);
        assertHead(busBill, "未开票金额折本币", model.HEAD_UNINVOICEDLOCAMT, entry, model.E_UNINVOICEDLOCAMT);
    }

    /**
     * 校验审核后的暂估流水：须有流水，流水暂估金额（含折本）合计等于单据价税合计（含折本）
     */
    public static void busBillJournalCheck(DynamicObject busBill) {
        BusBillModel model = getModel(busBill);
        // Loads journals from ar_journal or ap_journal whose sourcebillid equals the bill's id,
        // reading only the two estimate amount fields.
        DynamicObject[] journals = BusinessDataServiceHelper.load(getJournalEntity(busBill), "id,estimatedamt,localestimatedamt",
                new QFilter[]{new QFilter("sourcebillid", "=", busBill.getLong("id"))});
        String billNo = busBill.getString("billno");
        // An empty result is asserted first, before any sums are compared.
        KDAssert.assertEquals("编号为：" + billNo + "的暂估单审核没有生成流水", true, journals.length > 0);
        // Sums start at zero and add every journal, so a bill spread over several journal rows is
        // checked by its total. For example, journals of 60 and 40 match a price tax total of 100.
        BigDecimal estimatedAmt = BigDecimal.ZERO;
        BigDecimal localEstimatedAmt = BigDecimal.ZERO;
        for (DynamicObject journal : journals) {
            estimatedAmt = estimatedAmt.add(journal.getBigDecimal("estimatedamt"));
            localEstimatedAmt = localEstimatedAmt.add(journal.getBigDecimal("localestimatedamt"));
        }
        // The header value is the expected side here, and the journal sum is the actual side.
        assertAmt("编号为：" + billNo + "的暂估单流水暂估金额与价税合计不一致", busBill.getBigDecimal(model.HEAD_PRICETAXTOTAL), estimatedAmt);
        assertAmt("编号为：" + billNo + "的暂估单流水暂估金额折本币与价税合计折本币不一致", busBill.getBigDecimal(model.HEAD_PRICETAXTOTALLOC), localEstimatedAmt);
    }

    /**
     * 校验暂估单（应付或应收）流水是否存在，如反审核、删除后应不存在
     *
     * @param billNo 暂估单编号
     * @param expected 预期是否存在
     */
    public static void busBillDeleteJournalCheck(String billNo, boolean expected) {
        // Searches the bill number in both journal entities, each limited to its own source bill
        // type, so the caller need not say whether the bill is payable or receivable.
        QFilter apFilter = new QFilter("billno", "=", billNo).and(new QFilter("sourcebilltype", "=", "ap_busbill"));
        QFilter arFilter = new QFilter("billno", "=", billNo).and(new QFilter("sourcebilltype", "=", "ar_busbill"));
        // A match in either entity counts as existing. Because of ||, the ar_journal query runs
        // only when ap_journal finds nothing.
        boolean exists = QueryServiceHelper.exists("ap_journal", new QFilter[]{apFilter})
                || QueryServiceHelper.exists("ar_journal", new QFilter[]{arFilter});
        // The message depends on what was expected. Expecting journals and finding none reports a
        // missing journal. Expecting none and finding some reports a journal that was not deleted.
        KDAssert.assertEquals(expected ? "编号为：" + billNo + "的暂估单没有流水" : "编号为：" + billNo + "的暂估单流水没有删除",
                expected, exists);
    }

    private static BusBillModel getModel(DynamicObject busBill) {
        // Any entity name other than ar_busbill, including ap_busbill, is read with the payable
        // model.
        return isAr(busBill) ? new BusArBillModel() : new BusApBillModel();
    }

    private static boolean isAr(DynamicObject busBill) {
        return "ar_busbill".equals(busBill.getDataEntityType().getName());
    }

    private static String getJournalEntity(DynamicObject busBill) {
        // Uses the same rule as getModel: only ar_busbill maps to ar_journal.
        return isAr(busBill) ? "ar_journal" : "ap_journal";
    }

    private static DynamicObject getRow(DynamicObject busBill, int rowIndex) {
        // Looks up the model again only to get the entry collection's name.
        return busBill.getDynamicObjectCollection(getModel(busBill).ENTRY).get(rowIndex);
    }

    private static void assertRow(DynamicObject busBill, int rowIndex, String fieldName, BigDecimal expected, BigDecimal actual) {
        // The row is shown one-based, so rowIndex 2 produces 第3行.
        assertAmt("编号为：" + busBill.getString("billno") + "第" + (rowIndex + 1) + "行分录" + fieldName + "计算错误", expected, actual);
    }

    private static void assertHead(DynamicObject busBill, String fieldName, String headField, DynamicObjectCollection entry, String entryField) {
        // An empty entry collection sums to zero, so the header must then be zero to pass. A null
        // row value would throw from add.
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : entry) {
            sum = sum.add(row.getBigDecimal(entryField));
        }
        assertAmt("编号为：" + busBill.getString("billno") + "的表头" + fieldName + "与分录合计不一致", busBill.getBigDecimal(headField), sum);
    }

    private static void assertAmt(String message, BigDecimal expected, BigDecimal actual) {
        // Asserts the int 0 against expected.compareTo(actual), so values that are equal in value
        // but differ in scale pass. The message prints the actual value as 取值 and the expected
        // value as 比对值.
        KDAssert.assertEquals(String.format("%s。取值[%s]，比对值[%s]", message, actual, expected), 0, expected.compareTo(actual));
    }
}
