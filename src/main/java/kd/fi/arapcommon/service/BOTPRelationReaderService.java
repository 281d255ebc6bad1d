/*
 * Finds the bills or entries linked to given rows through BOTP link records, either upstream
 * (sources) or downstream (targets). The two "near" methods walk the links one level per round.
 * Each round groups the pending rows by entity and entry, asks BFTrackerServiceHelper for their
 * direct links, records rows that land on the assigned entity and carries the rest into the next
 * round, up to a round limit that can be set in config. The two "all" methods instead load whole
 * link-node trees in one call and flatten them recursively into id lists per entity name, with a
 * depth cap. All four use one QueryUtil instance to turn table ids into entity names.
 */
package kd.fi.arapcommon.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.arapcommon.util.QueryUtil;
import kd.fi.arapcommon.util.StdConfig;

/**
 * @description :BOTP通用单据关系获取类
 */
public class BOTPRelationReaderService {
    private static final Log logger = LogFactory.getLog(BOTPRelationReaderService.class);

    /**
     * 逐级查找的合理查询次数，防止查找陷入死循环
     */
    private static int MAX_QUERY_TIMES = 50;
    /**
     * Turns main-table and entry-table ids back into the entity names and entry keys that the
     * tracker helper expects.
     */
    private final QueryUtil queryUtil = new QueryUtil();

    //递归查询最大限制
    private static final int MAX_RECURSION_TIMES = 100;

    /**
     * Each construction rereads botpGraduallyQueryTimes. A non-empty value replaces the static
     * round limit, so it applies to every instance from then on. A value that is not an integer
     * makes Integer.parseInt throw NumberFormatException.
     */
    public BOTPRelationReaderService(){
        String maxQueryTimes = StdConfig.get("botpGraduallyQueryTimes");
        if(!ObjectUtils.isEmpty(maxQueryTimes)){
            MAX_QUERY_TIMES = Integer.parseInt(maxQueryTimes);
        }
    }


