/*
 * Sets a bill's whole-bill and entry freeze states to frozen or unfrozen, saves them with freeze
 * log records in one transaction, and opens the freeze log list for given bills. freezeDispose
 * picks the target state from the operation key, then either opens a modal reason form or goes
 * straight to handleBillWriteBack. When that form closes with data under action "bar_freeze",
 * closedCallBack resumes at handleBillWriteBack. handleBillWriteBack loads the bills and sets
 * their states in memory, and updateBillFreezeState persists them, calling subclass hooks before
 * saving, after saving and on exceptions. The FreezeVO carries the target state, loaded bills,
 * success and next flags and the message between these steps.
 */
package kd.fi.arapcommon.service.freeze.template;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.arapcommon.enums.FreezeStateEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.freeze.selector.FreezeListFactory;
import kd.fi.arapcommon.service.freeze.selector.IFreezeListProvider;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 单据冻结解冻抽象基类
 */
@Deprecated
public abstract class AbstractBillFreezeBase extends AbstractBillPlugIn {


    /**
     * 冻结解冻处理
     */
    protected void freezeDispose(FreezeVO freezeVO) {
        // Only "freeze" and "m_freeze" count as freezing; every other key, unknown ones included,
        // yields the unfrozen state, e.g. "m_unfreeze" gives UNFREEZE.
        boolean isFreezeOp = "freeze".equals(freezeVO.getFreezeOpKey()) || "m_freeze".equals(freezeVO.getFreezeOpKey());
        String freezeState = isFreezeOp ? FreezeStateEnum.ALLFREEZE.getValue() : FreezeStateEnum.UNFREEZE.getValue();
        freezeVO.setFreezeState(freezeState);
        // The reason window opens only for a freeze key whose org parameter for freeze reasons is
        // true, or an unfreeze key whose unfreeze parameter is true; short-circuiting means an
        // unknown key reads no parameter and goes straight to write-back.
        if ((("freeze".equals(freezeVO.getFreezeOpKey()) || "m_freeze".equals(freezeVO.getFreezeOpKey()))
                && getFreezeWhySysParam(freezeVO.getOrgId())) || (("unfreeze".equals(freezeVO.getFreezeOpKey())
                || "m_unfreeze".equals(freezeVO.getFreezeOpKey())) && getUnFreezeWhySysParam(freezeVO.getOrgId()))) {
            // 冻结/解冻原因窗口输入
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("ap_freezelist");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // The form is expected to hand the FreezeVO back under this same key, since
            // closedCallBack reads "freezeVO" from the return data.
            fsp.setCustomParam("freezeVO", freezeVO);
            // Only unfreezing gets its own caption; freezing keeps the form's default one.
            if (FreezeStateEnum.UNFREEZE.getValue().equals(freezeState)) {
                fsp.setCaption(ResManager.loadKDString("解冻信息", "AbstractBillFreezeBase_0", "fi-arapcommon", new Object[0]));
            }
            // This action id must match the one closedCallBack checks, or the reason form's result
            // is ignored.
            CloseCallBack closeCallBack = new CloseCallBack(this, "bar_freeze");
            fsp.setCloseCallBack(closeCallBack);
            getView().showForm(fsp);
            // Write-back is deferred until the reason form closes with data.
            return;
        }
        handleBillWriteBack(freezeVO);
    }

