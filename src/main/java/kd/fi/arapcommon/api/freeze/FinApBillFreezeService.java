/*
 * Freezes or unfreezes ap_finapbill payable bills, either for the whole bill or for selected
 * planentity rows, and builds ap_freezelog records. Bills are loaded by the params' ids with only
 * the fields the state step reads, then matched back to each param by id. Row-level requests
 * change the chosen rows, log each one, and derive the header state through setBillFreezeStatus.
 * Whole-bill requests set the header and every row directly and log once per bill.
 */
package kd.fi.arapcommon.api.freeze;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.api.param.FreezeParam;

/**
 * 应付单数据冻结
 */
public class FinApBillFreezeService extends AbstractBillFrezzeService {

    @Override
    protected String getEntryName() {
        // Names the row collection that setBillFreezeStatus scans for e_freezestate.
        return "planentity";
    }

    @Override
    protected DynamicObject[] loadNeedFreezeBills(List<FreezeParam> params) {
        List<Long> billIds = new ArrayList<>(16);
        for (FreezeParam param : params) {
            billIds.add(param.getBillId());
        }
        // Only the listed fields are loaded, so any field later read or set on the bill must be
        // added here.
        return BusinessDataServiceHelper.load("ap_finapbill", "id,billno,org.id,asstacttype,asstact.id,freezestate,planentity.id,planentity.seq,planentity.e_freezestate",
                new QFilter[]{new QFilter("id", "in", billIds)});
    }

    @Override
    public List<DynamicObject> upDataBillFreezeStatusAndbulidFreezeLogVo(List<FreezeParam> params, DynamicObject[] freezeBills, boolean freeze) {
        List<DynamicObject> freezeLogDys = new ArrayList<>(16);
        // Indexes loaded bills by id; a param repeated for one bill is processed and logged again.
        Map<Long, DynamicObject> freezeBillMap = Arrays.stream(freezeBills).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        for (FreezeParam param : params) {
            Long billId = param.getBillId();
            DynamicObject bill = freezeBillMap.get(billId);
            // A param whose bill was not loaded is skipped and gets no log.
            if (bill == null) {
                continue;
            }
            String opType = param.getOpType();
            String freezeReason = param.getFreezeReason();
            // 应付单分录
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("planentity");
            String billNo = bill.getString("billno");
            Long orgId = bill.getLong("org.id");
            String asstactType = bill.getString("asstacttype");
            Long asstactId = bill.getLong("asstact.id");
            // 是否分录级冻结
            boolean isEntryFreeze = param.isEntryFreeze();
            // 分录级冻结
            if (isEntryFreeze) {
                // Only rows whose id is in entryIds change, each logged with oprange payplan and
                // its seq as line number. Ids matching no row are ignored. Afterwards the header
                // follows the rows: freezing rows 1 and 2 of a three-row bill whose row 3 is
                // unfreeze gives partfreeze, and freezing all three gives allfreeze.
                Set<Long> entryIds = param.getEntryIds();
                for (DynamicObject row : entry) {
                    Long entryId = row.getLong("id");
                    if (entryIds.contains(entryId)) {
                        // 冻结日志vo
                        DynamicObject freezeDyn = BusinessDataServiceHelper.newDynamicObject("ap_freezelog");
                        freezeDyn.set("billstatus", "A");
                        freezeDyn.set("creator", userId);
                        freezeDyn.set("optime", new Date());
                        freezeDyn.set("billtype", "ap_finapbill");
                        freezeDyn.set("billno", billNo);
                        freezeDyn.set("asstacttype", asstactType);
                        freezeDyn.set("asstact", asstactId);
                        freezeDyn.set("org", orgId);
                        freezeDyn.set("billid", billId);
                        // businessop records the requested action, not the resulting header state,
                        // so a row-level freeze logs allfreeze even when the header becomes
                        // partfreeze.
                        freezeDyn.set("businessop", freeze ? "allfreeze" : "unfreeze");
                        freezeDyn.set("oprange", "payplan");
                        freezeDyn.set("freezereason", freezeReason);
                        freezeDyn.set("optype", opType);
                        freezeDyn.set("billentryid", entryId);
                        freezeDyn.set("lineno", String.valueOf(row.getInt("seq")));
                        // 冻结状态
                        row.set("e_freezestate", freeze ? "allfreeze" : "unfreeze");
                        freezeLogDys.add(freezeDyn);
                    }
                }
                // 根据分录冻结状态设置单据头冻结状态
                setBillFreezeStatus(bill, freeze);
            }
            // 整单冻结
            else {
                // 冻结日志vo
                DynamicObject freezeDyn = BusinessDataServiceHelper.newDynamicObject("ap_freezelog");
                freezeDyn.set("billstatus", "A");
                freezeDyn.set("creator", userId);
                freezeDyn.set("optime", new Date());
                freezeDyn.set("billtype", "ap_finapbill");
                freezeDyn.set("billno", billNo);
                freezeDyn.set("asstacttype", asstactType);
                freezeDyn.set("asstact", asstactId);
                freezeDyn.set("org", orgId);
                freezeDyn.set("billid", billId);
                freezeDyn.set("businessop", freeze ? "allfreeze" : "unfreeze");
                // A whole-bill request writes a single log with no row id or line number, whatever
                // the row count.
                freezeDyn.set("oprange", "wholeorder");
                freezeDyn.set("freezereason", freezeReason);
                freezeDyn.set("optype", opType);
                // 冻结状态
                boolean flag =  freeze;
                // Setting header and rows directly matches what setBillFreezeStatus would derive,
                // since every row ends in the requested state.
                bill.set("freezestate", flag ? "allfreeze" : "unfreeze");
                for (DynamicObject row : entry) {
                    row.set("e_freezestate",  flag ? "allfreeze" : "unfreeze");
                }
                freezeLogDys.add(freezeDyn);
            }
        }
        // The bills passed in now carry the new states; freeze saves them together with these
        // logs.
        return freezeLogDys;
    }
}
