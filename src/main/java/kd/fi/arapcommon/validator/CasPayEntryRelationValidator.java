/*
 * Flags payment bills that were not pushed directly from a financial receivable or payable bill
 * but still have one somewhere upstream in the BOTP link graph, unless their entry rows carry a
 * row-level link to that kind of bill. validate first drops direct AR/AP sources and records each
 * remaining bill's entry ids. It then loads the link-up nodes of those bills and walks them with
 * findSourceNodes to find the nearest AR or AP ancestors. Bills with such an ancestor are sorted
 * into an AR set or an AP set, and their entry ids go to a row-level source lookup. A bill whose
 * lookup lacks the matching source entity gets a failure message keyed by its id.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;
import kd.fi.arapcommon.helper.BOTPNewHelper;

/**
 * 付款单来源单据不是财务应收单/应付单，但BOTP上游存在财务应收单或应付单时，
 * 付款明细行需与上游财务应收单或应付单存在明细行关联关系，否则提示提交失败
 */
public class CasPayEntryRelationValidator implements IOthersExecCtrlService {
    /**
     * Fields validate reads: sourcebilltype to skip direct AR/AP sources, and entry.id to build
     * the per-bill entry id sets passed to the row-level source lookup.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> selectors = new HashSet<>(8);
        selectors.add("sourcebilltype");
        selectors.add("entry.id");
        return selectors;
    }

    @Override
    public Map<Long, String> validate(DynamicObject[] payBills) {

        // Maps payment bill id to failure message; bills that pass get no entry, so an empty map
        // means every bill passed.
        Map<Long, String> result = new HashMap<>(payBills.length);
        Map<Long/*付款单ID*/, Set<Long>/*明细ID*/> payBillIdToEntryIdMap = new HashMap<>(payBills.length);
        Set<Long/*付款单ID*/> needValidateBillPks = new HashSet<>(payBills.length);
        for (DynamicObject payBill : payBills) {
            String sourcebilltype = payBill.getString("sourcebilltype");
            if ("ap_finapbill".equals(sourcebilltype) || "ar_finarbill".equals(sourcebilltype)) {
                //上游单据直接为应收/应付单，不在此校验
                continue;
            }
            long payBillId = payBill.getLong("id");
            needValidateBillPks.add(payBillId);
            DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
            // Collecting to a set drops duplicate row ids; a bill with no entry rows maps to an
            // empty set.
            Set<Long> entryIds = entrys.stream().map(e -> (e.getLong("id"))).collect(Collectors.toSet());
            payBillIdToEntryIdMap.put(payBillId, entryIds);
        }

