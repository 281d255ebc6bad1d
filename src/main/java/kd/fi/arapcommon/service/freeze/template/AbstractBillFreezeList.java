/*
 * Drives freeze, unfreeze and unaudit confirmation from a bill list, and opens the freeze log for
 * one selected bill. beforeDoOperation checks the selection and, for unaudit of audited frozen
 * bills, asks for confirmation. afterDoOperation collects the bills that succeeded, fills a
 * FreezeVO and passes it to FreezeServiceHelper. It then calls updateBillFreezeState, which
 * rechecks and writes freeze states and logs in one transaction. closedCallBack resumes from the
 * freeze dialog or the confirmation. The page-cache key "operationConfirm" ties these steps
 * together, and subclasses supply the field keys and the transaction hooks.
 */
package kd.fi.arapcommon.service.freeze.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.enums.FreezeStateEnum;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.freeze.FreezeServiceHelper;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;

/**
 * 单据列表冻结/解冻插件模板
 */
public abstract class AbstractBillFreezeList extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册监听 联查冻结日志
        this.addItemClickListeners(getBarSearchLogEntity());
    }

    /**
     * 操作校验
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        //冻结/解冻校验
        if ("freeze".equals(key) || "unfreeze".equals(key)) {
            // freezeOpValidator returns true when the operation must stop, so its result is used
            // directly as the cancel flag.
            args.setCancel(freezeOpValidator(key));
        }
        // 列表反审核时
        // 1、进行确认操作（针对于已冻结/部分冻结的已审核的单据）
        if ("unaudit".equals(key) && this.getPageCache().get("operationConfirm") == null) {
            // This branch runs only while the page cache has no "operationConfirm" marker; after
            // confirmation, closedCallBack sets the marker and invokes unaudit again, so the
            // second pass skips this check. For unaudit, freezeOpValidator cancels only on an
            // empty selection.
            if (freezeOpValidator(key)) {
                args.setCancel(true);
                return;
            }
            BillList billList = (BillList) (this.getView().getControl("billlistap"));
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Only audited bills that are fully or partly frozen need confirmation; if none are
            // selected, the unaudit goes ahead.
            DynamicObjectCollection freezeBills = getFreezeBill(selectedRows.getPrimaryKeyValues(), billList.getEntityType().getName());
            boolean cancel = !freezeBills.isEmpty();
            if (cancel) {
                FreezeServiceHelper freezeServiceHelper = new FreezeServiceHelper(this.getView());
                // The helper's return value becomes the cancel flag; the user's answer comes back
                // through closedCallBack with action id "operationConfirm".
                cancel = freezeServiceHelper.unAuditOpConfirm(this, freezeBills, getOrgEntity(),
                        getFreezeStateEntity(), getUnAuditAutoUnFreezeSysParamEntity());
            }
            args.setCancel(cancel);
        }
    }

    /**
     * 只查询已审核并且冻结的单据
     *
     * @param selectedRowIds 选择的单据id
     * @param name           实体名称
     * @return 返回动态对象集合
     */
    protected DynamicObjectCollection getFreezeBill(Object[] selectedRowIds, String name) {
        String[] freezeStates = {FreezeStateEnum.ALLFREEZE.getValue(), FreezeStateEnum.PARTFREEZE.getValue()};
        // Returns id, billno, the org field and the freeze-state field, restricted to the given
        // ids, audited status and the two frozen states; for example, three selected bills, one
        // unaudited and one unfrozen, yield one row.
        return QueryServiceHelper.query(name, "id,billno," + getOrgEntity() + "," + getFreezeStateEntity(),
                new QFilter[]{new QFilter("id", "in", selectedRowIds),
                        new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
                        new QFilter(getFreezeStateEntity(), "in", freezeStates)});
    }

    /**
     * 操作事件处理完后
     * <p>
     * 主要是 操作完冻结单据后进行冻结日志、单据的更新处理
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        //确认操作后，删除页面缓存
        if ("unaudit".equals(key)) {
            // Dropping the marker after unaudit makes the next unaudit ask for confirmation again.
            this.getPageCache().remove("operationConfirm");
        }
        //冻结或解冻操作后，处理冻结日志及单据更新
        if (args.getOperationResult() != null && ("freeze".equals(key) || "unfreeze".equals(key))) {
            // Every early return below hides the loading mask again, because no other step would
            // close it.
            this.getView().showLoading(null);
            OperationResult operationResult = args.getOperationResult();
            IListView listview = (IListView) this.getView();
            ListSelectedRowCollection listSelectedRowCollection = listview.getSelectedRows();
            List<Object> ids = new ArrayList<>(listSelectedRowCollection.size());

            FreezeVO freezeVO = new FreezeVO();
            freezeVO.setEntryEntity(getEntryEntity());
            // The org id was stored by freezeOpValidator under "freezeOrgId" during
            // beforeDoOperation.
            freezeVO.setOrgId((Long) this.getView().getFormShowParameter().getCustomParam("freezeOrgId"));
            // Three outcomes: total failure stops here; partial success keeps only the successful
            // ids and suppresses the helper's message; full success takes every selected row. For
            // example, 5 selected with 2 successes gives ids holding those 2.
            if (!operationResult.isSuccess() && operationResult.getSuccessPkIds().size() < 1) {
                this.getView().hideLoading();
                return;
            } else if (!operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                ids.addAll(operationResult.getSuccessPkIds());
                freezeVO.setShowMessage(false);
            } else {
                ids.addAll(listSelectedRowCollection.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList()));
            }

            String billEntityNumber = listview.getBillFormId();
            // The list's form id is mapped to the entity type id of its form config before being
            // handed to convertFreezeVO.
            String billFormId = FormMetadataCache.getFormConfig(billEntityNumber).getEntityTypeId();

            FreezeServiceHelper freezeServiceHelper = new FreezeServiceHelper(this.getView());
            freezeServiceHelper.convertFreezeVO(freezeVO, key, ids, billFormId);

            // A non-null message from the subclass stops the flow here; this method does not
            // display that message.
            String message = this.autoFreezeValidator(key, freezeVO);
            if (message != null) {
                this.getView().hideLoading();
                return;
            }

            // When the VO comes back with isNext false, nothing is written here; closedCallBack's
            // "bar_freeze" branch is the other place that calls updateBillFreezeState.
            freezeServiceHelper.freezeDispose(freezeVO, getFreezeWhySysParamEntity(), getUnFreezeWhySysParamEntity(), operationResult, this);
            if (!freezeVO.isNext()) {
                this.getView().hideLoading();
                return;
            }
            updateBillFreezeState(freezeVO);
        }
    }

    /**
     * 自动冻结校验
     *
     * @param opKey    opKey
     * @param freezeVO freezeVO
     */
    protected abstract String autoFreezeValidator(String opKey, FreezeVO freezeVO);

    /**
     * 更新单据冻结状态
     *
     * @param freezeVO freezeVO
     */
    protected void updateBillFreezeState(FreezeVO freezeVO) {
        FreezeServiceHelper freezeServiceHelper = new FreezeServiceHelper(this.getView());
        // The bills are reloaded into the VO before the transaction starts.
        freezeServiceHelper.reloadBill(freezeVO, this.getOrgEntity());
        // Any exception inside runs the subclass rollback hook, marks the transaction for rollback
        // and is rethrown, so the lock, state checks and writes succeed or fail together.
        try (TXHandle handler = TX.required("billFreeze")) {
            try {
                //启动事务之前进行处理
                beginHandelDataTransaction(freezeVO);
                // The pre-transaction hook can veto: if the VO is neither marked to continue nor
                // successful, its message is shown and nothing is written.
                if (!freezeVO.isNext() && !freezeVO.isSuccess()) {
                    this.getView().hideLoading();
                    this.getView().showErrorNotification(freezeVO.getMsg());
                    return;
                }
                //判断同步冻结信息
                List<DynamicObject> freezeBills = freezeVO.getBills();
                Set<Long> billIds = freezeBills.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
                // The concurrency control on the bill ids is added inside this transaction before
                // the states are re-read.
                ConcurrencyCtrlUtil.addCtrlInTX(freezeVO.getBillEntity(), "freeze_lock", billIds, false);
                String freezeStatus = freezeVO.getFreezeState();
                String entity = freezeVO.getBillEntity();
                // Re-reading after the lock catches bills already in the target state; a single
                // such bill throws, and the whole batch rolls back.
                DynamicObjectCollection bills = QueryServiceHelper.query(entity, "billno,freezestate"
                        , new QFilter[]{new QFilter("id", "in", billIds)});
                for (DynamicObject bill : bills) {
                    if (bill.getString("freezestate").equals(freezeStatus)) {
                        String message;
                        // Any target other than "allfreeze" gets the unfreeze wording.
                        if ("allfreeze".equals(freezeStatus)) {
                            message = String.format(ResManager.loadKDString("单据%s：未冻结的数据才可以冻结。",
                                    "AbstractBillFreezeList_5", "fi-arapcommon", new Object[0]), bill.getString("billno"));
                        } else {
                            message = String.format(ResManager.loadKDString("单据%s：已冻结的数据才可以解冻。",
                                    "AbstractBillFreezeList_6", "fi-arapcommon", new Object[0]), bill.getString("billno"));
                        }
                        throw new KDBizException(message);
                    }
                }

                //设置冻结单据信息
                freezeServiceHelper.setBillFeezeState(freezeVO, getFreezeStateEntity(),
                        getEntryEntity(), getEntryFreezeStateEntity());

                //更新单据并保存冻结日志
                freezeServiceHelper.updateBillAndSaveFreezeLog(freezeVO);
            } catch (Exception ex) {
                this.getView().hideLoading();
                rollbackHandelData(freezeVO);
                handler.markRollback();
                throw ex;
            }
        }

        // The freeze message is the default and is replaced only when the target is unfreeze, so a
        // part-freeze target also reports freeze success.
        freezeVO.setMsg(ResManager.loadKDString("冻结成功。", "AbstractBillFreezeEdit_1", "fi-arapcommon", new Object[0]));
        if (FreezeStateEnum.UNFREEZE.getValue().equals(freezeVO.getFreezeState())) {
            freezeVO.setMsg(ResManager.loadKDString("解冻成功。", "AbstractBillFreezeEdit_2", "fi-arapcommon", new Object[0]));
        }
        // The notification stays visible for 5000 milliseconds before the list refreshes.
        this.getView().showSuccessNotification(freezeVO.getMsg(), 5000);
        //刷新
        this.getView().invokeOperation("refresh");
        this.getView().hideLoading();

    }

    /**
     * 菜单操作
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        // The log search needs exactly one selected row; its primary key is passed as a single
        // string.
        if (getBarSearchLogEntity().equals(key)) {
            IListView listview = (IListView) this.getView();
            ListSelectedRowCollection selectedRows = listview.getSelectedRows();
            if (selectedRows.size() == 0) {
                listview.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AbstractBillFreezeList_0", "fi-arapcommon", new Object[0]));
                return;
            } else if (selectedRows.size() != 1) {
                listview.showTipNotification(ResManager.loadKDString("请选择单条数据联查。", "AbstractBillFreezeList_1", "fi-arapcommon", new Object[0]));
                return;
            }
            FreezeServiceHelper freezeServiceHelper = new FreezeServiceHelper(this.getView());
            freezeServiceHelper.searchFreezeLog(Collections.singletonList(String.valueOf(selectedRows.get(0).getPrimaryKeyValue())));
        }

    }

    /**
     * 关闭回调事件监听
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // A dialog closed without return data is ignored for both action ids.
        String actionId = e.getActionId();
        //returnData 返回动态表单的返回数据
        if (e.getReturnData() == null) {
            return;
        }
        //判断冻结事件动作ID
        if ("bar_freeze".equals(actionId)) {
            // The returned map carries the "freezeVO" entry that AbstractFreezeList puts there
            // when its btnok is clicked.
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            FreezeVO freezeVO = (FreezeVO) returnData.get("freezeVO");
            //更新单据冻结状态
            updateBillFreezeState(freezeVO);
        }
        if ("operationConfirm".equals(actionId)) {
            // The marker lets beforeDoOperation skip confirmation on the re-invoked unaudit;
            // afterDoOperation removes it again.
            this.getView().getPageCache().put("operationConfirm", "ok");
            this.getView().invokeOperation("unaudit");
        }
    }

    /**
     * 冻结/解冻校验
     *
     * @param key 方法Key
     * @return 结果
     */
    private boolean freezeOpValidator(String key) {
        // Returns true to cancel the operation and false to let it continue.
        BillList billList = (BillList) (this.getView().getControl("billlistap"));
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        if (pks.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
                    "AbstractBillFreezeList_2", "fi-arapcommon", new Object[0]));
            return true;
        } else if ("unaudit".equals(key)) {
            // Unaudit needs only a non-empty selection; the org check below applies to freeze and
            // unfreeze.
            return false;
        }
        // Every loaded bill must share the first bill's org; for example, orgs 100, 100 and 200
        // stop at the third bill with an error.
        DynamicObject[] bills = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), billList.getEntityType());
        long orgId = bills[0].getLong(getOrgEntity() + ".id");
        for (DynamicObject bill : bills) {
            if (bill.getLong(getOrgEntity() + ".id") != orgId) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择相同组织的单据。",
                        "AbstractBillFreezeList_3", "fi-arapcommon", new Object[0]));
                return true;
            }
        }
        // The shared org id is kept on the show parameter for afterDoOperation to read.
        this.getView().getFormShowParameter().setCustomParam("freezeOrgId", orgId);
        return false;
    }

    //冻结动作entity
    protected abstract String getBarFreezeEntity();

    //解冻动作entity
    protected abstract String getBarUnFreezeEntity();

    //搜索日志entity
    protected abstract String getBarSearchLogEntity();

    //组织的entity
    protected abstract String getOrgEntity();

    //冻结的entity
    protected abstract String getFreezeStateEntity();

    //分录冻结状态的entity
    protected abstract String getEntryFreezeStateEntity();

    /**
     * 冻结原因系统参数
     *
     * @return FreezeWhy
     */
    protected abstract String getFreezeWhySysParamEntity();

    /**
     * 解冻原因系统参数
     *
     * @return
     */
    protected abstract String getUnFreezeWhySysParamEntity();

    /**
     * 反审核自动解冻系统参数
     *
     * @return entity
     */
    protected abstract String getUnAuditAutoUnFreezeSysParamEntity();

    /**
     * 获取冻结分录
     *
     * @return
     */
    protected abstract String getEntryEntity();

    /**
     * 开启事务对数据的前置处理
     */
    protected abstract void beginHandelDataTransaction(FreezeVO freezeVO);

    /**
     * 事务回滚时对数据的处理
     *
     * @param freezeVO freezeVO
     */
    protected abstract void rollbackHandelData(FreezeVO freezeVO);
}
