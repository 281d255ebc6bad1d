/*
 * Validates payment bills against the receivable or payable bills they were pushed from through
 * BOTP links. validate reads each entry's payment type, walks each bill's link-up tree to find its
 * AR or AP sources, and sorts the bills into an AR-sourced set and an AP-sourced set. Each set is
 * then checked per business unit of the source bills. The payment rows and source rows are built
 * as BillSettleVOs and paired entry by entry through BOTP relations, and matchCheck tests the
 * payment type, currency and unsettled amount. The result maps failing payment bill ids to
 * localized messages, and an empty map means every check passed.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * Plugged in as an IOthersExecCtrlService: preparePropertys names the entry fields that must be
 * loaded before validate reads them.
 */
public class PayBillBotpSettleMatchValidator implements IOthersExecCtrlService {

    @Override
    public Set<String> preparePropertys() {
        // The entry id keys the payment-type map built in validate, and e_paymenttype supplies the
        // ispartpayment flag that matchCheck reads.
        Set<String> selectors = new HashSet<>(8);
        selectors.add("entry.e_paymenttype");
        selectors.add("entry.id");
        return selectors;
    }


    @Override
    public Map<Long, String> validate(DynamicObject[] payBills) {
        //key:错误的单据id;value:报错信息;
        Map<Long, String> result = new HashMap<>(64);

        //cas_paybill的分录ID对应付款类型
        Map<Long, DynamicObject> payMentTypeToEntryId = new HashMap<>(payBills.length);
        // The map is keyed by entry id alone, flat across every bill in the batch. matchCheck
        // looks it up with the payment entry id taken from the BOTP pairing.
        for (DynamicObject payBill : payBills) {
            DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                long entryId = entry.getLong("id");
                DynamicObject receivingType = entry.getDynamicObject("e_paymenttype");
                payMentTypeToEntryId.put(entryId, receivingType);
            }
        }

        // Duplicate bill ids collapse in the set, so each bill is traced once, and link-up nodes
        // for all of them are loaded in a single call.
        Set<Long> paymentBillPks = Arrays.stream(payBills).map(e -> e.getLong("id")).collect(Collectors.toSet());
        //付款单的上查关联节点
        List<BFRowLinkUpNode> linkUpNodeList = BFTrackerServiceHelper.loadLinkUpNodes(
                "cas_paybill", paymentBillPks.toArray(new Long[0]), OperateOption.create());
        //源单为应收单的付款单id
        Set<Long> srcArBillIdSet = new HashSet<>(paymentBillPks.size());
        //应收单id
        Set<Long> arBillIdSet = new HashSet<>(paymentBillPks.size());
        //源单为应付单的付款单id
        Set<Long> srcApBillIdSet = new HashSet<>(paymentBillPks.size());
        //应付单id
        Set<Long> apBillIdSet = new HashSet<>(paymentBillPks.size());

        // Link-up nodes carry table ids, not entity names, so both table ids are resolved once
        // here and compared in findSourceNodes and in the loop below.
        TableDefine arTableDefine = EntityMetadataCache.loadTableDefine("ar_finarbill", "ar_finarbill");
        Long arTableId = arTableDefine.getTableId();
        TableDefine apTableDefine = EntityMetadataCache.loadTableDefine("ap_finapbill", "ap_finapbill");
        Long apTableId = apTableDefine.getTableId();

