/*
 * Blocks payment-processing bills that would pay more against a source entry than that entry
 * allows, summing by source entry id so split lines that point at one entry are counted together.
 * validate sorts the passed bills by sourcebilltype into three groups, and bills of any other type
 * are not checked. Each group handler collects source bill ids, source entry ids and settlement
 * orgs from the lines, and sums stored payment amounts per source entry through
 * getSourceRowId4casRowSumAmtMap. It then loads the source entry amounts, tests each pair with
 * isExcessPay and reports the first offending line of each bill, keyed by bill id.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;

/**
 * 付款处理超付拦截校验   --- 按源单ID校验(进行了分录拆分导致同一分录会有多行记录)
 * ******************处理方案********************
 * 付款明细应付金额 - 退款金额 = 处理后的金额
 * 按源单分录汇总处理后的金额，不能超过源单分录金额 --- Map<源单分录ID,处理后的金额总和>
 * 例如：正向付款 55 - 0 = 55
 */
public class CasPayEntryExcessBySrcIdValidator implements IOthersExecCtrlService {
    /**
     * Names the header and entry fields that validate and the group handlers read from the passed
     * bills.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> selectors = new HashSet<>(8);

        selectors.add("entry.seq");
        selectors.add("entry.settleorg");
        selectors.add("entry.e_payableamt");
        selectors.add("entry.e_refundamt");
        selectors.add("entry.e_sourcebillid");
        selectors.add("entry.e_sourcebillentryid");

        selectors.add("sourcebilltype");
        return selectors;
    }

    @Override
    public Map<Long, String> validate(DynamicObject[] others) {
        Map<Long, String> result = new HashMap<>(32);

        //按源单类型把others分组
        List<DynamicObject> directFinApBills = new ArrayList<>(16);
        List<DynamicObject> directFinArBills = new ArrayList<>(16);
        List<DynamicObject> directApplyBills = new ArrayList<>(16);
        // Comparing with the literal first avoids a failure on a null sourcebilltype; such a bill,
        // like any unknown type, joins no group.
        for (DynamicObject casBill : others) {
            String sourceBillType = casBill.getString("sourcebilltype");
            if ("ap_finapbill".equals(sourceBillType)) {
                directFinApBills.add(casBill);
            } else if ("ap_payapply".equals(sourceBillType)) {
                directApplyBills.add(casBill);
            } else if ("ar_finarbill".equals(sourceBillType)) {
                directFinArBills.add(casBill);
            }
        }

        //分别校验
        result.putAll(directFinApValidator(directFinApBills));
        // Each bill sits in at most one group and every handler keys its messages by bill id, so
        // the putAll calls cannot overwrite one another.
        result.putAll(directFinArValidator(directFinArBills));
        result.putAll(directApplyValidator(directApplyBills));

        return result;
    }

    /**
     * Handles bills sourced from ap_finapbill; a payment line may point at either a detail entry
     * or a plan entry, so both kinds of ids are loaded as limits.
     */
    private Map<Long, String> directFinApValidator(List<DynamicObject> directFinApBills) {
        Map<Long, String> result = new HashMap<>(8);
        if (directFinApBills.isEmpty()) {
            return result;
        }
        //收集源单ID、源单行ID和结算组织
        List<Long> finApBillIds = new ArrayList<>(32);
        List<Long> finApRowIds = new ArrayList<>(32);
        Set<Long> orgIds = new HashSet<>(8);
        // Ids are gathered across every line of every bill in the group, so each query below runs
        // once for the whole group.
        for (DynamicObject payBill : directFinApBills) {
            DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject casRow : entry) {
                finApBillIds.add(casRow.getLong("e_sourcebillid"));
                finApRowIds.add(casRow.getLong("e_sourcebillentryid"));
                orgIds.add(casRow.getLong("settleorg.id"));
            }
        }
        //按源单分录汇总付款处理金额
        Map<Long, BigDecimal> finApRowId4casRowSumAmtMap = getSourceRowId4casRowSumAmtMap(orgIds, finApBillIds, finApRowIds);
        //获取源单的详细信息
        DataSet finApDateSet = QueryServiceHelper.queryDataSet("query_fin_ap", "ap_finapbill",
                "id,billno,detailentry.id,detailentry.e_pricetaxtotal,planentity.id,planentity.planpricetax",
                new QFilter[]{new QFilter("id", "in", finApBillIds)}, "");
        //Map<源单分录id，源单的详细分录的金额>
        Map<Long, BigDecimal> finApRowAmtMap = new HashMap<>(64);
        Map<Long, String> finApBillNoMap = new HashMap<>(32);
        try {
        // The query joins detail and plan entries, so one bill, detail id or plan id can appear on
        // many rows; containsKey keeps the first value seen for each id.
        for (Row finApRow : finApDateSet) {
            Long billId = finApRow.getLong("id");
            String billNo = finApRow.getString("billno");
            Long detailEntryId = finApRow.getLong("detailentry.id");
            BigDecimal detailEntryAmt = finApRow.getBigDecimal("detailentry.e_pricetaxtotal");
            Long planEntityId = finApRow.getLong("planentity.id");
            BigDecimal planEntityAmt = finApRow.getBigDecimal("planentity.planpricetax");

            if (!finApBillNoMap.containsKey(billId)) {
                finApBillNoMap.put(billId, billNo);
            }
            if (!finApRowAmtMap.containsKey(detailEntryId)) {
                finApRowAmtMap.put(detailEntryId, detailEntryAmt);
            }
            // Detail and plan ids share one map, so if a plan id equals a detail id already
            // stored, the detail amount is kept.
            if (!finApRowAmtMap.containsKey(planEntityId)) {
                finApRowAmtMap.put(planEntityId, planEntityAmt);
            }
        }
        } finally {
            // Closed in finally so the DataSet is released even when reading a row throws.
            finApDateSet.close();
        }

