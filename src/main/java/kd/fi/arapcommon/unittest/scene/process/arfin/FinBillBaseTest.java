/*
 * Base class for finance-receivable flow tests that keeps the bill under test in `finArBillId`.
 * Its helpers reload the bill from the database, and they run unaudit and delete operations on any
 * entity through one shared private method that asserts each result. The status checks pass the
 * bill id to `FinArBillTestChecker`. A subclass sets `finArBillId` in its setup, then drives its
 * flow and calls the checks. It must undo downstream bills (unaudit, then delete) before the
 * receivable bill itself can be deleted.
 */
package kd.fi.arapcommon.unittest.scene.process.arfin;

import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.FinArBillTestChecker;

/**
 * 财务应收单下游流程测试的基类：保存被测应收单id，提供加载、反审核、删除单据及校验应收单初始/结算完毕状态的方法。
 * Subclasses create their receivable bills in initData and may override the status checks when their
 * flow ends in another state (for example, confirmed rather than settled).
 */
public abstract class FinBillBaseTest extends AbstractJUnitTestPlugIn {

    /** 被测财务应收单id */
    protected long finArBillId;

    @Override
    public void initData() {
        // Keeps the parent's test setup; an override that skips `super.initData()` loses it.
        super.initData();
    }

    /**
     * 加载财务应收单（含分录、计划行）
     */
    protected DynamicObject getFinBill(long finArBillId) {
        // Each call loads the bill again, so a status check made after an operation sees the
        // stored state, not an object held from earlier.
        return BusinessDataServiceHelper.loadSingle(finArBillId, "ar_finarbill");
    }

    /**
     * 删除单据，失败时测试终止
     */
    protected void deleteBill(String entityName, long billId) {
        // The single id is wrapped in an array because the shared operate method takes `Object[]`.
        executeOperate("delete", entityName, new Object[]{billId});
    }

    /**
     * 反审核下推生成的单据，失败时测试终止
     */
    protected void unAuditBill(String entityName, Set<Long> billIds) {
        // The set becomes an `Object[]` of `Long`, so the ids reach the operation in the set's
        // iteration order and any duplicates are already gone.
        executeOperate("unaudit", entityName, billIds.toArray());
    }

    /**
     * 删除下推生成的单据，失败时测试终止
     */
    protected void deleteTempBill(String entityName, Set<Long> billIds) {
        executeOperate("delete", entityName, billIds.toArray());
    }

    /**
     * 校验应收单为初始状态：未结算，无锁定、无结算金额（表头、明细行、计划行）
     */
    protected void assetInitStatus(long finArBillId) {
        // The checker gets only the id and reads the bill itself.
        FinArBillTestChecker.validateInitialArFin(finArBillId);
    }

    /**
     * 校验应收单为结算完毕状态：全部结算，明细行与计划行全部锁定、全部结算
     */
    protected void assetFinishedStatus(long finArBillId) {
        // The bill is reloaded here so the check sees the settled state that was just written; the
        // two flags are passed to the checker as they stand.
        FinArBillTestChecker.validateFinishBill(getFinBill(finArBillId), true, false);
    }

    private static void executeOperate(String operation, String entityName, Object[] ids) {
        // A new `OperateOption` is created per call, so no option set for one operation carries
        // over to the next.
        OperationResult result = OperationServiceHelper.executeOperate(operation, entityName, ids, OperateOption.create());
        // `OperationHelper` decides whether the result counts as a failure; this is what stops the
        // test, as the callers' comments state.
        OperationHelper.assertResult(result);
    }
}