        for (Iterator<Long> iterator = paymentBillPks.iterator(); iterator.hasNext(); ) {
            Long payId = iterator.next();
            // Picks, from the batch-wide list, the link-up roots whose row belongs to this payment
            // bill. compareTo is used because the ids are boxed Longs.
            List<BFRowLinkUpNode> nodes = linkUpNodeList.stream().filter(bfRowLinkUpNode -> bfRowLinkUpNode.getRowId().getBillId().compareTo(payId) == 0).collect(Collectors.toList());
            List<BFRowLinkUpNode> arOrApsrcNodes = new ArrayList<>(10);
            for (BFRowLinkUpNode node : nodes) {
                // One root can yield several sources; for example, a bill whose entries came from
                // two payable bills gives two nodes.
                List<BFRowLinkUpNode> sourceNodes = findSourceNodes(node, arTableId, apTableId, payId);
                arOrApsrcNodes.addAll(sourceNodes);
            }
            // A payment bill with no AR or AP ancestor lands in neither set and gets no settle
            // check.
            if (!arOrApsrcNodes.isEmpty()) {
                List<Long> srcIdList = arOrApsrcNodes.stream().map(srcNode -> srcNode.getRowId().getBillId()).collect(Collectors.toList());
                // The bill is classed by the table of its first source only. If its sources mix
                // receivable and payable bills, all their ids go into the set for that first
                // table.
                Long tableId = arOrApsrcNodes.get(0).getRowId().getMainTableId();
                if (arTableId.compareTo(tableId) == 0) {
                    srcArBillIdSet.add(payId);
                    arBillIdSet.addAll(srcIdList);
                } else if (apTableId.compareTo(tableId) == 0) {
                    srcApBillIdSet.add(payId);
                    apBillIdSet.addAll(srcIdList);
                }
            }
        }
        // Both checks run, so bills with AP sources and bills with AR sources in the same batch
        // are all validated and their errors merged into one result.
        if (!srcApBillIdSet.isEmpty()) {
            result.putAll(apPaySettleMatchCheck(payMentTypeToEntryId, srcApBillIdSet, apBillIdSet));
        }

        if (!srcArBillIdSet.isEmpty()) {
            result.putAll(arPaySettleMatchCheck(payMentTypeToEntryId, srcArBillIdSet, arBillIdSet));
        }

