/*
 * Makes unaudit unfreeze bills automatically. The validator accepts an all-frozen or part-frozen
 * bill only if its org enables automatic unfreeze on unaudit and the current user has unfreeze
 * permission; otherwise it adds an error. Inside the operation transaction, each frozen bill's
 * header and entries are set to UNFREEZE. Log records are then built through the provider with op
 * type "auto" and a fixed message, and saved. Two per-org caches keep the parameter and permission
 * lookups for the lifetime of the plugin instance.
 */
package kd.fi.arapcommon.service.freeze;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.arapcommon.enums.FreezeStateEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.freeze.selector.FreezeListFactory;
import kd.fi.arapcommon.service.freeze.selector.IFreezeListProvider;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;

/**
 * 单据反审核自动解冻插件基类
 */
public abstract class BillUnAuditUnFreezeOpBase extends AbstractOperationServicePlugIn {

    /**
     * Both caches are keyed by org id, so many bills of one org cost one parameter query and one
     * permission query.
     */
    private Map<Long, Boolean> ap010Cache = new HashMap<>();
    private Map<Long, Boolean> unFreezePermCache = new HashMap<>();
    /**
     * The user id is taken from the request context when the plugin is created, and every
     * permission check uses it.
     */
    private long userId = RequestContext.get().getCurrUserId();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // 反审核校验是否存在已冻结解冻数据
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject info = dataEntity.getDataEntity();
                    // The org's primary key is cast to Long, so the bill must reference an org.
                    long orgId = (Long) info.getDynamicObject(getOrgEntity()).getPkValue();
                    String freezeState = info.getString(getFreezeStateEntity());

                    // 单据处理状态为全部冻结或部分冻结的，校验是否配置自动解冻配置参数
                    if (FreezeStateEnum.ALLFREEZE.getValue().equals(freezeState)
                            || FreezeStateEnum.PARTFREEZE.getValue().equals(freezeState)) {

                        // Without the parameter, the bill gets an error; with it, the unfreeze
                        // permission is checked next, and either failure blocks that bill's
                        // unaudit.
                        if (!geUnAuditAutoUnFreezeSysParam(orgId)) {//未启用反审核自动解冻，不允许反审核
                            addErrorMessage(dataEntity, ResManager.loadKDString("请先解冻再反审核。",
                                    "BillUnAuditUnFreezeOpBase_0", "fi-arapcommon"));

                        } else {// 已启用反审核自动解冻，判断是否有解冻权限

                            // Permission results are cached by org id alone; the entity name
                            // passed in is used only on the first lookup for that org.
                            if (!getUnFreezePerm(orgId, info.getDataEntityType().getName())) {
                                String errorMsg = ResManager.loadKDString("您没有业务对象“%s”的“解冻”操作的功能权限，请联系管理员。",
                                        "BillUnAuditUnFreezeOpBase_1", "fi-arapcommon",
                                        info.getDataEntityType().getDisplayName());
                                addErrorMessage(dataEntity, errorMsg);
                            }
                        }
                    }

                }

            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] entities = e.getDataEntities();
        // The first frozen bill fixes the entity name used to pick the log provider.
        String billEntity = "";
        // 反审核前冻结解冻
        List<DynamicObject> bills = new ArrayList<>(entities.length);

        for (DynamicObject info : entities) {
            String freezeState = info.getString(getFreezeStateEntity());
            // 单据处理状态为全部冻结或部分冻结的，在反审核单据的同时自动执行解冻操作，解冻信息记录为“反审核自动解冻”。
            if (FreezeStateEnum.ALLFREEZE.getValue().equals(freezeState)
                    || FreezeStateEnum.PARTFREEZE.getValue().equals(freezeState)) {
                // The states are changed inside the transaction, so they are saved together with
                // the unaudit.
                info.set(getFreezeStateEntity(), FreezeStateEnum.UNFREEZE.getValue());

                DynamicObjectCollection entrys = info.getDynamicObjectCollection(getEntryEntity());
                for (DynamicObject entry : entrys) {
                    entry.set(getEntryFreezeStateEntity(), FreezeStateEnum.UNFREEZE.getValue());
                }

                if ("".equals(billEntity)) {
                    billEntity = info.getDataEntityType().getName();
                }

                bills.add(info);
            }
        }

        // When no bill was frozen, no log record is created.
        if (bills.size() > 0) {
            FreezeVO freezeVO = new FreezeVO();
            freezeVO.setEntryFreeze(false);
            freezeVO.setOpType("auto");
            freezeVO.setBills(bills);
            freezeVO.setFreezeMsg(ResManager.loadKDString("反审核自动解冻",
                    "BillUnAuditUnFreezeOpBase_2", "fi-arapcommon"));
            IFreezeListProvider freezeListProvider = FreezeListFactory.getFreezeListProvider(billEntity);
            List<DynamicObject> freezeLogs = freezeListProvider.billConvertFreezeLog(freezeVO);
            SaveServiceHelper.save(freezeLogs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 当前用户解冻权限
     *
     * @return Boolean true为有权限反之无权限
     */
    private Boolean getUnFreezePerm(Long orgId, String entityNum) {
        Boolean target = unFreezePermCache.get(orgId);
        if (target != null) {
            return target;
        }
        int hasPermResult = PermissionServiceHelper.checkPermission(userId, orgId, "+HKZHSKFXOX", entityNum,
                "47150e89000000ac");
        // A result of 1 counts as permission; any other value counts as none.
        target = hasPermResult == 1 ? true : false;
        unFreezePermCache.put(orgId, target);
        return target;
    }


    private Boolean geUnAuditAutoUnFreezeSysParam(Long orgId) {
        Boolean target = ap010Cache.get(orgId);
        if (target != null) {
            return target;
        }
        // The parameter value is cast to Boolean before it is cached and returned.
        Object ap010 = ArApHelper.getParameter(orgId, getUnAuditAutoUnFreezeSysParamEntity(), false);
        ap010Cache.put(orgId, (Boolean) ap010);
        return (Boolean) ap010;
    }

    /**
     * 返回单据主表分录实体标识
     *
     * @return 单据主表分录实体标识
     */
    protected abstract String getEntryEntity();

    /**
     * 返回单据组织实体标识
     *
     * @return 单据组织实体标识
     */
    protected abstract String getOrgEntity();

    /**
     * 返回单据处理状态实体标识
     *
     * @return 单据处理状态实体标识
     */
    protected abstract String getFreezeStateEntity();

    /**
     * 返回单据明细分录处理状态实体标识
     *
     * @return 单据明细分录处理状态实体标识
     */
    protected abstract String getEntryFreezeStateEntity();

    /**
     * 返回反审核自动解冻参数实体标识
     *
     * @return 反审核自动解冻参数实体标识
     */
    protected abstract String getUnAuditAutoUnFreezeSysParamEntity();

}
