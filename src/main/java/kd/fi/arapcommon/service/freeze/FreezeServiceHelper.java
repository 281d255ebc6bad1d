/*
 * Freezes and unfreezes payable bills and helps with related prompts. convertFreezeVO fills a
 * FreezeVO from the button key and selected ids, reloadBill loads those bills, setBillFeezeState
 * changes the head and entry freeze fields in memory, and updateBillAndSaveFreezeLog saves them
 * and writes log rows; freezeDispose may instead open a reason dialog and clear the VO's continue
 * flag. The unaudit-confirm and log-search methods show prompts on the shared view. The static
 * methods work out which purchase core documents have prepayment still not covered by paid payment
 * bills, keyed as "coreId_org_masterSupplier".
 */
package kd.fi.arapcommon.service.freeze;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.enums.FreezeStateEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.OperationConfirmHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.freeze.selector.FreezeListFactory;
import kd.fi.arapcommon.service.freeze.selector.IFreezeListProvider;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;

/**
 * <p>
 * 单据冻结/解冻服务帮助类，为单据统一提供和冻结/解冻相关服务操作
 */
public class FreezeServiceHelper {

    /**
     * Every dialog and notification opened by the instance methods is shown on this view. The
     * static prepayment methods never touch it.
     */
    protected IFormView view;

    /**
     * The view is stored as given, with no null check, and is used later by the prompt methods.
     */
    public FreezeServiceHelper(IFormView view) {
        this.view = view;
    }

