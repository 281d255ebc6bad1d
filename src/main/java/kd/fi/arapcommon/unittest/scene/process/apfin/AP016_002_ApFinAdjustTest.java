/*
 * Drives end-to-end checks of payable adjustment bills on the ap_finapbill form. Each scenario
 * builds and audits a two-row source bill through the new-bill form and creates an adjustment from
 * it via the list toolbar. Both bills are renamed to fixed numbers, the adjustment is submitted,
 * audited, unsettled or unaudited through service calls, and stored amounts are compared with
 * expected figures. The instance fields sourceBillId and adjustBillId carry state between these
 * steps, so prepareSourceFinApBill must run before prepareAdjustBill, and both before any check
 * that reloads by id. The fifth scenario instead creates an adjustment through the push-bill
 * service API.
 */
package kd.fi.arapcommon.unittest.scene.process.apfin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.push.IPushBillService;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.InvokeTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SimulatorTestHelper;

import org.junit.Test;

//调整处理
public class AP016_002_ApFinAdjustTest extends AbstractJUnitTestPlugIn {

    /**
     * Milliseconds the first two scenarios block the test thread between the post-audit checks and
     * the unaudit call; each use adds five seconds to the run.
     */
    private static final long sleepTime = 5000L; // 线程暂停5s

    /**
     * Bound to this plugin; it clicks toolbar items on a given view and returns the child form
     * view that opens, which both prepare methods then fill through its model.
     */
    SimulatorTestHelper util = new SimulatorTestHelper(this);

    /**
     * Set by prepareSourceFinApBill once the source bill is audited and read by every later reload
     * of the source, so each scenario overwrites the previous scenario's value.
     */
    long sourceBillId;// 源头单据
    /**
     * Set by prepareAdjustBill from the saved adjustment's primary key; submit, audit and unaudit
     * in every UI-driven scenario address the adjustment only through this id.
     */
    long adjustBillId;// 调整单据

    /**
     * Every fixed bill number the scenarios assign, including the _ZBJ_ names
     * prepareSourceFinApBill derives for premium bills, so initData can remove all of them before
     * a run.
     */
    static String[] billNos = {"AP016_FINAP_002_1",
            "AP016_FINAP_002_ADJUST_2",
            "AP016_FINAP_002_ADJUST_3",
            "AP016_FINAP_002_4",
            "AP016_FINAP_002_ADJUST_5",
            "AP016_FINAP_002_6",
            "AP016_FINAP_002_ADJUST_7",
            "AP016_FINAP_002_ZBJ_6",
            "AP016_FINAP_002_ZBJ_4",
            "AP016_FINAP_002_0"
    };

    @Override
    public void initData() {
        // The base setup runs first, before any leftover data is deleted.
        super.initData();
        // Removes payable bills left under these numbers by an earlier run; prepareAdjustBill
        // finds its source by bill number, so a stale bill with the same number could otherwise be
        // the one found.
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", billNos)});
        // Settlement records are deleted by matching the same billno field against the same list
        // of numbers.
        DeleteServiceHelper.delete("ap_settlerecord", new QFilter[]{new QFilter("billno", "in", billNos)});
    }