    /**
     * 描述:查询匹配实体的最近来源单据id
     *
     * @param entityNumber    目标实体编码
     * @param entryKey        目标实体的分录key
     * @param billIds         目标实体单据ID
     * @param entryIds        目标实体分录ID
     * @param assignEntityName 需要获取实体单据
     * @param isRow 是否查询到分录层级
     * @return Map<目标实体的单据ID / 目标实体分录ID, List < 来源单ID/来源分录ID>>
     */
    public Map<Long, List<Long>> loadNearSourceIds(String entityNumber, String entryKey,
                                                   Long[] billIds, Long[] entryIds,
                                                   String assignEntityName,boolean isRow) {
        // Start time for the cost log at the end. The early return below leaves before that log
        // line.
        long begin = System.currentTimeMillis();
        Map<Long, List<Long>> relationMap = new HashMap<>(64);
        //判定是否继续往下查询关系
        Map<Long, BFRowId> needAgainQueryMap = new HashMap<>(64);
        OperateOption option = OperateOption.create();
        option.setVariableValue("botp_track_only_dirt_link", "true");
        // First level: the direct source rows of the given entries. Every later level reuses the
        // same option object.
        List<BFRow> directBfRows = BFTrackerServiceHelper.loadSourceRowIds(entityNumber, entryKey, billIds,
                entryIds, option);
        ConvertDataService reader = new ConvertDataService();
        // The main table id of the assigned entity is what each source row's getMainTableId is
        // compared with to decide a hit.
        TableDefine sourceMainTableDefine = reader.loadTableDefine(assignEntityName, assignEntityName);
        long assignMainTableId = sourceMainTableDefine.getTableId();
        // Remembers the starting bill of each starting entry. After several rounds only the entry
        // id is still at hand, and a hit must be keyed by that bill when isRow is false.
        Map<Long, Long> entry4BillIdMap = new HashMap<>(32);
        for (BFRow bfRow : directBfRows) {
            BFRowId rowId = bfRow.getId();
            BFRowId sId = bfRow.getSId();
            //直接命中目标单据 不需要后续继续查找
            if (sId.getMainTableId().equals(assignMainTableId)) {
                // Keys always come from the starting row and values from the hit row. For example,
                // entry 10 of bill 1 with a source in entry 30 of bill 3 of the assigned entity
                // gives 10→[30] when isRow is true and 1→[3] otherwise.
                Long key = isRow ? rowId.getEntryId() : rowId.getBillId();
                Long value = isRow ? sId.getEntryId() : sId.getBillId();
                // getOrDefault and then put appends to an existing list. One key can collect
                // several ids, and repeated ids are kept.
                List<Long> sourceIds = relationMap.getOrDefault(key,new ArrayList<>(8));
                sourceIds.add(value);
                relationMap.put(key,sourceIds);
            } else {
                //没直接命中 加入后续查询列表
                needAgainQueryMap.put(rowId.getEntryId(), sId);
                // The pending map filled above is keyed by the starting entry id and holds a
                // single source per entry. A later row for the same entry replaces an earlier one.
                entry4BillIdMap.put(rowId.getEntryId(),rowId.getBillId());
            }
        }
        if (needAgainQueryMap.isEmpty()) {
            //第一次查找就命中了所需要的实体 直接返回
            return relationMap;
        }
        // Each pass climbs one level for every pending chain. Chains still pending after
        // MAX_QUERY_TIMES passes add nothing to the result.
        for (int i = 0; i < MAX_QUERY_TIMES; i++) {
            //按实体分组
            Map<String, List<BFRowId>> groupByEntryNameMap = new HashMap<>(16);
            for (BFRowId bfRowId : needAgainQueryMap.values()) {
                String mainName = queryUtil.getEntityNameByMainTableId(bfRowId.getMainTableId());
                // The entry table id is resolved through the same lookup to get the entry key for
                // the next query.
                String entryName = queryUtil.getEntityNameByMainTableId(bfRowId.getTableId());
                // Joining with "-" lets split recover both names for the loadSourceRowIds call
                // below. One call is made per entity/entry pair rather than per row.
                String key = mainName + "-" + entryName;
                List<BFRowId> sameEntryBfRowIds = groupByEntryNameMap.getOrDefault(key, new ArrayList<>(64));
                sameEntryBfRowIds.add(bfRowId);
                groupByEntryNameMap.put(key, sameEntryBfRowIds);
            }
            // Maps an intermediate entry id to its direct source. A later row for the same entry
            // id overwrites an earlier one.
            Map<Long, BFRowId> tempRelationMap = new HashMap<>(64);
            for (Map.Entry<String, List<BFRowId>> entrySet : groupByEntryNameMap.entrySet()) {
                String key = entrySet.getKey();
                String[] split = key.split("-");
                List<BFRowId> sameEntryBfRowIds = entrySet.getValue();
                Set<Long> tempBillIds = new HashSet<>(64);
                List<Long> tempRowIds = new ArrayList<>(64);
                for (BFRowId bfRowId : sameEntryBfRowIds) {
                    tempBillIds.add(bfRowId.getBillId());
                    tempRowIds.add(bfRowId.getEntryId());
                }
                List<BFRow> tempDirectBfRows = BFTrackerServiceHelper.loadSourceRowIds(split[0], split[1],
                        tempBillIds.toArray(new Long[0]), tempRowIds.toArray(new Long[0]), option);
                for (BFRow directBfRow : tempDirectBfRows) {
                    tempRelationMap.put(directBfRow.getId().getEntryId(), directBfRow.getSId());
                }
            }
            // The next level is found by the entry id of the current source row, while the map key
            // stays the starting entry id.
            Iterator<Entry<Long, BFRowId>> iterator = needAgainQueryMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<Long, BFRowId> next = iterator.next();
                Long entryId = next.getKey();
                BFRowId srcBfRowId = next.getValue();
                //正常找到了对应的来源关系 后续逐级操作直到命中目标实体
                BFRowId ssrcBfRowId = tempRelationMap.get(srcBfRowId.getEntryId());
                // No further source: the chain ends without reaching the assigned entity and is
                // dropped.
                if (ssrcBfRowId == null) {
                    iterator.remove();
                    continue;
                }
                if (ssrcBfRowId.getMainTableId().equals(assignMainTableId)) {
                    // When isRow is false the starting bill id is taken from entry4BillIdMap,
                    // because the key here is an entry id.
                    Long key = isRow ? entryId : entry4BillIdMap.get(entryId);
                    Long value = isRow ? ssrcBfRowId.getEntryId() : ssrcBfRowId.getBillId();
                    List<Long> sourceBillIds = relationMap.getOrDefault(key,new ArrayList<>(8));
                    sourceBillIds.add(value);
                    relationMap.put(key,sourceBillIds);
                    iterator.remove();
                } else {
                   // Replacing the value of a key already present is not a structural change, so
                   // the iterator stays valid. The chain moves one level up for the next pass.
                   needAgainQueryMap.put(entryId, ssrcBfRowId);
                }
            }
            // Stops as soon as every chain has either hit or ended, instead of running all
            // MAX_QUERY_TIMES passes.
            if(needAgainQueryMap.isEmpty()){
                break;
            }
        }
        // Logged only on the looping path. When the first level settles everything the method has
        // already returned.
        logger.info("BOTPRelationReaderService loadNearSourceIds cost time is :"+(System.currentTimeMillis()-begin));
        return relationMap;
    }

    /**
     * 描述:查询匹配实体的最近下游单据id
     *
     * @param entityNumber    目标实体编码
     * @param entryKey        目标实体的分录key
     * @param billIds         目标实体单据ID
     * @param entryIds        目标实体分录ID
     * @param assignEntityName 需要获取实体单据
     * @param isRow 是否查询到分录层级
     * @return Map<目标实体的单据ID / 目标实体分录ID, List < 目标单据id / 目标分录id>>
     */
    public Map<Long, List<Long>> loadNearTargetIds(String entityNumber, String entryKey,
                                                   Long[] billIds, Long[] entryIds,
                                                   String assignEntityName,boolean isRow) {
        long begin = System.currentTimeMillis();
        Map<Long, List<Long>> relationMap = new HashMap<>(64);
        //判定是否继续往下查询关系
        Map<Long, List<BFRowId>> needAgainQueryMap = new HashMap<>(64);
        OperateOption option = OperateOption.create();
        option.setVariableValue("botp_track_only_dirt_link", "true");
        // Downstream variant: here getSId is the given row and getId is its downstream row, so
        // keys and values swap sides compared with loadNearSourceIds.
        List<BFRow> directBfRows = BFTrackerServiceHelper.loadTargetRowIds(entityNumber, entryKey, billIds,
                entryIds, option);
        ConvertDataService reader = new ConvertDataService();
        TableDefine sourceMainTableDefine = reader.loadTableDefine(assignEntityName, assignEntityName);
        long assignMainTableId = sourceMainTableDefine.getTableId();
        Map<Long, Long> entry4BillIdMap = new HashMap<>(32);
        for (BFRow bfRow : directBfRows) {
            BFRowId rowId = bfRow.getId();
            BFRowId sId = bfRow.getSId();
            //直接命中目标单据 不需要后续继续查找
            if (rowId.getMainTableId().equals(assignMainTableId)) {
                // For example, starting entry 10 of bill 1 with a downstream entry 40 of bill 4 in
                // the assigned entity gives 10→[40] when isRow is true and 1→[4] otherwise.
                Long key = isRow ? sId.getEntryId() : sId.getBillId();
                Long value = isRow ? rowId.getEntryId() : rowId.getBillId();
                List<Long> targetIds = relationMap.getOrDefault(key,new ArrayList<>(8));
                targetIds.add(value);
                relationMap.put(key,targetIds);
            } else {
                //没直接命中 加入后续查询列表
                needAgainQueryMap.computeIfAbsent(sId.getEntryId(), k -> new ArrayList<>(8)).add(rowId);
                // Pending rows are listed per starting entry, because one entry can fan out to
                // several downstream rows that each must be followed.
                entry4BillIdMap.put(sId.getEntryId(),sId.getBillId());
            }
        }
        if (needAgainQueryMap.isEmpty()) {
            //第一次查找就命中了所需要的实体 直接返回
            return relationMap;
        }
        // Same pass limit and early stop as in loadNearSourceIds. Branches still open after the
        // last pass are not reported.
        for (int i = 0; i < MAX_QUERY_TIMES; i++) {
            //按实体分组
            Map<String, List<BFRowId>> groupByEntryNameMap = new HashMap<>(16);
            // Flattens every pending branch of every starting entry into one grouping, so each
            // entity/entry pair is queried once per pass.
            for (List<BFRowId> pendingRowIds : needAgainQueryMap.values()) {
                for (BFRowId bfRowId : pendingRowIds) {
                    String mainName = queryUtil.getEntityNameByMainTableId(bfRowId.getMainTableId());
                    String entryName = queryUtil.getEntityNameByMainTableId(bfRowId.getTableId());
                    String key = mainName + "-" + entryName;
                    List<BFRowId> sameEntryBfRowIds = groupByEntryNameMap.getOrDefault(key, new ArrayList<>(64));
                    sameEntryBfRowIds.add(bfRowId);
                    groupByEntryNameMap.put(key, sameEntryBfRowIds);
                }
            }
            Map<Long, List<BFRowId>> tempRelationMap = new HashMap<>(64);
            for (Map.Entry<String, List<BFRowId>> entrySet : groupByEntryNameMap.entrySet()) {
                String key = entrySet.getKey();
                String[] split = key.split("-");
                List<BFRowId> sameEntryBfRowIds = entrySet.getValue();
                Set<Long> tempBillIds = new HashSet<>(64);
                List<Long> tempRowIds = new ArrayList<>(64);
                for (BFRowId bfRowId : sameEntryBfRowIds) {
                    tempBillIds.add(bfRowId.getBillId());
                    tempRowIds.add(bfRowId.getEntryId());
                }
                List<BFRow> tempDirectBfRows = BFTrackerServiceHelper.loadTargetRowIds(split[0], split[1],
                        tempBillIds.toArray(new Long[0]), tempRowIds.toArray(new Long[0]), option);
                for (BFRow directBfRow : tempDirectBfRows) {
                    // Keyed by the upstream entry id; all downstream rows of that entry are kept.
                    tempRelationMap.computeIfAbsent(directBfRow.getSId().getEntryId(), k -> new ArrayList<>(8))
                            .add(directBfRow.getId());
                }
            }
            // Walks each starting entry's frontier. Hits go into relationMap, and misses become
            // that entry's frontier for the next pass.
            Iterator<Entry<Long, List<BFRowId>>> iterator = needAgainQueryMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<Long, List<BFRowId>> next = iterator.next();
                Long entryId = next.getKey();
                // A fresh list collects the next frontier, so rows already expanded are not
                // queried again.
                List<BFRowId> nextRowIds = new ArrayList<>(8);
                for (BFRowId tarBfRowId : next.getValue()) {
                    //正常找到了对应的下游关系 后续逐级操作直到命中目标实体
                    List<BFRowId> ttarBfRowIds = tempRelationMap.get(tarBfRowId.getEntryId());
                    // A row with no further downstream link ends that branch only. The other
                    // branches of the same starting entry go on.
                    if (ttarBfRowIds == null) {
                        continue;
                    }
                    for (BFRowId ttarBfRowId : ttarBfRowIds) {
                        if (ttarBfRowId.getMainTableId().equals(assignMainTableId)) {
                            // The key is the starting entry or, when isRow is false, its bill from
                            // entry4BillIdMap. This mirrors the source-side lookup.
                            Long key = isRow ? entryId : entry4BillIdMap.get(entryId);
                            Long value = isRow ? ttarBfRowId.getEntryId() : ttarBfRowId.getBillId();
                            List<Long> targetBillIds = relationMap.getOrDefault(key,new ArrayList<>(8));
                            targetBillIds.add(value);
                            relationMap.put(key,targetBillIds);
                        } else {
                            nextRowIds.add(ttarBfRowId);
                        }
                    }
                }
                // Drops the starting entry once all its branches have hit or ended. Otherwise
                // setValue swaps in the new frontier, which is allowed during iteration.
                if (nextRowIds.isEmpty()) {
                    iterator.remove();
                } else {
                    next.setValue(nextRowIds);
                }
            }
            if(needAgainQueryMap.isEmpty()){
                break;
            }
        }
        logger.info("BOTPRelationReaderService loadNearTargetIds cost time is :"+(System.currentTimeMillis()-begin));
        return relationMap;
    }


    /**
     * 查询当前单据下的所有来源单id
     * @param entityNumber 实体编码
     * @param entryKey 查询的单据分录key
     * @param billIds  单据ID
     * @param entryIds 分录ID
     * @param isRow  是否查询到分录层级
     * @return  Map<分录ID/单据ID,Map<来源单据实体名称,List<来源单据的单据ID/分录ID>>>
     */
    public Map<Long, Map<String, List<Long>>> loadAllSourceIds(String entityNumber, String entryKey,
                                                               Long[] billIds, Long[] entryIds,
                                                               boolean isRow) {
        long begin = System.currentTimeMillis();
        Map<Long, Map<String, List<Long>>> relationMap = new HashMap<>(64);
        // A single call returns, per given row, a node whose nested source nodes form the whole
        // upstream tree.
        List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(
                entityNumber,entryKey,billIds,entryIds, OperateOption.create());
        for (BFRowLinkUpNode bfRowLinkUpNode : bfRowLinkUpNodes) {
            BFRowId rowId = bfRowLinkUpNode.getRowId();
            Long key = isRow ? rowId.getEntryId() : rowId.getBillId();
            // Rows that share a key (several entries of one bill when isRow is false) merge into
            // one entity map. put stores it back for the first occurrence.
            Map<String, List<Long>> entityRelationMap = relationMap.getOrDefault(key, new HashMap<>(8));
            //递归查找单据对应的来源单ID
            findSourceRelationMap(entityRelationMap,bfRowLinkUpNode,isRow,0);
            relationMap.put(key,entityRelationMap);
        }
        logger.info("BOTPRelationReaderService loadAllSourceIds cost time is :"+(System.currentTimeMillis()-begin));
        return relationMap;
    }

    /**
     * 查询当前单据下的所有下游单id
     * @param entityNumber 实体编码
     * @param entryKey 查询的单据分录key
     * @param billIds  单据ID
     * @param entryIds 分录ID
     * @param isRow  是否查询到分录层级
     * @return  Map<分录ID/单据ID,Map<下游单据实体名称,List<下游单据的单据ID/分录ID>>>
     */
    public Map<Long, Map<String, List<Long>>> loadAllTargetIds(String entityNumber, String entryKey,
                                                               Long[] billIds, Long[] entryIds,
                                                               boolean isRow) {
        long begin = System.currentTimeMillis();
        Map<Long, Map<String, List<Long>>> relationMap = new HashMap<>(64);
        // Downstream counterpart of loadAllSourceIds, built from link-down node trees.
        List<BFRowLinkDownNode> bfRowLinkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes(
                entityNumber,entryKey,billIds,entryIds, OperateOption.create());
        for (BFRowLinkDownNode bfRowLinkDownNode : bfRowLinkDownNodes) {
            BFRowId rowId = bfRowLinkDownNode.getRowId();
            Long key = isRow ? rowId.getEntryId() : rowId.getBillId();
            // Same merge by key as on the source side. The recursion below fills the shared entity
            // map in place.
            Map<String, List<Long>> entityRelationMap = relationMap.getOrDefault(key, new HashMap<>(16));
            //递归查找单据对应的下游单ID
            findTargetRelationMap(entityRelationMap,bfRowLinkDownNode,isRow,0);
            relationMap.put(key,entityRelationMap);
        }
        logger.info("BOTPRelationReaderService loadAllTargetIds cost time is :"+(System.currentTimeMillis()-begin));
        return relationMap;
    }

    /**
     * Depth-first walk of a link-down tree. Every node below the root adds its bill or entry id
     * under its entity name, so ids from all depths land in one flat map and duplicates are kept.
     */
    private void findTargetRelationMap(Map<String, List<Long>> entityRelationMap, BFRowLinkDownNode downNode,boolean isRow
            ,int times) {
        // times is passed by value, so it counts depth along the current branch, not total calls.
        // The root call starts at 1, and nodes deeper than MAX_RECURSION_TIMES levels are skipped.
        times++;
        //达到递归次数上限
        if(times>MAX_RECURSION_TIMES){
            return;
        }
        // A leaf ends the branch. ObjectUtils.isEmpty also covers a missing child map.
        if (ObjectUtils.isEmpty(downNode.getTNodes())) {
            return;
        }
        Map<BFRowId, BFRowLinkDownNode> tNodes = downNode.getTNodes();
        for (Entry<BFRowId, BFRowLinkDownNode> entry : tNodes.entrySet()) {
            BFRowId sRowId = entry.getKey();
            // Grouping is by the entity of the child row's main table, so different entries of one
            // entity share a list.
            String entityName = queryUtil.getEntityNameByMainTableId(sRowId.getMainTableId());
            List<Long> upBillIds = entityRelationMap.getOrDefault(entityName, new ArrayList<>(8));
            upBillIds.add(isRow ? sRowId.getEntryId() : sRowId.getBillId());
            entityRelationMap.put(entityName,upBillIds);
            BFRowLinkDownNode sRowLinkDownNodes = entry.getValue();
            // Each child is added before its own subtree is walked, so a list holds parents ahead
            // of their descendants.
            findTargetRelationMap(entityRelationMap,sRowLinkDownNodes,isRow,times);
        }
    }

    /**
     * Upstream mirror of findTargetRelationMap: same depth counting and leaf check, walking source
     * nodes instead of target nodes.
     */
    private void findSourceRelationMap(Map<String, List<Long>> entityRelationMap, BFRowLinkUpNode upNode,boolean isRow
                                        ,int times) {
        times++;
        //达到递归次数上限
        if(times>MAX_RECURSION_TIMES){
            return;
        }
        if (ObjectUtils.isEmpty(upNode.getSNodes())) {
            return;
        }
        Map<BFRowId, BFRowLinkUpNode> sNodes = upNode.getSNodes();
        for (Entry<BFRowId, BFRowLinkUpNode> entry : sNodes.entrySet()) {
            BFRowId sRowId = entry.getKey();
            String entityName = queryUtil.getEntityNameByMainTableId(sRowId.getMainTableId());
            List<Long> upBillIds = entityRelationMap.getOrDefault(entityName,new ArrayList<>(8));
            upBillIds.add(isRow ? sRowId.getEntryId() : sRowId.getBillId());
            entityRelationMap.put(entityName,upBillIds);
            BFRowLinkUpNode sRowLinkUpNodes = entry.getValue();
            findSourceRelationMap(entityRelationMap,sRowLinkUpNodes,isRow,times);
        }
    }

}