    /**
     * <p>
     * 根据单据冻结/解冻设置单据冻结状态
     *
     * @param freezeVO           冻结/解冻操作VO
     * @param headFreezeStateEntity 父节点冻结状态实体字段
     * @param entryEntity        子节点实体字段
     * @param freezeStateEntity  冻结状态实体字段
     */
    public void setBillFeezeState(FreezeVO freezeVO, String headFreezeStateEntity, String entryEntity, String freezeStateEntity) {
        // 整单冻结状态
        if (!freezeVO.isEntryFreeze()) {
            // 应付申请单冻结时，只冻结关闭状态为“A”的分录，父节点按分录情况设置；其他操作分录和父节点一致
            if ("ap_payapply".equals(freezeVO.getBillEntity())
                    && ("freeze".equals(freezeVO.getFreezeOpKey()) || "m_freeze".equals(freezeVO.getFreezeOpKey()))) {
                // 申请单选中的每个单据
                for (DynamicObject bill : freezeVO.getBills()) {
                    // Stays true only if every entry, after this update, holds the operation's
                    // state. One entry that differs turns the head into part-freeze.
                    boolean isAllFreeze = true;
                    // A bill with no entries skips the loop, keeps isAllFreeze true, and so its
                    // head simply takes the operation's state.
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryEntity);
                    // 遍历每个申请单的分录
                    for (DynamicObject entry : entrys) {
                        // 关闭状态为“A”的分录按本次操作更新冻结状态
                        if ("A".equals(entry.getString("e_closestatus"))) {
                            // Entries with any other close status keep their stored state, but the
                            // check below still counts them.
                            entry.set(freezeStateEntity, freezeVO.getFreezeState());
                        }
                        // The state is read after the possible set, so an entry that was just
                        // updated compares equal to the operation state.
                        String entryFreezeState = entry.getString(freezeStateEntity);
                        // 每个分录的状态要与申请单的操作状态一致才判定为都冻结
                        if (isAllFreeze && !entryFreezeState.equals(freezeVO.getFreezeState())) {
                            isAllFreeze = false;
                        }
                    }
                    // For example, a freeze over entries [A, A, closed-and-unfrozen] leaves the
                    // third unfrozen, so the head gets the part-freeze value; if that third entry
                    // was already frozen, the head gets the full freeze state.
                    String currentFreezeState = isAllFreeze ? freezeVO.getFreezeState() :
                            FreezeStateEnum.PARTFREEZE.getValue();
                    bill.set(headFreezeStateEntity, currentFreezeState);
                }
            } else {
                // 将所有单据设置为冻结状态(或解冻状态)
                for (DynamicObject bill : freezeVO.getBills()) {
                    // 父节点设置冻结状态
                    bill.set(headFreezeStateEntity, freezeVO.getFreezeState());
                    // In this branch every entry gets the head's state whatever its close status,
                    // so head and entries always end up equal.
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryEntity);
                    // 整单冻结状态,子节点也冻结（解冻）
                    for (DynamicObject entry : entrys) {
                        entry.set(freezeStateEntity, freezeVO.getFreezeState());
                    }
                }
            }
            // Whole-bill handling is finished, and the entry-level path below must not run on
            // these bills.
            return;
        }
        // 分录冻结状态
        // 将单据分录设置为冻结状态（或解冻状态）
        for (DynamicObject bill : freezeVO.getBills()) {
            // 每个分录的状态要与父节点的状态一致
            boolean isAllFreeze = true;
            // Entry mode mirrors the pay-apply branch above, except that the chosen entry ids, not
            // the close status, decide which entries change.
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryEntity);
            // 只修改选中分录的冻结状态
            for (DynamicObject entry : entrys) {
                // The entry's id is boxed to Long before the contains check, so entryIds must hold
                // Long values for a match.
                if (freezeVO.getEntryIds().contains(entry.getLong("id"))) {
                    // Unselected entries keep their state, which is how a partial selection can
                    // leave the head in part-freeze.
                    entry.set(freezeStateEntity, freezeVO.getFreezeState());
                }
                // The state is re-read after the update, so selected entries always match the
                // operation state.
                String entryFreezeState = entry.getString(freezeStateEntity);
                // 每个分录的状态要与单据的操作状态一致才判定为都冻结
                if (isAllFreeze && !entryFreezeState.equals(freezeVO.getFreezeState())) {
                    isAllFreeze = false;
                }
            }
            // For example, freezing selected entries {1,2} of entries 1,2,3 gives part-freeze when
            // 3 is unfrozen and full freeze when 3 was already frozen; an unfreeze yields the
            // unfreeze state only if no entry is left frozen.
            String currentFreezeState = isAllFreeze ? freezeVO.getFreezeState() :
                    FreezeStateEnum.PARTFREEZE.getValue();
            bill.set(headFreezeStateEntity, currentFreezeState);
        }
    }

    /**
     * 更新单据，产生冻结解冻日志
     * <p>
     * 单据全部更新
     * 将单据转换成日志更新
     *
     * @param freezeVO 冻结/解冻操作VO
     */
    public void updateBillAndSaveFreezeLog(FreezeVO freezeVO) {
        // 更新单据冻结（解冻）状态
        SaveServiceHelper.update(freezeVO.getBills().toArray(new DynamicObject[freezeVO.getBills().size()]));
        // 构建冻结（解冻）日志
        IFreezeListProvider freezeListProvider = FreezeListFactory.getFreezeListProvider(freezeVO.getBillEntity());
        // The provider picked by the bill entity turns the VO's bills into log objects. The bills
        // are saved just before this, in the same call.
        List<DynamicObject> freezeLogs = freezeListProvider.billConvertFreezeLog(freezeVO);
        // 保存冻结（解冻）日志
        SaveServiceHelper.save(freezeLogs.toArray(new DynamicObject[0]));
    }

    /**
     * 重新加载冻结/解冻VO包含的单据
     *
     * @param freezeVo 冻结/解冻操作VO
     */
    public void reloadBill(FreezeVO freezeVo, String orgEntity) {
        // The field list comes from the same provider that later turns these bills into logs, so
        // the loaded bills carry the fields that conversion reads.
        IFreezeListProvider freezeListProvider = FreezeListFactory.getFreezeListProvider(freezeVo.getBillEntity());
        // 加载单据列表
        List<String> selector = freezeListProvider.billConvertLogSelector(freezeVo.isEntryFreeze());
        // 过滤单据
        QFilter qFilter = new QFilter("id", "in", freezeVo.getPkIds());
        // In entry mode only bills that own at least one chosen entry id are loaded. The entry
        // filter joins through the VO's entry entity name.
        if (freezeVo.isEntryFreeze()){
            qFilter.and(freezeVo.getEntryEntity()+".id","in",freezeVo.getEntryIds());
        }
        // The bills are loaded as full business objects, not query rows, so setBillFeezeState can
        // change them and SaveServiceHelper.update can save them.
        DynamicObject[] bills = BusinessDataServiceHelper.load(freezeVo.getBillEntity(),
                String.join(",", selector), new QFilter[]{qFilter});
        // This replaces whatever bills the VO held before. Arrays.asList gives a fixed-size list,
        // so later code may set elements but not add or remove them.
        freezeVo.setBills(Arrays.asList(bills));
    }

    /**
     * 冻结（解冻）后处理
     *
     * @param freezeVo                           冻结（解冻）参数
     * @param freezeWhySysParamEntity            冻结原因系统参数实体标识
     * @param unFreezeWhySysParamEntity          解冻原因系统参数实体标识
     * @param operationResult                    操作结果（冻结）
     * @param plugin                             表单插件
     */
    public void freezeDispose(FreezeVO freezeVo, String freezeWhySysParamEntity, String unFreezeWhySysParamEntity,
                              OperationResult operationResult, IFormPlugin plugin) {
        // 冻结原因系统参数
        boolean freezeWhySysParam = getFreezeWhySysParam(freezeVo.getOrgId(), freezeWhySysParamEntity, false);
        // 解冻原因系统参数
        boolean unfreezeWhySysParam = getUnFreezeWhySysParam(freezeVo.getOrgId(), unFreezeWhySysParamEntity, false);
        // Both the list key and the form key count as freeze. A key that matches neither flag
        // leaves both false, and the method then does nothing.
        boolean isFreezeOp = "freeze".equals(freezeVo.getFreezeOpKey()) || "m_freeze".equals(freezeVo.getFreezeOpKey());
        boolean isUnFreezeOp = "unfreeze".equals(freezeVo.getFreezeOpKey()) || "m_unfreeze".equals(freezeVo.getFreezeOpKey());
        // The reason dialog opens only when the org's parameter for this direction is on.
        // Otherwise the VO is untouched and the caller goes on with the operation.
        if ((isFreezeOp && freezeWhySysParam)
                || (isUnFreezeOp && unfreezeWhySysParam)) {
            if (operationResult != null) {
                // The operation's message display follows the VO flag while the dialog takes over.
                // A null result is allowed and skipped.
                operationResult.setShowMessage(freezeVo.isShowMessage());
            }
            FormShowParameter fsp = new FormShowParameter();
            // The VO goes to the dialog as a custom parameter, so the dialog works on the same
            // bill ids, state and op key.
            fsp.setFormId("ap_freezelist");
            // Modal
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // 自定义参数
            fsp.setCustomParam("freezeVO", freezeVo);

            // 解冻时，设置窗口标题
            if (FreezeStateEnum.UNFREEZE.getValue().equals(freezeVo.getFreezeState())) {
                // Only unfreeze sets a caption; a freeze keeps the form's default caption.
                fsp.setCaption(ResManager.loadKDString("解冻信息", "FreezeServiceHelper_0", "fi-arapcommon", new Object[0]));
            }

            // 设置关闭回调信息
            CloseCallBack closeCallBack = new CloseCallBack(plugin, "bar_freeze");
            // When the dialog closes, the plugin gets a callback under "bar_freeze", so the
            // plugin's close-callback handler must react to that key.
            fsp.setCloseCallBack(closeCallBack);

            // 表单显示
            view.showForm(fsp);
            // 终止后续操作
            freezeVo.setNext(false);
        }
    }


    /**
     * 根据单据列表将入参转换成冻结/解冻VO
     *
     * @param freezeVo            冻结/解冻VO
     * @param key                 点击表单的op操作key
     * @param ids                 操作订单的主键Id
     * @param billEntityNumber    单据实体
     */
    public void convertFreezeVO(FreezeVO freezeVo, String key, List<Object> ids, String billEntityNumber) {
        // Any key that is not freeze or m_freeze is treated as unfreeze, including keys that have
        // nothing to do with freezing.
        boolean isFreezeOp = "freeze".equals(key) || "m_freeze".equals(key);
        String freezeState = isFreezeOp ? FreezeStateEnum.ALLFREEZE.getValue() : FreezeStateEnum.UNFREEZE.getValue();
        // Only pay-apply bills are flagged for entry display.
        boolean isEntryShow = "ap_payapply".equals(billEntityNumber);
        // 设置冻结/解冻VO
        freezeVo.setFreezeState(freezeState);
        // Whole-bill mode is forced here, so entry-level freezing needs the caller to change the
        // VO afterwards.
        freezeVo.setEntryFreeze(false);
        freezeVo.setFreezeOpKey(key);
        freezeVo.setEntryShow(isEntryShow);
        freezeVo.setPkIds(ids);
        // Every VO built here is marked as a manual operation.
        freezeVo.setOpType("manual");
        freezeVo.setBillEntity(billEntityNumber);

    }

    /**
     * 列表或者表单主键点击冻结/解冻按钮，查询日志列表时，对日志是否存在进行判断
     */
    public void searchFreezeLog(List<String> ids) {
        // The same filter later becomes the list filter, so the opened list shows exactly the logs
        // counted here.
        QFilter qfilter = new QFilter("billid", "in", ids);
        // Only id and org are loaded, because all that is needed is whether any log exists and
        // which org the first one has.
        DynamicObject[] freezeLogs = BusinessDataServiceHelper.load("ap_freezelog", "id,org", new QFilter[]{qfilter});
        if (freezeLogs.length < 1) {
            view.showTipNotification(ResManager.loadKDString("暂无冻结日志。", "FreezeServiceHelper_1", "fi-arapcommon", new Object[0]));
            return;
        }
        // 执行权限是针对组织的，所以找一个组织和有权限的组织做对比
        if (EmptyUtils.isEmpty(freezeLogs[0].get("org"))) {
            // Only the first log's org is checked. Logs of other orgs in the same result are not
            // looked at.
            view.showTipNotification(ResManager.loadKDString("冻结日志的“操作组织”为空。", "FreezeServiceHelper_2", "fi-arapcommon", new Object[0]));
            return;
        }
        Long userId = RequestContext.get().getCurrUserId();
        // Permission is checked for the current user against the first log's org.
        int hasPermResult = PermissionServiceHelper.checkPermission(userId, freezeLogs[0].getLong("org.id"),
                "+HKZHSKFXOX", "ap_freezelog", "47150e89000000ac");
        // Any result other than 1 is treated as no permission, and the list is not opened.
        if (hasPermResult != 1) {
            view.showErrorNotification(ResManager.loadKDString("您没有业务对象“冻结日志”的“查询”权限，请联系管理员。",
                    "FreezeServiceHelper_3", "fi-arapcommon", new Object[0]));
            return;
        }
        ListShowParameter lsp = new ListShowParameter();
        ListFilterParameter lfp = new ListFilterParameter();
        lsp.setBillFormId("ap_freezelog");
        lfp.setFilter(qfilter);
        lsp.setCustomParam("initOrg", freezeLogs[0].get("org.id"));
        lsp.setListFilterParameter(lfp);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The right is marked granted on the list because the permission check above has already
        // passed.
        lsp.setHasRight(true);
        view.showForm(lsp);
    }

    /**
     * 反审核操作确认（当开启了“反审核单据后自动解冻”时，
     * 如果选中的单据中存在状态为全部冻结或部分冻结的情况下，
     * 需要提示是否确定反审核，以避免业务误操作）
     *
     * @param plugin      表单插件
     * @param bills       选中的单据
     * @param orgEntity 组织实体字段
     * @param freezeStateEntity 冻结状态实体字段
     * @param unAuditAutoUnFreezeSysParamEntity 反审核自动解冻系统参数实体字段
     * @return true:弹出选择框，false:直接反审核
     */
    public boolean unAuditOpConfirm(IFormPlugin plugin,
                                    DynamicObject[] bills,
                                    String orgEntity,
                                    String freezeStateEntity,
                                    String unAuditAutoUnFreezeSysParamEntity) {

        // 查询所选中单据中是否存在冻结单据（查询统计该组织是否开启反审核自动解冻）
        Set<Long> orgIds = new HashSet<>(bills.length);
        // 是否存在冻结单据
        boolean existFreezeBill = false;
        // All orgs are collected even after a frozen bill is found, because the org loop below
        // needs every org of the selection.
        for (DynamicObject bill : bills) {
            // 单据所属组织
            orgIds.add(bill.getLong(orgEntity + ".id"));
            // 单据冻结判断（单据冻结状态为全部冻结或部分冻结）且 单据状态为已审核(反审核前提是已审核的单子)
            if (!existFreezeBill && (bill.getString(freezeStateEntity).equals(FreezeStateEnum.ALLFREEZE.getValue())
                    || bill.getString(freezeStateEntity).equals(FreezeStateEnum.PARTFREEZE.getValue()))
                    && BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
                existFreezeBill = true;
            }
        }
        // 如果不存在冻结单据，则直接反审核
        if (!existFreezeBill) {
            // With no audited frozen bill there is nothing to warn about, so the caller unaudits
            // straight away.
            return false;
        }
        // 判断检测到的组织是否开启反审核自动解冻
        Set<Long> openOrgId = new HashSet<>(bills.length);
        // 是否存在开启反审核自动解冻的组织
        boolean allUnauditAutoUnfreeze = false;
        // 遍历所有组织系统参数，检查是否开启反审核自动解冻（即页面提示需要区分组织提示）
        for (Long orgId : orgIds) {
            // The parameter is read once per distinct org, not once per bill.
            boolean unauditAutoUnfreeze = getUnAuditAutoUnFreezeSysParam(orgId, unAuditAutoUnFreezeSysParamEntity, false);
            if (unauditAutoUnfreeze) {
                allUnauditAutoUnfreeze = true;
                openOrgId.add(orgId);
            }
        }
        // 不存在开启反审核自动解冻的组织，直接反审核，不提示
        if (!allUnauditAutoUnfreeze) {
            // If no org of the selection unfreezes automatically, no prompt is needed.
            return false;
        }

        // 此时，已存在单据属于冻结单据且存在开启反审核自动解冻的组织，需要输出提示，请用户选择是否反审核
        List<String> msgs = new ArrayList<>(bills.length);
        // Messages are built for every bill in an enabled org that is fully or partly frozen. The
        // audited-status test is not repeated here.
        for (DynamicObject bill : bills) {
            if (openOrgId.contains(bill.getLong(orgEntity + ".id"))) {
                // 判定单据全部冻结/部分冻结
                if (bill.getString(freezeStateEntity).equals(FreezeStateEnum.ALLFREEZE.getValue())) {
                    msgs.add(String.format(ResManager.loadKDString("单据“%s”已冻结，将在反审核后自动解冻。", "FreezeServiceHelper_4", "fi-arapcommon", new Object[0]), bill.getString("billno")));
                }
                // 部分冻结
                if (bill.getString(freezeStateEntity).equals(FreezeStateEnum.PARTFREEZE.getValue())) {
                    msgs.add(String.format(ResManager.loadKDString("%s：部分冻结将在反审核后自动解冻。", "FreezeServiceHelper_5", "fi-arapcommon", new Object[0]), bill.getString("billno")));
                }
            }
        }
        // 存在提示，则显示提示并定制对应的操作
        if (msgs != null && msgs.size() >= 1) {
            String title = ResManager.loadKDString("冻结单据反审核自动解冻", "FreezeServiceHelper_6", "fi-arapcommon", new Object[0]);
            OperationConfirmHelper operationConfirmHelper = new OperationConfirmHelper(view, plugin);
            // The confirm dialog is opened through the shared view and plugin, and true tells the
            // caller to wait for the user's answer instead of unauditing.
            operationConfirmHelper.openOperationConfirm(title, msgs, false);
            return true;
        }
        return false;
    }

    /**
     * 反审核操作确认（当开启了“反审核单据后自动解冻”时，
     * 如果选中的单据中存在状态为全部冻结或部分冻结的情况下，
     * 需要提示是否确定反审核，以避免业务误操作）
     *
     * <p>这里反审核的单据默认为已审核且冻结的单据</p>
     *
     * @param plugin                            表单插件
     * @param freezeBills                       选中的单据
     * @param orgEntity                         组织实体字段
     * @param freezeStateEntity                 冻结状态实体字段
     * @param unAuditAutoUnFreezeSysParamEntity 反审核自动解冻系统参数实体字段
     * @return true:弹出选择框，false:直接反审核
     */
    public boolean unAuditOpConfirm(IFormPlugin plugin, DynamicObjectCollection freezeBills,
                                    String orgEntity, String freezeStateEntity,
                                    String unAuditAutoUnFreezeSysParamEntity) {
        // An empty collection needs no prompt, so the caller unaudits at once.
        if (freezeBills.isEmpty()) {
            return false;
        }
        // 单据按组织分类
        Map<Long, List<DynamicObject>> billMapByOrg = new HashMap<>(8);
        for (DynamicObject freezeBill : freezeBills) {
            // The org field is read exactly as named, with no ".id" added as in the array
            // overload, so callers pass a field that already holds the org id.
            Long orgId = freezeBill.getLong(orgEntity);
            List<DynamicObject> list = billMapByOrg.get(orgId);
            // A list is created the first time an org appears, and later bills of that org are
            // appended to it.
            if (list == null || list.isEmpty()) {
                list = new ArrayList<>(freezeBills.size());
                billMapByOrg.put(orgId, list);
            }
            list.add(freezeBill);
        }
        // A single batch call fetches the parameter for all distinct orgs, instead of one call per
        // org as in the array overload.
        Map<Long, Object> paramMap = SystemParameterHelper.batchGetAppParameter(Boolean.FALSE,
                new ArrayList<>(billMapByOrg.keySet()), unAuditAutoUnFreezeSysParamEntity);
        List<String> msgs = new ArrayList<>(freezeBills.size());
        for (Map.Entry<Long, List<DynamicObject>> mapEntry : billMapByOrg.entrySet()) {
            // The org's parameter value is unboxed here, so the batch map needs a value for every
            // org key.
            if ((Boolean) paramMap.get(mapEntry.getKey())) {
                // 当前组织反审核自动解冻
                for (DynamicObject bill : mapEntry.getValue()) {
                    // Each message names the bill number and the display name of its current
                    // freeze state. Every bill of an enabled org gets a message without a status
                    // check, because callers pass only audited frozen bills.
                    msgs.add(String.format(ResManager.loadKDString("%1$s：%2$s将在反审核后自动解冻。",
                            "FreezeServiceHelper_7", "fi-arapcommon", new Object[0]), bill.getString("billno"), FreezeStateEnum.getName(bill.getString(freezeStateEntity))));
                }
            }
        }
        // If no org has the parameter on, no prompt is shown and the caller unaudits directly.
        if (msgs.isEmpty()) {
            return false;
        }

        String title = ResManager.loadKDString("冻结单据反审核自动解冻", "FreezeServiceHelper_6", "fi-arapcommon", new Object[0]);
        OperationConfirmHelper operationConfirmHelper = new OperationConfirmHelper(view, plugin);
        operationConfirmHelper.openOperationConfirm(title, msgs, false);
        return true;
    }

    /**
     * 系统参数（冻结原因）
     *
     * @param orgId 组织Id
     * @return true：开启，false：未开启
     */
    public boolean getFreezeWhySysParam(long orgId, String freezeEntityNumber, boolean isAr) {
        // The parameter value is cast straight to a primitive boolean. It comes from the same
        // lookup used for the unfreeze and unaudit parameters, and the isAr flag passes through to
        // it.
        Object object = ArApHelper.getParameter(orgId, freezeEntityNumber, isAr);
        return (boolean) object;
    }

    /**
     * 系统参数（解冻原因）
     *
     * @param orgId 组织Id
     * @return true：开启，false：未开启
     */
    public boolean getUnFreezeWhySysParam(long orgId, String unFreezeEntityNumber, boolean isAr) {
        Object object = ArApHelper.getParameter(orgId, unFreezeEntityNumber, isAr);
        return (boolean) object;
    }

    /**
     * 系统参数（反审核自动解冻）
     *
     * @param orgId 组织Id
     * @return true：开启，false：未开启
     */
    public boolean getUnAuditAutoUnFreezeSysParam(long orgId, String unFreezeWhySysParamEntity, boolean isAr) {
        Object object = ArApHelper.getParameter(orgId, unFreezeWhySysParamEntity, isAr);
        return (boolean) object;
    }

    /**
     * 寻找到已存在预付未结算需要冻结的合同/收货明细
     *
     * @param ids 财务应付单id
     * @return 需冻结的核心单据id及其匹配键（核心单据id_组织_主供应商）
     */
    public static Map<Long, String> findNeedFreezeBill(Set<Long> ids) {
        Map<Long, String> finApFreezeInfo = new HashMap<>(16);
        // When the "ignorepretransit" config value is "true", freezing is switched off and an
        // empty map is returned without any query.
        String ignorePreTransit = StdConfig.get("ignorepretransit");
        if ("true".equals(ignorePreTransit)) {
            return finApFreezeInfo;
        }
        // 组织 供应商 预付款未入库金额
        DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill",
                "id,org.id,asstact.id,detailentry.corebilltype,detailentry.corebillid," +
                        "detailentry.e_pricetaxtotal,detailentry.e_conbillid,detailentry.unsettleamt,detailentry.e_expensebillids_tag",
                new QFilter[]{new QFilter("id", "in", ids)});
        // These sets are filled in one pass so that each core type can be queried once in bulk,
        // not row by row.
        Set<Long> asstactIds = new HashSet<>(16);
        Set<Long> purOrderBillIds = new HashSet<>(16);
        Set<Long> conBillIds = new HashSet<>(16);
        Set<Long> scpoBillIds = new HashSet<>(16);
        Set<Long> pmomBillIds = new HashSet<>(16);
        // 先根据核心单据分类，加快后续查询
        for (DynamicObject bill : finApBills) {
            // 费用单不处理
            String expenseBillIds = bill.getString("detailentry.e_expensebillids_tag");
            // A row whose expense tag is non-null and non-empty is skipped entirely, so its
            // supplier is not collected either.
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
            if (isExpenseBill) {
                continue;
            }
            // The supplier is collected before the core-bill check, so rows without a core bill
            // still get a supplier master lookup.
            asstactIds.add(bill.getLong("asstact.id"));
            String coreBillType = bill.getString("detailentry.corebilltype");
            Long coreBillId = bill.getLong("detailentry.corebillid");
            // 没有核心单据的不处理
            if (coreBillId == 0L) {
                continue;
            }
            BigDecimal pricetaxtotal = bill.getBigDecimal("detailentry.e_pricetaxtotal");
            // 红字单不判断
            if (pricetaxtotal.compareTo(BigDecimal.ZERO) < 0) {
                continue;
            }
            // A purchase order row also adds its contract, so the contract's prepayment can be
            // checked together with the order's.
            if ("pm_purorderbill".equals(coreBillType)) {
                purOrderBillIds.add(coreBillId);
                Long conBillId = bill.getLong("detailentry.e_conbillid");
                if (conBillId != 0L) {
                    conBillIds.add(conBillId);
                }
            } else if ("conm_purcontract".equals(coreBillType)) {
                conBillIds.add(coreBillId);
            } else if ("sctm_scpo".equals(coreBillType)) {
                scpoBillIds.add(coreBillId);
            } else if ("pm_om_purorderbill".equals(coreBillType)) {
                pmomBillIds.add(coreBillId);
            }
        }
        // Only core bills with positive prepay payment-plan lines appear in this map, so an empty
        // map means nothing can need freezing.
        Map<Long, BigDecimal> coreBillPrePayAmt = queryHadPrePayInTranSit(purOrderBillIds, conBillIds, scpoBillIds, pmomBillIds);
        if (coreBillPrePayAmt.size() == 0) {
            return finApFreezeInfo;
        }
        // 整理最后匹配值
        Map<Long, String> coreBillKeys = getCoreBillMatchKey(purOrderBillIds, conBillIds, scpoBillIds, pmomBillIds);
        Set<Long> hadPreBillIds = coreBillPrePayAmt.keySet();
        // The amounts already paid are looked up only for core bills that actually have
        // prepayment.
        Map<Long, BigDecimal> hadPayPreAmt = queryPrePayBillByCoreBillId(hadPreBillIds);
        DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", "id,masterid", new QFilter[]{new QFilter("id", "in", asstactIds)});
        // Maps each supplier to its master id, so suppliers sharing a master match the same core
        // key.
        Map<Long, Long> supplierMasterIds = suppliers.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getLong("masterid")));
        // 逐行判断
        for (DynamicObject bill : finApBills) {
            String coreBillType = bill.getString("detailentry.corebilltype");
            Long coreBillId = bill.getLong("detailentry.corebillid");
            Long asstactId = bill.getLong("asstact.id");
            // If no master is found, the supplier id itself is used as the master.
            Long masterId = supplierMasterIds.getOrDefault(asstactId, asstactId);
            if (coreBillId == 0L) {
                continue;
            }
            Long orgId = bill.getLong("org.id");
            // For example, core bill 1001, org 10 and master supplier 77 give "1001_10_77".
            String curCoreBillKey = coreBillId + "_" + orgId + "_" + masterId;
            // 核心单据的组织和供应商需与应付单一致
            if (!curCoreBillKey.equals(coreBillKeys.get(coreBillId))) {
                continue;
            }
            BigDecimal corePreAmt = coreBillPrePayAmt.get(coreBillId);
            Long conBillId = bill.getLong("detailentry.e_conbillid");
            BigDecimal conBillPreAmt = coreBillPrePayAmt.get(conBillId);
            // A row is skipped when neither the core bill nor its contract has prepayment.
            if (corePreAmt == null && conBillPreAmt == null) {
                continue;
            }
            BigDecimal coreSumPreAmt = hadPayPreAmt.get(coreBillId);
            // For example, with 500 prepayment and 500 already paid the row is skipped, while 300
            // paid leaves 200 still open and the row goes on.
            if (coreSumPreAmt != null && coreSumPreAmt.compareTo(corePreAmt) >= 0) {
                continue;
            }
            if ("pm_purorderbill".equals(coreBillType)) {
                // A purchase order with no contract is frozen under its own id.
                if (conBillId == 0L) {
                    finApFreezeInfo.put(coreBillId, curCoreBillKey);
                    continue;
                }
                BigDecimal conSumPreAmt = hadPayPreAmt.get(conBillId);
                // With a contract that has no prepayment, only the order's own prepayment counts,
                // so the order is frozen.
                if (conBillPreAmt == null) {
                    finApFreezeInfo.put(coreBillId, curCoreBillKey);
                    continue;
                }
                // If the contract's prepayment is already fully paid, neither the order nor the
                // contract is frozen.
                if (conSumPreAmt != null && conSumPreAmt.compareTo(conBillPreAmt) >= 0) {
                    continue;
                }
                // If the order already has payments, it is frozen under its own key. Otherwise the
                // contract is frozen under a key built from the contract id with this row's org
                // and master.
                if (coreSumPreAmt != null) {
                    finApFreezeInfo.put(coreBillId, curCoreBillKey);
                } else {
                    finApFreezeInfo.put(conBillId, conBillId + "_" + orgId + "_" + masterId);
                }
            } else {
                // Contracts, outsourcing orders and the remaining order type are frozen under
                // their own core id.
                finApFreezeInfo.put(coreBillId, curCoreBillKey);
            }
        }
        return finApFreezeInfo;
    }

    /**
     * 根据相关表查询预付款金额
     *
     * @param purOrderBillIds 采购订单id
     * @param conBillIds      采购合同id
     * @param scpoBillIds     委外订单id
     * @param pmomBillIds     pm_om_purorderbill单据id
     * @return 单据id及其预付款金额合计
     */
    public static Map<Long, BigDecimal> queryHadPrePayInTranSit(Set<Long> purOrderBillIds, Set<Long> conBillIds,
                                                                Set<Long> scpoBillIds, Set<Long> pmomBillIds) {
        // Each id gets the sum of its matching payment-plan amounts. All four types share this
        // map.
        Map<Long, BigDecimal> coreBillPrePayAmt = new HashMap<>(16);
        // A null or empty set skips that type's query.
        if (purOrderBillIds != null && purOrderBillIds.size() > 0) {
            QFilter filter = new QFilter("id", "in", purOrderBillIds);
            // Only payment-plan lines with a positive amount and the prepay flag set are counted.
            filter.and(new QFilter("purbillentry_pay.payamount", ">", BigDecimal.ZERO));
            filter.and(new QFilter("purbillentry_pay.isprepay", "=", true));
            DataSet purDataSet = QueryServiceHelper.queryDataSet("finapfreeze",
                    "pm_purorderbill", "id,purbillentry_pay.payamount", new QFilter[]{filter}, null);
            // Each row is one payment-plan line, so amounts add up per bill; for example, lines of
            // 200 and 300 give 500.
            for (Row row : purDataSet) {
                Long purBillId = row.getLong("id");
                BigDecimal purPerAmt = coreBillPrePayAmt.get(purBillId);
                if (purPerAmt == null) {
                    coreBillPrePayAmt.put(purBillId, row.getBigDecimal("purbillentry_pay.payamount"));
                } else {
                    coreBillPrePayAmt.put(purBillId, purPerAmt.add(row.getBigDecimal("purbillentry_pay.payamount")));
                }
            }
        }
        // Contracts follow the same pattern, but their plan lines are in payentry.
        if (conBillIds != null && conBillIds.size() > 0) {
            QFilter filter = new QFilter("id", "in", conBillIds);
            filter.and(new QFilter("payentry.payamount", ">", BigDecimal.ZERO));
            filter.and(new QFilter("payentry.isprepay", "=", true));
            DataSet conDataSet = QueryServiceHelper.queryDataSet("finapfreeze",
                    "conm_purcontract", "id,payentry.payamount", new QFilter[]{filter}, null);
            for (Row row : conDataSet) {
                Long conBillId = row.getLong("id");
                BigDecimal purPerAmt = coreBillPrePayAmt.get(conBillId);
                if (purPerAmt == null) {
                    coreBillPrePayAmt.put(conBillId, row.getBigDecimal("payentry.payamount"));
                } else {
                    coreBillPrePayAmt.put(conBillId, purPerAmt.add(row.getBigDecimal("payentry.payamount")));
                }
            }
        }
        // Outsourcing orders follow the same pattern, with plan lines in billentry_pay.
        if (scpoBillIds != null && scpoBillIds.size() > 0) {
            QFilter filter = new QFilter("id", "in", scpoBillIds);
            filter.and(new QFilter("billentry_pay.payamount", ">", BigDecimal.ZERO));
            filter.and(new QFilter("billentry_pay.isprepay", "=", true));
            DataSet scpoDataSet = QueryServiceHelper.queryDataSet("finapfreeze",
                    "sctm_scpo", "id,billentry_pay.payamount", new QFilter[]{filter}, null);
            for (Row row : scpoDataSet) {
                Long scpoBillId = row.getLong("id");
                BigDecimal purPerAmt = coreBillPrePayAmt.get(scpoBillId);
                if (purPerAmt == null) {
                    coreBillPrePayAmt.put(scpoBillId, row.getBigDecimal("billentry_pay.payamount"));
                } else {
                    coreBillPrePayAmt.put(scpoBillId, purPerAmt.add(row.getBigDecimal("billentry_pay.payamount")));
                }
            }
        }
        // This type uses the same purbillentry_pay field names as purchase orders.
        if (pmomBillIds != null && pmomBillIds.size() > 0) {
            QFilter filter = new QFilter("id", "in", pmomBillIds);
            filter.and(new QFilter("purbillentry_pay.payamount", ">", BigDecimal.ZERO));
            filter.and(new QFilter("purbillentry_pay.isprepay", "=", true));
            DataSet pmomDataSet = QueryServiceHelper.queryDataSet("finapfreeze",
                    "pm_om_purorderbill", "id,purbillentry_pay.payamount", new QFilter[]{filter}, null);
            for (Row row : pmomDataSet) {
                Long pmomBillId = row.getLong("id");
                BigDecimal purPerAmt = coreBillPrePayAmt.get(pmomBillId);
                if (purPerAmt == null) {
                    coreBillPrePayAmt.put(pmomBillId, row.getBigDecimal("purbillentry_pay.payamount"));
                } else {
                    coreBillPrePayAmt.put(pmomBillId, purPerAmt.add(row.getBigDecimal("purbillentry_pay.payamount")));
                }
            }
        }

        return coreBillPrePayAmt;
    }

    /**
     * Builds "billId_settleOrg_masterSupplier" keys for findNeedFreezeBill to compare with. The
     * sets must be non-null because size() is called on them directly.
     */
    private static Map<Long, String> getCoreBillMatchKey(Set<Long> purOrderBillIds, Set<Long> conBillIds,
                                                         Set<Long> scpoBillIds, Set<Long> pmomBillIds) {
        Map<Long, String> coreBillMapKey = new HashMap<>(16);
        // The supplier-master cache is shared by all four types, so each supplier is loaded at
        // most once per call.
        Map<Long, Long> supplierMasterIds = new HashMap<>(16);
        if (purOrderBillIds.size() > 0) {
            DataSet hadPrePurDataSet = QueryServiceHelper.queryDataSet("finapfreeze",
                    "pm_purorderbill", "id,invoicesupplier,billentry.entrysettleorg",
                    new QFilter[]{new QFilter("id", "in", purOrderBillIds)}, null);
            for (Row row : hadPrePurDataSet) {
                Long billId = row.getLong("id");
                Long supplierId = row.getLong("invoicesupplier");
                Long masterId = supplierMasterIds.get(supplierId);
                if (masterId == null) {
                    // A supplier that cannot be loaded skips the row, so the bill may get no key
                    // and will then never match.
                    DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,masterid", new QFilter[]{new QFilter("id", "=", supplierId)});
                    if (supplier == null) {
                        continue;
                    }
                    masterId = supplier.getLong("masterid");
                    supplierMasterIds.put(supplier.getLong("id"), masterId);
                }
                // A bill can return one row per entry, and only the first row's settle org goes
                // into the key.
                if (coreBillMapKey.get(billId) == null) {
                    coreBillMapKey.put(billId, billId + "_" + row.getLong("billentry.entrysettleorg") + "_" + masterId);
                }
            }
        }
        // Contracts are keyed the same way, from their invoice supplier and entry settle org.
        if (conBillIds.size() > 0) {
            DataSet hadPrePurDataSet = QueryServiceHelper.queryDataSet("finapfreeze",
                    "conm_purcontract", "id,invoicesupplier,billentry.entrysettleorg",
                    new QFilter[]{new QFilter("id", "in", conBillIds)}, null);
            for (Row row : hadPrePurDataSet) {
                Long billId = row.getLong("id");
                Long supplierId = row.getLong("invoicesupplier");
                Long masterId = supplierMasterIds.get(supplierId);
                if (masterId == null) {
                    DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,masterid", new QFilter[]{new QFilter("id", "=", supplierId)});
                    if (supplier == null) {
                        continue;
                    }
                    masterId = supplier.getLong("masterid");
                    supplierMasterIds.put(supplier.getLong("id"), masterId);
                }
                if (coreBillMapKey.get(billId) == null) {
                    coreBillMapKey.put(billId, billId + "_" + row.getLong("billentry.entrysettleorg") + "_" + masterId);
                }
            }
        }
        // Outsourcing orders use the same key layout.
        if (scpoBillIds.size() > 0) {
            DataSet hadPrePurDataSet = QueryServiceHelper.queryDataSet("finapfreeze",
                    "sctm_scpo", "id,invoicesupplier,billentry.entrysettleorg",
                    new QFilter[]{new QFilter("id", "in", scpoBillIds)}, null);
            for (Row row : hadPrePurDataSet) {
                Long billId = row.getLong("id");
                Long supplierId = row.getLong("invoicesupplier");
                Long masterId = supplierMasterIds.get(supplierId);
                if (masterId == null) {
                    DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,masterid", new QFilter[]{new QFilter("id", "=", supplierId)});
                    if (supplier == null) {
                        continue;
                    }
                    masterId = supplier.getLong("masterid");
                    supplierMasterIds.put(supplier.getLong("id"), masterId);
                }
                if (coreBillMapKey.get(billId) == null) {
                    coreBillMapKey.put(billId, billId + "_" + row.getLong("billentry.entrysettleorg") + "_" + masterId);
                }
            }
        }

        // The last core type is keyed the same way, and its cache hits come from the types handled
        // above.
        if (pmomBillIds.size() > 0) {
            DataSet hadPrePurDataSet = QueryServiceHelper.queryDataSet("finapfreeze",
                    "pm_om_purorderbill", "id,invoicesupplier,billentry.entrysettleorg",
                    new QFilter[]{new QFilter("id", "in", pmomBillIds)}, null);
            for (Row row : hadPrePurDataSet) {
                Long billId = row.getLong("id");
                Long supplierId = row.getLong("invoicesupplier");
                Long masterId = supplierMasterIds.get(supplierId);
                if (masterId == null) {
                    DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,masterid", new QFilter[]{new QFilter("id", "=", supplierId)});
                    if (supplier == null) {
                        continue;
                    }
                    masterId = supplier.getLong("masterid");
                    supplierMasterIds.put(supplier.getLong("id"), masterId);
                }
                if (coreBillMapKey.get(billId) == null) {
                    coreBillMapKey.put(billId, billId + "_" + row.getLong("billentry.entrysettleorg") + "_" + masterId);
                }
            }
        }


        return coreBillMapKey;
    }

    /**
     * Sums the net prepaid amount of payment bills per core bill id; ids with no matching payment
     * keep no entry.
     */
    public static Map<Long, BigDecimal> queryPrePayBillByCoreBillId(Set<Long> coreBillIds) {
        Map<Long, BigDecimal> hadPayPreAmt = new HashMap<>(16);
        QFilter payBillFilter = new QFilter("entry.e_corebillid", "in", coreBillIds);
        // Only payment bills in these statuses and with this payment business type are counted.
        payBillFilter.and("billstatus", "in", new String[]{"D", "F", "I"});
        payBillFilter.and("paymenttype.biztype", "=", "202");
        DataSet prePayBills = QueryServiceHelper.queryDataSet("finapfreezepay", "cas_paybill",
                "entry.e_corebillid,entry.e_payableamt,entry.e_refundamt", new QFilter[]{payBillFilter}, null);
        for (Row row : prePayBills) {
            Long coreBillId = row.getLong("entry.e_corebillid");
            // Net paid is payable minus refunded; for example, 1000 payable with 200 refunded
            // counts as 800.
            BigDecimal currentPayAmt = row.getBigDecimal("entry.e_payableamt").subtract(row.getBigDecimal("entry.e_refundamt"));
            BigDecimal coreBillSumPrePayAmt = hadPayPreAmt.get(coreBillId);
            if (coreBillSumPrePayAmt == null) {
                hadPayPreAmt.put(coreBillId, currentPayAmt);
            } else {
                // Several payment entries for one core bill add up, so the result can be compared
                // with the core bill's total prepayment.
                hadPayPreAmt.put(coreBillId, coreBillSumPrePayAmt.add(currentPayAmt));
            }
        }
        return hadPayPreAmt;
    }
}
