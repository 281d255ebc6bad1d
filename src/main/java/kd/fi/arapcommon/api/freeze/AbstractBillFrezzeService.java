/*
 * Freezes or unfreezes a batch of bills in one transaction. A subclass loads the bills named by
 * the params, changes their row and header freeze states in memory and builds freeze-log objects.
 * Then the same bill objects are updated and the logs saved. The header state is derived from row
 * states, so rows must be changed before setBillFreezeStatus is called.
 */
package kd.fi.arapcommon.api.freeze;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.api.param.FreezeParam;
import kd.fi.arapcommon.vo.FreezeLogVo;

/**
 * 冻结解冻
 */
public abstract class AbstractBillFrezzeService implements IFreezeService {

    protected static final Log logger = LogFactory.getLog(AbstractBillFrezzeService.class);

    @Override
    public void freeze(List<FreezeParam> params, boolean freeze) {
        // An empty list returns before any transaction is opened, so nothing is loaded or saved.
        if (params.size() == 0) {
            return;
        }
        try (TXHandle tx = TX.required("freeze")) {
            try {
                // Nothing is written until loading and the subclass state step have both
                // succeeded, and bills are updated before the logs are saved.
                logger.info("----freeze冻结开始----");
                // 加载需冻结的单据数据
                DynamicObject[] freezeBills = loadNeedFreezeBills(params);
                // 调用冻结解冻
                List<DynamicObject> freezeLogDyns = upDataBillFreezeStatusAndbulidFreezeLogVo(params, freezeBills, freeze);
                // 保存单据数据
                SaveServiceHelper.update(freezeBills);
                // 保存冻结日志数据
                SaveServiceHelper.save(freezeLogDyns.toArray(new DynamicObject[0]));
                logger.info("----freeze冻结完成----");
            } catch (Throwable e) {
                // Any throwable, including errors, marks the transaction for rollback so neither
                // bills nor logs are kept, then it is rethrown unchanged.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Builds one unsaved ap_freezelog object per VO, stamped with status A, the current user and
     * the current time. Row id and line number are copied only when the VO has a row id, so
     * whole-bill logs leave them unset.
     */
    public List<DynamicObject> convertVoToDyn(List<FreezeLogVo> freezeLogVos) {
        List<DynamicObject> freezeDyns = new ArrayList<>(16);
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        for (FreezeLogVo vo : freezeLogVos) {
            DynamicObject freezeDyn = BusinessDataServiceHelper.newDynamicObject("ap_freezelog");
            freezeDyn.set("billstatus", "A");
            freezeDyn.set("creator", userId);
            freezeDyn.set("optime", new Date());
            freezeDyn.set("billtype", vo.getBillType());
            freezeDyn.set("billno", vo.getBillNo());
            freezeDyn.set("asstacttype", vo.getAsstactType());
            freezeDyn.set("asstact", vo.getAsstactId());
            freezeDyn.set("org", vo.getOrg());
            freezeDyn.set("billid", vo.getBillId());
            freezeDyn.set("businessop", vo.getBusinessOp());
            freezeDyn.set("oprange", vo.getOpRange());
            freezeDyn.set("freezereason", vo.getFreezeReason());
            freezeDyn.set("optype", vo.getOpType());
            if (vo.getBillEntryId() != null) {
                freezeDyn.set("billentryid", vo.getBillEntryId());
                freezeDyn.set("lineno", vo.getLineNo());
            }
            freezeDyns.add(freezeDyn);
        }
        return freezeDyns;
    }

    /**
     * Freezing: any row still unfreeze gives partfreeze, otherwise allfreeze, e.g. rows allfreeze,
     * allfreeze, unfreeze give partfreeze. Unfreezing: any row still allfreeze gives partfreeze,
     * otherwise unfreeze. With no rows the result is allfreeze or unfreeze.
     */
    public void setBillFreezeStatus(DynamicObject bill, boolean freeze) {
        String entryName = getEntryName();
        DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryName);
        if (freeze) {
            boolean hadUnFreezeEntry = false;
            for (DynamicObject row : entry) {
                String freezeStatus = row.getString("e_freezestate");
                if ("unfreeze".equals(freezeStatus)) {
                    hadUnFreezeEntry = true;
                    break;
                }
            }
            bill.set("freezestate", hadUnFreezeEntry ? "partfreeze" : "allfreeze");
        } else {
            boolean hadFreezeEntry = false;
            for (DynamicObject row : entry) {
                String freezeStatus = row.getString("e_freezestate");
                if ("allfreeze".equals(freezeStatus)) {
                    hadFreezeEntry = true;
                    break;
                }
            }
            bill.set("freezestate", hadFreezeEntry ? "partfreeze" : "unfreeze");
        }
    }


    /**
     * 获取分录字段名
     */
    protected abstract String getEntryName();

    /**
     * Must return the bills for the params' ids with every field the state step reads; the shown
     * subclasses skip params whose bill is missing.
     */
    protected abstract DynamicObject[] loadNeedFreezeBills(List<FreezeParam> params);

    /**
     * Must change states on the loaded objects in place, because freeze saves those same objects,
     * and return the logs to save.
     */
    protected abstract List<DynamicObject> upDataBillFreezeStatusAndbulidFreezeLogVo(List<FreezeParam> params, DynamicObject[] bills, boolean freeze);
}
