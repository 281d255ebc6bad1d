/*
 * Builds a payment application bill ("ap_payapply") with fixed test data, then saves, submits and
 * audits it. createPayApplyBill fills two row value objects and hands them to buildByEntryAmount.
 * buildByEntryAmount starts the bill from buildHeader, adds one row per value object, sets the
 * header totals and saves. It then runs submit and then audit on the saved id, passing each result
 * to OperationHelper.assertResult, and finally reloads the bill by id.
 */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.entity.PayApplyBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.PayApplyBillDataVO;

/**
 * 付款申请单数据提供类【单据构建、保存、提交和审核】
 */
public class PayApplyBillTestDataProvider {

    /**
     * Entity key used to create, delete, operate on and reload the bill.
     */
    private static final String ENTITY_NAME = "ap_payapply";

    /**
     * 创建两行的人民币付款申请单（已审核）
     *
     * @param isFirst 是：两行申请金额为 30、70；否：两行为 40、60
     * @param billNo 单据编号
     * @return 审核后重新加载的付款申请单
     */
    public static DynamicObject createPayApplyBill(boolean isFirst, String billNo) {
        // The header total of 100 equals either row pair (30 + 70 or 40 + 60), so header and row
        // totals agree. A rate of 1 makes each local amount equal its amount.
        PayApplyBillDataVO headVO = PayApplyBillDataVO.New()
                .setBillNo(billNo)
                .setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setExchangerate(BigDecimal.ONE)
                .setPricetaxTotal(BigDecimal.valueOf(100));
        PayApplyBillDataDetailVO detailOne = PayApplyBillDataDetailVO.New().setSeq(1)
                .setPriceTaxTotal(isFirst ? BigDecimal.valueOf(30) : BigDecimal.valueOf(40));
        PayApplyBillDataDetailVO detailTwo = PayApplyBillDataDetailVO.New().setSeq(2)
                .setPriceTaxTotal(isFirst ? BigDecimal.valueOf(70) : BigDecimal.valueOf(60));
        return buildByEntryAmount(headVO, Arrays.asList(detailOne, detailTwo));
    }