    /**
     * 调整单审核后不自动结算，按物料行计算
     * <p>
     * 审核及反审核后，源头单和调整单的锁定金额、结算金额保持不变，不生成结算记录
     */
    @Test
    @DisplayName("财务应付单-调增不自动结算-按物料行计算")
    @TestMethod(1)
    public void FinApBillUnitTest_001() throws InterruptedException {
        // Both numbers appear in billNos, so initData clears them before the next run.
        String sourceBillno = "AP016_FINAP_002_1";
        String adjustBillno = "AP016_FINAP_002_ADJUST_2";
        //创建源头财务应付单
        prepareSourceFinApBill(false, sourceBillno, false);
        //创建调整单据
        DynamicObject adjustBill = prepareAdjustBill(sourceBillno, adjustBillno, BigDecimal.valueOf(-100), BigDecimal.valueOf(-13), BigDecimal.valueOf(-50), BigDecimal.valueOf(-6.5), false);
        // prepareAdjustBill only saves the adjustment, so it is still in status A here; the
        // isadjust flag shows the bill came from the adjust action.
        assertEquals("单据状态不为暂存", "A", adjustBill.getString("billstatus"));
        // The header check below expects amounts -100 + -50 = -150, taxes -13 + -6.5 = -19.5 and
        // total -169.5, with local values at the 6.045 rate set on the source: -150 × 6.045 =
        // -906.75 and -169.5 × 6.045 = -1024.6275.
        assertEquals("是否借贷调整不为true", true, adjustBill.getBoolean("isadjust"));
        //验证明细和汇总行金额
        FinApBillTestChecker.validateApFinHeadAmt(adjustBill, BigDecimal.valueOf(-150), BigDecimal.valueOf(-906.75), BigDecimal.valueOf(-19.5), BigDecimal.valueOf(-169.5), BigDecimal.valueOf(-1024.6275));
        DynamicObjectCollection entrys = adjustBill.getDynamicObjectCollection("detailentry");
        // Quantity, price and the verify quantities are passed in from the entry itself, so those
        // checks always agree; only tax, amount and the totals are really compared.
        DynamicObject entry = entrys.get(0);
        //行数据明细
        FinApBillTestChecker.validateApFinDetailData(entrys.get(0), entry.getBigDecimal("quantity"), entry.getBigDecimal("price"), BigDecimal.valueOf(-13), BigDecimal.valueOf(-100), BigDecimal.valueOf(-604.5), BigDecimal.valueOf(-113), BigDecimal.valueOf(-683.085));
        // The adjustment row starts with nothing verified and its whole -100 unverified.
        FinApBillTestChecker.validateApFinDetailVerifyData(entry, entry.getBigDecimal("verifyquantity"), entry.getBigDecimal("unverifyquantity"), BigDecimal.ZERO, BigDecimal.valueOf(-100));
        // The six amounts follow one pattern in every scenario: the second equals the fourth, the
        // third equals the sixth, and the fifth and seventh are the fourth and sixth times 6.045.
        // Here nothing is settled and the full -100 + -13 = -113 is open, and -113 × 6.045 =
        // -683.085.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entry, BigDecimal.ZERO, BigDecimal.valueOf(-113), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-113), BigDecimal.valueOf(-683.085));

        entry = entrys.get(1);
        // Row 1 expects -50 + -6.5 = -56.5 open, and -56.5 × 6.045 = -341.5425 in local currency.
        FinApBillTestChecker.validateApFinDetailData(entrys.get(1), entry.getBigDecimal("quantity"), entry.getBigDecimal("price"), BigDecimal.valueOf(-6.5), BigDecimal.valueOf(-50), BigDecimal.valueOf(-302.25), BigDecimal.valueOf(-56.5), BigDecimal.valueOf(-341.5425));
        FinApBillTestChecker.validateApFinDetailVerifyData(entry, entry.getBigDecimal("verifyquantity"), entry.getBigDecimal("unverifyquantity"), BigDecimal.ZERO, BigDecimal.valueOf(-50));
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entry, BigDecimal.ZERO, BigDecimal.valueOf(-56.5), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-56.5), BigDecimal.valueOf(-341.5425));

        //提交，审核
        OperationServiceHelper.executeOperate("submit", "ap_finapbill", new Object[]{adjustBillId}, OperateOption.create());
        // The assertion message carries the operation message, so a rejected audit reports its
        // cause instead of a bare false.
        OperationResult audit = OperationServiceHelper.executeOperate("audit", "ap_finapbill", new Object[]{adjustBillId}, OperateOption.create());
        assertEquals("调整单未审核,原因：" + audit.getMessage(), true, audit.isSuccess());
        //查询源头单据明细
        entrys = BusinessDataServiceHelper.loadSingle(sourceBillId, "ap_finapbill").getDynamicObjectCollection("detailentry");
        //明细行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(0), BigDecimal.ZERO, BigDecimal.valueOf(79.1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(79.1), BigDecimal.valueOf(478.1595));
        // The source rows stay fully open after this audit: 79.1 and 33.9, which sum to the 113 of
        // the single plan row checked next; 79.1 × 6.045 = 478.1595.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(1), BigDecimal.ZERO, BigDecimal.valueOf(33.9), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(33.9), BigDecimal.valueOf(204.9255));

        //查询源头单据计划行
        entrys = BusinessDataServiceHelper.loadSingle(sourceBillId, "ap_finapbill").getDynamicObjectCollection("planentity");
        //计划行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(entrys.get(0), BigDecimal.ZERO, BigDecimal.valueOf(113), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(113), BigDecimal.valueOf(683.085));

        //查询调整单据明细
        entrys = BusinessDataServiceHelper.loadSingle(adjustBillId, "ap_finapbill").getDynamicObjectCollection("detailentry");
        //明细行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(0), BigDecimal.ZERO, BigDecimal.valueOf(-113), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-113), BigDecimal.valueOf(-683.085));
        // The adjustment keeps all its own negative amounts open. Its plan row of -169.5 is larger
        // in size than the source's 113, and the checks expect no settlement between them.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(1), BigDecimal.ZERO, BigDecimal.valueOf(-56.5), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-56.5), BigDecimal.valueOf(-341.5425));

        //查询调整单据计划行
        entrys = BusinessDataServiceHelper.loadSingle(adjustBillId, "ap_finapbill").getDynamicObjectCollection("planentity");
        //计划行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(entrys.get(0), BigDecimal.ZERO, BigDecimal.valueOf(-169.5), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-169.5), BigDecimal.valueOf(-1024.6275));

        // 结算记录无数据
        SettleRecordTestChecker.checkNotExist(new Long[]{sourceBillId}, new Long[]{adjustBillId}, false);

        // The figures checked after unaudit must equal the post-audit ones, so this pause only
        // separates the two operations.
        Thread.sleep(sleepTime);
        //反审核
        OperationResult unaudit = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Object[]{adjustBillId}, OperateOption.create());
        OperationHelper.assertResult(unaudit);
        //查询源头单据明细
        entrys = BusinessDataServiceHelper.loadSingle(sourceBillId, "ap_finapbill").getDynamicObjectCollection("detailentry");
        //明细行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(0), BigDecimal.ZERO, BigDecimal.valueOf(79.1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(79.1), BigDecimal.valueOf(478.1595));
        // Nothing was settled, so unaudit leaves the source rows at 79.1 and 33.9 open, as after
        // audit.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(1), BigDecimal.ZERO, BigDecimal.valueOf(33.9), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(33.9), BigDecimal.valueOf(204.9255));

        //查询源头单据计划行
        entrys = BusinessDataServiceHelper.loadSingle(sourceBillId, "ap_finapbill").getDynamicObjectCollection("planentity");
        //计划行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(entrys.get(0), BigDecimal.ZERO, BigDecimal.valueOf(113), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(113), BigDecimal.valueOf(683.085));

        //查询调整单据明细
        entrys = BusinessDataServiceHelper.loadSingle(adjustBillId, "ap_finapbill").getDynamicObjectCollection("detailentry");
        //明细行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(0), BigDecimal.ZERO, BigDecimal.valueOf(-113), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-113), BigDecimal.valueOf(-683.085));
        // The adjustment rows also keep their post-audit open amounts of -113 and -56.5.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(1), BigDecimal.ZERO, BigDecimal.valueOf(-56.5), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-56.5), BigDecimal.valueOf(-341.5425));

        //查询调整单据计划行
        entrys = BusinessDataServiceHelper.loadSingle(adjustBillId, "ap_finapbill").getDynamicObjectCollection("planentity");
        //计划行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(entrys.get(0), BigDecimal.ZERO, BigDecimal.valueOf(-169.5), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-169.5), BigDecimal.valueOf(-1024.6275));
    }


    /**
     * 调减后审核自动结算，按物料行计算
     * <p>
     * 审核后源头单与调整单自动结算并生成结算记录；反审核后金额恢复，结算记录删除
     */
    @Test
    @DisplayName("财务应付单-调减自动结算-按物料行计算")
    @TestMethod(2)
    public void FinApBillUnitTest_002() throws InterruptedException {
        // This scenario's source uses number _0, which is also listed in billNos.
        String sourceBillno = "AP016_FINAP_002_0";
        String adjustBillno = "AP016_FINAP_002_ADJUST_3";
        //创建源头财务应付单
        prepareSourceFinApBill(false, sourceBillno, false);
        //创建调整单据
        DynamicObject adjustBill = prepareAdjustBill(sourceBillno, adjustBillno, BigDecimal.valueOf(-50), BigDecimal.valueOf(-0.4), BigDecimal.valueOf(-20), BigDecimal.valueOf(-0.2), false);
        assertEquals("单据状态不为暂存", "A", adjustBill.getString("billstatus"));
        // The header check below expects -50 + -20 = -70 amount, -0.4 + -0.2 = -0.6 tax and total
        // -70.6; -70.6 × 6.045 = -426.777 and -70 × 6.045 = -423.15.
        assertEquals("是否借贷调整不为true", true, adjustBill.getBoolean("isadjust"));
        //验证明细和汇总行金额
        FinApBillTestChecker.validateApFinHeadAmt(adjustBill, BigDecimal.valueOf(-70), BigDecimal.valueOf(-423.15), BigDecimal.valueOf(-0.6), BigDecimal.valueOf(-70.6), BigDecimal.valueOf(-426.777));
        // The verify status is read from the bill itself, so only the -70 unverified amount is
        // really compared.
        FinApBillTestChecker.validateApFinHeadVerifyData(adjustBill, adjustBill.getString("verifystatus"), BigDecimal.valueOf(-70));
        // Before audit the whole -70.6, local -426.777, is expected open, with zeros in the other
        // two slots.
        FinApBillTestChecker.validateApFinHeadSettleAmt(adjustBill, BigDecimal.valueOf(-70.6), BigDecimal.valueOf(-426.777), BigDecimal.ZERO, BigDecimal.ZERO);
        DynamicObjectCollection entrys = adjustBill.getDynamicObjectCollection("detailentry");
        DynamicObject entry = entrys.get(0);
        //行数据明细
        FinApBillTestChecker.validateApFinDetailData(entrys.get(0), entry.getBigDecimal("quantity"), entry.getBigDecimal("price"), BigDecimal.valueOf(-0.4), BigDecimal.valueOf(-50), BigDecimal.valueOf(-302.25), BigDecimal.valueOf(-50.4), BigDecimal.valueOf(-304.668));
        //核销数据
        FinApBillTestChecker.validateApFinDetailVerifyData(entry, entry.getBigDecimal("verifyquantity"), entry.getBigDecimal("unverifyquantity"), BigDecimal.ZERO, BigDecimal.valueOf(-50));
        //锁定和结算数据
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entry, BigDecimal.ZERO, BigDecimal.valueOf(-50.4), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-50.4), BigDecimal.valueOf(-304.668));

        entry = entrys.get(1);
        // Row 1 expects -20 + -0.2 = -20.2 and -20.2 × 6.045 = -122.109; row 0 above expects -50 +
        // -0.4 = -50.4 and -304.668.
        FinApBillTestChecker.validateApFinDetailData(entrys.get(1), entry.getBigDecimal("quantity"), entry.getBigDecimal("price"), BigDecimal.valueOf(-0.2), BigDecimal.valueOf(-20), BigDecimal.valueOf(-120.9), BigDecimal.valueOf(-20.2), BigDecimal.valueOf(-122.109));
        FinApBillTestChecker.validateApFinDetailVerifyData(entry, entry.getBigDecimal("verifyquantity"), entry.getBigDecimal("unverifyquantity"), BigDecimal.ZERO, BigDecimal.valueOf(-20));
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entry, BigDecimal.ZERO, BigDecimal.valueOf(-20.2), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-20.2), BigDecimal.valueOf(-122.109));

        //提交，审核
        OperationServiceHelper.executeOperate("submit", "ap_finapbill", new Object[]{adjustBillId}, OperateOption.create());
        OperationResult audit = OperationServiceHelper.executeOperate("audit", "ap_finapbill", new Object[]{adjustBillId}, OperateOption.create());
        // Audit is the step after which this scenario expects the source and adjustment to be
        // settled against each other.
        assertEquals("调整单未审核,原因：" + audit.getMessage(), true, audit.isSuccess());

        //查询源头单据明细
        entrys = BusinessDataServiceHelper.loadSingle(sourceBillId, "ap_finapbill").getDynamicObjectCollection("detailentry");
        //明细行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(0), BigDecimal.valueOf(50.4), BigDecimal.valueOf(28.7), BigDecimal.valueOf(50.4), BigDecimal.valueOf(304.668), BigDecimal.valueOf(28.7), BigDecimal.valueOf(173.4915));
        // After audit the source rows are settled row by row against the adjustment: 79.1 − 50.4 =
        // 28.7 and 33.9 − 20.2 = 13.7 stay open. Local values are 50.4 × 6.045 = 304.668 and 28.7
        // × 6.045 = 173.4915.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(1), BigDecimal.valueOf(20.2), BigDecimal.valueOf(13.7), BigDecimal.valueOf(20.2), BigDecimal.valueOf(122.109), BigDecimal.valueOf(13.7), BigDecimal.valueOf(82.8165));

        //查询源头单据计划行
        entrys = BusinessDataServiceHelper.loadSingle(sourceBillId, "ap_finapbill").getDynamicObjectCollection("planentity");
        //计划行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(entrys.get(0), BigDecimal.valueOf(70.6), BigDecimal.valueOf(42.4), BigDecimal.valueOf(70.6), BigDecimal.valueOf(426.777), BigDecimal.valueOf(42.4), BigDecimal.valueOf(256.308));

        //查询调整单据明细
        entrys = BusinessDataServiceHelper.loadSingle(adjustBillId, "ap_finapbill").getDynamicObjectCollection("detailentry");
        //明细行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(0), BigDecimal.valueOf(-50.4), BigDecimal.ZERO, BigDecimal.valueOf(-50.4), BigDecimal.valueOf(-304.668), BigDecimal.ZERO, BigDecimal.ZERO);
        // The adjustment rows are now fully settled, with zero left open on each.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(1), BigDecimal.valueOf(-20.2), BigDecimal.ZERO, BigDecimal.valueOf(-20.2), BigDecimal.valueOf(-122.109), BigDecimal.ZERO, BigDecimal.ZERO);

        //查询调整单据计划行
        entrys = BusinessDataServiceHelper.loadSingle(adjustBillId, "ap_finapbill").getDynamicObjectCollection("planentity");
        //计划行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(entrys.get(0), BigDecimal.valueOf(-70.6), BigDecimal.ZERO, BigDecimal.valueOf(-70.6), BigDecimal.valueOf(-426.777), BigDecimal.ZERO, BigDecimal.ZERO);

        // Settlement records linking the source as main bill and the adjustment as the other side
        // must now exist and agree with the bill amounts and journal.
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{sourceBillId}, new Long[]{adjustBillId}, false);

        // The post-unaudit checks expect the pre-audit figures, and settlement records are
        // expected to be gone afterwards.
        Thread.sleep(sleepTime);
        //反审核
        OperationResult unaudit = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Object[]{adjustBillId}, OperateOption.create());
        // Unaudit is expected to reverse the automatic settlement made at audit.
        OperationHelper.assertResult(unaudit);
        // 反审核以后数据恢复到原来的样子
        //查询源头单据明细
        entrys = BusinessDataServiceHelper.loadSingle(sourceBillId, "ap_finapbill").getDynamicObjectCollection("detailentry");
        //明细行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(0), BigDecimal.ZERO, BigDecimal.valueOf(79.1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(79.1), BigDecimal.valueOf(478.1595));
        // The source rows return to 79.1 and 33.9 open, and the plan row to 113 open, exactly as
        // before audit.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(1), BigDecimal.ZERO, BigDecimal.valueOf(33.9), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(33.9), BigDecimal.valueOf(204.9255));

        //查询源头单据计划行
        entrys = BusinessDataServiceHelper.loadSingle(sourceBillId, "ap_finapbill").getDynamicObjectCollection("planentity");
        //计划行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(entrys.get(0), BigDecimal.ZERO, BigDecimal.valueOf(113), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(113), BigDecimal.valueOf(683.085));
        //查询调整单据明细
        entrys = BusinessDataServiceHelper.loadSingle(adjustBillId, "ap_finapbill").getDynamicObjectCollection("detailentry");
        //明细行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(0), BigDecimal.ZERO, BigDecimal.valueOf(-50.4), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-50.4), BigDecimal.valueOf(-304.668));
        // The adjustment rows return to -50.4 and -20.2 open, with nothing settled.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(1), BigDecimal.ZERO, BigDecimal.valueOf(-20.2), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-20.2), BigDecimal.valueOf(-122.109));

        //查询调整单据计划行
        entrys = BusinessDataServiceHelper.loadSingle(adjustBillId, "ap_finapbill").getDynamicObjectCollection("planentity");
        //计划行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(entrys.get(0), BigDecimal.ZERO, BigDecimal.valueOf(-70.6), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-70.6), BigDecimal.valueOf(-426.777));

        // 结算记录已删除
        SettleRecordTestChecker.checkNotExist(new Long[]{sourceBillId}, new Long[]{adjustBillId}, false);
    }

    /**
     * 财务应付单-调减自动结算(含质保金)-按计划行结算
     * <p>
     * 审核后自动结算；标记凭证后反结算生成红冲记录；再反审核，校验金额和结算记录
     */
    @Test
    @DisplayName("财务应付单-调减自动结算(含质保金)-按计划行结算")
    @TestMethod(3)
    public void FinApBillUnitTest_003() {
        // Source number ending _4; its premium bill is renamed to AP016_FINAP_002_ZBJ_4 by
        // prepareSourceFinApBill.
        String sourceBillno = "AP016_FINAP_002_4";
        String adjustBillno = "AP016_FINAP_002_ADJUST_5";

        //创建源头财务应付单
        prepareSourceFinApBill(true, sourceBillno, true);

        //创建调整单据
        DynamicObject adjustBill = prepareAdjustBill(sourceBillno, adjustBillno, BigDecimal.valueOf(-63), BigDecimal.valueOf(-0.63), BigDecimal.valueOf(-27), BigDecimal.valueOf(-0.27), false);
        assertEquals("单据状态不为暂存", "A", adjustBill.getString("billstatus"));
        // The header check below expects -63 + -27 = -90 amount, -0.63 + -0.27 = -0.9 tax and
        // total -90.9, with -90.9 × 6.045 = -549.4906 in local currency.
        assertEquals("是否借贷调整不为true", true, adjustBill.getBoolean("isadjust"));
        //验证明细和汇总行金额
        FinApBillTestChecker.validateApFinHeadAmt(adjustBill, BigDecimal.valueOf(-90), BigDecimal.valueOf(-544.05), BigDecimal.valueOf(-0.9), BigDecimal.valueOf(-90.9), BigDecimal.valueOf(-549.4906));
        FinApBillTestChecker.validateApFinHeadVerifyData(adjustBill, adjustBill.getString("verifystatus"), BigDecimal.valueOf(-90));
        // Before audit the whole -90.9, local -549.4906, is open on the adjustment header.
        FinApBillTestChecker.validateApFinHeadSettleAmt(adjustBill, BigDecimal.valueOf(-90.9), BigDecimal.valueOf(-549.4906), BigDecimal.ZERO, BigDecimal.ZERO);
        DynamicObjectCollection entrys = adjustBill.getDynamicObjectCollection("detailentry");
        DynamicObject entry = entrys.get(0);
        //行数据明细
        FinApBillTestChecker.validateApFinDetailData(entrys.get(0), entry.getBigDecimal("quantity"), entry.getBigDecimal("price"), BigDecimal.valueOf(-0.63), BigDecimal.valueOf(-63), BigDecimal.valueOf(-380.835), BigDecimal.valueOf(-63.63), BigDecimal.valueOf(-384.6434));
        //核销数据
        FinApBillTestChecker.validateApFinDetailVerifyData(entry, entry.getBigDecimal("verifyquantity"), entry.getBigDecimal("unverifyquantity"), BigDecimal.ZERO, BigDecimal.valueOf(-63));
        //锁定和结算数据
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entry, BigDecimal.ZERO, BigDecimal.valueOf(-63.63), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-63.63), BigDecimal.valueOf(-384.6434));

        entry = entrys.get(1);
        // Row 1 expects -27 + -0.27 = -27.27; row 0 above expects -63 + -0.63 = -63.63.
        FinApBillTestChecker.validateApFinDetailData(entrys.get(1), entry.getBigDecimal("quantity"), entry.getBigDecimal("price"), BigDecimal.valueOf(-0.27), BigDecimal.valueOf(-27), BigDecimal.valueOf(-163.215), BigDecimal.valueOf(-27.27), BigDecimal.valueOf(-164.8472));
        FinApBillTestChecker.validateApFinDetailVerifyData(entry, entry.getBigDecimal("verifyquantity"), entry.getBigDecimal("unverifyquantity"), BigDecimal.ZERO, BigDecimal.valueOf(-27));
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entry, BigDecimal.ZERO, BigDecimal.valueOf(-27.27), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-27.27), BigDecimal.valueOf(-164.8472));


        //提交，审核
        OperationServiceHelper.executeOperate("submit", "ap_finapbill", new Object[]{adjustBillId}, OperateOption.create());
        OperationResult audit = OperationServiceHelper.executeOperate("audit", "ap_finapbill", new Object[]{adjustBillId}, OperateOption.create());
        // The source was created with a plan organisation and a premium of 11.3, so the settlement
        // after this audit covers both the adjustment and the premium part.
        assertEquals("调整单未审核,原因：" + audit.getMessage(), true, audit.isSuccess());

        //查询源头单据明细
        entrys = BusinessDataServiceHelper.loadSingle(sourceBillId, "ap_finapbill").getDynamicObjectCollection("detailentry");
        //明细行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(0), BigDecimal.valueOf(71.54), BigDecimal.valueOf(7.56), BigDecimal.valueOf(71.54), BigDecimal.valueOf(432.4594), BigDecimal.valueOf(7.56), BigDecimal.valueOf(45.7001));
        // Settled figures on the source include the premium: per row 63.63 + 7.91 = 71.54 and
        // 27.27 + 3.39 = 30.66. On the plan row 90.9 + 11.3 = 102.2 is settled and 113 − 102.2 =
        // 10.8 stays open, with 102.2 × 6.045 = 617.799.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(1), BigDecimal.valueOf(30.66), BigDecimal.valueOf(3.24), BigDecimal.valueOf(30.66), BigDecimal.valueOf(185.3396), BigDecimal.valueOf(3.24), BigDecimal.valueOf(19.5859));

        //查询源头单据计划行
        entrys = BusinessDataServiceHelper.loadSingle(sourceBillId, "ap_finapbill").getDynamicObjectCollection("planentity");
        //计划行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(entrys.get(0), BigDecimal.valueOf(102.2), BigDecimal.valueOf(10.8), BigDecimal.valueOf(102.2), BigDecimal.valueOf(617.799), BigDecimal.valueOf(10.8), BigDecimal.valueOf(65.286));

        //查询调整单据明细
        entrys = BusinessDataServiceHelper.loadSingle(adjustBillId, "ap_finapbill").getDynamicObjectCollection("detailentry");
        //明细行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(0), BigDecimal.valueOf(-63.63), BigDecimal.ZERO, BigDecimal.valueOf(-63.63), BigDecimal.valueOf(-384.6434), BigDecimal.ZERO, BigDecimal.ZERO);
        // The adjustment rows are fully settled, with zero left open.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(1), BigDecimal.valueOf(-27.27), BigDecimal.ZERO, BigDecimal.valueOf(-27.27), BigDecimal.valueOf(-164.8472), BigDecimal.ZERO, BigDecimal.ZERO);

        //查询调整单据计划行
        entrys = BusinessDataServiceHelper.loadSingle(adjustBillId, "ap_finapbill").getDynamicObjectCollection("planentity");
        //计划行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(entrys.get(0), BigDecimal.valueOf(-90.9), BigDecimal.ZERO, BigDecimal.valueOf(-90.9), BigDecimal.valueOf(-549.4906), BigDecimal.ZERO, BigDecimal.ZERO);

        //校验结算记录
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{sourceBillId}, new Long[]{adjustBillId}, false);

        //标记结算记录已生成凭证
        DynamicObject[] records = SettleRecordTestHelper.loadData(new Long[]{sourceBillId}, new Long[]{adjustBillId}, false);
        // Records are flagged as vouchered before unsettle, because this scenario expects
        // unsettling vouchered records to leave reversing records behind rather than delete them;
        // redRecordCheck counts those.
        SettleRecordTestHelper.setIsVoucherToTrue(records);

        // 反结算
        OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", records, OperateOption.create());

        // 重新加载结算记录
        records = SettleRecordTestHelper.loadData(new Long[]{sourceBillId}, new Long[]{adjustBillId}, false);
        //红冲查询
        redRecordCheck(sourceBillId, adjustBillId);

        // 校验结算金额和流水
        SettleRecordTestChecker.checkSettleAmtAndJournal(records);

        //查询源头单据明细
        entrys = BusinessDataServiceHelper.loadSingle(sourceBillId, "ap_finapbill").getDynamicObjectCollection("detailentry");
        //明细行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(0), BigDecimal.valueOf(7.91), BigDecimal.valueOf(71.19), BigDecimal.valueOf(7.91), BigDecimal.valueOf(47.816), BigDecimal.valueOf(71.19), BigDecimal.valueOf(430.3435));
        // After unsettle only the premium part stays settled: 7.91 and 3.39 per row and 11.3 on
        // the plan row. That leaves 113 − 11.3 = 101.7 open, with 11.3 × 6.045 = 68.3085.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(1), BigDecimal.valueOf(3.39), BigDecimal.valueOf(30.51), BigDecimal.valueOf(3.39), BigDecimal.valueOf(20.4925), BigDecimal.valueOf(30.51), BigDecimal.valueOf(184.4330));

        //查询源头单据计划行
        entrys = BusinessDataServiceHelper.loadSingle(sourceBillId, "ap_finapbill").getDynamicObjectCollection("planentity");
        //计划行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(entrys.get(0), BigDecimal.valueOf(11.3), BigDecimal.valueOf(101.7), BigDecimal.valueOf(11.3), BigDecimal.valueOf(68.3085), BigDecimal.valueOf(101.7), BigDecimal.valueOf(614.7765));

        //查询调整单据明细
        entrys = BusinessDataServiceHelper.loadSingle(adjustBillId, "ap_finapbill").getDynamicObjectCollection("detailentry");
        //明细行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(0), BigDecimal.ZERO, BigDecimal.valueOf(-63.63), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-63.63), BigDecimal.valueOf(-384.6434));
        // The adjustment rows are fully open again: -63.63 and -27.27, plan row -90.9.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(1), BigDecimal.ZERO, BigDecimal.valueOf(-27.27), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-27.27), BigDecimal.valueOf(-164.8472));

        //查询调整单据计划行
        entrys = BusinessDataServiceHelper.loadSingle(adjustBillId, "ap_finapbill").getDynamicObjectCollection("planentity");
        //计划行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(entrys.get(0), BigDecimal.ZERO, BigDecimal.valueOf(-90.9), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-90.9), BigDecimal.valueOf(-549.4906));


        //反审核
        OperationResult unaudit = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Object[]{adjustBillId}, OperateOption.create());
        // The adjustment is already unsettled, so the checks below expect unaudit to change no
        // amounts on either bill.
        assertEquals("调整单未反审核", true, unaudit.isSuccess());
        //查询源头单据明细
        entrys = BusinessDataServiceHelper.loadSingle(sourceBillId, "ap_finapbill").getDynamicObjectCollection("detailentry");
        //明细行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(0), BigDecimal.valueOf(7.91), BigDecimal.valueOf(71.19), BigDecimal.valueOf(7.91), BigDecimal.valueOf(47.816), BigDecimal.valueOf(71.19), BigDecimal.valueOf(430.3435));
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(1), BigDecimal.valueOf(3.39), BigDecimal.valueOf(30.51), BigDecimal.valueOf(3.39), BigDecimal.valueOf(20.4925), BigDecimal.valueOf(30.51), BigDecimal.valueOf(184.4330));

        //查询源头单据计划行
        entrys = BusinessDataServiceHelper.loadSingle(sourceBillId, "ap_finapbill").getDynamicObjectCollection("planentity");
        //计划行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(entrys.get(0), BigDecimal.valueOf(11.3), BigDecimal.valueOf(101.7), BigDecimal.valueOf(11.3), BigDecimal.valueOf(68.3085), BigDecimal.valueOf(101.7), BigDecimal.valueOf(614.7765));

        //查询调整单据明细
        entrys = BusinessDataServiceHelper.loadSingle(adjustBillId, "ap_finapbill").getDynamicObjectCollection("detailentry");
        //明细行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(0), BigDecimal.ZERO, BigDecimal.valueOf(-63.63), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-63.63), BigDecimal.valueOf(-384.6434));
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(1), BigDecimal.ZERO, BigDecimal.valueOf(-27.27), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-27.27), BigDecimal.valueOf(-164.8472));

        //查询调整单据计划行
        entrys = BusinessDataServiceHelper.loadSingle(adjustBillId, "ap_finapbill").getDynamicObjectCollection("planentity");
        //计划行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(entrys.get(0), BigDecimal.ZERO, BigDecimal.valueOf(-90.9), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-90.9), BigDecimal.valueOf(-549.4906));
        //判断是否生成红冲结算数据
        redRecordCheck(sourceBillId, adjustBillId);

        // The source/adjustment records are checked again after unaudit. The next call fetches the
        // premium bill id through getPremium, so the premium bill created for this source must
        // still exist.
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{sourceBillId}, new Long[]{adjustBillId}, false);
        // 校验源头单与质保金单的结算记录
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{sourceBillId}, new Long[]{getPremium(sourceBillId).getLong("id")}, false);
    }

    /**
     * 财务应付单-调减自动结算(含质保金)-按物料行结算
     * <p>
     * 审核后自动结算；标记凭证后反结算生成红冲记录；再反审核，校验金额和结算记录
     */
    @Test
    @DisplayName("财务应付单-调减自动结算(含质保金)-按物料行结算")
    @TestMethod(4)
    public void FinApBillUnitTest_004() {
        // Source number ending _6; without a plan organisation this scenario settles by detail row
        // while still carrying a premium.
        String sourceBillno = "AP016_FINAP_002_6";
        String adjustBillno = "AP016_FINAP_002_ADJUST_7";

        //创建源头财务应付单
        prepareSourceFinApBill(false, sourceBillno, true);

        //创建调整单据
        DynamicObject adjustBill = prepareAdjustBill(sourceBillno, adjustBillno, BigDecimal.valueOf(-40), BigDecimal.ZERO, BigDecimal.valueOf(-30), BigDecimal.ZERO, false);
        // The adjustment rows are given zero tax here, so amount and total coincide.
        assertEquals("单据状态不为暂存", "A", adjustBill.getString("billstatus"));
        assertEquals("是否借贷调整不为true", true, adjustBill.getBoolean("isadjust"));
        //验证明细和汇总行金额
        FinApBillTestChecker.validateApFinHeadAmt(adjustBill, BigDecimal.valueOf(-70), BigDecimal.valueOf(-423.15), BigDecimal.ZERO, BigDecimal.valueOf(-70), BigDecimal.valueOf(-423.150));
        FinApBillTestChecker.validateApFinHeadVerifyData(adjustBill, adjustBill.getString("verifystatus"), BigDecimal.valueOf(-70));
        FinApBillTestChecker.validateApFinHeadSettleAmt(adjustBill, BigDecimal.valueOf(-70), BigDecimal.valueOf(-423.150), BigDecimal.ZERO, BigDecimal.ZERO);
        DynamicObjectCollection entrys = adjustBill.getDynamicObjectCollection("detailentry");
        DynamicObject entry = entrys.get(0);
        //行数据明细
        FinApBillTestChecker.validateApFinDetailData(entrys.get(0), entry.getBigDecimal("quantity"), entry.getBigDecimal("price"), BigDecimal.ZERO, BigDecimal.valueOf(-40), BigDecimal.valueOf(-241.8), BigDecimal.valueOf(-40), BigDecimal.valueOf(-241.8));
        //核销数据
        FinApBillTestChecker.validateApFinDetailVerifyData(entry, entry.getBigDecimal("verifyquantity"), entry.getBigDecimal("unverifyquantity"), BigDecimal.ZERO, BigDecimal.valueOf(-40));
        //锁定和结算数据
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entry, BigDecimal.ZERO, BigDecimal.valueOf(-40), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-40), BigDecimal.valueOf(-241.8));

        entry = entrys.get(1);
        // Row 1 expects -30 and -30 × 6.045 = -181.35; row 0 above expects -40 and -241.8.
        FinApBillTestChecker.validateApFinDetailData(entrys.get(1), entry.getBigDecimal("quantity"), entry.getBigDecimal("price"), BigDecimal.ZERO, BigDecimal.valueOf(-30), BigDecimal.valueOf(-181.35), BigDecimal.valueOf(-30), BigDecimal.valueOf(-181.35));
        FinApBillTestChecker.validateApFinDetailVerifyData(entry, entry.getBigDecimal("verifyquantity"), entry.getBigDecimal("unverifyquantity"), BigDecimal.ZERO, BigDecimal.valueOf(-30));
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entry, BigDecimal.ZERO, BigDecimal.valueOf(-30), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-30), BigDecimal.valueOf(-181.35));

        // 关闭当前视图
        this.getView().close();

        //提交，审核
        OperationServiceHelper.executeOperate("submit", "ap_finapbill", new Object[]{adjustBillId}, OperateOption.create());
        OperationResult audit = OperationServiceHelper.executeOperate("audit", "ap_finapbill", new Object[]{adjustBillId}, OperateOption.create());
        // After this audit the source is expected to be settled against both the premium and the
        // adjustment.
        assertEquals("调整单未审核,原因：" + audit.getMessage(), true, audit.isSuccess());

        //查询源头单据明细
        entrys = BusinessDataServiceHelper.loadSingle(sourceBillId, "ap_finapbill").getDynamicObjectCollection("detailentry");
        //明细行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(0), BigDecimal.valueOf(47.91), BigDecimal.valueOf(31.19), BigDecimal.valueOf(47.91), BigDecimal.valueOf(289.616), BigDecimal.valueOf(31.19), BigDecimal.valueOf(188.5435));
        // Source rows settle the premium and the adjustment together: 40 + 7.91 = 47.91 and 30 +
        // 3.39 = 33.39 settled, leaving 79.1 − 47.91 = 31.19 and 33.9 − 33.39 = 0.51. The plan row
        // has 70 + 11.3 = 81.3 settled and 31.7 open.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(1), BigDecimal.valueOf(33.39), BigDecimal.valueOf(0.51), BigDecimal.valueOf(33.39), BigDecimal.valueOf(201.8426), BigDecimal.valueOf(0.51), BigDecimal.valueOf(3.0829));

        //查询源头单据计划行
        entrys = BusinessDataServiceHelper.loadSingle(sourceBillId, "ap_finapbill").getDynamicObjectCollection("planentity");
        //计划行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(entrys.get(0), BigDecimal.valueOf(81.3), BigDecimal.valueOf(31.7), BigDecimal.valueOf(81.3), BigDecimal.valueOf(491.4586), BigDecimal.valueOf(31.7), BigDecimal.valueOf(191.6264));

        //查询调整单据明细
        entrys = BusinessDataServiceHelper.loadSingle(adjustBillId, "ap_finapbill").getDynamicObjectCollection("detailentry");
        //明细行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(0), BigDecimal.valueOf(-40), BigDecimal.ZERO, BigDecimal.valueOf(-40), BigDecimal.valueOf(-241.8), BigDecimal.ZERO, BigDecimal.ZERO);
        // The adjustment rows are fully settled at -40 and -30, local -241.8 and -181.35.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(1), BigDecimal.valueOf(-30), BigDecimal.ZERO, BigDecimal.valueOf(-30), BigDecimal.valueOf(-181.35), BigDecimal.ZERO, BigDecimal.ZERO);

        //查询调整单据计划行
        entrys = BusinessDataServiceHelper.loadSingle(adjustBillId, "ap_finapbill").getDynamicObjectCollection("planentity");
        //计划行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(entrys.get(0), BigDecimal.valueOf(-70), BigDecimal.ZERO, BigDecimal.valueOf(-70), BigDecimal.valueOf(-423.15), BigDecimal.ZERO, BigDecimal.ZERO);

        //校验结算记录
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{sourceBillId}, new Long[]{adjustBillId}, false);

        //标记结算记录已生成凭证
        DynamicObject[] records = SettleRecordTestHelper.loadData(new Long[]{sourceBillId}, new Long[]{adjustBillId}, false);
        // As in the plan-row scenario, vouchered records are expected to produce reversing records
        // on unsettle.
        SettleRecordTestHelper.setIsVoucherToTrue(records);

        // 反结算
        OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", records, OperateOption.create());

        // 重新加载结算记录
        records = SettleRecordTestHelper.loadData(new Long[]{sourceBillId}, new Long[]{adjustBillId}, false);
        //红冲查询
        redRecordCheck(sourceBillId, adjustBillId);

        // 校验结算金额和流水
        SettleRecordTestChecker.checkSettleAmtAndJournal(records);

        //查询源头单据明细
        entrys = BusinessDataServiceHelper.loadSingle(sourceBillId, "ap_finapbill").getDynamicObjectCollection("detailentry");
        //明细行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(0), BigDecimal.valueOf(7.91), BigDecimal.valueOf(71.19), BigDecimal.valueOf(7.91), BigDecimal.valueOf(47.816), BigDecimal.valueOf(71.19), BigDecimal.valueOf(430.3435));
        // Only the premium settlement remains. Row 1's local values 20.4926 + 184.4329 still add
        // to 33.9 × 6.045 = 204.9255, though the split differs by one unit in the last place from
        // the plan-row scenario.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(1), BigDecimal.valueOf(3.39), BigDecimal.valueOf(30.51), BigDecimal.valueOf(3.39), BigDecimal.valueOf(20.4926), BigDecimal.valueOf(30.51), BigDecimal.valueOf(184.4329));

        //查询源头单据计划行
        entrys = BusinessDataServiceHelper.loadSingle(sourceBillId, "ap_finapbill").getDynamicObjectCollection("planentity");
        //计划行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(entrys.get(0), BigDecimal.valueOf(11.3), BigDecimal.valueOf(101.7), BigDecimal.valueOf(11.3), BigDecimal.valueOf(68.3085), BigDecimal.valueOf(101.7), BigDecimal.valueOf(614.7765));

        //查询调整单据明细
        entrys = BusinessDataServiceHelper.loadSingle(adjustBillId, "ap_finapbill").getDynamicObjectCollection("detailentry");
        //明细行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(0), BigDecimal.ZERO, BigDecimal.valueOf(-40), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-40), BigDecimal.valueOf(-241.8));
        // The adjustment returns to fully open: -40 and -30 per row, -70 on the plan row.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(1), BigDecimal.ZERO, BigDecimal.valueOf(-30), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-30), BigDecimal.valueOf(-181.35));

        //查询调整单据计划行
        entrys = BusinessDataServiceHelper.loadSingle(adjustBillId, "ap_finapbill").getDynamicObjectCollection("planentity");
        //计划行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(entrys.get(0), BigDecimal.ZERO, BigDecimal.valueOf(-70), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-70), BigDecimal.valueOf(-423.15));

        //反审核
        OperationResult unaudit = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Object[]{adjustBillId}, OperateOption.create());
        // Unaudit after unsettle is expected to leave every amount below as it was after unsettle.
        assertEquals("调整单未反审核", true, unaudit.isSuccess());
        //查询源头单据明细
        entrys = BusinessDataServiceHelper.loadSingle(sourceBillId, "ap_finapbill").getDynamicObjectCollection("detailentry");
        //明细行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(0), BigDecimal.valueOf(7.91), BigDecimal.valueOf(71.19), BigDecimal.valueOf(7.91), BigDecimal.valueOf(47.816), BigDecimal.valueOf(71.19), BigDecimal.valueOf(430.3435));
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(1), BigDecimal.valueOf(3.39), BigDecimal.valueOf(30.51), BigDecimal.valueOf(3.39), BigDecimal.valueOf(20.4926), BigDecimal.valueOf(30.51), BigDecimal.valueOf(184.4329));

        //查询源头单据计划行
        entrys = BusinessDataServiceHelper.loadSingle(sourceBillId, "ap_finapbill").getDynamicObjectCollection("planentity");
        //计划行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(entrys.get(0), BigDecimal.valueOf(11.3), BigDecimal.valueOf(101.7), BigDecimal.valueOf(11.3), BigDecimal.valueOf(68.3085), BigDecimal.valueOf(101.7), BigDecimal.valueOf(614.7765));

        //查询调整单据明细
        entrys = BusinessDataServiceHelper.loadSingle(adjustBillId, "ap_finapbill").getDynamicObjectCollection("detailentry");
        //明细行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(0), BigDecimal.ZERO, BigDecimal.valueOf(-40), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-40), BigDecimal.valueOf(-241.8));
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(entrys.get(1), BigDecimal.ZERO, BigDecimal.valueOf(-30), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-30), BigDecimal.valueOf(-181.35));

        //查询调整单据计划行
        entrys = BusinessDataServiceHelper.loadSingle(adjustBillId, "ap_finapbill").getDynamicObjectCollection("planentity");
        //计划行 结算金额，锁定金额
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(entrys.get(0), BigDecimal.ZERO, BigDecimal.valueOf(-70), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-70), BigDecimal.valueOf(-423.15));

        //判断是否生成红冲结算数据
        redRecordCheck(sourceBillId, adjustBillId);

        // The last two checks cover records against the adjustment and against the premium bill
        // found by getPremium.
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{sourceBillId}, new Long[]{adjustBillId}, false);
        // 校验源头单与质保金单的结算记录
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{sourceBillId}, new Long[]{getPremium(sourceBillId).getLong("id")}, false);
    }

    /**
     * 通过总额调整接口对财务应付单下推调整单
     * 调整方式：buckle
     * 调整金额-30，调整税额-40
     */
    @Test
    @DisplayName("财务应付单-总额调整接口是否可以正常生成单据")
    @TestMethod(5)
    public void meterialEntryDispose_blue() {
        // Name passed to the data provider for the source bill.
        String name = "testServiceAdjust_ap_1";
        // Builds a source payable bill with a head price-tax total of 100; its id is the push
        // source.
        DynamicObject finApBill = FinApBillTestDataProvider.buildByHeadPriceTaxTotal(name, BigDecimal.valueOf(100));
        Long apPk = finApBill.getLong("id");
        //处理参数
        List<AssignBillPushParam> paramList = new ArrayList<>(2);
        // Push arguments travel as strings keyed by field name; buckle is the same adjustment type
        // prepareAdjustBill uses when isUp is false.
        Map<String, String> pushMapArgs = new HashMap<>();
        pushMapArgs.put("adjusttype", "buckle");
        pushMapArgs.put("adjusttotalamt", "-30");
        pushMapArgs.put("adjusttotaltaxamt", "-40");
        // One parameter per source bill; setAdjustPushArgsMap attaches the adjustment arguments to
        // that bill.
        AssignBillPushParam param = new AssignBillPushParam(apPk);
        param.setAdjustPushArgsMap(pushMapArgs);
        paramList.add(param);
        //处理服务
        IPushBillService service = ArApServiceAPIFactory.getPushBillService(ServiceNameEnum.PUSHFINADJUSTAP.getValue());
        // Pushes from ap_finapbill with the parameter list; the returned list holds the keys of
        // the created target bills.
        List<Object> targetPKs = service.assignBillPush("ap_finapbill", paramList, "646082310541694976");
        // One source parameter was given, so exactly one target key is expected.
        assertEquals(true, targetPKs.size() == 1);
    }

    /**
     * Requires the record count between mainId and asstId to be exactly twice the number whose
     * hadwrittenoff flag is set, so flagged and unflagged records pair up one to one. Example: one
     * written-off original plus one reversing record gives 2 == 1 × 2. An empty result also
     * passes, since 0 == 0 × 2.
     */
    private void redRecordCheck(long mainId, long asstId) {
        DynamicObject[] records = SettleRecordTestHelper.loadData(new Long[]{mainId}, new Long[]{asstId}, false);
        int notRedCount = 0;
        for (DynamicObject record : records) {
            if (record.getBoolean("hadwrittenoff"))
                notRedCount++;
        }
        assertEquals("红冲结算记录未生成", true, records.length == notRedCount * 2);
    }


    /**
     * Builds a two-row source bill in the new-bill form opened from the list toolbar, submits and
     * audits it, renames it to billNo and stores its id in sourceBillId. isPlanOrg switches the
     * organisation to the plan init org. isPremiu sets a premium of 11.3 at rate 10 and afterwards
     * submits, audits and renames the premium bill. The current view must be an IListView, or the
     * cast fails.
     */
    public void prepareSourceFinApBill(boolean isPlanOrg, String billNo, boolean isPremiu) {
        //打开新增界面
        IFormView addView = util.clickBarItemReturnChildView((IListView) this.getView(), "tblnew", "new");
        // Every later step uses this child view's model, so a missing form stops the scenario
        // here.
        assertEquals("财务应付单:调整执行失败,新增页面展开异常.", true, addView != null);
        IDataModel model = addView.getModel();
        String remark = "财务应付单单元测试用例-调整";
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        // Both org and payorg receive the chosen organisation; payorg is set here and again below
        // with the same value.
        if (isPlanOrg) {
            org = BaseDataTestProvider.getPlanInitOrg();
            model.setValue("payorg", org.getPkValue());// 支付组织
        }

        // The 11.3 premium set here is the amount that stays settled on the source plan row after
        // unsettle in the premium scenarios.
        if (isPremiu) {
            model.setValue("premiumamt", BigDecimal.valueOf(11.3));
            model.setValue("premiumrate", 10);
        }

        model.setValue("org", org.getPkValue());// 组织
        model.setValue("payorg", org.getPkValue());// 支付组织
        model.setValue("basecurrency", BaseDataTestProvider.getCurrencyCNY().getPkValue());// 本位币
        model.setValue("asstact", BaseDataTestProvider.getSupplier().getPkValue());// 供应商
        model.setValue("payproperty", BaseDataTestProvider.getPayProperty().getPkValue());// 付款属性
        model.setValue("currency", BaseDataTestProvider.getCurrencyUSD().getPkValue());// 币别
        model.setValue("exratetable", BaseDataTestProvider.getExtrateTable());// 汇率表
        // The 6.045 rate is what converts every expected foreign amount in the scenarios into its
        // local value.
        model.setValue("exchangerate", 6.045d);// 汇率
        model.setValue("quotation", 0);// 换算方式
        model.setValue("remark", remark);// 备注

        // 里面添加单据分录信息
        model.setValue("material", BaseDataTestProvider.getMaterial().getPkValue(), 0);// 物料
        // Row 0 is priced 70 and row 1 is priced 30; the scenarios expect open row totals of 79.1
        // and 33.9 from them, together the 113 plan row.
        model.setValue("price", new BigDecimal(70), 0);// 单价
        model.setValue("taxrateid", BaseDataTestProvider.getTaxRate().getPkValue(), 0);// 税率

        // 新增一行明细分录
        String param = "[{\"key\":\"advcontoolbarap\",\"methodName\":\"itemClick\",\"args\":[\"newentry\",\"newdetailentry\"],\"postData\":[{},[]]}]";
        // Row 1 must exist before values at index 1 can be set, so the add-row toolbar click is
        // replayed first as a JSON-encoded action on the form.
        InvokeTestHelper.invokeAction(addView, param, this);

        model.setValue("material", BaseDataTestProvider.getMaterial().getPkValue(), 1);// 物料
        model.setValue("price", new BigDecimal(30), 1);// 单价
        model.setValue("taxrateid", BaseDataTestProvider.getTaxRate().getPkValue(), 1);// 税率

        // 提交并审核
        OperationResult result = addView.invokeOperation("submit");
        // Submit must succeed before audit is attempted, since audit works on the submitted bill.
        assertInvokeOperation(result);
        result = addView.invokeOperation("audit");
        assertInvokeOperation(result);
        // The form is closed only after audit, and its model is still read below for the id and
        // entity type.
        addView.close();

        // Reloads the persisted bill by the form's id so the number change is made on the stored
        // copy.
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(model.getValue("id"), model.getDataEntityType());
        sourceBillId = (long) finApBill.getPkValue();
        // The number is overwritten after audit so prepareAdjustBill can find the bill by this
        // fixed number and initData can delete it next run.
        finApBill.set("billno", billNo);
        SaveServiceHelper.save(new DynamicObject[]{finApBill});
        // Reloaded after the save to confirm that renaming kept the audited status C.
        finApBill = BusinessDataServiceHelper.loadSingle(model.getValue("id"), model.getDataEntityType());
        assertEquals("源财务应付单未审核", "C", finApBill.getString("billstatus"));//单据状态
        if (isPremiu) {
            // 提交并审核质保金单
            DynamicObject premiumBill = getPremium(sourceBillId);
            OperationServiceHelper.executeOperate("submit", "ap_finapbill", new Object[]{premiumBill.getLong("id")}, OperateOption.create());
            OperationServiceHelper.executeOperate("audit", "ap_finapbill", new Object[]{premiumBill.getLong("id")}, OperateOption.create());
            premiumBill = BusinessDataServiceHelper.loadSingle(premiumBill.get("id"), "ap_finapbill");
            assertEquals("质保金未审核", "C", premiumBill.getString("billstatus"));//单据状态
            // Inserts _ZBJ before the last two characters: AP016_FINAP_002_4 becomes
            // AP016_FINAP_002_ZBJ_4, which billNos lists. This assumes the number ends in a
            // two-character suffix.
            premiumBill.set("billno", billNo.substring(0, billNo.length() - 2) + "_ZBJ" + billNo.substring(billNo.length() - 2));

            SaveServiceHelper.save(new DynamicObject[]{premiumBill});
        }
    }


    // 创建调整单
    private DynamicObject prepareAdjustBill(String sourceBillno, String adjustBillno, BigDecimal eAmount0, BigDecimal eTax0, BigDecimal eAmount1, BigDecimal eTax1, boolean isUp) {
        // 查询源头单据
        FinApBillTestHelper.searchOneRowDataByBillNo(this, sourceBillno);

        // 点击调整按钮
        IFormView adjustView = util.clickBarItemReturnChildView(this.getView(), "toolbarap", "tbladjust", "billmodify");
        // The adjust toolbar item acts on the row left in the list by searchOneRowDataByBillNo, so
        // the source must already carry sourceBillno. The child model holds the adjustment draft,
        // whose two rows are filled below.
        IDataModel model = adjustView.getModel();
        // 里面添加单据分录信息
        model.setValue("e_amount", eAmount0, 0);// 金额
        // The four BigDecimal arguments map in order to row 0 amount, row 0 tax, row 1 amount and
        // row 1 tax; each row also gets an expense item.
        model.setValue("expenseitem", BaseDataTestProvider.getExpenseItem(), 0);// 费用项目
        model.setValue("e_tax", eTax0, 0);// 税额
        model.setValue("e_amount", eAmount1, 1);// 金额
        model.setValue("e_tax", eTax1, 1);// 税额
        model.setValue("expenseitem", BaseDataTestProvider.getExpenseItem(), 1);// 费用项目
        // isUp selects adjusttype overdue and otherwise buckle; every scenario here passes false.
        if (isUp)
            model.setValue("adjusttype", "overdue");// 调整方式
        else
            model.setValue("adjusttype", "buckle");// 调整方式
        // 保存
        this.getView().updateView();
        // Only saves, with no submit, so the bill stays in status A; the scenarios submit and
        // audit it by id through services afterwards.
        adjustView.invokeOperation("save");
        // The saved adjustment's key becomes adjustBillId, which all later checks and operations
        // use.
        adjustBillId = (long) model.getDataEntity().getPkValue();
        DynamicObject adjustBill = BusinessDataServiceHelper.loadSingle(adjustBillId, "ap_finapbill");
        // The fixed number is set on a stored copy and saved, matching an entry in billNos.
        adjustBill.set("billno", adjustBillno);

        SaveServiceHelper.save(new DynamicObject[]{adjustBill});
        adjustView.close();
        // Returns the copy loaded from storage, so callers check stored fields such as billstatus,
        // isadjust and the computed amounts rather than form values.
        return adjustBill;
    }

    /**
     * Finds the bill whose sourcebillid equals the given id and whose ispremium flag is true,
     * selecting only id, billno and billstatus; callers read only id from it.
     */
    public static DynamicObject getPremium(long sourceBillId) {
        QFilter q1 = new QFilter("sourcebillid", "=", sourceBillId);
        QFilter q2 = new QFilter("ispremium", "=", Boolean.TRUE);
        // Both conditions are joined into one filter, so only a premium bill of this particular
        // source matches.
        return QueryServiceHelper.queryOne("ap_finapbill", "id,billno,billstatus", new QFilter[]{q1.and(q2)});
    }
}
