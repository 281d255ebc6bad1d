/*
 * Runs one sales outbound scenario forward and then backward, asserting that each bill operation
 * succeeds and checking the source bill's quantities after every step. The forward steps are:
 * pushBusAr_1 creates the estimated receivable, salOutToSalOut_1 creates and audits a red outbound
 * bill with halved quantities, and busArToFinAr_1 pushes and audits a financial receivable. The
 * backward steps undo these in reverse order. The steps share the list of source bill ids and pass
 * returned bills along, so each step needs the previous step to have run. After each operation
 * there is a fixed sleep before the checks read the results.
 */
package kd.fi.arapcommon.unittest.scene.process.salout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.unittest.framework.check.SalOutBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.VerifyRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SalOutBillTestHelper;

import org.junit.Test;

public class AR021_025_SalOutBillTest extends AbstractJUnitTestPlugIn {

    /**
     * This bill number is shared by the cleanup at the start of case1 and by createSalOutBill.
     * Each run therefore first deletes any outbound bills and verify records left under this
     * number.
     */
    private static String salOutBillNo_1 = "AR021_025_SalOutBillNo_01";

    /**
     * This only delegates to the base class and prepares no data.
     */
    @Override
    public void initData() {
        super.initData();
    }

    @TestMethod(1)
    @DisplayName("当月出库、次月退货、最后开票 1.销售出库-暂估应收2.销售出库-销售出库（红字）3.暂估应收-财务应收-收入确认")
    @Test
    public void case1() {
        //删除销售出库数据
        SalOutBillTestHelper.deleteBill("im_saloutbill",salOutBillNo_1);
        //删除核销数据
        SalOutBillTestHelper.deleteBill("ar_verifyrecord",salOutBillNo_1);
        // This id list is the state that every step shares. Every check loops over each outbound
        // bill in it.
        List<Long> salOutBillIds = new ArrayList<Long>(2);
        //创建销售出库数据
        DynamicObject salOutBillInfo_1 = SalOutBillTestHelper.createSalOutBill(salOutBillNo_1, BigDecimal.valueOf(4),BigDecimal.valueOf(100), BigDecimal.valueOf(4),BigDecimal.valueOf(100));
        Long salOutBillId_1 = salOutBillInfo_1.getLong("id");
        salOutBillIds.add(salOutBillId_1);

        //销售出库-暂估应收
        DynamicObject busArInfo = pushBusAr_1(salOutBillIds);

        //销售出库-销售出库（红字）
        DynamicObject redSalOutBill = salOutToSalOut_1(salOutBillIds);

        //暂估应收-财务应收-收入确认
        DynamicObject finArBillInfo = busArToFinAr_1(busArInfo,salOutBillIds);

        //场景反向操作
        //反审核财务应收单
        unAuditFinAr_1(finArBillInfo,salOutBillIds);

        //反审核销售出库（红字）
        unAuditRedSalOutBill(redSalOutBill,salOutBillIds);

        //删除暂估应收单
        deleteBusAr_1(busArInfo,salOutBillIds);

    }

    /*
     * 第三步操作:反向操作 删除暂估应收单
     * */
    public static void deleteBusAr_1(DynamicObject busArInfo,List<Long> salOutBillIds ){
        //---------反审核暂估应收单---------
        OperationResult unauditResult_1 = OperationServiceHelper.executeOperate("unaudit", "ar_busbill",
                new DynamicObject[]{busArInfo}, OperateOption.create());
        // Each operation result is asserted true, with the operation's own message in the failure
        // text, so a failed operation stops the case at that step.
        String unauditResult_1Msg = "反审核暂估应收单失败。原因：" + unauditResult_1.getMessage();
        assertEquals(unauditResult_1Msg, true, unauditResult_1.isSuccess());

        //---------删除暂估应收---------
        OperationResult deleteResult_1 = OperationServiceHelper.executeOperate("delete", "ar_busbill",
                new DynamicObject[]{busArInfo}, OperateOption.create());
        String deleteResult_1Msg = "删除暂估应收单失败。原因：" + deleteResult_1.getMessage();
        assertEquals(deleteResult_1Msg, true, deleteResult_1.isSuccess());

        /*
         *校验
         * 销售出库单[暂估应收单执行次数]——不为暂估应收单执行中
         * */
        for (Long salOutBillId : salOutBillIds){
            // After the unaudit and delete, each source bill is expected to no longer be marked as
            // having an estimated receivable in progress.
            SalOutBillTestChecker.checkIsPushBusAr(salOutBillId,false);
        }

    }

