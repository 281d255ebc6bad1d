/*
 * Checks, in one batch, whether each payable financial bill that has qualifying downstream bills
 * also has a matching settlement record. dataCheck(List) first finds the downstream bills of the
 * given ids and keeps only five entity types in a required status. It then maps those back to
 * their source bills of this entity, to learn which input bills really have downstream bills. One
 * settlement-record query, on the table chosen by isAr(), marks which of those sources were
 * settled. Each input bill yields one DataCheckResult in input order, with an error message only
 * when it has downstream bills but no settlement record.
 */
package kd.fi.arapcommon.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class FinArApAutoSettleCheck extends AbstractDataCheck {
    
    /**
     * Picks the settlement-record entity queried in dataCheck(List); false here selects
     * ap_settlerecord.
     */
    protected boolean isAr() {
        return false;
    }

    @Override
    public String getEntityName() {
        return "ap_finapbill";
    }
    
    @Override
    public List<String> listSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("billno");
        return selector;
    }
    
    @Override
    public QFilter getExtendQFilter() {
        return getBaseFilter();
    }
    
    @Override
    public boolean isBatch() {
        return true;
    }
    
    /**
     * Returns null because isBatch() is true and all checking happens in the list overload.
     */
    @Override
    public DataCheckResult dataCheck(DynamicObject bill) {
        return null;
    }
    
    @Override
    public List<DataCheckResult> dataCheck(List<DynamicObject> billList) {
    List<DataCheckResult> result = new ArrayList<>(16);
    List<Long> billIds = billList.stream().map(entity->entity.getLong("id")).collect(Collectors.toList());
    Map<String, HashSet<Long>> targetResultMap = getTargetResultMap(billIds);
    // sourceBillIds holds only bills of this entity reached back from a qualifying downstream
    // bill, so an input bill whose downstream bills were all dropped by type or status is absent
    // and passes.
    HashSet<Long> sourceBillIds = listSourceBillId(targetResultMap);
    HashSet<Long> targetBillIds = listTargetBillIds(targetResultMap);
    // A record counts when its mainbillid is one of the sources and any of its entries points at
    // any qualifying target; the two conditions match by set membership, not per source-target
    // pair. Example: bill 1 with a qualifying cas_paybill 10 passes if some record has mainbillid
    // 1 and an entry billid of 10.
    DataSet settleRecordCollection = QueryServiceHelper.queryDataSet("querySettle", isAr()? "ar_settlerecord" : "ap_settlerecord",
        "mainbillid", new QFilter[]{new QFilter("mainbillid", "in", sourceBillIds),new QFilter("entry.billid", "in", targetBillIds)}, null);
    HashSet<Long> settleRecordIds = new HashSet<>(16);
    settleRecordCollection.forEach(row-> settleRecordIds.add(row.getLong("mainbillid")));
    for(DynamicObject bill:billList) {
        long billId = bill.getLong("id");
        
        //无下游单据
        if(!sourceBillIds.contains(billId)) {
            result.add(new DataCheckResult());
            continue;
        }
        
        //有下游单据且有结算单，无问题
        if(settleRecordIds.contains(billId)) {
            result.add(new DataCheckResult());
            continue;  
        }
        
        //有下游单据但无结算单
        result.add(new DataCheckResult(ResManager.loadKDString("存在没有结算的下游单据。", "FinArApAutoSettleCheck_0", "fi-arapcommon") )); 
    }
    
    return result;
}
    
    /**
     * Flattens every entity type's target id set into one set of downstream bill ids, used as the
     * entry.billid condition.
     */
    private HashSet<Long> listTargetBillIds(Map<String, HashSet<Long>> targetResultMap) {
        HashSet<Long> sourceBillIds =new HashSet<>(16);
        for(HashSet<Long> targetBillIds:targetResultMap.values()) {
            sourceBillIds.addAll(targetBillIds); 
        }
        return sourceBillIds;
    }

    /**
     * <p>查询下游单据对应的源单id</P>
     * @param targetResultMap              下游单据map
     * @return sourceBillIds               源单id集合
     */
    private HashSet<Long> listSourceBillId(Map<String, HashSet<Long>> targetResultMap) {
        HashSet<Long> sourceBillIds =new HashSet<>(16);
        for(Entry<String, HashSet<Long>> entry:targetResultMap.entrySet()) {
            Map<String, HashSet<Long>> sourceBillsMap = BOTPHelper.findSourceBills(entry.getKey(), 
                entry.getValue().toArray(new Long[0]));
            // Skips downstream types whose source lookup returns nothing for this entity, so only
            // ids of getEntityName() are collected.
            if(EmptyUtils.isEmpty(sourceBillsMap.get(getEntityName()))) {
                continue;
            }
            sourceBillIds.addAll(sourceBillsMap.get(getEntityName())); 
        }
        return sourceBillIds;
    }

    /**
     * <p>查询下游单据，按单据类型和状态过滤[ar_finarbill, ap_finapbill, ap_liquidation, cas_paybill, cas_recbill]</p>
     * @param billIds          单据Id
     * @return targetResultMap 下游单据map
     */
    private Map<String, HashSet<Long>> getTargetResultMap(List<Long> billIds) {
        // Re-queries each allowed downstream type with its status filter, so only targets in the
        // required status survive; types with no surviving rows are left out, and the map is empty
        // when nothing qualifies.
        Map<String, HashSet<Long>> targetResultMap = BOTPHelper.findTargetBills(getEntityName(), billIds.toArray(new Long[0]));
        Map<String, HashSet<Long>> resultMap =new HashMap<>(16);
        List<String> entityList = Arrays.asList("ar_finarbill", "ap_finapbill", "ap_liquidation", "cas_paybill", "cas_recbill");
        for(Entry<String, HashSet<Long>> entry:targetResultMap.entrySet()) {
           String entityName = entry.getKey();
           if(!entityList.contains(entityName)) {
               continue;
           }
           DynamicObjectCollection collection = QueryServiceHelper.query(entityName, "id", getQFilterByEntityName(entityName, entry.getValue()).toArray());
           if(EmptyUtils.isEmpty(collection)) {
               continue;
           }
           resultMap.put(entityName, new HashSet<>(collection.stream().map(entity -> entity.getLong("id")).collect(Collectors.toList())));
        }
        return resultMap;
    }

    /** 
     * <p>根据不同单据类型查询不同条件</p>
     * @param entityName 单据类型
     * @param billIds    单据Ids
     * @return QFilter
     */
    private QFilter getQFilterByEntityName(String entityName, Set<Long> billIds) {
        QFilter common = new QFilter("id", "in", billIds);
        // The three ap/ar bill types share one status value and the two cas types another; any
        // other entity name would get only the id condition, but getTargetResultMap passes only
        // the five listed types.
        if("ar_finarbill".equals(entityName) || "ap_finapbill".equals(entityName) || "ap_liquidation".equals(entityName)) {
            common.and(new QFilter("billstatus", "=", "C"));
        }
        if("cas_paybill".equals(entityName)) {
            common.and(new QFilter("billstatus", "=", "D"));
        }
        if("cas_recbill".equals(entityName)) {
            common.and(new QFilter("billstatus", "=", "D"));
        }
        return common;
    }

}
