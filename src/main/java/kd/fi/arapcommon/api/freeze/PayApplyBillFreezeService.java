/*
 * Freezes or unfreezes ap_payapply payment application bills and writes one ap_freezelog record
 * per affected row, also for whole-bill requests. Counterparty type and id come from each row and
 * the org from settleorg. After the rows change, the header state is derived from them through
 * setBillFreezeStatus for every loaded bill.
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
 * 付款申请单数据冻结
 */
public class PayApplyBillFreezeService extends AbstractBillFrezzeService {

    @Override
    protected String getEntryName() {
        // Row collection scanned by setBillFreezeStatus.
        return "entry";
    }

    @Override
    protected DynamicObject[] loadNeedFreezeBills(List<FreezeParam> params) {
        List<Long> billIds = new ArrayList<>(16);
        for (FreezeParam param : params) {
            billIds.add(param.getBillId());
        }
        // Counterparty fields are loaded per row because the state step reads them from each entry
        // row, not from the header.
        return BusinessDataServiceHelper.load("ap_payapply", "id,billno,settleorg.id,entry.e_asstacttype,entry.e_asstact.id,freezestate,entry.id,entry.seq,entry.e_freezestate",
                new QFilter[]{new QFilter("id", "in", billIds)});
    }

    @Override
    public List<DynamicObject> upDataBillFreezeStatusAndbulidFreezeLogVo(List<FreezeParam> params, DynamicObject[] freezeBills, boolean freeze) {
        List<DynamicObject> freezeLogVos = new ArrayList<>(16);
        Map<Long, DynamicObject> freezeBillMap = Arrays.stream(freezeBills).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        for (FreezeParam param : params) {
            Long billId = param.getBillId();
            DynamicObject bill = freezeBillMap.get(billId);
            if (bill == null) {
                continue;
            }
            // 付款申请单分录
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            String billNo = bill.getString("billno");
            Long orgId = bill.getLong("settleorg.id");
            // 操作范围
            String opRange = param.isEntryFreeze() ? "entry" : "wholeorder";
            String opType = param.getOpType();
            String freezeReason = param.getFreezeReason();
            // 是否分录级冻结
            boolean isEntryFreeze = param.isEntryFreeze();
            Set<Long> entryIds = param.getEntryIds();
            for (DynamicObject row : entry) {
                Long entryId = row.getLong("id");
                // 非整单冻结、不在分录中
                if (isEntryFreeze && !entryIds.contains(entryId)) {
                    continue;
                }
                String asstactType = row.getString("e_asstacttype");
                Long asstactId = row.getLong("e_asstact.id");
                // 冻结日志vo
                DynamicObject freezeDyn = BusinessDataServiceHelper.newDynamicObject("ap_freezelog");
                freezeDyn.set("billstatus", "A");
                freezeDyn.set("creator", userId);
                freezeDyn.set("optime", new Date());
                freezeDyn.set("billtype", "ap_payapply");
                freezeDyn.set("billno", billNo);
                freezeDyn.set("asstacttype", asstactType);
                freezeDyn.set("asstact", asstactId);
                freezeDyn.set("org", orgId);
                freezeDyn.set("billid", billId);
                freezeDyn.set("businessop", freeze ? "allfreeze" : "unfreeze");
                freezeDyn.set("oprange", opRange);
                freezeDyn.set("freezereason", freezeReason);
                freezeDyn.set("optype", opType);
                freezeDyn.set("billentryid", entryId);
                freezeDyn.set("lineno", String.valueOf(row.getInt("seq")));
                // Each log carries a row id and seq. A bill with no rows therefore gets no log,
                // yet its header is still reset to allfreeze or unfreeze.
                freezeLogVos.add(freezeDyn);
                // 冻结状态
                row.set("e_freezestate",  freeze ? "allfreeze" : "unfreeze");
            }
            // 根据行是否已全冻结、部分冻结、未冻结 设置单据头字段状态
            setBillFreezeStatus(bill,freeze);
        }
        // Bills were changed in place; freeze saves them with these logs.
        return freezeLogVos;
    }
}