    /*
     * 第二步操作:反向操作 反审核销售出库（红字）
     * */
    public static void unAuditRedSalOutBill(DynamicObject redSalOutBill,List<Long> salOutBillIds ){
        //---------反审核销售出库（红字）---------
        Long redSalOutId = redSalOutBill.getLong("id");
        // The object passed in was loaded before its audit in salOutToSalOut_1, so it is reloaded
        // here to give the unaudit the stored state.
        redSalOutBill = BusinessDataServiceHelper.loadSingle(redSalOutId, "im_saloutbill");

        OperationResult unauditResult_1 = OperationServiceHelper.executeOperate("unaudit", "im_saloutbill",
                new DynamicObject[]{redSalOutBill}, OperateOption.create());
        String unauditResult_1Msg = "反审核红字出库单失败。原因：" + unauditResult_1.getMessage();
        assertEquals(unauditResult_1Msg, true, unauditResult_1.isSuccess());

        /*
         * 等待三秒，等待攻单
         * */
        try {
            Thread.sleep(3000);
        } catch (Exception e) {

        }

        /*
         *校验
         * 销售出库单[暂估应收已核销数量、暂估应收已核销基本数量、暂估应收已核销主数量]
         * */
        for (Long salOutBillId : salOutBillIds){
            // With the red bill unaudited, all three quantities are expected back at zero and the
            // final flag is expected to be false.
            SalOutBillTestChecker.checkEntryAllQty(salOutBillId,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,false);
        }

        //---------删除销售出库（红字）---------
        redSalOutBill = BusinessDataServiceHelper.loadSingle(redSalOutId, "im_saloutbill");
        // The delete uses the copy that was reloaded again after the unaudit.
        OperationResult deleteResult_1 = OperationServiceHelper.executeOperate("delete", "im_saloutbill",
                new DynamicObject[]{redSalOutBill}, OperateOption.create());
        String deleteResult_1Msg = "删除红字出库单失败。原因：" + deleteResult_1.getMessage();
        assertEquals(deleteResult_1Msg, true, deleteResult_1.isSuccess());
    }

    /*
     * 第一步操作:反向操作 反审核财务应收单
     * */
    public static void unAuditFinAr_1(DynamicObject finArBillInfo,List<Long> salOutBillIds ){
        //---------反审核财务应收单---------
        OperationResult unauditResult_1 = OperationServiceHelper.executeOperate("unaudit", "ar_finarbill",
                new DynamicObject[]{finArBillInfo}, OperateOption.create());
        String unauditResult_1Msg = "反审核财务应收单失败。原因：" + unauditResult_1.getMessage();
        assertEquals(unauditResult_1Msg, true, unauditResult_1.isSuccess());

        /*
         * 等待三秒，等待攻单
         * */
        try {
            Thread.sleep(3000);
        } catch (Exception e) {

        }

        /*
         *校验
         * 销售出库单[暂估应收已核销数量、暂估应收已核销基本数量、暂估应收已核销主数量]
         * */
        for (Long salOutBillId : salOutBillIds){
            // Unauditing the financial bill takes the second expected value from 4 back to 2,
            // while the third stays at 2.
            SalOutBillTestChecker.checkEntryAllQty(salOutBillId,BigDecimal.valueOf(2), BigDecimal.valueOf(2), BigDecimal.valueOf(2),true);
        }

        //---------删除财务应收单---------
        OperationResult deleteResult_1 = OperationServiceHelper.executeOperate("delete", "ar_finarbill",
                new DynamicObject[]{finArBillInfo}, OperateOption.create());
        // The financial bill is deleted only after its unaudit and the quantity checks.
        String deleteResult_1Msg = "删除财务应收单失败。原因：" + deleteResult_1.getMessage();
        assertEquals(deleteResult_1Msg, true, deleteResult_1.isSuccess());
    }