    /**
     * 给单据回写冻结解冻相关信息
     */
    public void handleBillWriteBack(FreezeVO freezeVO) {

        IFreezeListProvider freezeListProvider = FreezeListFactory.getFreezeListProvider(freezeVO.getBillEntity());
        // The provider returns different field lists for entry-level and whole-bill freezing.
        List<String> selector = freezeListProvider.billConvertLogSelector(freezeVO.isEntryFreeze());
        QFilter qFilter = new QFilter("id", "in", freezeVO.getPkIds());
        if (freezeVO.isEntryFreeze()) {
            // For entry freezing, the bills are further limited to those containing at least one
            // of the selected entry ids.
            qFilter.and(freezeVO.getEntryEntity() + ".id", "in", freezeVO.getEntryIds());
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(freezeVO.getBillEntity(), String.join(",", selector), new QFilter[]{qFilter});
        freezeVO.setBills(Arrays.asList(bills));
        // 整单冻结解冻时，单据及所有分录的冻结状态都设置为目标状态
        if (!freezeVO.isEntryFreeze()) {
            for (DynamicObject bill : freezeVO.getBills()) {
                // Whole-bill mode sets the bill and every entry to the target state regardless of
                // what they held before.
                bill.set(getFreezeStateEntity(), freezeVO.getFreezeState());// 单据冻结状态
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection(getEntryEntity());
                for (DynamicObject entry : entrys) {
                    entry.set(getEntryFreezeStateEntity(), freezeVO.getFreezeState());
                }
            }
        } else {
            // 具体分录冻结状态写入，分录状态若都与目标状态一致，则单据取目标状态，否则为部分冻结
            for (DynamicObject bill : freezeVO.getBills()) {
                boolean isAllFreeze = true;
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection(getEntryEntity());
                for (DynamicObject entry : entrys) {
                    // Only entries whose id is in the selected list are changed; the others keep
                    // their stored state but are still checked below.
                    if (freezeVO.getEntryIds().contains(entry.getLong("id"))) {
                        // 具体分录进行赋值
                        entry.set(getEntryFreezeStateEntity(), freezeVO.getFreezeState());
                    }
                    // 判断是否有与目标状态不一致的分录
                    String entryFreezeState = entry.getString(getEntryFreezeStateEntity());
                    // Once one entry differs from the target the flag stays false; e.g. freezing
                    // entry A while entry B stays unfrozen leaves B mismatched, so the bill
                    // becomes partly frozen.
                    if (isAllFreeze && !entryFreezeState.equals(freezeVO.getFreezeState())) {
                        isAllFreeze = false;
                    }
                }
                // A bill with no entries keeps the flag true and takes the target state.
                String currentFreezeState = isAllFreeze ? freezeVO.getFreezeState() : FreezeStateEnum.PARTFREEZE.getValue();
                bill.set(getFreezeStateEntity(), currentFreezeState);
            }
        }
        updateBillFreezeState(freezeVO);
    }


    /**
     * 更新单据冻结状态
     */
    protected void updateBillFreezeState(FreezeVO freezeVO) {
        //开启事务
        try (TXHandle txHandle = TX.required("billFreeze")) {
            // The handle from TX.required is closed when the outer try ends; markRollback on it
            // makes that close undo the saves instead of keeping them.
            try {
                //事务中保存前的数据处理
                beginHandelDataTransaction(freezeVO);
                // A failure reported by the before-save hook returns before anything is saved, so
                // nothing needs rolling back; the success message and refresh are skipped too.
                if (!freezeVO.isSuccess()) {
                    this.getView().showErrorNotification(freezeVO.getMsg());
                    return;
                }
                // When isNext is false neither bills nor logs are saved, yet the after-save hook
                // still runs and the success message is still shown.
                if (freezeVO.isNext()) {
                    //保存单据冻结状态
                    SaveServiceHelper.update(freezeVO.getBills().toArray(new DynamicObject[freezeVO.getBills().size()]));
                    //单据转换冻结日志
                    IFreezeListProvider freezeListProvider = FreezeListFactory.getFreezeListProvider(freezeVO.getBillEntity());
                    // Log records are built from the VO after the bills were updated, so they see
                    // the state just written.
                    List<DynamicObject> freezeLogs = freezeListProvider.billConvertFreezeLog(freezeVO);
                    //保存冻结日志，保存失败会触发回滚
                    SaveServiceHelper.save(freezeLogs.toArray(new DynamicObject[freezeLogs.size()]));
                }
                // 保存后的数据处理
                endHandelDataTransaction(freezeVO);
                // Returning here skips the success message and the refresh; the bills and logs
                // written above are rolled back.
                if (!freezeVO.isSuccess()) {
                    txHandle.markRollback();
                    this.getView().showErrorNotification(freezeVO.getMsg());
                    return;
                }

            } catch (Exception ex) {
                //事务回滚前的数据处理
                rollbackHandelData(freezeVO);
                // The rollback hook runs before the rollback is marked; rethrowing means the
                // success message and refresh are never reached.
                txHandle.markRollback();
                throw ex;
            }
        }
        // Only reached when neither hook reported failure; this replaces any message the hooks
        // left, and since the target state is only frozen or unfrozen, one of these two texts
        // always applies.
        freezeVO.setMsg(ResManager.loadKDString("冻结成功。", "AbstractBillFreezeBase_1", "fi-arapcommon", new Object[0]));
        if (FreezeStateEnum.UNFREEZE.getValue().equals(freezeVO.getFreezeState())) {
            freezeVO.setMsg(ResManager.loadKDString("解冻成功。", "AbstractBillFreezeBase_2", "fi-arapcommon", new Object[0]));
        }
        this.getView().showSuccessNotification(freezeVO.getMsg(), 5000);
        // Refreshing reloads the view so the new freeze states appear on the bill.
        this.getView().invokeOperation("refresh");
    }


    /**
     * 冻结原因窗口关闭回调处理
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Return data is null when the reason form closes without returning anything, in which
        // case nothing happens.
        Map<String, Object> returnData = (Map) closedCallBackEvent.getReturnData();
        final String actionId = closedCallBackEvent.getActionId();
        if (returnData == null) {
            return;
        }
        // 绑定冻结原因的操作回调事件
        if ("bar_freeze".equals(actionId)) {
            FreezeVO freezeVO = (FreezeVO) returnData.get("freezeVO");
            // Resuming here skips freezeDispose, so the reason parameters are not read a second
            // time.
            this.handleBillWriteBack(freezeVO);
        }
    }

    /**
     * 搜索冻结日志
     */
    protected void searchFreezeLog(List<String> ids) {
        // The same filter is reused below as the list's filter, so the list shows exactly the logs
        // found here.
        QFilter qfilter = new QFilter("billid", "in", ids);
        DynamicObject[] freezeLogs = BusinessDataServiceHelper.load("ap_freezelog", "id,org", new QFilter[]{qfilter});
        // Without any log for these bills, only a tip is shown and no list opens.
        if (freezeLogs.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无冻结日志。", "AbstractBillFreezeBase_3", "fi-arapcommon", new Object[0]));
            return;
        }

        // Only the first log's org is used, both for the permission check and as the list's
        // initial org.
        if (EmptyUtils.isEmpty(freezeLogs[0].get("org"))) {
            this.getView().showTipNotification(ResManager.loadKDString("单据业务组织为空。", "AbstractBillFreezeBase_4", "fi-arapcommon", new Object[0]));
            return;
        }
        Long userId = RequestContext.get().getCurrUserId();

        // The result is treated as granted only when it equals 1; any other value shows the
        // no-permission error and stops.
        int hasPermResult = PermissionServiceHelper.checkPermission(userId, freezeLogs[0].getLong("org.id"), "+HKZHSKFXOX", "ap_freezelog", "47150e89000000ac");
        if (hasPermResult != 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("您没有业务对象“冻结日志”的“查询”功能权限，请联系管理员。", "AbstractBillFreezeBase_5", "fi-arapcommon", new Object[0]));
            return;
        }
        ListShowParameter lsp = new ListShowParameter();
        ListFilterParameter lfp = new ListFilterParameter();
        lsp.setBillFormId("ap_freezelog");
        lfp.setFilter(qfilter);
        lsp.setCustomParam("initOrg", freezeLogs[0].get("org.id"));
        lsp.setListFilterParameter(lfp);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The list is marked as permitted because the query permission was checked above.
        lsp.setHasRight(true);
        getView().showForm(lsp);
    }

