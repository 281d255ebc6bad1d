/*
 * Drives freezing and unfreezing of one bill, or of chosen entry rows, from a bill form plugin.
 * Before "unaudit" it asks FreezeServiceHelper whether to stop and confirm, and cancels the
 * operation until the confirm callback sets the page-cache flag "operationConfirm" and reruns it;
 * afterDoOperation then clears that flag. After a successful freeze, unfreeze, m_freeze or
 * m_unfreeze operation it builds a FreezeVO, validates it, passes it to freezeDispose and, if the
 * VO says to go on, updateBillFreezeState rechecks states under a bill lock in a transaction
 * before writing the new state and log. Subclasses supply the field and toolbar keys, the
 * validators and the lock hooks.
 */
package kd.fi.arapcommon.service.freeze.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.FreezeStateEnum;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.freeze.FreezeServiceHelper;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 *
 * 单据冻结编辑插件(模板)
 *
 *  @Description: 提供较完整的处理流程，根据业务可继承使用，或参考此类实现
 *
 */
public abstract class AbstractBillFreezeEdit extends AbstractBillPlugIn {

    /**
     * Registers click listeners on the log toolbar and the entry toolbar, using keys the subclass
     * supplies, so their item clicks reach itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(getBarSearchLogEntity());
        addItemClickListeners(getEntryToolEntity());
    }
    /**
     * 工具栏点击监听
     * 
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base handling runs first; only the literal key "bar_searchlog" is handled here, and
        // every other item is left to the base class.
        super.itemClick(evt);
        String key = evt.getItemKey();
        // 获取该单据的数据
        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity();
        // searchFreezeLog takes a list, so the current bill's id is wrapped as a one-element list
        // of strings.
        List<String> ids = new ArrayList<String>(1);
        ids.add(String.valueOf(bill.getLong("id")));
        // 日志查询
        if ("bar_searchlog".equals(key)) {
            FreezeServiceHelper freezeServiceHelper = new FreezeServiceHelper(getView());
            freezeServiceHelper.searchFreezeLog(ids);
        }
    }
    /**
     * 操作前
     * 
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        // On the first unaudit the cache flag is absent, so unAuditOpConfirm decides; a true
        // result cancels the operation. Once the user confirms, closedCallBack stores "ok" and
        // reruns unaudit, and this check is then skipped.
        String key = op.getOperateKey();
        // 当前单据有冻结数据，要反审核单据，弹出提示框
        if ("unaudit".equals(key) && getPageCache().get("operationConfirm") == null) {
            // 要处理的单据列表
            DynamicObject[] bills = new DynamicObject[1];
            bills[0] = this.getModel().getDataEntity();
            FreezeServiceHelper freezeServiceHelper = new FreezeServiceHelper(this.getView());
            boolean res = freezeServiceHelper.unAuditOpConfirm(this, bills, this.getOrgEntity(),
                    this.getFreezeStateEntity(), this.getUnAuditAutoUnFreezeSysParamEntity());
            args.setCancel(res);
        }
    }
    /**
     * 操作后
     * 
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // 单据反审核后处理
        if ("unaudit".equals(key)) {
            // The flag is cleared after every unaudit, whether or not it succeeded, so the next
            // unaudit asks again.
            getPageCache().remove("operationConfirm");
        }
        // 单据冻结、解除冻结
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            // A missing or failed operation result ends the handling here, so nothing is frozen or
            // unfrozen for a failed operation.
            return;
        }
        // 冻结、解冻、分录冻结、分录解冻
        if ("freeze".equals(key) || "unfreeze".equals(key) || "m_freeze".equals(key)
                || "m_unfreeze".equals(key)) {
            // The loading mask is shown here, so every early return below must hide it again.
            getView().showLoading(null);
            // 单据数据
            DynamicObject bill = this.getModel().getDataEntity();
            // 处理单据--要处理的单据数据
            List<Object> ids = new ArrayList<Object>(1);
            // 冻结VO
            FreezeVO freezeVO = new FreezeVO();
            // 组装分录冻结参数
            freezeVO.setEntryEntity(this.getEntryEntity());
            // 组装冻结VO
            freezeVO.setOrgId(bill.getLong(this.getOrgEntity() + ".id"));
            // The org id is read through the subclass org field plus ".id" (a field "org" gives
            // "org.id"), and the bill's own id is the only entry in ids passed to convertFreezeVO.
            ids.add(bill.getLong("id"));
            String billEntityNumber = this.getView().getEntityId();
            // convertFreezeVO fills the VO from the operation key, the bill ids and the form's
            // entity number.
            FreezeServiceHelper freezeServiceHelper = new FreezeServiceHelper(this.getView());
            // 拼装冻结VO
            freezeServiceHelper.convertFreezeVO(freezeVO, key, ids, billEntityNumber);
            // 若单据有未冻结的数据时，单据反审核，提示信息
            if ("unaudit".equals(key) && EmptyUtils.isNotEmpty(args.getOperationResult().getMessage())) {
                getView().showSuccessNotification(args.getOperationResult().getMessage(), 5000);
                getView().invokeOperation("refresh");
                getView().hideLoading();
                return;
            }
            // 分录处理时，设置分录id
            if ("freeze".equals(key)) {
                // For a bill-level freeze the subclass hook may fill entry ids; the default body
                // does nothing.
                setEntryIds(freezeVO);
            }
            // 分录冻结解冻
            if ("m_freeze".equals(key) || "m_unfreeze".equals(key)) {
                // Entry operations need at least one selected row and an empty message from
                // onAddValidators; entryValidator has already shown the reason when it returns
                // false.
                if (!entryValidator(freezeVO)) {
                    getView().hideLoading();
                    return;
                }
            }
            if ("unfreeze".equals(key) || "m_unfreeze".equals(key)) {
                // 解冻前校验
                String message = autoFreezeValidator(key, freezeVO);
                if (message != null) {
                    // 有参数设置为自动解冻的，不能手工解冻
                    getView().hideLoading();
                    return;
                }
            }
            // freezeDispose receives the freeze and unfreeze reason parameter keys; when it leaves
            // isNext false the flow stops here. The "bar_freeze" close callback is the other path
            // into updateBillFreezeState.
            freezeServiceHelper.freezeDispose(freezeVO, this.getFreezeWhySysParamEntity(), this.getUnFreezeWhySysParamEntity(),
                    null, this);
            if (!freezeVO.isNext()) {
                getView().hideLoading();
                return;
            }
            // 冻结单据处理结果
            updateBillFreezeState(freezeVO);
        }
    }
    /**
     * 分录id设置 分录冻结时
     *
     * @param freezeVO 冻结VO
     */
    public void setEntryIds(FreezeVO freezeVO) {};
    /**
     * 自动冻结字段校验
     *
     * @param operateKey 类型
     * @param freezeVO 冻结VO
     */
    protected abstract String autoFreezeValidator(String operateKey, FreezeVO freezeVO);
    /**
     * 分录校验
     *
     * @param freezeVO 冻结VO
     */
    private boolean entryValidator(FreezeVO freezeVO) {
        // 获取分录选中行数据
        EntryGrid entryGrid = this.getControl(this.getEntryEntity());
        // With no row selected a tip is shown and the method returns false, leaving the VO
        // untouched.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一条明细行的数据。", "AbstractBillFreezeEdit_0", "fi-arapcommon", new Object[0]));
            return false;
        }
        // An empty message means the checks passed; each selected index is turned into its row
        // entity so the entry ids, not row indexes, go into the VO, and the VO is flagged as an
        // entry-level operation.
        String msg = onAddValidators(freezeVO.getFreezeOpKey());
        if (EmptyUtils.isEmpty(msg)) {
            IDataModel model = this.getModel();
            List<Long> entryIds = new ArrayList<>(selectRows.length);
            for (int i = 0; i < selectRows.length; i++) {
                DynamicObject row = model.getEntryRowEntity(getEntryEntity(), selectRows[i]);
                entryIds.add(row.getLong("id"));
            }
            freezeVO.setEntryShow(true);
            freezeVO.setEntryFreeze(true);
            freezeVO.setEntryIds(entryIds);
        } else {
            this.getView().showTipNotification(msg);
            return false;
        }
        return true;
    }
    /**
     * 校验和事务中数据处理
     * 
     * @param freezeVO 冻结VO
     */
    protected void updateBillFreezeState(FreezeVO freezeVO) {
        // reloadBill is called with the org field before the transaction opens.
        FreezeServiceHelper freezeServiceHelper = new FreezeServiceHelper(this.getView());
        freezeServiceHelper.reloadBill(freezeVO, getOrgEntity());
        // The handle is closed by try-with-resources when the block ends; markRollback in the
        // catch marks the "billFreeze" transaction for rollback before the exception is rethrown.
        try (TXHandle h = TX.required("billFreeze")) {
            try {
                // 接收事务信号量，并开始处理业务数据锁
                beginHandelDataTransaction(freezeVO);
                // 2. 单据统一校验，业务数据校验
                if (!freezeVO.isNext() && !freezeVO.isSuccess()) {
                    getView().hideLoading();
                    getView().showErrorNotification(freezeVO.getMsg());
                    return;
                }
                // 3. 校验是否是同一状态(如果分录处理，不需要通过 ids 查询单据的状态了，通过分录的 ids 查)
                List<DynamicObject> freezeBills = freezeVO.getBills();
                // Collecting into a set removes duplicate bill ids before they are used for the
                // lock and the queries.
                Set<Long> billIds = freezeBills.stream().map(v -> (Long) v.getLong("id")).collect(Collectors.toSet());
                // 4. 初始化单据锁
                ConcurrencyCtrlUtil.addCtrlInTX(freezeVO.getBillEntity(), "freeze_lock", billIds, false);
                // 5. 单据数据校验
                String freezeStatus = freezeVO.getFreezeState();
                boolean isEntryFreeze = freezeVO.isEntryFreeze();// false 单据冻结
                String entity = freezeVO.getBillEntity();
                // 分录冻结时查询单据分录
                if (isEntryFreeze) {
                    // The alias names freezestatus and seq make both query shapes readable by the
                    // same loop, whichever entry entity the bill uses.
                    List<Long> entryIds = freezeVO.getEntryIds();
                    // ap_finapbill 的分录为 planentity，其余单据为 entry
                    String selector = "ap_finapbill".equals(entity)
                            ? "id,planentity.id,planentity.e_freezestate freezestatus,planentity.seq seq"
                            : "id,entry.id,entry.e_freezestate freezestatus,entry.seq seq";
                    QFilter filter = new QFilter("id", "in", billIds)
                            .and(new QFilter("ap_finapbill".equals(entity) ? "planentity.id" : "entry.id",
                                    "in", entryIds));
                    // Only rows whose bill id and entry id are both in the requested sets are
                    // returned.
                    DynamicObjectCollection billEntrys = QueryServiceHelper.query(entity, selector, new QFilter[] {filter});
                    for (DynamicObject bill : billEntrys) {
                        String entryFreezeStatus = bill.getString("freezestatus");
                        // A row already in the target state rejects the whole operation: freezing
                        // to "allfreeze" a row whose state is already "allfreeze" reports that
                        // row's seq, and any other target uses the unfreeze message.
                        if (entryFreezeStatus.equals(freezeStatus)) {
                            String message;
                            if ("allfreeze".equals(freezeStatus)) {
                                message = String.format(
                                        ResManager.loadKDString("分录第%s行，未冻结的数据才可以冻结。", "AbstractBillFreezeEdit_3", "fi-arapcommon", new Object[0]),
                                        bill.getInt("seq"));
                            } else {
                                message = String.format(
                                        ResManager.loadKDString("分录第%s行：已冻结的数据才可以解冻。", "AbstractBillFreezeEdit_4", "fi-arapcommon", new Object[0]),
                                        bill.getInt("seq"));
                            }
                            getView().hideLoading();
                            getView().showErrorNotification(message);
                            return;
                        }
                    }
                } else {
                    // For bill-level operations the header freezestate of each bill is compared
                    // with the target state in the same way, reporting the billno.
                    DynamicObjectCollection bills = QueryServiceHelper.query(entity, "billno,freezestate",
                            new QFilter[] {new QFilter("id", "in", billIds)});
                    for (DynamicObject bill : bills) {
                        if (bill.getString("freezestate").equals(freezeStatus)) {
                            String message;
                            if ("allfreeze".equals(freezeStatus)) {
                                message = String.format(ResManager.loadKDString("单据%s：未冻结的数据才可以冻结。", "AbstractBillFreezeEdit_5", "fi-arapcommon", new Object[0]),
                                        bill.getString("billno"));
                            } else {
                                message = String.format(ResManager.loadKDString("单据%s：已冻结的数据才可以解冻。", "AbstractBillFreezeEdit_6", "fi-arapcommon", new Object[0]),
                                        bill.getString("billno"));
                            }
                            getView().hideLoading();
                            getView().showErrorNotification(message);
                            return;
                        }
                    }
                }
                // 6.都验证好后，一次性进行单据状态的修改
                freezeServiceHelper.setBillFeezeState(freezeVO, this.getFreezeStateEntity(), this.getEntryEntity(), this.getEntryFreezeStateEntity());
                // 7.更新单据并保存冻结日志
                freezeServiceHelper.updateBillAndSaveFreezeLog(freezeVO);
            } catch (Exception ex) {
                getView().hideLoading();
                rollbackHandelData(freezeVO);
                h.markRollback();
                throw ex;
            }
        }
        // Reached only when the transaction block ended without an early return; the freeze text
        // is replaced by the unfreeze text when the target state equals FreezeStateEnum.UNFREEZE.
        freezeVO.setMsg(
                ResManager.loadKDString("冻结成功。", "AbstractBillFreezeEdit_1", "fi-arapcommon", new Object[0]));
        if (FreezeStateEnum.UNFREEZE.getValue().equals(freezeVO.getFreezeState())) {
            freezeVO.setMsg(
                    ResManager.loadKDString("解冻成功。", "AbstractBillFreezeEdit_2", "fi-arapcommon", new Object[0]));
        }
        getView().showSuccessNotification(freezeVO.getMsg(), 5000);
        // The refresh operation reloads the form so the new freeze state is shown.
        getView().invokeOperation("refresh");
        getView().hideLoading();
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // A dialog closed without return data triggers neither the freeze update nor the rerun of
        // unaudit.
        if (e.getReturnData() == null) {
            return;
        }
        // 冻结单据弹出界面关闭后回调
        if ("bar_freeze".equals(actionId)) {
            // The freeze dialog returns a map whose "freezeVO" value is the VO to apply.
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            FreezeVO freezeVO = (FreezeVO) returnData.get("freezeVO");
            // 冻结单据处理结果
            updateBillFreezeState(freezeVO);
        }
        // 反审核确认框后回调
        if ("operationConfirm".equals(actionId) && e.getReturnData() != null) {
            // Storing "ok" makes beforeDoOperation skip the confirmation when unaudit is invoked
            // again, and afterDoOperation removes it afterwards.
            getView().getPageCache().put("operationConfirm", "ok");
            getView().invokeOperation("unaudit");
        }
    }
    /**
     * 分录冻结工具栏
     */
    protected abstract String getBarFreezeEntity();
    /**
     * 解冻工具栏
     */
    protected abstract String getBarUnFreezeEntity();
    /**
     * 查看冻结日志工具栏
     */
    protected abstract String getBarSearchLogEntity();
    /**
     * 账簿字段
     */
    protected abstract String getOrgEntity();
    /**
     * 单据冻结状态字段
     */
    protected abstract String getFreezeStateEntity();
    /**
     * 单据分录冻结状态
     */
    protected abstract String getEntryFreezeStateEntity();
    /**
     * 冻结原因
     */
    protected abstract String getFreezeWhySysParamEntity();
    /**
     * 解冻原因
     */
    protected abstract String getUnFreezeWhySysParamEntity();
    /**
     * 反审核释放冻结参数标识
     */
    protected abstract String getUnAuditAutoUnFreezeSysParamEntity();
    /**
     * 分录明细标识
     */
    protected abstract String getEntryEntity();
    /**
     * 分录工具栏标识
     */
    protected abstract String getEntryToolEntity();
    /**
     * 分录冻结、解冻前置处理校验
     */
    protected abstract String onAddValidators(String opKey);
    /**
     * 接收事务信号量，并开始处理业务数据锁
     */
    protected abstract void beginHandelDataTransaction(FreezeVO freezeVO);
    /**
     * 释放业务数据锁，回滚事务信号量
     */
    protected abstract void rollbackHandelData(FreezeVO freezeVO);


}
