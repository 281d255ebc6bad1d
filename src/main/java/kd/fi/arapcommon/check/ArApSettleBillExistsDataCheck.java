/*
 * Batch check of settlement records: each must not be written off, and its main bill and every
 * counterpart bill on its entry rows must still exist. dataCheck first groups all main and entry
 * bill ids by entity type. It queries each type once for ids and pools the found ids into one set.
 * It then checks each record in order and adds one result per record. setQFilter replaces the
 * default filter with the settlement-specific conversion unless the filter is empty.
 */
package kd.fi.arapcommon.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.fi.arapcommon.util.DataCheckUtils;
import kd.fi.arapcommon.util.EmptyUtils;

//结算记录的主方、辅方单据存在性检查
public class ArApSettleBillExistsDataCheck extends AbstractDataCheck {
    @Override
    public String getEntityName() {
        return null;
    }

    @Override
    public List<String> listSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("billno");
        selector.add("hadwrittenoff");//已红冲
        selector.add("mainbillid");//主方单据id
        selector.add("billentity");//主方单据类型
        // Entry fields are selected so that each record's rows arrive with their bill ids, entity
        // types and sequence numbers.
        selector.add("entry.id");//结算记录
        selector.add("entry.seq");//分录序号
        selector.add("entry.billid");//辅方单据id
        selector.add("entry.e_billentity");//辅方单据类型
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
    public void setQFilter(QFilter filter){
        if(EmptyUtils.isEmpty(filter)){
            return ;
        }
        this.defaultFilter = DataCheckUtils.generateNewSettleQFilter(filter);
    }

    @Override
    public DataCheckResult dataCheck(DynamicObject bill) {
        return null;
    }

    @Override
    public List<DataCheckResult> dataCheck(List<DynamicObject> billList) {
        Map<String, Set<Long>> billNameToIdsMap = getBillNameToIdsMap(billList);
        Set<Long> existBillIds = listExistBillIds(billNameToIdsMap);
        List<DataCheckResult> results = new ArrayList<>(16);
        for(DynamicObject bill : billList){
            boolean writeOff = bill.getBoolean("hadwrittenoff");
            // A written-off record fails at once, before any existence check.
            if(writeOff){
                results.add(new DataCheckResult(ResManager.loadKDString("结算记录已被红冲。","ArApSettleBillExistsDataCheck_0","fi-arapcommon",new Object[]{})));
                continue;
            }

            long mainBillId = bill.getLong("mainbillid");
            // The found ids from all entity types sit in one set, so the lookup ignores which type
            // an id came from.
            if(!existBillIds.contains(mainBillId)){
                results.add(new DataCheckResult(ResManager.loadKDString("结算记录主方单据未找到。","ArApSettleBillExistsDataCheck_1","fi-arapcommon",new Object[]{})));
                continue;
            }

            // Only the first missing counterpart row is reported; 0 means every row's bill was
            // found.
            int errorSeq = getErrorSeq(bill.getDynamicObjectCollection("entry"), existBillIds);
            if(errorSeq == 0){
                results.add(new DataCheckResult());
            }else{
                // The row's sequence number fills the %s placeholder, so a missing bill on row 3
                // is reported as row 3.
                results.add(new DataCheckResult(String.format(ResManager.loadKDString("辅方单据第%s行单据未找到。","ArApSettleBillExistsDataCheck_2","fi-arapcommon",new Object[]{}), errorSeq)));
            }
        }
        return results;
    }

    private int getErrorSeq(DynamicObjectCollection rowCollection, Set<Long> existBillIds) {
        for(DynamicObject row : rowCollection){
            long rowBillId = row.getLong("billid");
            if(!existBillIds.contains(rowBillId)){
                // Stops at the first row whose bill id was not found and returns that row's seq.
                return row.getInt("seq");
            }
        }
        return 0;
    }

    private Set<Long> listExistBillIds(Map<String, Set<Long>> billNameToIdsMap) {
        List<DynamicObject> billCollection = new ArrayList<>(16);

        for(Map.Entry<String, Set<Long>> entry : billNameToIdsMap.entrySet()){
            // Runs one query per entity type, using the type name as the entity and fetching only
            // ids.
            DynamicObjectCollection billList = QueryServiceHelper.query(entry.getKey(), "id",
               new QFilter[]{new QFilter("id", "in", entry.getValue())});
            billCollection.addAll(billList);
        }
        return billCollection.stream().map(entity -> entity.getLong("id")).collect(Collectors.toSet());
    }

    private Map<String, Set<Long>> getBillNameToIdsMap(List<DynamicObject> billList) {
        Map<String, Set<Long>> result = new HashMap<>(16);
        for(DynamicObject bill : billList){
            // Main bill ids and entry bill ids land in the same map, so a type that appears on
            // both sides is queried once.
            Set<Long> ids = result.getOrDefault(bill.getString("billentity"), new HashSet<>(16));
            ids.add(bill.getLong("mainbillid"));
            result.put(bill.getString("billentity"), ids);
            // The entry rows of the same record are merged into the shared map right after its
            // main bill.
            setEntryBillNameToIdsMap(bill.getDynamicObjectCollection("entry"), result);
        }
        return result;
    }

    private void setEntryBillNameToIdsMap(DynamicObjectCollection entryCollection, Map<String, Set<Long>> map) {
        for(DynamicObject row : entryCollection){
            // getOrDefault followed by put creates a set for a new type and reuses the existing
            // set for a known one.
            Set<Long> ids = map.getOrDefault(row.getString("e_billentity"), new HashSet<>(16));
            ids.add(row.getLong("billid"));
            map.put(row.getString("e_billentity"), ids);
        }
    }
}
