/*
 * Checks that each payment bill's linked upstream row sits in the entry chosen by its settlement
 * organisation's settlement parameter. For each mismatch it returns an error message keyed by the
 * payment bill id. validate first gathers upstream ids, split by bill type, through buildSrcIdSet.
 * It then loads those upstream bills with only their row ids through buildSrcBillMap, and walks
 * each payment bill's rows to find the upstream row id it links to. preparePropertys lists the
 * payment-bill fields this walk reads, and settlement parameters are cached per organisation id
 * within one validate call.
 */
package kd.fi.arapcommon.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 付款单关联上游应收应付单据的明细行与结算模型是否匹配
 *
 */
public class PayBillSettleModelValidator implements IOthersExecCtrlService {

    private static final Log logger = LogFactory.getLog(PayBillSettleModelValidator.class);

    /**
     *
     * @param others  储存对象
     * @return 其他单据中搜集的EXECID  errMsg 集合
     */
    @Override
    public Map<Long, String> validate(DynamicObject[] others) {
        logger.info("PayBillSettleModelValidator start");
        // Holds at most one message per payment bill id; a later mismatch for the same id only
        // rewrites the same text.
        Map<Long, String> result = new HashMap<>(others.length);
        Set<Long> sourceApIdSet = new HashSet<>(64);
        Set<Long> sourceArIdSet = new HashSet<>(64);
        // 1.构建收集上游单据ID的集合a、集合b
        buildSrcIdSet(others, sourceArIdSet, sourceApIdSet);
        // 2.根据上游应收单、应付单主键，加载上游单据
        Map<Long, DynamicObject> srcBillMap = buildSrcBillMap(sourceArIdSet, sourceApIdSet);
        // 3.循环遍历
        if (srcBillMap.size() > 0) {
            // Reached only when at least one upstream bill was loaded; otherwise validate returns
            // an empty map. The cache maps settlement organisation id to the parameter value and
            // is shared by all bills in this call.
            Map<Long, Integer> settleParamMap = new HashMap<>(8);
            for (DynamicObject bill : others) {
                String sourceBillType = bill.getString("sourcebilltype");
                Long sourceBillId = bill.getLong("sourcebillid");
                DynamicObject sourceBill = srcBillMap.get(sourceBillId);
                // 跳过空的上游单据
                if (StringUtils.isNotEmpty(sourceBillType) && sourceBillId != 0 && EmptyUtils.isNotEmpty(sourceBill)) {
                    // A loaded upstream bill of any type other than ar_finarbill is handled as
                    // payable, which decides both the parameter lookup and the entry that holds
                    // detail rows.
                    boolean isAr = "ar_finarbill".equals(sourceBillType);
                    DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                    // settleParam stays 0 when no parameter is read, and values other than 1 or 2
                    // leave the bill unchecked; entryId 0 means no linked upstream row was found.
                    int settleParam = 0;
                    Long entryId = 0L;
                    boolean isFirst = true;
                    for (DynamicObject row : entry) {
                        if (isFirst) {
                            // The settlement organisation is read from rows visited while isFirst
                            // is set; each organisation's parameter is fetched once and reused
                            // from settleParamMap afterwards.
                            Long orgId = row.getLong("settleorg.id");
                            if (!ObjectUtils.isEmpty(settleParamMap.get(orgId))) {
                                settleParam = settleParamMap.get(orgId);
                            } else {
                                settleParam = isAr ? ArApHelper
                                        .getArSettleParam(orgId) : ArApHelper.getApSettleParam(orgId);
                                settleParamMap.put(orgId, settleParam);
                                isFirst = false;
                            }
                        }
                        DynamicObjectCollection entryLk = row.getDynamicObjectCollection("entry_lk");
                        // Rows without link records are skipped, and only the first link record of
                        // a row is inspected.
                        if (!EmptyUtils.isNotEmpty(entryLk)) {
                            continue;
                        }
                        Long entryLkSrcId = entryLk.get(0).getLong("entry_lk_sbillid");
                        // The search stops at the first row whose link points at this bill's own
                        // upstream bill, while rows linking to other bills are passed over. For
                        // example, sourcebillid 1001 and a row linking to bill 1001, row 55, give
                        // entryId 55.
                        if (sourceBillId.equals(entryLkSrcId)) {
                            // 根据结算参数及取出的付款单上游单据id，判断出付款单和上游单据关联的明细行id
                            entryId = entryLk.get(0).getLong("entry_lk_sid");
                            break;
                        }
                    }
                    if (entryId != 0) {
                        // Setting 1 matches against the upstream detail entry (entry for
                        // receivables, detailentry for payables) and setting 2 against planentity.
                        // A linked row id absent from the chosen entry yields the error, e.g.
                        // entryId 55 with detail rows {54, 56} under setting 1.
                        if (1 == settleParam) {
                            String entryName = isAr ? "entry" : "detailentry";
                            DynamicObjectCollection sourceEntry = sourceBill.getDynamicObjectCollection(entryName);
                            List<Long> srcEntryIdList = sourceEntry.stream().map(entryInfo -> entryInfo.getLong("id")).collect(Collectors.toList());
                            if (!srcEntryIdList.contains(entryId)) {
                                result.put(bill.getLong("id"), ResManager.loadKDString("付款单与上游应收应付单据关联的明细行，与结算模型不匹配，请检查。", "PayBillSettleModelValidator_0", "fi-arapcommon"));
                            }
                        } else if (2 == settleParam) {
                            DynamicObjectCollection sourceEntry = sourceBill.getDynamicObjectCollection("planentity");
                            List<Long> srcEntryIdList = sourceEntry.stream().map(entryInfo -> entryInfo.getLong("id")).collect(Collectors.toList());
                            if (!srcEntryIdList.contains(entryId)) {
                                result.put(bill.getLong("id"), ResManager.loadKDString("付款单与上游应收应付单据关联的明细行，与结算模型不匹配，请检查。", "PayBillSettleModelValidator_0", "fi-arapcommon"));
                            }
                        }
                    }
                }
            }
        }
        logger.info("PayBillSettleModelValidator end");
        return result;
    }

