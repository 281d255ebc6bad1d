/*
 * Blocks unauditing of a source bill once downstream payment bills or payment-apply change bills
 * exist in states that do not allow it. validate gathers the ids of all bills being validated and
 * asks BOTPHelper for their direct downstream cas_paybill and ap_payapplychange ids. It queries
 * the status of each kind with one query, then checks each source bill against only its own
 * downstream bills. A source bill gets at most one message per downstream kind, and
 * hasAutoPushPayBill supplies the exception for payment bills, caching its parameter per
 * organisation within one call.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * 反审核时检查下游付款单及付款申请变更单的状态
 * 
 *
 */
public class PayBillStatusValidator extends AbstractValidator {

    public void validate() {
        List<Long> billIds = new ArrayList(dataEntities.length);

        // 按组织缓存是否开启自动推付款单参数
        Map<Long, Boolean> autoPushParams = new HashMap<>(dataEntities.length);

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            long billId = bill.getLong("id");
            billIds.add(billId);
        }

        // 获取下游付款单
        Map<Long, Set<Long>> targetBillIdMap =
            BOTPHelper.findDirtTargetBillIds(entityKey, billIds.toArray(new Long[0]), "cas_paybill", "cas_paybill");
        // All downstream payment ids are flattened into one set so a single query serves every
        // source bill, while the per-bill map is kept for matching later.
        Set<Long> payBillIds =
            targetBillIdMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());

        QFilter idFilter = new QFilter("id", "in", payBillIds);
        DynamicObjectCollection payBills =
            QueryServiceHelper.query("cas_paybill", "id,billstatus", new QFilter[] {idFilter});

        // 下游付款申请变更单
        Map<Long, Set<Long>> changeBillIdMap = BOTPHelper.findDirtTargetBillIds(entityKey, billIds.toArray(new Long[0]),
            "ap_payapplychange", "ap_payapplychange");
        Set<Long> changeBillIds =
            changeBillIdMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        DynamicObjectCollection changeBills = QueryServiceHelper.query("ap_payapplychange", "id,billstatus",
            new QFilter[] {new QFilter("id", "in", changeBillIds)});

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            long billId = bill.getLong("id");
            Set<Long> targetBillIds = targetBillIdMap.get(billId);
            // A source bill with no downstream payment bill moves straight to the next bill, so
            // its change bills are not examined.
            if (targetBillIds == null) {
                continue;
            }
            for (DynamicObject payBill : payBills) {
                // 只检查当前单据的下游付款单
                if (!targetBillIds.contains(payBill.getLong("id"))) {
                    continue;
                }
                String billStatus = payBill.getString("billstatus");
                // 付款单状态为G，或者开启了自动推付款单参数且付款单状态为A时才能反审核，否则不可反审核
                if ("G".equals(billStatus)
                    || (hasAutoPushPayBill(bill, autoPushParams) && "A".equals(billStatus))) {
                    continue;
                } else {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("已生成下游单据，无法进行反审核。",
                        "PayBillStatusValidator_0", "fi-arapcommon", new Object[0]));
                    break;
                }
            }

            Set<Long> tarChangeBillIds = changeBillIdMap.get(billId);
            if (tarChangeBillIds == null) {
                continue;
            }
            for (DynamicObject changeBill : changeBills) {
                Long changId = changeBill.getLong("id");
                // 只检查当前单据的下游付款申请变更单
                if (!tarChangeBillIds.contains(changId)) {
                    continue;
                }
                String billStatus = changeBill.getString("billstatus");
                // Only change bills in status C pass; the first other status adds the message and
                // ends the scan for this bill.
                if ("C".equals(billStatus)) {
                    continue;
                } else {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("已生成下游单据，无法进行反审核。",
                        "PayBillStatusValidator_0", "fi-arapcommon", new Object[0]));
                    break;
                }

            }

        }
    }

    /**
     * Returns true only for ap_finapbill bills whose purmode is CASH and whose organisation has
     * the ap_017 AP parameter set; every other entity returns false. The parameter is read once
     * per org.id and kept in autoPushParams, so ten cash bills of one organisation cause one read.
     */
    private boolean hasAutoPushPayBill(DynamicObject bill, Map<Long, Boolean> autoPushParams) {

        if ("ap_finapbill".equals(entityKey)) {
            // 判断单据是否是现金采购
            if (!"CASH".equals(bill.getString("purmode"))) {
                return false;
            }
            // 从缓存中获取参数
            long orgId = bill.getLong("org.id");
            Boolean isAutoPush = autoPushParams.get(orgId);
            if (isAutoPush == null) {
                isAutoPush = SystemParameterHelper.getAPBooleanParam(orgId, "ap_017");
                autoPushParams.put(orgId, isAutoPush);
            }
            return isAutoPush;
        }
        return false;
    }

}
