/*
 * Requires each payment bill pushed from a financial payable bill, financial receivable bill or
 * payment request to have, on every entry row, a settlement organization equal to that of the
 * row's source bill. validate runs in three phases. It gathers the e_sourcebillid of every row per
 * source type, then queries the organization of those source bills, by type, into one id-to-org
 * map, then compares each row's settleorg against the map. The first mismatching row of a bill
 * produces one message, naming the source type and keyed by the payment bill id.
 */
package kd.fi.arapcommon.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;

public class CasPaySettleOrgValidator implements IOthersExecCtrlService {

    private static final Log logger = LogFactory.getLog(CasPaySettleOrgValidator.class);

    @Override
    public Set<String> preparePropertys() {
        // Row settleorg and e_sourcebillid feed the comparison; sourcebilltype selects which
        // source entity to query and which name goes into the message.
        Set<String> selectors = new HashSet<>(8);
        selectors.add("entry.settleorg");
        selectors.add("entry.e_sourcebillid");
        selectors.add("sourcebilltype");
        return selectors;
    }

    @Override
    public Map<Long, String> validate(DynamicObject[] others) {
        logger.info("CasPaySettleOrgValidator validate begin");
        Set<Long> finApBillIds = new HashSet<>(64);
        Set<Long> finArBillIds = new HashSet<>(64);
        Set<Long> applyBillIds = new HashSet<>(64);
        for (DynamicObject other : others) {
            String sourceBillType = other.getString("sourcebilltype");
            // Only these three source types are checked; the header type alone decides which set
            // every row's source id goes into.
            if ("ap_finapbill".equals(sourceBillType) ||
                    "ar_finarbill".equals(sourceBillType) ||
                    "ap_payapply".equals(sourceBillType)) {
                DynamicObjectCollection entry = other.getDynamicObjectCollection("entry");
                for (DynamicObject detail : entry) {
                    long eSourceBillId = detail.getLong("e_sourcebillid");
                    if ("ap_finapbill".equals(sourceBillType)) {
                        finApBillIds.add(eSourceBillId);
                    } else if ("ar_finarbill".equals(sourceBillType)) {
                        finArBillIds.add(eSourceBillId);
                    } else {
                        applyBillIds.add(eSourceBillId);
                    }
                }
            }
        }
        // An empty result means no bill failed, including when no bill has a checked source type.
        Map<Long, String> result = new HashMap<>(64);
        if (finApBillIds.isEmpty() && finArBillIds.isEmpty() && applyBillIds.isEmpty()) {
            return result;
        }
        // One map keyed by source bill id holds the results of all three queries. Financial bills
        // contribute their org field and payment requests their settleorg field, and a later query
        // overwrites an id already put by an earlier one.
        Map<Long, Long> srcBillOrgMap = new HashMap<>(64);
        if (!finApBillIds.isEmpty()) {
            // Each query runs only when its id set is non-empty, and it filters the entity by id
            // within the collected set.
            DataSet finApDataSet = QueryServiceHelper.queryDataSet(
                    "query_finap_org",
                    "ap_finapbill",
                    "id,org",
                    new QFilter[]{new QFilter("id", "in", finApBillIds)},
                    ""
            );
            for (Row finApRow : finApDataSet) {
                srcBillOrgMap.put(finApRow.getLong("id"), finApRow.getLong("org"));
            }
        }
        if (!finArBillIds.isEmpty()) {
            DataSet finArDataSet = QueryServiceHelper.queryDataSet(
                    "query_finar_org",
                    "ar_finarbill",
                    "id,org",
                    new QFilter[]{new QFilter("id", "in", finArBillIds)},
                    ""
            );
            for (Row finArRow : finArDataSet) {
                srcBillOrgMap.put(finArRow.getLong("id"), finArRow.getLong("org"));
            }
        }
        if (!applyBillIds.isEmpty()) {
            DataSet ApplyDataSet = QueryServiceHelper.queryDataSet(
                    "query_apply_org",
                    "ap_payapply",
                    "id,settleorg",
                    new QFilter[]{new QFilter("id", "in", applyBillIds)},
                    ""
            );
            for (Row applyRow : ApplyDataSet) {
                srcBillOrgMap.put(applyRow.getLong("id"), applyRow.getLong("settleorg"));
            }
        }
        // Second pass uses the same type filter, so only bills that contributed source ids are
        // compared.
        for (DynamicObject other : others) {
            String sourceBillType = other.getString("sourcebilltype");
            if ("ap_finapbill".equals(sourceBillType) ||
                    "ar_finarbill".equals(sourceBillType) ||
                    "ap_payapply".equals(sourceBillType)) {
                long payBillId = other.getLong("id");
                DynamicObjectCollection entry = other.getDynamicObjectCollection("entry");
                for (DynamicObject detail : entry) {
                    long settleOrgId = detail.getLong("settleorg.id");
                    // Lookup uses the row's own source id, not a header-level id.
                    Long srcOrgId = srcBillOrgMap.get(detail.getLong("e_sourcebillid"));
                    // A source id absent from the query results yields null and fails like a
                    // mismatch; otherwise the Long is unboxed and compared numerically with the
                    // row's settlement org. For example, source org 100 against row org 200 fails.
                    if (srcOrgId == null || srcOrgId != settleOrgId) {
                        // The nested conditional picks the localized entity name; any type other
                        // than the two financial bills falls to the payment request name, which
                        // here can only be ap_payapply.
                        String entityName =
                                "ap_finapbill".equals(sourceBillType) ? ResManager.loadKDString("财务应付单", "CasPaySettleOrgValidator_0", "fi-arapcommon") :
                                        "ar_finarbill".equals(sourceBillType) ? ResManager.loadKDString("财务应收单", "CasPaySettleOrgValidator_1", "fi-arapcommon") :
                                                ResManager.loadKDString("付款申请单", "CasPaySettleOrgValidator_2", "fi-arapcommon");
                        result.put(payBillId,
                                String.format(ResManager.loadKDString("付款单上游为%1$s，付款明细结算组织需与上游单据结算组织保持一致，请检查后修改。", "CasPaySettleOrgValidator_3", "fi-arapcommon"),
                                entityName));
                        // break stops at the first failing row, so a bill gets one message no
                        // matter how many rows mismatch.
                        break;
                    }
                }
            }
        }
        logger.info("CasPaySettleOrgValidator validate end");
        return result;
    }
}
