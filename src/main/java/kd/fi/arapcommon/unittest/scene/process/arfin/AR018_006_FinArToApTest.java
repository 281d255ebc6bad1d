/*
 * Runs one test scenario. A finance receivable bill with two lines is created. The payable bill
 * generated downstream from it is found, then submitted and audited. The receivable is partly
 * collected through a pushed receipt, and the payable is paid through a pushed payment. Finally a
 * month-end clearing bill pushed from the receivable is saved, submitted and audited. case1 calls
 * the helpers in that order and passes the receivable id and the reloaded payable bill between
 * them. The last checks read back settled amounts on the receivable and require exactly one
 * clearing bill of 300 downstream of the payable.
 */
package kd.fi.arapcommon.unittest.scene.process.arfin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.unittest.framework.check.FinArBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinArBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.helper.CasPayBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.CasRecTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;

import org.junit.Test;

/**
 * @description 财务应收单测试-应收-应付
 */
public class AR018_006_FinArToApTest extends AbstractJUnitTestPlugIn {

    /**
     * Bill number shared by the deletion in initData, the creation in case1 and the assertion
     * messages, so a rerun first removes the bill left by the previous run.
     */
    private static String finArBillNo_1 = "AR018_006_FinArBillNo_01";

    @Override
    public void initData() {
        // The base setup runs first, then any receivable with this number is deleted before case1
        // creates it again.
        super.initData();
        // 删除测试单据
        FinArBillTestHelper.deleteBill("ar_finarbill", finArBillNo_1);
    }

    /**
     * 财务应收单测试-应收-应付-清理
     */
    @DisplayName("财务应收---财务应付---清理")
    @TestMethod(1)
    @Test
    public void case1() {
        // Holds only the receivable id; the same list feeds the receipt push, the clearing push
        // and checkSettleAmt.
        List<Long> idList = new ArrayList<>();
        // 创建测试应收单
        DynamicObject finarBillInfo = createFinArBillArToAp(finArBillNo_1,
                BigDecimal.valueOf(2),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(2),
                BigDecimal.valueOf(200),
                false,
                true);
        // Two lines of quantity 2 at price 200, so 400 per line and 800 in total, the figures
        // asserted after clearing.
        Long finArBillId = finarBillInfo.getLong("id");
        idList.add(finArBillId);
        // The payable bill must be found, submitted and audited here, because finArPushPayBill_1
        // pushes from it and finArPushLiquidation looks for clearing bills downstream of its id.
        DynamicObject apBillInfo = getApBill(finArBillId);
        finArPushRecBill_1(finArBillId,idList);
        finArPushPayBill_1(apBillInfo);
        // Runs last, after 400 has been received and 500 paid, so its checks see the combined
        // effect of collection and clearing.
        finArPushLiquidation(finArBillId,apBillInfo.getLong("id"), idList);
    }