    /*
     * 第三步操作，暂估应收-财务应收-收入确认
     * */
    public static DynamicObject busArToFinAr_1(DynamicObject busArInfo, List<Long> salOutBillIds){
        //---------暂估应收下推财务应收单---------
        List<Long> busArIds = new ArrayList<Long>(1);
        busArIds.add(busArInfo.getLong("id"));
        // Pushes a one-element id list through a fixed rule, and only the first resulting bill is
        // used.
        List<DynamicObject> list = BOTPHelper.push("ar_busbill", "ar_finarbill",
                "674365182167762944", busArIds);

        //财务应收单付款
        DynamicObject finArBillInfo = list.get(0);
        finArBillInfo.set("payproperty", BaseDataTestProvider.getPayProperty());
        DynamicObjectCollection entryCol = finArBillInfo.getDynamicObjectCollection("entry");

        //设置分录金额
        for (DynamicObject entryInfo : entryCol) {
            // Every entry is set with the value 2 before the header amounts are recomputed from
            // the entries.
            FinArBillTestHelper.setFinArDetailEntry(entryInfo, BigDecimal.valueOf(2));
        }

        //设置表头金额
        FinArBillTestHelper.recHeadAmt(finArBillInfo);

        //操作 保存
        OperationResult saveResult_2 = OperationServiceHelper.executeOperate("save", "ar_finarbill",
                new DynamicObject[]{finArBillInfo}, OperateOption.create());
        String saveResult_2Msg = "财务应收单保存失败。原因：" + saveResult_2.getMessage();
        assertEquals(saveResult_2Msg, true, saveResult_2.isSuccess());

        //操作 提交
        OperationResult submitResult_2 = OperationServiceHelper.executeOperate("submit", "ar_finarbill",
                new DynamicObject[]{finArBillInfo}, OperateOption.create());
        String submitResult_2Msg = "财务应收单提交失败。原因：" + submitResult_2.getMessage();
        assertEquals(submitResult_2Msg, true, submitResult_2.isSuccess());

        /*
         * 等待三秒
         * */
        try {
            // A fixed pause separates the submit from the audit.
            Thread.sleep(3000);
        } catch (Exception e) {

        }

        //操作 审核
        OperationResult auditResult_2 = OperationServiceHelper.executeOperate("audit", "ar_finarbill",
                new DynamicObject[]{finArBillInfo}, OperateOption.create());
        String auditResult_2Msg = "财务应收单审核失败。原因：" + auditResult_2.getMessage();
        assertEquals(auditResult_2Msg, true, auditResult_2.isSuccess());

        /*
         * 等待三秒，等待攻单
         * */
        try {
            Thread.sleep(3000);
        } catch (Exception e) {

        }

        /*
         *校验
         * 销售出库单[暂估应收已核销数量、暂估应收已核销基本数量、暂估应收已核销主数量]
         * */
        for (Long salOutBillId : salOutBillIds){
            // Compared with the check after the red bill, the expected values change from (2, 2,
            // 0) to (2, 4, 2).
            SalOutBillTestChecker.checkEntryAllQty(salOutBillId,BigDecimal.valueOf(2), BigDecimal.valueOf(4), BigDecimal.valueOf(2),true);
        }
        return finArBillInfo;
    }

    /*
     * 第二步操作，销售出库-销售出库（红字）（数量减半）
     * */
    public static DynamicObject salOutToSalOut_1(List<Long> salOutBillIds){
        //--------销售出库下推红字销售出库--------
        List<DynamicObject> list = BOTPHelper.push("im_saloutbill", "im_saloutbill",
                "705622291240812544", salOutBillIds);
        // The red bill is pushed from the whole id list, and only the first result is kept.
        DynamicObject red_salOutBillinfo = list.get(0);

        //修改数量为一半
        SalOutBillTestHelper.buildEntryByQtyDivide2(red_salOutBillinfo);

        //操作 保存
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "im_saloutbill",
                new DynamicObject[]{red_salOutBillinfo}, OperateOption.create());
        String saveResultMsg = "销售出库-销售出库（红字）（数量减半）保存失败。原因：" + saveResult.getMessage();
        assertEquals(saveResultMsg, true, saveResult.isSuccess());