    protected abstract String getBarFreezeEntity();

    protected abstract String getBarUnFreezeEntity();

    protected abstract String getBarSearchLogEntity();

    protected abstract String getOrgEntity();

    /**
     * 获取表单中 单据冻结状态字段 标识
     */
    protected abstract String getFreezeStateEntity();

    /**
     * 获取表单中 具体分录冻结状态字段 标识
     */
    protected abstract String getEntryFreezeStateEntity();

    /**
     * 获取系统参数中 二级冻结赋值 字段标识
     */
    protected abstract String getFreezeWhySysParamEntity();

    /**
     * 获取系统参数中 二级解冻赋值 字段标识
     */
    protected abstract String getUnFreezeWhySysParamEntity();

    /**
     * 获取表单中分录标识
     */
    protected abstract String getEntryEntity();

    /**
     * 获取是否显示冻结原因窗口的参数,默认实现去系统参数中获取
     */
    protected boolean getFreezeWhySysParam(long orgId) {
        // The stored parameter is cast to Boolean and unboxed; a subclass can override this to
        // decide without the system parameter.
        Object settleParam = ArApHelper.getParameter(orgId, getFreezeWhySysParamEntity(), false);
        return (Boolean) settleParam;
    }

    /**
     * 获取是否显示解冻原因窗口的参数,默认实现去系统参数中获取
     */
    protected boolean getUnFreezeWhySysParam(long orgId) {
        // Works like the freeze check but reads the parameter named by the unfreeze key.
        Object settleParam = ArApHelper.getParameter(orgId, getUnFreezeWhySysParamEntity(), false);
        return (Boolean) settleParam;
    }


    /**
     * 事务中保存前的数据处理，可在此进行加锁或者冻结逻辑判断等
     */
    protected abstract void beginHandelDataTransaction(FreezeVO freezeVO);

    /**
     * 事务回滚前的数据处理
     */
    protected abstract void rollbackHandelData(FreezeVO freezeVO);


    /**
     * 保存后、事务提交前的数据处理
     *
     * @param freezeVO 冻结对象
     */
    protected abstract void endHandelDataTransaction(FreezeVO freezeVO);

}
