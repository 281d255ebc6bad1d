/*
 * Pairs financial-bill entries with business-bill entries by following BOTP source links instead
 * of comparing match fields. busAssignWoff stores links supplied by the caller in busWoffParam and
 * then runs busWoff. getSrcBusQFilter loads nearest-source links when none are stored, caches them
 * in busWoffParam and narrows the business query to the linked bills and entries. match reads that
 * cached map, looks up each financial entry's linked business row and hands the pair to
 * dealWoffRecord; it returns an empty list when no map has been stored.
 */
package kd.fi.arapcommon.service.buswoff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * 基于botp的核销抽象类，不使用匹配字段
 */
public abstract class AbstractBusBotpWoff extends AbstractBusWoffService {

    @Override
    protected void initBusWoffParam(Set<Long> billIds) {
        // Initializes only when no parameter exists yet, passing no link map, so a parameter
        // already built by busAssignWoff together with its links is kept as it is.
        if (busWoffParam == null) {
            initBusWoffParam(billIds, null);
        }
    }

    @Override
    public BusWoffResult busAssignWoff(final Set<Long> finIds, Map<Long, BFRowId> sourceBusBFRowMap) {
        initBusWoffParam(finIds, sourceBusBFRowMap);
        return busWoff(finIds);
    }

    @Override
    protected QFilter getSrcBusQFilter(DataSet finDataSet) {
        Map<Long, Long> finEntryIdToBillId = new HashMap<>(64);
        // Walks a copy so finDataSet itself stays unconsumed for the caller; only the key set of
        // financial entry ids is used below.
        finDataSet.copy().forEach(row -> finEntryIdToBillId.put(row.getLong(finModel.ENTRY_PK), row.getLong("id")));
        Map<Long, BFRowId> sourceBusBFRowMap = busWoffParam.getSourceBusBFRowMap();
        if (ObjectUtils.isEmpty(sourceBusBFRowMap)) {
            sourceBusBFRowMap = BOTPHelper.loadNearSrcBFRowIdMap(busWoffParam.getFinEntity(),
                    finModel.ENTRY, busWoffParam.getBillIds().toArray(new Long[0]), finEntryIdToBillId.keySet().toArray(new Long[0]),
                    busWoffParam.getBusEntity());
            busWoffParam.setSourceBusBFRowMap(sourceBusBFRowMap);
        }
        // Still empty after loading means no financial entry traces back to a business entry, so
        // null is returned instead of a filter.
        if (ObjectUtils.isEmpty(sourceBusBFRowMap)) {
            return null;
        }

        // 缩小业务单据过滤条件范围
        Set<Long> srcBusIds = new HashSet<>(8);
        Set<Long> srcBusEntryIds = new HashSet<>(sourceBusBFRowMap.size());
        for (Map.Entry<Long, BFRowId> bfRowIdEntry : sourceBusBFRowMap.entrySet()) {
            BFRowId bfRowId = bfRowIdEntry.getValue();
            srcBusIds.add(bfRowId.getBillId());
            srcBusEntryIds.add(bfRowId.getEntryId());
        }
        // Example: links fe1 to (bill 10, entry 101) and fe2 to (bill 10, entry 102) add the
        // conditions id in {10} and entry in {101, 102} to the base filter.
        return super.getSrcBusQFilter(finDataSet)
                .and("id", "in", srcBusIds)
                .and(busModel.ENTRY_PK, "in", srcBusEntryIds);
    }

    /**
     * 借助botp查找匹配记录，不使用匹配字段
     */
    @Override
    protected List<BusWoffRecordVO> match(DataSet finDataSet, List<String> finMatchFields, DataSet busDataSet, List<String> busMatchFields) {
        List<BusWoffRecordVO> woffRecordListVO = new ArrayList<>(8);

        Map<Long, BFRowId> sourceBusBFRowMap = busWoffParam.getSourceBusBFRowMap();
        if (ObjectUtils.isEmpty(sourceBusBFRowMap)) {
            return woffRecordListVO;
        }

        // Indexes business rows by entry id for direct lookup; if two rows share an entry id, the
        // later one wins.
        Map<Long, Row> busRowMap = new HashMap<>(8);
        for (Row row : busDataSet) {
            busRowMap.put(row.getLong(busModel.ENTRY_PK), row);
        }

        // Both maps are created once and handed to every dealWoffRecord call below, so whatever it
        // records in them carries over from one pair to the next.
        final Map<Long, BusWoffRecordVO> finEnableInvoiceListVO = new HashMap<>(2);
        final Map<Long, BusWoffRecordVO> busEnableWoffRecordListVO = new HashMap<>(2);
        Long srcBusEntryId;
        BFRowId bfRowId;
        for (Row finRow : finDataSet) {
            bfRowId = sourceBusBFRowMap.get(finRow.getLong(finModel.ENTRY_PK));
            if (bfRowId == null) {
                continue;
            }

            srcBusEntryId = bfRowId.getEntryId();
            if (ObjectUtils.isEmpty(srcBusEntryId)) {
                continue;
            }

            // The linked entry may be absent from busDataSet, in which case busRowMap yields null
            // and that null is passed on.
            BusWoffRecordVO woffRecordVO = dealWoffRecord(finEnableInvoiceListVO, finRow, busEnableWoffRecordListVO, busRowMap.get(srcBusEntryId));
            if (woffRecordVO != null) {
                woffRecordListVO.add(woffRecordVO);
            }
        }

        return woffRecordListVO;
    }
}
