/*
 * Builds settle records for RPA ordinary settlement by pairing each main bill entry with the
 * assistant entries that have a non-zero unsettled amount and that the scheme's matcher accepts.
 * When RPASchemeServiceHelper.isAfterMatch() is true, the candidates are first narrowed by
 * dimension strings. These strings are built from the match fields of the inherited scheme: main
 * entries map to their dimensions, and dimensions map back to assistant entry ids. Only assistant
 * entries that share at least one dimension with the main entry are then passed to the matcher.
 * Otherwise every assistant entry is tried against every main entry. Each main entry with at least
 * one accepted assistant yields one record through buildSettleRecord.
 */
package kd.fi.arapcommon.service.settle.settlerecord;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.arapcommon.service.DimensionJoiner;
import kd.fi.arapcommon.service.DimensionValueResolver;
import kd.fi.arapcommon.service.rpascheme.RPASchemeServiceHelper;
import kd.fi.arapcommon.service.settle.MatchManager;
import kd.fi.arapcommon.service.settle.match.service.ISettleMatcher;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * RPA普通结算的结算记录构造器
 */
public class RPAOrdinalSettleRecordBuilder extends AbstractSettleRecordBuilder {

    /**
     * Returns one settle record per main entry that found matches, in the order of mainList; main
     * entries with no match produce nothing, so empty inputs give an empty list.
     */
    @Override
    protected List<SettleRecordVO> doBuild(List<BillSettleVO> mainList, List<BillSettleVO> asstList) {
        List<SettleRecordVO> resultList = new ArrayList<>(64);
        ISettleMatcher matcher = MatchManager.getMatcher(scheme);
        // The flag chooses between the dimension-indexed path and the plain nested loop; both
        // apply the same zero-amount filter and matcher.match, so the indexed path can only remove
        // candidates.
        boolean isAfterMatch = RPASchemeServiceHelper.isAfterMatch();
        logger.info("RPAOrdinalSettleRecordBuilder.doBuild isAfterMatch:" + isAfterMatch);
        if (isAfterMatch) {
            
            logger.info("RPAOrdinalSettleRecordBuilder.doBuild loadMainEntryIdToDimensionMap start");
            // Both indexes are built once, before the loop, from the scheme's field value maps, so
            // their cost does not grow with the number of main entries.
            Map<Long, List<String>> mainEntryIdToDimension = loadMainEntryIdToDimensionMap();
            logger.info("RPAOrdinalSettleRecordBuilder.doBuild loadMainEntryIdToDimensionMap end");
            
            logger.info("RPAOrdinalSettleRecordBuilder.doBuild loadAsstDimensionToEntryIds start");
            Map<String, List<Long>> asstDimensionToEntryIds = loadAsstDimensionToEntryIds();
            logger.info("RPAOrdinalSettleRecordBuilder.doBuild loadAsstDimensionToEntryIds end");

            // One list is reused for every main entry and cleared at the top of each pass.
            List<BillSettleVO> matchAsstList = new ArrayList<>(asstList.size());
            List<Long> asstEntryIdsByMainDimension;
            Set<Long> asstEntryIds;

            for (BillSettleVO main : mainList) {
                matchAsstList.clear();
                long mainEntryId = main.getEntryId();
                List<String> mainDimensions = mainEntryIdToDimension.get(mainEntryId);
                // A set is used because one assistant entry can be reached through several of the
                // main entry's dimensions and must be counted once.
                asstEntryIds = new HashSet<>(8);
                // The main entry's id must be a key of the main dimension map, since the list read
                // above is iterated without a null check.
                for (String mainDimension : mainDimensions) {
                    asstEntryIdsByMainDimension = asstDimensionToEntryIds.get(mainDimension);
                    if (asstEntryIdsByMainDimension != null && asstEntryIdsByMainDimension.size() > 0) {
                        asstEntryIds.addAll(asstEntryIdsByMainDimension);
                    }
                }
                // The id test comes first in the condition, so the zero-amount check and the
                // matcher run only for entries that share a dimension.
                for (BillSettleVO asst : asstList) {
                    long asstEntryId = asst.getEntryId();
                    // 预筛选掉未结算金额为0的业务单据
                    if (asstEntryIds.contains(asstEntryId) && asst.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) != 0 && matcher.match(main, asst)) {
                        matchAsstList.add(asst);
                    }
                }
                // If no assistant entry passed the filters, no record is built for this main
                // entry.
                if (matchAsstList.size() > 0) {
                    SettleRecordVO result = super.buildSettleRecord(main, matchAsstList);
                    resultList.add(result);
                }
            }
        } else {
            // Without after-match, every assistant entry with a non-zero unsettled amount is
            // offered to the matcher for each main entry.
            List<BillSettleVO> matchAsstList = new ArrayList<>(asstList.size());
            for (BillSettleVO main : mainList) {
                matchAsstList.clear();
                for (BillSettleVO asst : asstList) {
                    // 预筛选掉未结算金额为0的业务单据
                    if (asst.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) != 0 && matcher.match(main, asst)) {
                        matchAsstList.add(asst);
                    }
                }
                if (matchAsstList.size() > 0) {
                    SettleRecordVO result = super.buildSettleRecord(main, matchAsstList);
                    resultList.add(result);
                }
            }
        }

        return resultList;
    }

    /**
     * 加载主单分录维度Map
     *
     * @return key:主单分录Id value:维度值
     */
    private Map<Long, List<String>> loadMainEntryIdToDimensionMap() {
        // Reads each main entry's field values and, for every match field row, resolves the value
        // of its "mainfield" through that row's match relation and split sign.
        List<Map<String, Object>> matchFieldMap = scheme.getMatchFieldMap();
        Map<Long, Map<String, Object>> mainFieldValueMap = scheme.getMainFieldValueMap();
        Map<Long, List<String>> mainEntryIdToDimension = new HashMap<>(mainFieldValueMap.size());
        for (Map.Entry<Long, Map<String, Object>> mainFieldValue : mainFieldValueMap.entrySet()) {
            Long entryId = mainFieldValue.getKey();
            Map<String, Object> fieldToValue = mainFieldValue.getValue();
            DimensionJoiner dimensionJoiner = new DimensionJoiner();
            for (Map<String, Object> matchEntry : matchFieldMap) {
                String mainField = (String) matchEntry.get("mainfield");
                String matchRelation = (String) matchEntry.get("matchrelation");
                String splitSign = (String) matchEntry.get("splitsign");

                // Fields with a null value, and values that resolve to an empty array, add no
                // dimension to the joiner.
                Object value = fieldToValue.get(mainField);
                if (value != null) {
                    DimensionValueResolver.Params params = new DimensionValueResolver.Params(matchRelation, splitSign);
                    String[] dimensionValues = DimensionValueResolver.loadValues(params, value);
                    if (dimensionValues.length > 0) {
                        dimensionJoiner.addDimensionValue(dimensionValues);
                    }
                }
            }
            // Every entry in the main field value map gets a key here, even when none of its
            // fields added a dimension.
            mainEntryIdToDimension.put(entryId, dimensionJoiner.join());
        }
        return mainEntryIdToDimension;
    }

    /**
     * 加载辅单分录维度Map
     *
     * @return key:维度值 value:该维度的辅单分录Id
     */
    private Map<String, List<Long>> loadAsstDimensionToEntryIds() {
        // Builds the reverse index over assistant entries, using each match row's "asstfield" with
        // the same relation and split sign as the main side, so the dimension strings can match.
        Map<String, List<Long>> dimensionToAsstEntryIds = new HashMap<>(8);
        List<Map<String, Object>> matchFieldMap = scheme.getMatchFieldMap();
        Map<Long, Map<String, Object>> asstFieldValueMap = scheme.getAsstFieldValueMap();
        for (Map.Entry<Long, Map<String, Object>> mainFieldValue : asstFieldValueMap.entrySet()) {
            Long entryId = mainFieldValue.getKey();
            Map<String, Object> fieldToValue = mainFieldValue.getValue();
            DimensionJoiner dimensionJoiner = new DimensionJoiner();
            for (Map<String, Object> matchEntry : matchFieldMap) {
                String asstField = (String) matchEntry.get("asstfield");
                String matchRelation = (String) matchEntry.get("matchrelation");
                String splitSign = (String) matchEntry.get("splitsign");

                Object value = fieldToValue.get(asstField);
                if (value != null) {
                    DimensionValueResolver.Params params = new DimensionValueResolver.Params(matchRelation, splitSign);
                    String[] dimensionValues = DimensionValueResolver.loadValues(params, value);
                    if (dimensionValues.length > 0) {
                        dimensionJoiner.addDimensionValue(dimensionValues);
                    }
                }
            }
            List<String> dimensions = dimensionJoiner.join();
            // Each dimension string points to every assistant entry id that produced it; for
            // example, if entries 7 and 9 both yield dimension "X", the map holds X -> [7, 9].
            for (String dimension : dimensions) {
                List<Long> entryIds = dimensionToAsstEntryIds.get(dimension);
                if (entryIds != null) {
                    entryIds.add(entryId);
                } else {
                    List<Long> aEntryIds = new ArrayList<>(1);
                    aEntryIds.add(entryId);
                    dimensionToAsstEntryIds.put(dimension, aEntryIds);
                }
            }
        }
        return dimensionToAsstEntryIds;
    }
}
