/*
 * After a conversion, sets the receiving organisation on each target bill and fills its contact
 * party (asstacttype, asstact) from a supplier or customer held on an upstream bill. Bills of the
 * two listed bill types are first resolved through their source bill's own sourcebilltype and
 * sourcebillid. Any arfin_other_BT_S bill not found that way is then resolved by walking the
 * conversion link-up tree. Both lookups fill the same two maps: source id to upstream bill ids,
 * and upstream bill id to party. A last pass writes the party of the first upstream id.
 */
package kd.fi.arapcommon.convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class ApPrePaidAsstactConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        String targetBillName = getTgtMainType().getExtendName();
        String srcBillName = getSrcMainType().getExtendName();
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only header entities of the target type are read, and one call covers the whole batch,
        // so both lookups below are batched across all bills.
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey(targetBillName);
        Set<Long> apIds = new HashSet<>(8);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject finArBill = entity.getDataEntity();
            //应付单的财务组织，放款组织为空时，和单据应付组织一致
            DynamicObject org = finArBill.getDynamicObject("org");
            DynamicObject recorg = finArBill.getDynamicObject("recorg");
            // Net effect of these two checks: a recorg flagged fisbankroll is kept; otherwise org
            // replaces it when org is flagged; recorg ends null when org is present but unflagged.
            // Example: recorg unflagged, org unflagged gives null.
            if (ObjectUtils.isEmpty(recorg) || !recorg.getBoolean("fisbankroll")) {
                finArBill.set("recorg", org);
                recorg = org;
            }
            if (!ObjectUtils.isEmpty(recorg) && !recorg.getBoolean("fisbankroll")) {
                finArBill.set("recorg", null);
            }
            Long srcId = finArBill.getLong("sourcebillid");
            String billTypeNum = finArBill.getString("billtype.number");
            // Both bill types take the first lookup; only arfin_other_BT_S is later retried
            // through link tracking.
            if ("arfin_other_BT_S".equals(billTypeNum) || "ar_busbill_other_BT_S".equals(billTypeNum)) {
                // 查询往来辅助核算客户
                apIds.add(srcId);
            }
        }
        // 已查询到的源单id
        Map<Long, List<Long>> allSrcIdsMap = new HashMap<>(64);
        // 最终取到的辅助核算客户
        Map<Long, DynamicObject> assctMap = new HashMap<>(16);
        // 按源单类型批量查询
        Set<Long> existApIds = selAsstBySrcIds(apIds, allSrcIdsMap, assctMap, srcBillName);
        // 按botp查询
        apIds.clear();
        // Second pass: existApIds holds the source ids the first lookup matched, and apIds was
        // cleared so it can collect only the ids still unresolved.
        for (ExtendedDataEntity entity : entities) {
            DynamicObject finArBill = entity.getDataEntity();
            Long srcId = finArBill.getLong("sourcebillid");
            String billTypeNum = finArBill.getString("billtype.number");
            // An unmatched ar_busbill_other_BT_S bill gets no fallback and keeps its party from
            // field mapping.
            if (!existApIds.contains(srcId) && "arfin_other_BT_S".equals(billTypeNum)) {
                apIds.add(srcId);
            }
        }
        // Adds the tracked upstream ids and their parties to the same two maps, so the assignment
        // loop reads both lookups alike.
        selAsstByBotpNodes(apIds, allSrcIdsMap, assctMap);
        // 赋值
        for (ExtendedDataEntity entity : entities) {
            DynamicObject finArBill = entity.getDataEntity();
            Long srcId = finArBill.getLong("sourcebillid");
            // When neither lookup found anything, no bill is touched and mapped values stay as
            // they are.
            if (allSrcIdsMap.size() > 0) {
                List<Long> srcIds = allSrcIdsMap.get(srcId);
                if (srcIds == null || srcIds.isEmpty()) {
                    continue;
                }
                // Only the first upstream id counts: for srcIds [11, 12], the party of bill 11 is
                // written, and nothing at all if 11 has none, even when 12 has one.
                DynamicObject asst = assctMap.get(srcIds.get(0));
                if (asst != null) {
                    // The type field takes the entity name of the loaded base-data object, so type
                    // and value agree whether it is a supplier or a customer.
                    finArBill.set("asstacttype", asst.getDynamicObjectType().getName());
                    finArBill.set("asstact", asst);
                }
            }
        }
    }

    /**
     * Queries the given source bills whose sourcebilltype is in srcTypeSet and maps each source id
     * to a one-element list holding its sourcebillid. Parties are then loaded once per upstream
     * entity type. Returns the matched source ids so the caller can leave them out of link
     * tracking.
     */
    private Set<Long> selAsstBySrcIds(Set<Long> apIds, Map<Long, List<Long>> allSrcIdsMap, Map<Long, DynamicObject> assctMap, String srcBillName) {
        DynamicObjectCollection srcApBills = QueryServiceHelper.query(srcBillName, "id,sourcebilltype,sourcebillid", new QFilter[]{new QFilter("id", "in", apIds).and("sourcebilltype", "in", srcTypeSet())});
        // The grouping key is the upstream entity number that selAsstactByIds switches on.
        Map<String, List<DynamicObject>> srcApMap = srcApBills.stream().collect(Collectors.groupingBy(t -> t.getString("sourcebilltype")));
        Set<Long> existApIds = new HashSet<>(16);
        for (Map.Entry<String, List<DynamicObject>> entry : srcApMap.entrySet()) {
            String key = entry.getKey();
            List<DynamicObject> apBillList = entry.getValue();
            Set<Long> allSrcIds = new HashSet<>(64);
            for (DynamicObject apBill : apBillList) {
                Long apSrcId = apBill.getLong("sourcebillid");
                allSrcIds.add(apSrcId);
                Long apId = apBill.getLong("id");
                // A one-element list gives the same shape link tracking produces, so the
                // assignment loop reads both results through get(0).
                List<Long> srcList = new ArrayList<>(1);
                srcList.add(apSrcId);
                allSrcIdsMap.put(apId, srcList);
                existApIds.add(apId);
            }
            selAsstactByIds(allSrcIds, key, assctMap);
        }
        return existApIds;
    }

    /**
     * Resolves the remaining ids through conversion link records, merges the per-type id lists
     * into allSrcIdsMap and loads parties for each upstream type found.
     */
    private void selAsstByBotpNodes(Set<Long> apIds, Map<Long, List<Long>> allSrcIdsMap, Map<Long, DynamicObject> assctMap) {
        Map<String, Map<Long, List<Long>>> srcMapByEntityNum = loadNearUpBillIds(getSrcMainType().getName(), srcTypeSet(), apIds.toArray(new Long[0]));
        for (Map.Entry<String, Map<Long, List<Long>>> entry : srcMapByEntityNum.entrySet()) {
            String key = entry.getKey();
            Map<Long, List<Long>> srcBillIdsMap = entry.getValue();
            // These ids were left out of the first lookup, so putAll does not replace entries it
            // made.
            allSrcIdsMap.putAll(srcBillIdsMap);
            Set<Long> allSrcIds = new HashSet<>(64);
            for (Map.Entry<Long, List<Long>> srcEntry : srcBillIdsMap.entrySet()) {
                allSrcIds.addAll(srcEntry.getValue());
            }
            selAsstactByIds(allSrcIds, key, assctMap);
        }
    }

    /**
     * Loads bills of one upstream entity type by id and stores a party per bill id.
     * pm_purorderbill and im_purinbill give invoicesupplier; sm_salorder, sm_delivernotice and
     * im_saloutbill give settlecustomer. Any other key adds nothing.
     */
    private void selAsstactByIds(Set<Long> allSrcIds, String key, Map<Long, DynamicObject> assctMap) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", allSrcIds)};
        switch (key) {
            case "pm_purorderbill":
                DynamicObject[] srcBills = BusinessDataServiceHelper.load(key, "id,invoicesupplier", filters);
                // toMap throws on duplicate ids. Bills without a supplier are skipped, because
                // HashMap.merge rejects null values.
                assctMap.putAll(Arrays.stream(srcBills).filter(t -> t.getDynamicObject("invoicesupplier") != null).collect(Collectors.toMap(t -> t.getLong("id"), t -> t.getDynamicObject("invoicesupplier"))));
                break;
            case "im_purinbill":
                // For im_purinbill the supplier is read from the first billentry row only.
                srcBills = BusinessDataServiceHelper.load(key, "billentry.invoicesupplier", filters);
                assctMap.putAll(Arrays.stream(srcBills).filter(t -> t.getDynamicObjectCollection("billentry").get(0).getDynamicObject("invoicesupplier") != null).collect(Collectors.toMap(t -> t.getLong("id"), t -> t.getDynamicObjectCollection("billentry").get(0).getDynamicObject("invoicesupplier"))));
                break;
            case "sm_salorder":
                srcBills = BusinessDataServiceHelper.load(key, "settlecustomer", filters);
                assctMap.putAll(Arrays.stream(srcBills).filter(t -> t.getDynamicObject("settlecustomer") != null).collect(Collectors.toMap(t -> t.getLong("id"), t -> t.getDynamicObject("settlecustomer"))));
                break;
            case "sm_delivernotice":
                srcBills = BusinessDataServiceHelper.load(key, "settlecustomer", filters);
                assctMap.putAll(Arrays.stream(srcBills).filter(t -> t.getDynamicObject("settlecustomer") != null).collect(Collectors.toMap(t -> t.getLong("id"), t -> t.getDynamicObject("settlecustomer"))));
                break;
            case "im_saloutbill":
                srcBills = BusinessDataServiceHelper.load(key, "billentry.settlecustomer", filters);
                // As with im_purinbill, the first entry row decides the customer.
                assctMap.putAll(Arrays.stream(srcBills).filter(t -> t.getDynamicObjectCollection("billentry").get(0).getDynamicObject("settlecustomer") != null).collect(Collectors.toMap(t -> t.getLong("id"), t -> t.getDynamicObjectCollection("billentry").get(0).getDynamicObject("settlecustomer"))));
                break;
            default:
                break;
        }
    }

    /**
     * The five supported upstream entity numbers. Both lookups filter on this set, and
     * selAsstactByIds has a case for each, so a new type must be added in both places.
     */
    private Set<String> srcTypeSet() {
        Set<String> srcTypeSet = new HashSet<>(8);
        srcTypeSet.add("pm_purorderbill");
        srcTypeSet.add("im_purinbill");
        srcTypeSet.add("sm_salorder");
        srcTypeSet.add("sm_delivernotice");
        srcTypeSet.add("im_saloutbill");
        return srcTypeSet;
    }

    /**
     * Maps upstream entity number to (bill id to upstream bill ids). It reads the link-up nodes of
     * the given bills and searches each node's tree for the nearest bill of a type in
     * upEntityNumbers. Ids with no such bill are left out.
     */
    public Map<String, Map<Long, List<Long>>> loadNearUpBillIds(String entityNumber, Set<String> upEntityNumbers, Long[] ids) {
        Map<String, Map<Long, List<Long>>> resultMap = new HashMap<>(ids.length);
        Map<Long, List<Long>> resultSrcMap = new HashMap<>(ids.length);
        // 上游数据包表id
        Map<Long, String> upTableMap = new HashMap<>(8);
        // Link nodes name entity types by table id, so each upstream entity number is indexed by
        // its table id for the tree search.
        for (String upEntityNumber : upEntityNumbers) {
            TableDefine tableDefine = EntityMetadataCache.loadTableDefine(upEntityNumber, upEntityNumber);
            Long upTableId = tableDefine.getTableId();
            upTableMap.put(upTableId, upEntityNumber);
        }

        List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(entityNumber, "", ids);
        // With no link records the result is an empty map.
        if (bfRowLinkUpNodes == null || bfRowLinkUpNodes.size() < 1) {

            return resultMap;
        } else {
            for (Long id : ids) {
                // Keeps this bill's nodes; compareTo compares the boxed Long values by value
                // rather than by reference.
                List<BFRowLinkUpNode> nodes = bfRowLinkUpNodes.stream().filter(bfRowLinkUpNode ->
                {
                    return bfRowLinkUpNode.getRowId().getBillId().compareTo(id) == 0;
                }).collect(Collectors.toList());
                List<Long> srcPks = new ArrayList<>(10);
                // upKey ends as the entity number of the last group found for this id, while
                // srcPks gathers the ids of every group.
                String upKey = "";
                for (BFRowLinkUpNode node : nodes) {
                    Map<String, List<BFRowLinkUpNode>> sourceNodesMap = findSourceNodes(node, upTableMap, id);
                    Iterator its = sourceNodesMap.entrySet().iterator();
                    while (its.hasNext()) {
                        Entry<String, List<BFRowLinkUpNode>> entry = (Entry) its.next();
                        List<BFRowLinkUpNode> sourceNodes = entry.getValue();
                        upKey = entry.getKey();
                        List<Long> pkList = sourceNodes.stream().map(srcNode -> srcNode.getRowId().getBillId()).collect(Collectors.toList());
                        srcPks.addAll(pkList);
                    }
                }

                if (!srcPks.isEmpty()) {
                    // resultSrcMap is one map stored under every key written here, and it holds
                    // all ids resolved so far.
                    resultSrcMap.put(id, srcPks);
                    resultMap.put(upKey, resultSrcMap);
                }
            }

            return resultMap;
        }
    }

    /**
     * Walks from a link node through its source nodes recursively. On each branch it stops at the
     * first node whose main table is an upstream type and whose bill is not the starting bill, and
     * maps that entity number to the node. The bill-id check keeps the walk from stopping at the
     * starting bill's own node.
     */
    private Map<String, List<BFRowLinkUpNode>> findSourceNodes(BFRowLinkUpNode node, Map<Long, String> upTableMap, Long id) {
        // 结果Map
        Map<String, List<BFRowLinkUpNode>> bFRowLinkUpNodeMap = new HashMap<>(8);
        List<BFRowLinkUpNode> nodes = new ArrayList<>(10);
        String EntityNumber;
        Set<Long> upTableIds = upTableMap.keySet();
        Long mainTableId = node.getRowId().getMainTableId();
        if (upTableIds.contains(mainTableId) && node.getRowId().getBillId().compareTo(id) != 0) {
            nodes.add(node);
            EntityNumber = upTableMap.get(mainTableId);
            bFRowLinkUpNodeMap.put(EntityNumber, nodes);
        } else {
            // 找到上游数据包的id则结束,反之找上游数据包
            for (BFRowLinkUpNode sNode : node.getSNodes().values()) {
                bFRowLinkUpNodeMap.putAll(findSourceNodes(sNode, upTableMap, id));
            }
        }
        return bFRowLinkUpNodeMap;
    }
}
