/*
 * Settles each main row only against assistant rows linked to its entry id. Assistant rows are
 * grouped by source entry id, taken from the relation map built by loadEntryRelationMapping when
 * it has an entry and otherwise from the row's own source entry id. Each main row then collects
 * the rows in its group that still have an unsettled amount and pass the scheme's matcher, and
 * buildSettleRecord settles them greedily.
 */
package kd.fi.arapcommon.service.settle.settlerecord;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.service.settle.MatchManager;
import kd.fi.arapcommon.service.settle.match.service.ISettleMatcher;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * 分录关联核销
 *
 */
public class EntryRelationSettleRecordBuilder extends AbstractSettleRecordBuilder {

    @Override
    protected List<SettleRecordVO> doBuild(List<BillSettleVO> mainList, List<BillSettleVO> asstList) {
        // Both lists must be non-empty, since the main and assistant bill entities are read from
        // their first rows.
        String mainBillEntity = mainList.get(0).getBillEntity();
        // 匹配分录与被匹配分录关联关系
        Map<Long, Long> botpMap = loadEntryRelationMapping(mainBillEntity, asstList);
        // The map is stored on the scheme before the matcher is obtained from that scheme below.
        scheme.setBotpMap(botpMap);

        Map<Long, List<BillSettleVO>> asstSettleVOMap = new HashMap<>(asstList.size());

        for (BillSettleVO asstVO : asstList) {
            long sourceEntryId = asstVO.getEntrySouBillId();
            Long botpSourceEntryId = botpMap.get(asstVO.getEntryId());
            if (botpSourceEntryId != null) {
                sourceEntryId = botpSourceEntryId;
            }
            List<BillSettleVO> asstBillList = asstSettleVOMap.get(sourceEntryId);
            if (asstBillList == null){
                asstBillList = new ArrayList<>(1);
                asstBillList.add(asstVO);
                asstSettleVOMap.put(sourceEntryId,asstBillList);
            }else{
                asstBillList.add(asstVO);
            }
        }
        List<SettleRecordVO> resultList = new ArrayList<>(64);
        ISettleMatcher matcher = MatchManager.getMatcher(this.scheme);
        List<BillSettleVO> matchAsstList = new ArrayList<>(asstList.size());
        for (BillSettleVO main : mainList) {
            matchAsstList.clear();
            long mainEntryId = main.getEntryId();
            List<BillSettleVO> asstBillList = asstSettleVOMap.get(mainEntryId);
            if(asstBillList != null){
                for(BillSettleVO asst : asstBillList){
                    // buildSettleRecord lowers unsettled amounts in place, so a row used up by an
                    // earlier main row fails this zero check for later ones.
                    if (asst.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) != 0 && matcher.match(main, asst)) {
                        matchAsstList.add(asst);
                    }
                }
            }
            if (matchAsstList.size() > 0) {
                SettleRecordVO result = super.buildSettleRecord(main, matchAsstList);
                resultList.add(result);
            }
        }
        return resultList;
    }

    /**
     * 获取关联单据分录ID
     *
     * @param mainBillEntity
     * @param asstList
     * @return key:匹配单分录ID,value:源单分录ID
     */
    private Map<Long, Long> loadEntryRelationMapping(String mainBillEntity, List<BillSettleVO> asstList) {
        // All assistant rows are taken to share the first row's bill and entry entity; ids are
        // gathered into sets so duplicates are sent only once.
        String asstBill = asstList.get(0).getBillEntity();
        String entryType = asstList.get(0).getEntryEntity();
        Set<Long> asstIds = new HashSet<>(asstList.size());
        Set<Long> asstEntryIds = new HashSet<>(asstList.size());
        for (BillSettleVO asst : asstList) {
            asstIds.add(asst.getId());
            asstEntryIds.add(asst.getEntryId());
        }
        return BOTPHelper.loadSourceRowIdsMap(asstBill, entryType, asstIds.toArray(new Long[0]), asstEntryIds.toArray(new Long[0]), mainBillEntity);
    }
}
