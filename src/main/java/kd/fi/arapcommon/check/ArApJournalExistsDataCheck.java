/*
 * Batch check over journal records that point to a source bill: it confirms that each referenced
 * bill exists and has an accepted status. dataCheck groups the source bill ids by source entity
 * type and queries each type once for id and billstatus. It then gives one result per journal, in
 * input order. setQFilter rewrites the filter for journals, and the extended filter keeps only
 * records with a positive source bill id.
 */
package kd.fi.arapcommon.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;
import kd.fi.arapcommon.util.DataCheckUtils;
import kd.fi.arapcommon.util.EmptyUtils;

//有源单的流水记录：检查源单是否存在且状态为已审核或审核中
public class ArApJournalExistsDataCheck extends AbstractDataCheck {

    @Override
    public String getEntityName() {
        return null;
    }

    @Override
    public List<String> listSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("billno");
        selector.add("sourcebilltype");//来源单据类型
        selector.add("sourcebillid");//来源单据
        return selector;
    }

    @Override
    public QFilter getExtendQFilter() {
        return new QFilter("sourcebillid", ">", 0);
    }

    @Override
    public void setQFilter(QFilter filter) {
        if(EmptyUtils.isEmpty(filter)){
            return ;
        }
        // An empty filter leaves the current default filter in place; otherwise the
        // journal-specific conversion replaces it.
        this.defaultFilter = DataCheckUtils.generateNewJournalQFilter(filter);
    }

    @Override
    public boolean isBatch() {
        return true;
    }

    @Override
    public DataCheckResult dataCheck(DynamicObject bill) {
        // Returns null; isBatch reports true, and the list overload does the work.
        return null;
    }

    @Override
    public List<DataCheckResult> dataCheck(List<DynamicObject> billList) {
        List<DataCheckResult> results = new ArrayList<>(16);
        Map<Long, String> existSourceBillIdMap = listExistSourceBillId(billList);
        for(DynamicObject bill : billList){
            long sourceBillId = bill.getLong("sourcebillid");
            // A missing id gives the not-found message. This includes an id whose source type was
            // blank and so was never queried.
            if(!existSourceBillIdMap.containsKey(sourceBillId)){
                results.add(new DataCheckResult(ResManager.loadKDString("未找到单据信息。","ArApJournalExistsDataCheck_0","fi-arapcommon",new Object[]{})));
            }else if(!"D".equals(existSourceBillIdMap.get(sourceBillId)) && !"C".equals(existSourceBillIdMap.get(sourceBillId))){
                // Reached when the bill exists but its status is neither "D" nor "C".
                results.add(new DataCheckResult(ResManager.loadKDString("单据状态不正确。","ArApJournalExistsDataCheck_1","fi-arapcommon",new Object[]{})));
            }else{
                // An empty result marks a journal whose source bill exists with status "D" or "C".
                results.add(new DataCheckResult());
            }
        }
        return results;
    }

    private Map<Long, String> listExistSourceBillId(List<DynamicObject> billList) {
        Map<String, Set<Long>> billEntityNameToBillIdsMap = getBillEntityNameToBillIdsMap(billList);
        Map<Long, String> result = new HashMap<>(16);
        for(Map.Entry<String, Set<Long>> entry : billEntityNameToBillIdsMap.entrySet()){
            // Records with a blank source type cannot be queried, so their ids are dropped here.
            if(EmptyUtils.isEmpty(entry.getKey())){
                continue;
            }
            QFilter filter = new QFilter("id", "in", entry.getValue());
            DynamicObjectCollection bills = QueryServiceHelper.query(entry.getKey(), "id, billstatus", filter.toArray());
            // Results from all entity types share one map keyed by id alone, so a later type's
            // status overwrites an earlier one with the same id.
            bills.forEach(bill -> result.put(bill.getLong("id"), bill.getString("billstatus")));
        }
        return result;
    }

    private Map<String, Set<Long>> getBillEntityNameToBillIdsMap(List<DynamicObject> billList) {
        Map<String, Set<Long>> result = new HashMap<>(16);
        for(DynamicObject bill : billList){
            String billEntity = bill.getString("sourcebilltype");
            // Ids are collected in a set, so several journals pointing to one bill cause a single
            // lookup.
            Set<Long> values = result.getOrDefault(billEntity, new HashSet<>(16));
            values.add(bill.getLong("sourcebillid"));
            result.put(billEntity, values);
        }
        return result;
    }
}
