/*
 * Batch check that each bill has exactly one journal record pointing to it. dataCheck collects the
 * bill ids and queries the AR or AP journal table, chosen by isAr. It selects rows whose source
 * bill id is among those ids and whose source type equals getEntityName(). It then counts rows per
 * bill id and turns each count into one result, in input order.
 */
package kd.fi.arapcommon.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;

//流水唯一性检查，子类可重写isAr区分ap、ar
public class ArApJournalUniqueDataCheck extends AbstractDataCheck {

    protected boolean isAr(){
        return false;
    }

    @Override
    public String getEntityName() {
        return null;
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
        return null;
    }

    @Override
    public boolean isBatch() {
        return true;
    }

    @Override
    public DataCheckResult dataCheck(DynamicObject bill) {
        return null;
    }

    @Override
    public List<DataCheckResult> dataCheck(List<DynamicObject> billList) {
        Set<Long> billIds = billList.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());
        // Only sourcebillid is fetched, because the check needs nothing beyond the number of
        // journals per bill.
        DynamicObjectCollection journalCollection = QueryServiceHelper.query(isAr() ? "ar_journal" : "ap_journal", "sourcebillid",
                new QFilter[]{new QFilter("sourcebillid", "in", billIds), new QFilter("sourcebilltype", "=",getEntityName())});
        Map<Long, Integer> billIdFrequencyMap = getBillIdFrequencyMap(journalCollection);
        List<DataCheckResult> results = new ArrayList<>(16);
        for(DynamicObject bill : billList){
            long billId = bill.getLong("id");
            // No journal row gives "not found", and two or more give "not unique". For example,
            // three journals referencing one bill give a count of 3 and fail.
            if(billIdFrequencyMap.getOrDefault(billId, 0).compareTo(0) == 0){
                results.add(new DataCheckResult(ResManager.loadKDString("未找到流水记录。","ArApJournalUniqueDataCheck_0","fi-arapcommon",new Object[]{})));
            }else if(billIdFrequencyMap.getOrDefault(billId, 0).compareTo(1)>0){
                results.add(new DataCheckResult(ResManager.loadKDString("流水记录不唯一。","ArApJournalUniqueDataCheck_1","fi-arapcommon",new Object[]{})));
            }else{
                // Exactly one journal row yields an empty result.
                results.add(new DataCheckResult());
            }
        }
        return results;
    }

    private Map<Long, Integer> getBillIdFrequencyMap(DynamicObjectCollection journalCollection) {
        Map<Long, Integer> result = new HashMap<>(16);
        for(DynamicObject journal : journalCollection){
            long billId = journal.getLong("sourcebillid");
            Integer frequency = result.getOrDefault(billId, 0);
            // Each row adds one to the count for its source bill id, starting from 0.
            result.put(billId, ++frequency);
        }
        return result;
    }

}