        Set<Long> excessFinApRowIds = new HashSet<>(16);
        for (Map.Entry<Long, BigDecimal> entry : finApRowId4casRowSumAmtMap.entrySet()) {
            Long finApRowId = entry.getKey();
            BigDecimal casRowSumAmt = entry.getValue();
            BigDecimal finApRowAmt = finApRowAmtMap.get(finApRowId);
            // A summed source entry with no loaded amount, for example one whose bill the query
            // did not return, is not judged.
            if (finApRowAmt == null) {
                continue;
            }
            //判断是否超额付款
            boolean excessPay = isExcessPay(casRowSumAmt, finApRowAmt, false);
            if (excessPay) {
                excessFinApRowIds.add(finApRowId);
            }
        }


        if (excessFinApRowIds.isEmpty()) {
            return result;
        }

        //rows 可能会拆分，循环拼接错误信息
        for (DynamicObject payBill : directFinApBills) {
            DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject casRow : entry) {
                long eSourceBillEntryId = casRow.getLong("e_sourcebillentryid");
                // Lines are matched by source entry id, so among split lines the first one in
                // collection order that points at an exceeding entry is reported.
                if (excessFinApRowIds.contains(eSourceBillEntryId)) {
                    long eSourceBillId = casRow.getLong("e_sourcebillid");
                    int seq = casRow.getInt("seq");
                    String errorMessage = returnErrorMessage(false, seq, finApBillNoMap.get(eSourceBillId));
                    result.put(payBill.getLong("id"), errorMessage);
                    // Stops at the first hit, so each bill gets one message, naming that line's
                    // seq and the source bill number.
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Same flow as the payable check, but limited by ar_finarbill entry and plan amounts and with
     * isAr set, which flips the sign rule in isExcessPay.
     */
    private Map<Long, String> directFinArValidator(List<DynamicObject> directFinArBills) {
        Map<Long, String> result = new HashMap<>(8);
        if (directFinArBills.isEmpty()) {
            return result;
        }
        //收集源单ID、源单行ID和结算组织
        List<Long> finArBillIds = new ArrayList<>(32);
        List<Long> finArRowIds = new ArrayList<>(32);
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject payBill : directFinArBills) {
            DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject casRow : entry) {
                finArBillIds.add(casRow.getLong("e_sourcebillid"));
                finArRowIds.add(casRow.getLong("e_sourcebillentryid"));
                orgIds.add(casRow.getLong("settleorg.id"));
            }
        }
        //按源单分录汇总付款处理金额
        Map<Long, BigDecimal> finArRowId4casRowSumAmtMap = getSourceRowId4casRowSumAmtMap(orgIds, finArBillIds, finArRowIds);
        //获取源单的详细信息
        DataSet finArDateSet = QueryServiceHelper.queryDataSet("query_fin_ar", "ar_finarbill",
                "id,billno,entry.id,entry.e_recamount,planentity.id,planentity.planpricetax",
                new QFilter[]{new QFilter("id", "in", finArBillIds)}, "");
        //Map<源单分录id，源单的详细分录的金额>
        Map<Long, BigDecimal> finArRowAmtMap = new HashMap<>(64);
        Map<Long, String> finArBillNoMap = new HashMap<>(32);
        try {
        // As with payable bills, repeated joined rows keep the first amount seen per entry or plan
        // id.
        for (Row finArRow : finArDateSet) {
            Long billId = finArRow.getLong("id");
            String billNo = finArRow.getString("billno");
            Long entryId = finArRow.getLong("entry.id");
            BigDecimal entryAmt = finArRow.getBigDecimal("entry.e_recamount");
            Long planEntityId = finArRow.getLong("planentity.id");
            BigDecimal planEntityAmt = finArRow.getBigDecimal("planentity.planpricetax");

            if (!finArBillNoMap.containsKey(billId)) {
                finArBillNoMap.put(billId, billNo);
            }
            if (!finArRowAmtMap.containsKey(entryId)) {
                finArRowAmtMap.put(entryId, entryAmt);
            }
            if (!finArRowAmtMap.containsKey(planEntityId)) {
                finArRowAmtMap.put(planEntityId, planEntityAmt);
            }
        }
        } finally {
            finArDateSet.close();
        }

        Set<Long> excessFinArRowIds = new HashSet<>(16);
        for (Map.Entry<Long, BigDecimal> entry : finArRowId4casRowSumAmtMap.entrySet()) {
            Long finApRowId = entry.getKey();
            BigDecimal casRowSumAmt = entry.getValue();
            BigDecimal finArRowAmt = finArRowAmtMap.get(finApRowId);
            if (finArRowAmt == null) {
                continue;
            }
            //判断是否超额付款
            boolean excessPay = isExcessPay(casRowSumAmt, finArRowAmt, true);
            if (excessPay) {
                excessFinArRowIds.add(finApRowId);
            }
        }


        if (excessFinArRowIds.isEmpty()) {
            return result;
        }

        //rows 可能会拆分，循环拼接错误信息
        for (DynamicObject payBill : directFinArBills) {
            DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject casRow : entry) {
                long eSourceBillEntryId = casRow.getLong("e_sourcebillentryid");
                if (excessFinArRowIds.contains(eSourceBillEntryId)) {
                    long eSourceBillId = casRow.getLong("e_sourcebillid");
                    int seq = casRow.getInt("seq");
                    String errorMessage = returnErrorMessage(true, seq, finArBillNoMap.get(eSourceBillId));
                    result.put(payBill.getLong("id"), errorMessage);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Handles bills sourced from ap_payapply, limiting each apply entry by its e_approvedamt; only
     * entry ids are loaded here, with no plan entries.
     */
    private Map<Long, String> directApplyValidator(List<DynamicObject> directApplyBills) {
        Map<Long, String> result = new HashMap<>(8);
        if (directApplyBills.isEmpty()) {
            return result;
        }

        //收集源单ID、源单行ID和结算组织
        List<Long> applyBillIds = new ArrayList<>(32);
        List<Long> applyRowIds = new ArrayList<>(32);
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject payBill : directApplyBills) {
            DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject casRow : entry) {
                applyBillIds.add(casRow.getLong("e_sourcebillid"));
                applyRowIds.add(casRow.getLong("e_sourcebillentryid"));
                orgIds.add(casRow.getLong("settleorg.id"));
            }
        }
        //按源单分录汇总付款处理金额
        Map<Long, BigDecimal> applyRowId4casRowSumAmtMap = getSourceRowId4casRowSumAmtMap(orgIds, applyBillIds, applyRowIds);
        //获取源单的详细信息，并记录付款币别与结算币别不同的申请单
        DataSet applyDateSet = QueryServiceHelper.queryDataSet("query_apply", "ap_payapply",
                "id,entry.id,entry.e_approvedamt,billno,paycurrency,settlecurrency",
                new QFilter[]{new QFilter("id", "in", applyBillIds)}, "");
        //Map<源单分录id，源单的详细分录的金额>
        Map<Long, BigDecimal> applyRowAmtMap = new HashMap<>(64);
        Map<Long, String> applyBillNoMap = new HashMap<>(32);
        // Apply bills whose paycurrency differs from settlecurrency later get the message that
        // speaks of the approved amount converted to settlement currency.
        Set<Long> noSameCurrencyApplyIds = new HashSet<>(32);
        try {
        for (Row applyRow : applyDateSet) {
            Long billId = applyRow.getLong("id");
            String billNo = applyRow.getString("billno");
            Long entryId = applyRow.getLong("entry.id");
            BigDecimal eApprovedAmt = applyRow.getBigDecimal("entry.e_approvedamt");

            if (!applyBillNoMap.containsKey(billId)) {
                applyBillNoMap.put(billId, billNo);
            }

            // A plain put: if an entry id repeats, the value from the later row replaces the
            // earlier one.
            applyRowAmtMap.put(entryId, eApprovedAmt);

            // Checked on every row, so a bill is marked as soon as any of its rows shows differing
            // currencies.
            if (!applyRow.getLong("paycurrency").equals(applyRow.getLong("settlecurrency"))) {
                noSameCurrencyApplyIds.add(billId);
            }
        }
        } finally {
            applyDateSet.close();
        }

        Set<Long> excessApplyRowIds = new HashSet<>(16);
        for (Map.Entry<Long, BigDecimal> entry : applyRowId4casRowSumAmtMap.entrySet()) {
            Long applyRowId = entry.getKey();
            BigDecimal casRowSumAmt = entry.getValue();
            BigDecimal eApprovedAmt = applyRowAmtMap.get(applyRowId);
            if (eApprovedAmt == null) {
                continue;
            }
            //判断是否超额付款
            boolean excessPay = isExcessPay(casRowSumAmt, eApprovedAmt, false);
            if (excessPay) {
                excessApplyRowIds.add(applyRowId);
            }
        }

        if (excessApplyRowIds.isEmpty()) {
            return result;
        }

        // Both templates are loaded once, outside the loop, and filled per bill with the line seq
        // and the apply bill number.
        String message = ResManager.loadKDString("存在超额付款风险，分录第%1$s行按源单ID查询的付款处理应付金额总和大于源单付款申请单%2$s的核准金额折结算币，请检查。", "CasPayEntryExcessBySrcIdValidator_2", "fi-arapcommon", new Object[0]);
        String sameCurrencyMessage = ResManager.loadKDString("存在超额付款风险，分录第%1$s行按源单ID查询的付款处理应付金额总和大于源单付款申请单%2$s的核准金额，请检查。", "CasPayEntryExcessBySrcIdValidator_3", "fi-arapcommon", new Object[0]);
        //rows 可能会拆分，循环拼接错误信息
        for (DynamicObject payBill : directApplyBills) {
            DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject casRow : entry) {
                long eSourceBillEntryId = casRow.getLong("e_sourcebillentryid");
                if (excessApplyRowIds.contains(eSourceBillEntryId)) {
                    long eSourceBillId = casRow.getLong("e_sourcebillid");
                    int seq = casRow.getInt("seq");
                    // The template is chosen by the source bill id of the matched line, not by the
                    // payment bill.
                    String errorMessage = noSameCurrencyApplyIds.contains(eSourceBillId) ? message : sameCurrencyMessage;
                    result.put(payBill.getLong("id"), String.format(errorMessage, seq, applyBillNoMap.get(eSourceBillId)));
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 获取源单分录 ---- 付款处理分录 处理后的值
     *
     * @return Map<源单分录ID ， 分录处理后的和>
     */
    private Map<Long, BigDecimal> getSourceRowId4casRowSumAmtMap(Set<Long> orgIds, List<Long> sourceBillIds, List<Long> sourceRowIds) {
        // Stored payment bills in status G or H are left out of the sums.
        QFilter filter = new QFilter("billstatus", "not in", Arrays.asList("G", "H"));
        filter.and("entry.settleorg", "in", orgIds);
        filter.and(new QFilter("entry.e_sourcebillid", "in", sourceBillIds));
        // The three in-conditions are ANDed separately, not as pairs, so a stored row counts when
        // its org, source bill id and source entry id each appear anywhere in the collected sets.
        filter.and(new QFilter("entry.e_sourcebillentryid", "in", sourceRowIds));

        // Totals come from stored cas_paybill entries that match the filter, read one row per
        // entry.
        DataSet casPayDataSet = QueryServiceHelper.queryDataSet("query_cas_pay", "cas_paybill",
                "entry.id,entry.e_sourcebillentryid,entry.e_payableamt,entry.e_refundamt", new QFilter[]{filter}, "");

        Map<Long, BigDecimal> sourceRowId4casRowSumAmtMap = new HashMap<>(16);

        try {
        for (Row casRow : casPayDataSet) {
            Long finArRowId = casRow.getLong("entry.e_sourcebillentryid");
            BigDecimal casRowSumAmt = sourceRowId4casRowSumAmtMap.getOrDefault(finArRowId, BigDecimal.ZERO);
            // Each row adds e_payableamt minus e_refundamt; for example, two split rows of 55 − 0
            // and 30 − 10 under one source entry sum to 75.
            casRowSumAmt = casRowSumAmt.add(casRow.getBigDecimal("entry.e_payableamt").subtract(casRow.getBigDecimal("entry.e_refundamt")));
            sourceRowId4casRowSumAmtMap.put(finArRowId, casRowSumAmt);
        }
        } finally {
            casPayDataSet.close();
        }
        // A source entry with no matching stored row is absent from the map, so the caller never
        // tests it.
        return sourceRowId4casRowSumAmtMap;
    }

    /**
     * @param casRowPayAmt   付款处理后的金额
     * @param priceTaxTotal  源单分录的金额
     * @param isAr           源单是否为财务应收单
     */
    private boolean isExcessPay(BigDecimal casRowPayAmt, BigDecimal priceTaxTotal, boolean isAr) {
        // A zero source amount allows only a zero total: source 0 with total 5 exceeds, while
        // source 0 with total 0 passes on to the later tests.
        if (priceTaxTotal.signum() == 0 && casRowPayAmt.signum() != 0) {
            return true;
        }
        //源单计算后的金额有数据，付款分录的绝对值大于源单绝对值
        if (priceTaxTotal.signum() != 0 && casRowPayAmt.abs().compareTo(priceTaxTotal.abs()) > 0) {
            return true;
        }
        //如果符号不一样
        if (!isAr && casRowPayAmt.signum() != 0 && casRowPayAmt.signum() != priceTaxTotal.signum()) {
            return true;
        }
        //源单为应收单时，金额同号即超额
        if (isAr && casRowPayAmt.signum() != 0 && casRowPayAmt.multiply(priceTaxTotal).signum() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Chooses the receivable or payable template by isAr and fills in the payment line seq and the
     * source bill number.
     */
    private String returnErrorMessage(boolean isAr, int seq, String srcBillNo) {
        return isAr ? String.format(ResManager.loadKDString("存在超额付款风险，分录第%1$s行按源单ID查询的付款处理应付金额总和大于源单财务应收单%2$s的应收金额，请检查。", "CasPayEntryExcessBySrcIdValidator_1", "fi-arapcommon", new Object[0]), seq, srcBillNo) :
                String.format(ResManager.loadKDString("存在超额付款风险，分录第%1$s行按源单ID查询的付款处理应付金额总和大于源单财务应付单%2$s的应付金额，请检查。", "CasPayEntryExcessBySrcIdValidator_0", "fi-arapcommon", new Object[0]), seq, srcBillNo);
    }
}