        return result;
    }

    /**
     * @description 应收付款校验
     */
    private Map<Long, String> arPaySettleMatchCheck(Map<Long, DynamicObject> payMentTypeToEntryId, Set<Long> srcArBillIdSet, Set<Long> arBillIdSet) {
        // Reloads the AR-sourced payment bills and builds their settlement rows (the asst side).
        // This one list is reused for every org group below.
        Map<Long, String> result = new HashMap<>(64);
        //结算单VO
        DynamicObject[] assts = PayBillHandleHelper.load("cas_paybill", new QFilter[]{(new QFilter("id", "in", srcArBillIdSet))});
        if (assts.length == 0) {
            return result;
        }
        List<BillSettleVO> asstList = PayBillHandleHelper.getAsstListVO(assts);
        if (asstList.size() == 0) {
            return result;
        }
        // Collectors.toMap throws IllegalStateException if two VOs share an entry id, so the code
        // needs one VO per payment entry.
        Map<Long, BillSettleVO> asstListVoMap = asstList.stream().collect(Collectors.toMap(BillSettleVO::getEntryId, e -> e));

        /* 应收单按业务单元分组 */
        Map<Long, Set<Long>> idMap = groupByOrg(arBillIdSet, "ar_finarbill");

        // Each business unit of the receivable bills gets its own scheme, because the AR settle
        // parameter is read per org. The scheme is marked BOTP-only before the receivable VOs are
        // built from it.
        for (Map.Entry<Long, Set<Long>> mapEntry : idMap.entrySet()) {
            Long orgId = mapEntry.getKey();
            Set<Long> arBillIds = mapEntry.getValue();
            SettleSchemeVO scheme = new SettleSchemeVO();
            scheme.setOnlyByBotp(true);
            int settleParam = ArApHelper.getArSettleParam(orgId);
            scheme.setSettleEntryParam(settleParam);
            // 应收单mains
            DynamicObject[] mains = FinArBillHandleHelper.load(new QFilter[]{(new QFilter("id", "in", arBillIds))});
            if (mains.length == 0) {
                continue;
            }
            List<BillSettleVO> mainList = FinArBillHandleHelper.getMainListVO(mains, scheme);
            if (mainList.size() == 0) {
                continue;
            }
            // key:应收单分录ID;value:BillSettleVO
            Map<Long, BillSettleVO> mainListVoMap = mainList.stream().collect(Collectors.toMap(BillSettleVO::getEntryId, e -> e));
            // The entity name is taken from the first VO and passed as the target entity of the
            // BOTP lookup.
            String mainBillEntity = mainList.get(0).getBillEntity();
            //根据botp，找到源单和目标单的分录id对应关系
            Map<Long, Long> botpMap = loadEntryRelationMapping(mainBillEntity, asstList);
            for (Map.Entry<Long, Long> entryRelation : botpMap.entrySet()) {
                Long asstEntryId = entryRelation.getKey();
                Long mainEntryId = entryRelation.getValue();
                BillSettleVO asst = asstListVoMap.get(asstEntryId);
                BillSettleVO main = mainListVoMap.get(mainEntryId);
                result.putAll(matchCheck(payMentTypeToEntryId, asstEntryId, asst, main));
                // Stops at the first failure. result is not reset between orgs, so once any org
                // has produced an error, each later org checks only its first pair.
                if (result.size() > 0) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * @description 应付付款校验
     */
    private Map<Long, String> apPaySettleMatchCheck(Map<Long, DynamicObject> payMentTypeToEntryId, Set<Long> srcApBillIdSet, Set<Long> apBillIdSet) {
        // Follows the same flow as arPaySettleMatchCheck, but groups the payable bills and builds
        // their VOs through the AP helper. The payable-specific amount rules live in matchCheck.
        Map<Long, String> result = new HashMap<>(64);
        //结算单VO
        DynamicObject[] assts = PayBillHandleHelper.load("cas_paybill", new QFilter[]{(new QFilter("id", "in", srcApBillIdSet))});
        if (assts.length == 0) {
            return result;
        }
        List<BillSettleVO> asstList = PayBillHandleHelper.getAsstListVO(assts);
        if (asstList.size() == 0) {
            return result;
        }
        Map<Long, BillSettleVO> asstListVoMap = asstList.stream().collect(Collectors.toMap(BillSettleVO::getEntryId, e -> e));

        /* 应付单按业务单元分组 */
        Map<Long, Set<Long>> idMap = groupByOrg(apBillIdSet, "ap_finapbill");

        for (Map.Entry<Long, Set<Long>> mapEntry : idMap.entrySet()) {
            Long orgId = mapEntry.getKey();
            Set<Long> apBillIds = mapEntry.getValue();
            SettleSchemeVO scheme = new SettleSchemeVO();
            scheme.setOnlyByBotp(true);
            // The settle parameter here is the AP one for this org, read separately from the AR
            // parameter.
            int settleParam = ArApHelper.getApSettleParam(orgId);
            scheme.setSettleEntryParam(settleParam);
            // 应付单mains
            DynamicObject[] mains = FinApBillHandleHelper.load(new QFilter[]{(new QFilter("id", "in", apBillIds))});
            if (mains.length == 0) {
                continue;
            }
            List<BillSettleVO> mainList = FinApBillHandleHelper.getMainListVO(mains, scheme);
            if (mainList.size() == 0) {
                continue;
            }
            // key:应付单分录ID;value:BillSettleVO
            Map<Long, BillSettleVO> mainListVoMap = mainList.stream().collect(Collectors.toMap(BillSettleVO::getEntryId, e -> e));
            String mainBillEntity = mainList.get(0).getBillEntity();
            //根据botp，找到源单和目标单的分录id对应关系
            Map<Long, Long> botpMap = loadEntryRelationMapping(mainBillEntity, asstList);
            for (Map.Entry<Long, Long> entryRelation : botpMap.entrySet()) {
                Long asstEntryId = entryRelation.getKey();
                Long mainEntryId = entryRelation.getValue();
                BillSettleVO asst = asstListVoMap.get(asstEntryId);
                BillSettleVO main = mainListVoMap.get(mainEntryId);
                result.putAll(matchCheck(payMentTypeToEntryId, asstEntryId, asst, main));
                if (result.size() > 0) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Checks one pair of a payment entry and its source entry, and returns at most one message,
     * keyed by the payment bill id. The first rule that fails decides the message, in this order:
     * payment type, then currency, then amounts.
     */
    private Map<Long, String> matchCheck(Map<Long, DynamicObject> payMentTypeToEntryId, Long asstEntryId, BillSettleVO asst, BillSettleVO main) {
        Map<Long, String> result = new HashMap<>(64);
        // A pair with no VO on either side passes silently, for example a source row that falls
        // outside this org's group.
        if (main == null || asst == null) {
            return result;
        }
        // Only rows of the same org are compared; pairs from different orgs produce no error.
        if (main.getOrgId() == asst.getOrgId()) {
            DynamicObject payMentType = payMentTypeToEntryId.get(asstEntryId);
            // The same ispartpayment flag gates both payable and receivable sources.
            boolean ispartpayment = payMentType.getBoolean("ispartpayment");

            if ("ap_finapbill".equals(main.getBillEntity())
                    && "cas_paybill".equals(asst.getBillEntity())) {
                if (!ispartpayment) {
                    result.put(asst.getId(),
                            String.format(ResManager.loadKDString("确认付款失败，与上游财务应付单“%1$s”不满足应付付款结算条件，请检查：付款单的付款类型未勾选参与应付结算。"
                                    , "PayBillBotpSettleMatchValidator_1", "fi-arapcommon", new Object[0]), main.getBillNo()));
                    return result;
                }
                // A currency mismatch is reported before any amount is looked at.
                if (main.getCurrencyId() != asst.getCurrencyId()) {
                    result.put(asst.getId(),
                            String.format(ResManager.loadKDString("确认付款失败，与上游财务应付单“%1$s”不满足应付付款结算条件，请检查：付款单与财务应付单的结算币种是否一致。"
                                    , "PayBillBotpSettleMatchValidator_2", "fi-arapcommon", new Object[0]), main.getBillNo()));
                    return result;
                }
                // Payable rule: both unsettled amounts must have the same sign, and the payment's
                // magnitude may not exceed the payable's. For a payable of 100, a payment of 120
                // fails on size, -30 fails on sign, and 100 passes.
                if ((main.getEntryUnSettleAmt().signum() != asst.getEntryUnSettleAmt().signum())
                        || main.getEntryUnSettleAmt().abs().compareTo(asst.getEntryUnSettleAmt().abs()) < 0) {
                    result.put(asst.getId(),
                            String.format(ResManager.loadKDString("确认付款失败，与上游财务应付单“%1$s”不满足应付付款结算条件，请检查："
                                            + "1.付款单的未结算金额方向与财务应付单未结算金额方向不一致；2.付款单的未结算金额超过财务应付单未结算金额。"
                                    , "PayBillBotpSettleMatchValidator_3", "fi-arapcommon", new Object[0]), main.getBillNo()));
                    return result;
                }
            }

            if ("ar_finarbill".equals(main.getBillEntity())
                    && "cas_paybill".equals(asst.getBillEntity())) {
                if (!ispartpayment) {
                    result.put(asst.getId(),
                            String.format(ResManager.loadKDString("确认付款失败，与上游财务应收单“%1$s”不满足应收退款结算条件，请检查：付款单的付款类型未勾选参与应付结算。"
                                    , "PayBillBotpSettleMatchValidator_4", "fi-arapcommon", new Object[0]), main.getBillNo()));
                    return result;
                }
                if (main.getCurrencyId() != asst.getCurrencyId()) {
                    result.put(asst.getId(),
                            String.format(ResManager.loadKDString("确认付款失败，与上游财务应收单“%1$s”不满足应收退款结算条件，请检查：付款单与财务应收单的结算币种是否一致。"
                                    , "PayBillBotpSettleMatchValidator_5", "fi-arapcommon", new Object[0]), main.getBillNo()));
                    return result;
                }
                // Receivable refund rule: the receivable's unsettled amount must be negative and
                // the payment's positive, with the payment no larger than the receivable's
                // magnitude. Receivable -80 with payment 50 passes; -80 with 90 fails; a
                // receivable of 80 fails with any payment.
                if (main.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) >= 0 || asst.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) <= 0
                        || main.getEntryUnSettleAmt().abs().compareTo(asst.getEntryUnSettleAmt()) < 0) {
                    result.put(asst.getId(),
                            String.format(ResManager.loadKDString("确认付款失败，与上游财务应收单“%1$s”不满足应收退款结算条件，请检查："
                                            + "1.付款单的未结算金额方向与财务应收单未结算金额方向异常；2.付款单的未结算金额超过财务应收单未结算金额的绝对值。"
                                    , "PayBillBotpSettleMatchValidator_6", "fi-arapcommon", new Object[0]), main.getBillNo()));
                    return result;
                }
            }

        }
        return result;

    }

    // 沿上游关联递归查找，返回最近的非当前付款单的应收单/应付单节点
    private static List<BFRowLinkUpNode> findSourceNodes(BFRowLinkUpNode node, Long arTableId, Long apTableId, Long id) {
        // A list is returned even when nothing matches, so callers can addAll without a null
        // check.
        List<BFRowLinkUpNode> nodes = new ArrayList<>(10);
        Long mainTableId = node.getRowId().getMainTableId();
        if ((mainTableId.compareTo(arTableId) == 0 || mainTableId.compareTo(apTableId) == 0) && (!(node.getRowId().getBillId().compareTo(id) == 0))) {
            nodes.add(node);
            return nodes;
        }
        // A node on another table, or one whose bill id equals id, is not itself returned; its
        // source nodes are searched instead. Branches that end without a match add nothing.
        for (BFRowLinkUpNode sNode : node.getSNodes().values()) {
            nodes.addAll(findSourceNodes(sNode, arTableId, apTableId, id));
        }
        return nodes;
    }

    /**
     * Queries only id and org for the given bills and buckets the ids by org. For example, ids 1,
     * 2 and 3 with orgs A, A and B give A→{1,2} and B→{3}. Ids that the query does not return fall
     * out of every group.
     */
    private Map<Long, Set<Long>> groupByOrg(Set<Long> billIdSet, String billEntity) {
        Map<Long, Set<Long>> idMap = new HashMap<>(2);
        DataSet dataSet = QueryServiceHelper.queryDataSet("groupByOrg", billEntity, "id,org", new QFilter[]{new QFilter("id", "in", billIdSet)}, "");
        for (Row row : dataSet) {
            Long orgId = row.getLong("org");
            Long id = row.getLong("id");
            Set<Long> ids = idMap.get(orgId);
            if (ids == null) {
                ids = new HashSet<>(billIdSet.size());
            }
            ids.add(id);
            // put is needed the first time an org is seen; for an org already present it stores
            // the same set again.
            idMap.put(orgId, ids);
        }
        return idMap;
    }


    /**
     * The source entity and entry name come from the first VO, so every asst VO is taken to be of
     * one bill type; callers guarantee the list is non-empty. The returned map goes from the
     * payment entry id to the source entry id in mainBillEntity, which is how both callers read
     * it.
     */
    private Map<Long, Long> loadEntryRelationMapping(String mainBillEntity, List<BillSettleVO> asstList) {
        String asstBill = asstList.get(0).getBillEntity();
        String entryType = asstList.get(0).getEntryEntity();
        Set<Long> asstIds = new HashSet<>(asstList.size());
        Set<Long> asstEntryIds = new HashSet<>(asstList.size());
        for (BillSettleVO asst : asstList) {
            asstIds.add(asst.getId());
            asstEntryIds.add(asst.getEntryId());
        }

        return BOTPHelper.loadSourceRowIdsMap(asstBill, entryType, asstIds.toArray(new Long[0]),
                asstEntryIds.toArray(new Long[0]), mainBillEntity);
    }

}