    /**
     * Loads only id plus detail and plan row ids for the collected upstream bills, with one query
     * per bill type and none for an empty set, and merges both into one map keyed by bill id. Ids
     * that are not found stay absent, so validate skips those payment bills.
     */
    private Map<Long, DynamicObject> buildSrcBillMap(Set<Long> sourceArIdSet,
                                                     Set<Long> sourceApIdSet) {
        Map<Long, DynamicObject> srcBillMap = new HashMap<>(64);
        // 2.1加载应付单结算模型字段，detailentry为应付单明细分录，planentity为付款计划分录
        if (sourceApIdSet.size() > 0) {
            DynamicObject[] bills = BusinessDataServiceHelper.load("ap_finapbill", "id,detailentry.id,planentity.id", new QFilter[]{new QFilter("id", "in", sourceApIdSet.toArray())});
            for (DynamicObject bill : bills) {
                srcBillMap.put(bill.getLong("id"), bill);
            }
        }
        // 2.2加载应收单结算模型字段，entry为应收单明细分录,planentity为收款计划分录
        if (sourceArIdSet.size() > 0) {
            DynamicObject[] bills = BusinessDataServiceHelper
                    .load("ar_finarbill", "id,entry.id,planentity.id", new QFilter[]{new QFilter("id", "in", sourceArIdSet.toArray())});
            for (DynamicObject bill : bills) {
                srcBillMap.put(bill.getLong("id"), bill);
            }
        }
        return srcBillMap;
    }

    /**
     * Splits upstream ids by source bill type; bills with any other type, or none, contribute
     * nothing and are later skipped by validate.
     */
    private void buildSrcIdSet(DynamicObject[] others, Set<Long> sourceArIdSet, Set<Long> sourceApIdSet) {
        for (DynamicObject bill : others) {
            String sourceBillType = bill.getString("sourcebilltype");
            Long sourceBillId = bill.getLong("sourcebillid");
            if ("ap_finapbill".equals(sourceBillType)) {
                sourceApIdSet.add(sourceBillId);
            } else if ("ar_finarbill".equals(sourceBillType)) {
                sourceArIdSet.add(sourceBillId);
            }
        }
    }

    @Override
    public Set<String> preparePropertys() {
        Set<String> set = new HashSet<>(8);
        set.add("id");
        set.add("sourcebilltype");
        set.add("sourcebillid");
        // 结算组织
        set.add("entry.settleorg");
        // 付款单与原上游单据的明细关系
        set.add("entry_lk_sbillid");
        set.add("entry_lk_sid");
        set.add("entry_lk");
        return set;
    }
}