    /**
     * Pushes a clearing bill from the receivable with the given conversion rule id and uses only
     * the first bill returned. It then runs save, submit and audit, asserting each result before
     * the next step. Finally it reloads the receivable to check settled amounts and checks the
     * clearing bill created downstream of finApBillId.
     */
    public void finArPushLiquidation(Long finArBillId, Long finApBillId, List<Long> idList) {
        // 下推应收月末清理单
        List<DynamicObject> list = BOTPHelper.push(
                "ar_finarbill",
                "ar_liquidation",
                "1736302125647939584",
                idList);
        DynamicObject liquidationInfo = list.get(0);
        // 保存月末清理单
        OperationResult saveResult = OperationServiceHelper.executeOperate(
                "save",
                "ar_liquidation",
                new DynamicObject[] {liquidationInfo},
                OperateOption.create());
        assertEquals("月末清理单保存失败。原因：" + saveResult.getMessage(), true, saveResult.isSuccess());
        // 提交月末清理单
        OperationResult submitResult = OperationServiceHelper.executeOperate(
                "submit",
                "ar_liquidation",
                new DynamicObject[] {liquidationInfo},
                OperateOption.create());
        assertEquals("月末清理单提交失败。原因：" + submitResult.getMessage(), true, submitResult.isSuccess());
        // 审核月末清理单
        OperationResult auditResult = OperationServiceHelper.executeOperate(
                "audit",
                "ar_liquidation",
                new DynamicObject[] {liquidationInfo},
                OperateOption.create());
        assertEquals("月末清理单审核失败。原因：" + auditResult.getMessage(), true, auditResult.isSuccess());
        // 校验应收单，明细的结算金额，结算本位币金额
        DynamicObject arBillInfo = BusinessDataServiceHelper.loadSingle(finArBillId, "ar_finarbill");
        DynamicObjectCollection detailEntryCol = arBillInfo.getDynamicObjectCollection("entry");
        // Each 400 line expects 400 in the first three amounts and 0 in the last three, so nothing
        // is left open after the 400 receipt plus clearing.
        FinArBillTestChecker.checkArDetailAmt(detailEntryCol.get(0),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0));
        FinArBillTestChecker.checkArDetailAmt(detailEntryCol.get(1),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0));
        // 校验应收单，收款明细的结算金额，结算本位币金额
        DynamicObjectCollection planEntryCol = arBillInfo.getDynamicObjectCollection("planentity");
        // The single plan entry expects 800, the sum of both lines. checkSettleAmt below then
        // expects 800 settled against this plan entry id.
        FinArBillTestChecker.checkArPlanAmt(planEntryCol.get(0),
                BigDecimal.valueOf(800),
                BigDecimal.valueOf(800),
                BigDecimal.valueOf(800),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0));
        // 校验结算信息，应收明细的结算金额，结算本位币金额
        FinArBillTestChecker.checkSettleAmt(false,
                true,
                idList,
                finArBillId,
                planEntryCol.get(0).getLong("id"),
                BigDecimal.valueOf(800),
                BigDecimal.valueOf(800));

        // 校验生成的月末清理单，清理金额
        Long[] ids = {finApBillId};
        // Looks up clearing bills generated from the payable bill rather than from the receivable,
        // so this checks that clearing was carried over to the payable side.
        Map<Long, Set<Long>> map = BOTPHelper.findDirtTargetBillIds("ap_finapbill",ids,"ap_liquidation",
                "ap_liquidation");
        Set<Long> apLiquidationIds = map.get(finApBillId);
        // Exactly one generated clearing bill is required; zero or several fail here.
        boolean hasApLiquidationBill = apLiquidationIds.size() == 1;
        assertEquals("应收单[" + finArBillNo_1 +"]清理，下游应付单没有协同生成清理单。",true,hasApLiquidationBill);
        Iterator<Long> it = apLiquidationIds.iterator();
        Long apLiquidationId = 0L;
        // Walks to the last id; since the set was asserted to hold one element, this yields that
        // single id.
        while (it.hasNext()) {
           apLiquidationId = it.next();
        }
        DynamicObject apLiquidationInfo = BusinessDataServiceHelper.loadSingle(apLiquidationId,"ap_liquidation");
        BigDecimal liquidationamt = apLiquidationInfo.getBigDecimal("liquidationamt");
        // Passes only when the amount numerically equals 300; compareTo ignores scale, so 300.00
        // also passes. If the payable carries the receivable's 800, 300 is what remains after the
        // 500 paid.
        KDAssert.assertEquals("协同生成的应付月末清理单清理金额不准确",false,liquidationamt.compareTo(BigDecimal.valueOf(300))!=0);

    }

    /**
     * Pushes a payment from the payable and fills it with 500 in total. It then sets settlement
     * type and payee, saves, forces the status to C and runs pay. Each operation result is
     * asserted.
     */
    public void finArPushPayBill_1(DynamicObject apBillInfo) {
        List<Long> apIdList = new ArrayList<>(1);
        apIdList.add(apBillInfo.getLong("id"));
        DynamicObject payBillInfo = null;
        Long orgId = apBillInfo.getLong("org.id");
        // The organisation's payable settle parameter picks both the conversion rule and the entry
        // layout of the pushed payment.
        int apSettleParam = ArApHelper.getApSettleParam(orgId);
        // When the parameter is 1 the payment has two entries, filled with 200 and 300; otherwise
        // it has one entry of 500. Either way the header totals are 500.
        if (apSettleParam == 1){
            // 下推付款单
            List<DynamicObject> list = BOTPHelper.push(
                    "ap_finapbill",
                    "cas_paybill",
                    "327194217749200896",
                    apIdList);
            payBillInfo = list.get(0);
            DynamicObjectCollection entry = payBillInfo.getDynamicObjectCollection("entry");
            // 付款明细的本次支付金额 = 明细的剩余未付款金额。
            CasPayBillTestHelper.setPayEntryAmt(entry.get(0), BigDecimal.valueOf(200));
            CasPayBillTestHelper.setPayEntryAmt(entry.get(1), BigDecimal.valueOf(300));
            // Header actual-pay and local amounts are set to the entry sum, 200 + 300 = 500.
            payBillInfo.set("actpayamt", BigDecimal.valueOf(500));
            payBillInfo.set("localamt", BigDecimal.valueOf(500));
        }else {
            // 下推付款单
            List<DynamicObject> list = BOTPHelper.push(
                    "ap_finapbill",
                    "cas_paybill",
                    "732372007164856320",
                    apIdList);
            payBillInfo = list.get(0);
            DynamicObjectCollection entry = payBillInfo.getDynamicObjectCollection("entry");
            // 付款明细的本次支付金额 = 明细的剩余未付款金额。
            CasPayBillTestHelper.setPayEntryAmt(entry.get(0), BigDecimal.valueOf(500));
            payBillInfo.set("actpayamt", BigDecimal.valueOf(500));
            payBillInfo.set("localamt", BigDecimal.valueOf(500));
        }
        // 赋值结算方式
        DynamicObject settleTypeInfo = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype",
                new QFilter[]{new QFilter("number", "=", "JSFS04")});
        // Settlement type is read from cache by number JSFS04; its result is assigned without a
        // check.
        payBillInfo.set("settletype", settleTypeInfo);
        payBillInfo.set("itempayeetype", "bd_supplier");
        // Payee is set to the coordination supplier as a bd_supplier record, overriding whatever
        // the push filled in.
        payBillInfo.set("itempayee", BaseDataTestProvider.getCoordinationSupplier());
        // 保存付款单
        OperationResult saveResult = OperationServiceHelper.executeOperate(
                "save",
                "cas_paybill",
                new DynamicObject[]{payBillInfo},
                OperateOption.create());
        assertEquals("应收单下推付款单，付款单保存失败。原因：" + saveResult.getMessage(), true, saveResult.isSuccess());
        // Status C is written straight through SaveServiceHelper instead of running submit and
        // audit operations, so the pay operation below runs on a bill already in that status.
        payBillInfo.set("billstatus","C");
        SaveServiceHelper.save(new DynamicObject[]{payBillInfo});
        // 确认付款
        OperationResult receivingrecResult = OperationServiceHelper.executeOperate(
                "pay",
                "cas_paybill",
                new DynamicObject[]{payBillInfo},
                OperateOption.create());
        assertEquals("付款单确认付款失败。原因：" + receivingrecResult.getMessage(), true, receivingrecResult.isSuccess());
    }


    /**
     * Pushes a receipt from the receivable for 400 and saves it. It then reloads the receipt,
     * forces status C, saves again and confirms receipt, asserting each operation result.
     */
    public void finArPushRecBill_1(Long finArBillId, List<Long> idList) {
        // 下推收款单
        List<DynamicObject> list = BOTPHelper.push(
                "ar_finarbill",
                "cas_recbill",
                "729653820493174784",
                idList);
        DynamicObject recBillInfo = list.get(0);
        DynamicObjectCollection entry = recBillInfo.getDynamicObjectCollection("entry");
        // 收款明细的本次支付金额 = 明细的剩余未付款金额。
        CasRecTestHelper.setRecEntryAmt(entry.get(0), BigDecimal.valueOf(400));
        recBillInfo.set("actrecamt", BigDecimal.valueOf(400));
        recBillInfo.set("localamt", BigDecimal.valueOf(400));
        // 保存收款单
        OperationResult saveResult = OperationServiceHelper.executeOperate(
                "save",
                "cas_recbill",
                new DynamicObject[] {recBillInfo},
                OperateOption.create());
        assertEquals("应收单下推收款单，收款单保存失败。原因：" + saveResult.getMessage(), true, saveResult.isSuccess());
        // Reloaded after the save so the status change and direct save below work on the stored
        // record.
        recBillInfo = BusinessDataServiceHelper.loadSingle(recBillInfo.getLong("id"),"cas_recbill");
        recBillInfo.set("billstatus","C");
        SaveServiceHelper.save(new DynamicObject[] {recBillInfo});
        // 确认收款
        OperationResult receivingrecResult = OperationServiceHelper.executeOperate(
                "receivingrec",
                "cas_recbill",
                new DynamicObject[] {recBillInfo},
                OperateOption.create());
        // The receivingrec operation confirms the receipt; the clearing push happens only after
        // this has succeeded.
        assertEquals("收款单确认收款失败。原因：" + receivingrecResult.getMessage(), true, receivingrecResult.isSuccess());

    }

    /**
     * Finds the single payable bill generated from the receivable, submits and audits it, and
     * returns a freshly loaded copy.
     */
    public DynamicObject getApBill(Long finArBillId) {
        // 查找应收单下游协同的所有应付单，校验只有一个
        try {
            // Pauses ten seconds before querying; an exception from the sleep is swallowed and the
            // lookup continues.
            Thread.sleep(10000);
        }catch (Exception e){ }
        Long[] ids = {finArBillId};
        // Searches ap_finapbill targets generated from the receivable id, returning a map from
        // that id to the target ids.
        Map<Long, Set<Long>> map = BOTPHelper.findDirtTargetBillIds("ar_finarbill",ids,"ap_finapbill",
                "ap_finapbill");
        Set<Long> apIds = map.get(finArBillId);
        // Exactly one payable is required; zero or several fail the assertion with the bill number
        // in the message.
        boolean hasApBill = apIds.size() == 1;
        assertEquals("应收单[" + finArBillNo_1 +"]审核没有协同生成应付单。",true,hasApBill);
        Iterator<Long> it = apIds.iterator();
        Long apBillId = 0L;
        // Leaves apBillId as the last id iterated, which is the only one after the size check.
        while (it.hasNext()) {
            apBillId = it.next();
        }
        DynamicObject apBillInfo = BusinessDataServiceHelper.loadSingle(apBillId,"ap_finapbill");
        // 提交单据
        OperationResult submitResult = OperationServiceHelper.executeOperate(
                "submit",
                "ap_finapbill",
                new DynamicObject[] {apBillInfo},
                OperateOption.create());
        assertEquals("财务应付单提交失败。原因：" + submitResult.getMessage(), true, submitResult.isSuccess());
        // 审核单据
        OperationResult auditResult = OperationServiceHelper.executeOperate(
                "audit",
                "ap_finapbill",
                new DynamicObject[] {apBillInfo},
                OperateOption.create());
        assertEquals("财务应付单审核失败。原因：" + auditResult.getMessage(), true, auditResult.isSuccess());
        // 重新加载
        apBillInfo = BusinessDataServiceHelper.loadSingle(apBillId,"ap_finapbill");
        return apBillInfo;
    }


    /**
     * Builds two detail descriptors with sequence 1 and 2 from the given quantities and prices,
     * then delegates creation to the data provider. case1 passes 2 and 200 for both lines.
     */
    public DynamicObject createFinArBillArToAp(String billNo, BigDecimal quantity_1, BigDecimal price_1,
                                               BigDecimal quantity_2, BigDecimal price_2,
                                               boolean isDetailSettle, boolean isLocal) {

        // 应收单明细的数据准备
        List<FinArBillDataDetailVO> finArBillDataDetailV0List = new ArrayList<>();
        FinArBillDataDetailVO finArBillDataDetailVO_1 = new FinArBillDataDetailVO();
        finArBillDataDetailVO_1.setSeq(1);
        finArBillDataDetailVO_1.setPrice(price_1);
        finArBillDataDetailVO_1.setQuantity(quantity_1);
        finArBillDataDetailV0List.add(finArBillDataDetailVO_1);

        FinArBillDataDetailVO finArBillDataDetailVO_2 = new FinArBillDataDetailVO();
        finArBillDataDetailVO_2.setSeq(2);
        finArBillDataDetailVO_2.setPrice(price_2);
        finArBillDataDetailVO_2.setQuantity(quantity_2);
        finArBillDataDetailV0List.add(finArBillDataDetailVO_2);

        // isDetailSettle and isLocal are forwarded unchanged; case1 passes false and true.
        return FinArBillTestDataProvider.buildByPriceAndQtyArToAp( billNo, finArBillDataDetailV0List, isDetailSettle, isLocal);
    }

}
