/*
 * Finds the purchase-side core bills linked to pay bills that a freeze must cover. It queries
 * entry links of the given pay bills that have payment biztype "202" and groups the core bill ids
 * by type for four purchase entity types. It then drops the core bills whose isallowoverpay flag
 * is true and returns type-to-id sets for the rest.
 */
package kd.fi.arapcommon.service.freeze;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 付款单关联采购类单据冻结服务
 */
public class CancelPayFreezeService extends ConfirmPayFreezeService{

    @Override
    public Map<String, Set<Long>> getFreezeCoreBillIds(Set<Long> ids, boolean freeze){
        // 查询关联单据并且是预付单据的，判断关联单据单据类型分组获取关联单据ID
        DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill",
                "entry.e_corebillid,entry.e_corebilltype,entry.e_payableamt,entry.e_refundamt",
                new QFilter[]{ new QFilter("id", "in", ids), new QFilter("paymenttype.biztype", "=", "202")});
        Map<String, Set<Long>> coreBillType2Ids = new HashMap<>(16);

        for(DynamicObject bill : payBills) {
            Long coreBillId = bill.getLong("entry.e_corebillid");
            // A zero core bill id means the entry has no linked core bill, so it is skipped.
            if(coreBillId == 0) {
                continue;
            }
            String coreBillType = bill.getString("entry.e_corebilltype");

            // 采购类关联单据：pm_purorderbill、conm_purcontract、sctm_scpo、pm_om_purorderbill
            if("pm_purorderbill".equals(coreBillType) || "conm_purcontract".equals(coreBillType)
                    || "sctm_scpo".equals(coreBillType) || "pm_om_purorderbill".equals(coreBillType)){
                // Sets remove duplicates; for example, two entries pointing at the same order give
                // one id under that order's type.
                Set<Long> billIds = coreBillType2Ids.get(coreBillType);
                if(billIds == null){
                    billIds = new HashSet<>(16);
                    billIds.add(coreBillId);
                    coreBillType2Ids.put(coreBillType, billIds);
                }else{
                    billIds.add(coreBillId);
                }
            }
        }

        // 采购类判断是否允许超额预付，是否允许超额预付为true 则不需要判断冻结
        return getCanNotOverPayCoreBillIds(coreBillType2Ids);
    }

    /**
     * 去除允许超额预付的采购类
     * @param coreBillType2Ids key=采购类型，value=采购单ID集合
     */
    public Map<String, Set<Long>> getCanNotOverPayCoreBillIds(Map<String, Set<Long>> coreBillType2Ids){

        Map<String, Set<Long>> hadPrePayCoreBillMap = new HashMap<>(16);

        // Empty input returns an empty map without running any query.
        if(coreBillType2Ids.size() == 0) {
            return hadPrePayCoreBillMap;
        }

        for(Map.Entry<String, Set<Long>> entry : coreBillType2Ids.entrySet()){
            Set<Long> coreBillIds = new HashSet<>(16);
            // One query runs per core bill type, on the entity named by the map key, restricted to
            // that type's ids.
            DataSet coreBills = QueryServiceHelper.queryDataSet("insitpre", entry.getKey(), "id,isallowoverpay",
                    new QFilter[]{ new QFilter("id", "in", entry.getValue())}, null);
            for(Row row: coreBills){
                // Only ids whose isallowoverpay is false are kept, and a type left with no ids is
                // omitted from the result.
                if(!row.getBoolean("isallowoverpay")){
                    coreBillIds.add(row.getLong("id"));
                }
            }
            if(coreBillIds.size() > 0){
                hadPrePayCoreBillMap.put(entry.getKey(), coreBillIds);
            }
        }
        return hadPrePayCoreBillMap;
    }
}