    /**
     * 按分录申请金额构建付款申请单，保存、提交并审核。
     * Each row's applied, approved and payable amounts are its amount; local amounts use the
     * header rate rounded half-up to 2 places. The header applied and approved totals take the
     * header amount when one is given (so they may differ from the row sum), else the row sum. A
     * saved bill with the same number is deleted first.
     *
     * @return 审核后重新加载的付款申请单
     */
    public static DynamicObject buildByEntryAmount(PayApplyBillDataVO billInfo, List<PayApplyBillDataDetailVO> entryInfoList) {
        // The delete runs only when a number is supplied; without one, buildHeader generates a
        // fresh number, so nothing can clash.
        if (StringUtils.isNotEmpty(billInfo.getBillNo())) {
            DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("billno", "=", billInfo.getBillNo())});
        }
        DynamicObject applyBill = buildHeader(billInfo);
        // This uses the same default of 1 that buildHeader writes to the header, so row local
        // amounts match the stored rate.
        BigDecimal exchangeRate = billInfo.getExchangerate() == null ? BigDecimal.ONE : billInfo.getExchangerate();

        DynamicObjectType entityType = applyBill.getDataEntityType();
        // Rows are created from the item type of the "entry" collection, so they carry the bill's
        // own entry metadata.
        DynamicObjectType entryType = ((EntryProp) entityType.getProperty("entry")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection entries = applyBill.getDynamicObjectCollection("entry");
        // The supplier is looked up once and shared by every row.
        DynamicObject supplier = BaseDataTestProvider.getSupplier();

        BigDecimal entryAmt = BigDecimal.ZERO;
        BigDecimal entryLocalAmt = BigDecimal.ZERO;
        // Counts row positions from 1 and is used only when a row has no seq of its own.
        int seq = 0;
        for (PayApplyBillDataDetailVO entryInfo : entryInfoList) {
            seq++;
            // A null amount fails at the multiply on the next line.
            BigDecimal amount = entryInfo.getPriceTaxTotal();
            // For example, amount 30 at rate 6.045 gives 181.35, and at rate 6.0456 gives 181.368,
            // which rounds to 181.37.
            BigDecimal localAmount = amount.multiply(exchangeRate).setScale(2, RoundingMode.HALF_UP);
            DynamicObject row = new DynamicObject(entryType);
            // A non-zero seq is kept as given, and duplicates are not checked.
            row.set("seq", entryInfo.getSeq() == 0 ? seq : entryInfo.getSeq());
            row.set("e_asstacttype", "bd_supplier");
            row.set("e_asstact", supplier);
            row.set("e_paymenttype", BaseDataTestProvider.getPaymentType());
            row.set("e_settlementtype", entryInfo.getSettlementType());
            row.set("e_expenddate", new Date());
            row.set("e_payamount", amount);
            row.set("e_applyamount", amount);
            row.set("e_approvedamt", amount);
            row.set("e_appseleamount", localAmount);
            row.set("e_approvedseleamt", localAmount);
            // Nothing is linked to a payment or paid yet: the whole approved amount is unlocked.
            row.set("lockedamt", BigDecimal.ZERO);
            row.set("unlockamt", localAmount);
            row.set("e_paidamt", BigDecimal.ZERO);
            entries.add(row);
            // The running totals are used only when the header gives no total.
            entryAmt = entryAmt.add(amount);
            entryLocalAmt = entryLocalAmt.add(localAmount);
        }
        // With a header total, the local total is that total converted once: 100 at 6.045 gives
        // 604.50. Without one, it is the sum of rounded row amounts, which can differ. Two rows of
        // 1 at rate 0.333 give 0.33 + 0.33 = 0.66, not 0.67.
        BigDecimal headAmt = billInfo.getPricetaxTotal() == null ? entryAmt : billInfo.getPricetaxTotal();
        BigDecimal headLocalAmt = billInfo.getPricetaxTotal() == null ? entryLocalAmt
                : headAmt.multiply(exchangeRate).setScale(2, RoundingMode.HALF_UP);
        applyBill.set("applyamount", headAmt);
        applyBill.set("approvalamount", headAmt);
        applyBill.set("appseleamount", headLocalAmt);
        applyBill.set("aprseleamount", headLocalAmt);

        // The id is read only after saving. It drives both operations and the reload.
        SaveServiceHelper.save(new DynamicObject[]{applyBill});
        long applyId = applyBill.getLong("id");
        OperateOption option = OperateOption.create();
        // Submit runs before audit, and both use the same option object.
        OperationResult submit = OperationServiceHelper.executeOperate("submit", ENTITY_NAME, new Object[]{applyId}, option);
        OperationHelper.assertResult(submit);
        OperationResult audit = OperationServiceHelper.executeOperate("audit", ENTITY_NAME, new Object[]{applyId}, option);
        OperationHelper.assertResult(audit);
        // Returns a freshly loaded copy by id, not the in-memory object that was saved.
        return BusinessDataServiceHelper.loadSingle(applyId, ENTITY_NAME);
    }

    /**
     * Sets header fields only. Rows and amount totals are added by buildByEntryAmount.
     */
    private static DynamicObject buildHeader(PayApplyBillDataVO billInfo) {
        DynamicObject applyBill = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        // Without a number, a unique "FKSQ-" number is built from a global id.
        String billNo = StringUtils.isEmpty(billInfo.getBillNo()) ? "FKSQ-" + DBServiceHelper.genGlobalLongId() : billInfo.getBillNo();
        applyBill.set("billno", billNo);
        // These are the starting values when the bill is built. The submit and audit operations
        // run only after saving.
        applyBill.set("billstatus", "A");
        applyBill.set("paystatus", "Unpaid");
        applyBill.set("applydate", new Date());

        // The default org applies, pays, purchases and settles.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        applyBill.set("settleorg", org);
        applyBill.set("applyorg", org);
        applyBill.set("payorg", org);
        applyBill.set("purorg", org);

        // A null currency id falls back to CNY. The currency loaded from cache serves as both
        // settlement and payment currency.
        long currencyId = billInfo.getCurrency() == null ? BaseDataTestProvider.getCurrencyCNY().getLong("id") : billInfo.getCurrency();
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
        applyBill.set("settlecurrency", currency);
        applyBill.set("paycurrency", currency);
        applyBill.set("exratetable", BaseDataTestProvider.getExtrateTable());
        applyBill.set("exchangerate", billInfo.getExchangerate() == null ? BigDecimal.ONE : billInfo.getExchangerate());
        // The creator is the fixed user id 1.
        applyBill.set("creator", 1L);
        return applyBill;
    }
}