        // The bill is reloaded after the save so that its entries carry stored ids for the
        // verify-record checks. Its billstatus is then set to B through a direct update before the
        // audit.
        red_salOutBillinfo = BusinessDataServiceHelper.loadSingle(red_salOutBillinfo.getLong("id"), "im_saloutbill");
        red_salOutBillinfo.set("billstatus", "B");
        SaveServiceHelper.update(new DynamicObject[]{red_salOutBillinfo});

        //操作 审核
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "im_saloutbill",
                new DynamicObject[]{red_salOutBillinfo}, OperateOption.create());
        String auditResultMsg = "销售出库-销售出库（红字）（数量减半）审核失败。原因：" + auditResult.getMessage();
        assertEquals(auditResultMsg, true, auditResult.isSuccess());

        /*
         * 等待10秒，等待攻单核销记录
         * */
        try {
            // This 10-second pause covers both the quantity checks and the verify-record checks
            // that follow.
            Thread.sleep(10000);
        } catch (Exception e) {

        }


        /*
         *校验
         * 销售出库单[暂估应收已核销数量、暂估应收已核销基本数量、暂估应收已核销主数量]
         * */
        for (Long salOutBillId : salOutBillIds){
            // After the red bill is audited, each source bill expects 2, 2, 0 and true.
            SalOutBillTestChecker.checkEntryAllQty(salOutBillId,BigDecimal.valueOf(2), BigDecimal.valueOf(2), BigDecimal.ZERO,true);
        }

        /*
         * 新增攻单核销记录校验
         * 红字出库单每条分录的核销记录
         * */
        Long redSalOutBillId = red_salOutBillinfo.getLong("id");
        DynamicObjectCollection entryCol = red_salOutBillinfo.getDynamicObjectCollection("billentry");
        // There is one verify-record check per red entry, each expecting -2 in both amounts.
        // Entries are read at positions 0 and 1, so the red bill must have at least two entries.
        VerifyRecordTestChecker.checkVerifyRecord(false,salOutBillIds,redSalOutBillId,
                entryCol.get(0).getLong("id"),BigDecimal.valueOf(-2),BigDecimal.valueOf(-2),true,true);

        VerifyRecordTestChecker.checkVerifyRecord(false,salOutBillIds,redSalOutBillId,
                entryCol.get(1).getLong("id"),BigDecimal.valueOf(-2),BigDecimal.valueOf(-2),true,true);

        return red_salOutBillinfo;
    }

    /*
     * 第一步操作，销售出库-暂估应收
     * */
    public static DynamicObject pushBusAr_1(List<Long> salOutBillIds){
        //--------销售出库下推暂估应收单-------
        List<DynamicObject> list = BOTPHelper.push("im_saloutbill", "ar_busbill", "727376405603593216", salOutBillIds);
        // Only the first pushed estimated bill is used, so an empty list throws here.
        DynamicObject busArInfo = list.get(0);

        //操作 保存
        OperationResult saveResult_1 = OperationServiceHelper.executeOperate("save", "ar_busbill",
                new DynamicObject[]{busArInfo}, OperateOption.create());
        String saveResult_1Msg = "销售出库下推暂估应收，暂估应收单保存失败。原因：" + saveResult_1.getMessage();
        assertEquals(saveResult_1Msg, true, saveResult_1.isSuccess());

        //修改收款
        busArInfo.set("payproperty", BaseDataTestProvider.getRecProperty());
        // The pay property and status C are written by a direct update after the save, rather than
        // through submit and audit operations.
        busArInfo.set("billstatus", "C");
        SaveServiceHelper.update(new DynamicObject[]{busArInfo});
        /*
         * 等待三秒，等待攻单
         * */
        try {
            Thread.sleep(3000);
        } catch (Exception e) {

        }

        /*
         *校验
         * 销售出库单[暂估应收单执行次数]——应为暂估应收单执行中
         * */
        for (Long salOutBillId : salOutBillIds){
            // After the pause, each source bill is expected to be marked as having an estimated
            // receivable in progress.
            SalOutBillTestChecker.checkIsPushBusAr(salOutBillId,true);
        }

        // This same object is later pushed by busArToFinAr_1 and then unaudited and deleted by
        // deleteBusAr_1.
        return busArInfo;
    }

}
