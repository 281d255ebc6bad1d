/*
 * Settles each main row against every assistant row that still has an unsettled amount and passes
 * the scheme's matcher, in assistant list order, using the parent's greedy buildSettleRecord.
 * Because that method lowers unsettled amounts in place, earlier main rows take from the assistant
 * amounts first. For automatic settlement where isOnlyByCoreBill or isOnlyByConBill is true, a map
 * from supplier or customer id to master id is stored on the scheme before the matcher is
 * obtained.
 */
package kd.fi.arapcommon.service.settle.settlerecord;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.settle.MatchManager;
import kd.fi.arapcommon.service.settle.match.service.ISettleMatcher;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * 普通核销--单本位币
 * 保证单币种下能生成正确的核销记录
 *
 */
public class OrdinalSettleRecordBuilder extends AbstractSettleRecordBuilder {

    @Override
    protected List<SettleRecordVO> doBuild(List<BillSettleVO> mainList, List<BillSettleVO> asstList) {
        // The master id map is built only when settleType is "auto" and one of the two scheme
        // flags is set; otherwise the scheme is left as it is.
        if("auto".equals(settleType)) {
            if (this.scheme.isOnlyByCoreBill() || this.scheme.isOnlyByConBill()) {
                // 字段 asstactid 对应的 masterid
                Map<Long, Long> asstactIdToMasterIdMap = buildMapForAsstactIdToMasterId(mainList, asstList);
                this.scheme.setAsstactIdToMasterIdMap(asstactIdToMasterIdMap);
            }
        }
        List<SettleRecordVO> resultList = new ArrayList<>(64);
        ISettleMatcher matcher = MatchManager.getMatcher(scheme);
        List<BillSettleVO> matchAsstList = new ArrayList<>(asstList.size());
        for (BillSettleVO main : mainList) {
            // The candidate list is reused and cleared for each main row; buildSettleRecord only
            // iterates it and does not keep a reference to it.
            matchAsstList.clear();
            for (BillSettleVO asst : asstList) {
                if (asst.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) != 0 && matcher.match(main, asst)) {
                    matchAsstList.add(asst);
                }
            }
            if (matchAsstList.size() > 0) {
                SettleRecordVO result = super.buildSettleRecord(main, matchAsstList);
                resultList.add(result);
            }
        }
        return resultList;
    }

    private Map<Long, Long> buildMapForAsstactIdToMasterId(List<BillSettleVO> mainList, List<BillSettleVO> asstList) {
        Map<Long, Long> asstactIdToMasterIdMap = new HashMap<>(16);

        Set<Long> supplierIdSet = new HashSet<>(64);
        Set<Long> customerIdSet = new HashSet<>(64);
        // Ids are taken from both lists and split by assistant type; rows of any other type get no
        // map entry.
        for (BillSettleVO main : mainList) {
            if ("bd_supplier".equals(main.getAsstActType())) {
                supplierIdSet.add(main.getAsstActId());
            }
            if ("bd_customer".equals(main.getAsstActType())) {
                customerIdSet.add(main.getAsstActId());
            }
        }
        for (BillSettleVO asst : asstList) {
            if ("bd_supplier".equals(asst.getAsstActType())) {
                supplierIdSet.add(asst.getAsstActId());
            }
            if ("bd_customer".equals(asst.getAsstActType())) {
                customerIdSet.add(asst.getAsstActId());
            }
        }
        String selectField = "id,masterid";
        // Each table is queried only when it has ids, selecting id and masterid for the collected
        // ids. Both results go into one map, so a customer id equal to a supplier id would
        // overwrite the supplier's master id.
        if(supplierIdSet.size() > 0) {
            DynamicObjectCollection supplierCollection = QueryServiceHelper.query("bd_supplier", selectField, new QFilter[] { new QFilter("id", "in", supplierIdSet) });
            asstactIdToMasterIdMap.putAll(supplierCollection.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("masterid"))));
        }
        if(customerIdSet.size() > 0) {
            DynamicObjectCollection customerCollection = QueryServiceHelper.query("bd_customer", selectField, new QFilter[] { new QFilter("id", "in", customerIdSet) });
            asstactIdToMasterIdMap.putAll(customerCollection.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("masterid"))));
        }
        return asstactIdToMasterIdMap;
    }

}