        if (needValidateBillPks.size() > 0) {
            //加载本单行 BOTP关联关系
            List<BFRowLinkUpNode> linkUpNodeList = BFTrackerServiceHelper.loadLinkUpNodes("cas_paybill",
                    needValidateBillPks.toArray(new Long[0]), OperateOption.create());
            // Only srcApOrArBillIdSet decides whether the row-level lookup runs; the AR and AP
            // sets decide which entity key and message apply to each bill.
            Set<Long/*付款单ID*/> srcArBillIdSet = new HashSet<>(needValidateBillPks.size());
            Set<Long/*付款单ID*/> srcApBillIdSet = new HashSet<>(needValidateBillPks.size());
            Set<Long/*付款单ID*/> srcApOrArBillIdSet = new HashSet<>(needValidateBillPks.size());
            // When no bill has any link-up node, all three sets stay empty and the method returns
            // the empty result.
            if (!linkUpNodeList.isEmpty()) {
                // Table ids of the two financial bill entities are compared against each node's
                // main table id to tell AR nodes from AP nodes.
                TableDefine arTableDefine = EntityMetadataCache.loadTableDefine("ar_finarbill", "ar_finarbill");
                Long arTableId = arTableDefine.getTableId();
                TableDefine apTableDefine = EntityMetadataCache.loadTableDefine("ap_finapbill", "ap_finapbill");
                Long apTableId = apTableDefine.getTableId();
                //遍历所有付款单
                Iterator<Long> iterator = needValidateBillPks.iterator();
                while (iterator.hasNext()) {
                    //当前付款单ID
                    Long payId = iterator.next();
                    //根据付款单ID从关联关系中找出当前付款单的所有关联节点
                    List<BFRowLinkUpNode> nodes = linkUpNodeList.stream().filter(bfRowLinkUpNode -> bfRowLinkUpNode.getRowId().getBillId().compareTo(payId) == 0).collect(Collectors.toList());
                    //存储当前付款单上游应收/应付单节点
                    List<BFRowLinkUpNode> arOrApsrcNodes = new ArrayList<>(10);
                    //遍历该付款单所有关联节点
                    for (BFRowLinkUpNode node : nodes) {
                        //递归获取该付款单上游应收/应付单节点
                        List<BFRowLinkUpNode> sourceNodes = findSourceNodes(node, arTableId, apTableId, payId);
                        // Nodes from all rows are pooled, so one AR or AP ancestor on any row is
                        // enough to require the check for the whole bill.
                        arOrApsrcNodes.addAll(sourceNodes);
                    }
                    //只要上游有应收/应付单，需校验
                    if (!arOrApsrcNodes.isEmpty()) {
                        // Only the first upstream node decides the category, so a bill with both
                        // AR and AP ancestors is checked against the table of whichever node came
                        // first; findSourceNodes returns only AR or AP nodes, so one of the two
                        // branches below matches.
                        Long tableId = arOrApsrcNodes.get(0).getRowId().getMainTableId();
                        //上游应收单
                        if (arTableId.compareTo(tableId) == 0) {
                            srcArBillIdSet.add(payId);
                            srcApOrArBillIdSet.add(payId);
                        } else if (apTableId.compareTo(tableId) == 0) {
                            //上游应付单
                            srcApBillIdSet.add(payId);
                            srcApOrArBillIdSet.add(payId);
                        }
                    }
                }
            }

            /*
                只有上游为应收或应付单时才需要校验交易明细行与明细关联关系
             */
            if (!srcApOrArBillIdSet.isEmpty()) {
                Set<Long/*付款单明细ID*/> srcApOrArEntryIds = new HashSet<>(srcApOrArBillIdSet.size());
                for (Long payId : srcApOrArBillIdSet) {
                    //获得付款单明细ID
                    srcApOrArEntryIds.addAll(payBillIdToEntryIdMap.get(payId));
                }
                //入参：付款单ID，付款单明细ID，返回<付款单ID, <源单标识（ap_finapbill ar_finarbill），<源单ID>>>
                Map<Long, Map<String, List<Long>>> entryRelationMap = BOTPNewHelper.loadAllSourceBillIds("cas_paybill",
                        "entry", srcApOrArBillIdSet.toArray(new Long[0]), srcApOrArEntryIds.toArray(new Long[0])
                );

                // A bill fails when the lookup returns nothing for it, or returns sources without
                // an ap_finapbill key; a key that is present with any list passes.
                for (Long srcApBillId : srcApBillIdSet) {
                    //获取同付款单ID对应的明细关联关系
                    Map<String, List<Long>> entryRelation4SrcApBillId = entryRelationMap.get(srcApBillId);
                    //找不到同付款单ID对应的明细关联关系
                    if (entryRelation4SrcApBillId == null) {
                        result.put(srcApBillId, ResManager.loadKDString("提交失败，付款单与上游财务应付单不存在明细行关联关系，请检查后重试。", "CasPayEntryRelationValidator_1", "fi-arapcommon"));
                        // continue keeps the next step from reading the entity key from a null
                        // map.
                        continue;
                    }

                    List<Long> relationentryids = entryRelation4SrcApBillId.get("ap_finapbill");
                    //存在同付款单ID但缺少对应的应付单关联关系
                    if (relationentryids == null) {
                        result.put(srcApBillId, ResManager.loadKDString("提交失败，付款单与上游财务应付单不存在明细行关联关系，请检查后重试。", "CasPayEntryRelationValidator_1", "fi-arapcommon"));
                    }
                }

                // Same check for AR-flagged bills against the ar_finarbill key; each bill sits in
                // only one of the two sets, so it gets at most one message.
                for (Long srcArBillId : srcArBillIdSet) {
                    //获取同付款单ID对应的明细关联关系
                    Map<String, List<Long>> entryRelation4SrcArBillId = entryRelationMap.get(srcArBillId);
                    //找不到同付款单ID对应的明细关联关系
                    if (entryRelation4SrcArBillId == null) {
                        result.put(srcArBillId, ResManager.loadKDString("提交失败，付款单与上游财务应收单不存在明细行关联关系，请检查后重试。", "CasPayEntryRelationValidator_2", "fi-arapcommon"));
                        continue;
                    }

                    List<Long> relationentryids = entryRelation4SrcArBillId.get("ar_finarbill");
                    //存在同付款单ID但缺少对应的应收单关联关系
                    if (relationentryids == null) {
                        result.put(srcArBillId, ResManager.loadKDString("提交失败，付款单与上游财务应收单不存在明细行关联关系，请检查后重试。", "CasPayEntryRelationValidator_2", "fi-arapcommon"));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Depth-first walk up the link tree. An AR or AP node whose bill id differs from id is
     * returned as is, without looking further up. Any other node is replaced by the results of its
     * source nodes, and such a node with no sources yields an empty list. Because && binds tighter
     * than ||, a node on the payment bill itself is always passed through. Example: a payment row
     * linked to an intermediate row linked to an AP row gives one AP node; two branches ending in
     * AR and AP rows give both.
     */
    private static List<BFRowLinkUpNode> findSourceNodes(BFRowLinkUpNode node, Long arTableId, Long apTableId, Long id) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>(10);
        Long mainTableId = node.getRowId().getMainTableId();
        //非应收/应付单节点，或仍为当前单据本身，继续向上游查找
        if (mainTableId.compareTo(arTableId) != 0 && mainTableId.compareTo(apTableId) != 0
                || node.getRowId().getBillId().compareTo(id) == 0) {
            for (BFRowLinkUpNode sNode : node.getSNodes().values()) {
                nodes.addAll(findSourceNodes(sNode, arTableId, apTableId, id));
            }
        } else {
            nodes.add(node);
        }
        return nodes;
    }
}
