/*
 * Checks payment bills against their upstream documents and returns, per payment bill id, a
 * localized message when more would be paid than the source allows. validate sorts the incoming
 * bills by source bill type. Financial payable or receivable sources go through
 * directArApValidator, which relies on downTarExcessValidator and its two helpers to compare batch
 * rows and already-stored payment rows with each source entry or bill total. Payment-apply sources
 * go through directApApplyValidator, which compares with approved amounts. The two protected flags
 * are read on every path and choose whether entry-level checks, bill-level checks or both run, and
 * every comparison ends in isExcessPay.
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

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;
import kd.fi.arapcommon.helper.BOTPNewHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;

/**
 * 付款单超额付款校验
 */
public class CasPayBillExcessValidator implements IOthersExecCtrlService {
    private final static Log logger = LogFactory.getLog(CasPayBillExcessValidator.class);
    //是否校验分录，默认不校验
    protected boolean isValidateEntry = false;
    //是否校验单据，默认校验
    protected boolean isValidateBill = true;

    @Override
    public Set<String> preparePropertys() {
        // Returns the bill and entry fields the checks below read: seq for messages, settleorg for
        // org filters, payable and refund amounts for sums, the two source ids for linking rows to
        // upstream documents, and sourcebilltype for routing.
        Set<String> selectors = new HashSet<>(8);
        selectors.add("entry.seq");
        selectors.add("entry.settleorg");
        selectors.add("entry.e_payableamt");
        selectors.add("entry.e_refundamt");
        selectors.add("entry.e_sourcebillid");
        selectors.add("entry.e_sourcebillentryid");
        //单据来源：关联单据类型
        selectors.add("sourcebilltype");
        return selectors;
    }

    @Override
    public Map<Long, String> validate(DynamicObject[] others) {
        logger.info("CasPayBillExcessValidator start");
        // Keyed by payment bill id, with at most one message per bill.
        Map<Long,String> result = new HashMap<>(64);
        logger.info("CasPayBillExcessValidator validate isValidateEntry is【 " + isValidateEntry + " 】，isValidateBill【 " + isValidateBill + "】");
        // With both checks off there is nothing to compare, so no query is made and the result is
        // empty.
        if (!isValidateBill && !isValidateEntry){
            return result;
        }
        List<DynamicObject> directArApBills = new ArrayList<>(others.length);
        //源单为ap_payapply需要和ap_payapply的核准金额进行比较
        List<DynamicObject> directApApplyBills = new ArrayList<>(others.length);
        // Routes each bill by its header source type; a bill whose type matches none of the
        // branches below falls through and is never checked.
        for (DynamicObject casBill : others) {
            String sourceBillType = casBill.getString("sourcebilltype");
            //跳过无源单类型及源单为付款单的付款单
            if (ObjectUtils.isEmpty(sourceBillType) || "cas_paybill".equals(sourceBillType)){
                continue;
            }
            // Both financial types share one list; the AP or AR side is decided again per bill
            // from sourcebilltype inside directArApValidator.
            if ("ap_finapbill".equals(sourceBillType) || "ar_finarbill".equals(sourceBillType)) {
                //源单为ap_finapbill/ar_finarbill需要向下追溯cas_paybill，并与ap_finapbill或者ar_finarbill的金额进行比较，超额时返回错误提示。
                directArApBills.add(casBill);
            }else if ("ap_payapply".equals(sourceBillType)) {
                directApApplyBills.add(casBill);
            }
        }
        // The else-if puts each bill in at most one of the two lists, so these two putAll calls
        // never write the same bill id.
        Map<Long, String> directArApMessage = directArApValidator(directArApBills);
        if (!directArApMessage.isEmpty()){
            result.putAll(directArApMessage);
        }
        Map<Long,String> directApplyMessage = directApApplyValidator(directApApplyBills);
        if (!directApplyMessage.isEmpty()){
            result.putAll(directApplyMessage);
        }
        logger.info("CasPayBillExcessValidator validate result ：" + result);
        return result;
    }

    /**
     *  源单为ap_finapbill/ar_finarbill需要向下追溯cas_paybill，
     *  并与ap_finapbill或者ar_finarbill的金额进行比较，
     *  超额时返回错误提示。
     * @param directArApBills
     * @return
     */
    private Map<Long, String> directArApValidator(List<DynamicObject> directArApBills){
        if (ObjectUtils.isEmpty(directArApBills)){
            return new HashMap<>(8);
        }
        logger.info("CasPayBillExcessValidator directArApValidator begin");
        Set<Long> finApBillIds = new HashSet<>(64);
        Set<Long> finArBillIds = new HashSet<>(64);
        //key:上游分录id value:付款单
        Map<Long, List<DynamicObject>> casDetailMap = new HashMap<>(64);
        //key:上游单据id， value:上游单据付款总额
        Map<Long, BigDecimal> casSrcFinAmountMap = new HashMap<>(64);
        // One pass over all batch rows fills three shared structures: the AP or AR source bill id
        // sets chosen by the bill's own sourcebilltype, casDetailMap grouping rows by source entry
        // id, and casSrcFinAmountMap summing e_payableamt per source bill id. Refunds are not
        // subtracted here, unlike the payment-apply path. Example: rows of 30 and 50 pointing to
        // source bill 7 give casSrcFinAmountMap {7=80}.
        for (DynamicObject casBill : directArApBills) {
            String sourceBillType = casBill.getString("sourcebilltype");
            DynamicObjectCollection entry = casBill.getDynamicObjectCollection("entry");
            for (DynamicObject casDetailRow : entry) {
                long sourceBillId = casDetailRow.getLong("e_sourcebillid");
                long sourceEntryId = casDetailRow.getLong("e_sourcebillentryid");
                BigDecimal ePayableAmt = casDetailRow.getBigDecimal("e_payableamt");
                if ("ap_finapbill".equals(sourceBillType)){
                    finApBillIds.add(sourceBillId);
                }else {
                    finArBillIds.add(sourceBillId);
                }
                // getOrDefault hands back a new list for an unseen key without storing it, so the
                // put afterwards is what keeps the list in the map.
                List<DynamicObject> detailRows = casDetailMap.getOrDefault(sourceEntryId, new ArrayList<>(16));
                detailRows.add(casDetailRow);
                casDetailMap.put(sourceEntryId,detailRows);
                BigDecimal casAmount = casSrcFinAmountMap.getOrDefault(sourceBillId,BigDecimal.ZERO);
                casAmount = casAmount.add(ePayableAmt);
                casSrcFinAmountMap.put(sourceBillId,casAmount);
            }
        }
        //超额的财务单据 key：分录ID或单据ID value：单据编号
        Map<Long,String> excessFinMap = new HashMap<>(64);
        // Both calls get the same casDetailMap and casSrcFinAmountMap, which hold AP and AR rows
        // together; downTarExcessValidator skips ids its own query did not return, so each call
        // judges only rows of its own type.
        if (!finApBillIds.isEmpty()){
            Map<Long, String> excessFinApMap = downTarExcessValidator(finApBillIds,casDetailMap,casSrcFinAmountMap,false);
            logger.info("CasPayBillExcessValidator directArApValidator excessFinApIds :" + excessFinApMap);
            excessFinMap.putAll(excessFinApMap);
        }
        if (!finArBillIds.isEmpty()){
            Map<Long, String> excessFinArMap = downTarExcessValidator(finArBillIds,casDetailMap,casSrcFinAmountMap,true);
            logger.info("CasPayBillExcessValidator directArApValidator excessFinArIds :" + excessFinArMap);
            excessFinMap.putAll(excessFinArMap);
        }
        // The excess map mixes source entry ids and source bill ids as keys, each mapped to the
        // source bill number used in the message.
        Map<Long,String> result = new HashMap<>(8);
        if (!excessFinMap.isEmpty()){
            // Maps flagged keys back to payment bills: the first loop matches each row's source
            // entry id, the second runs only when no entry matched and tries source bill ids. Only
            // the first matching row's seq is reported for each bill.
            for (DynamicObject casBill : directArApBills) {
                DynamicObjectCollection entry = casBill.getDynamicObjectCollection("entry");
                // Chooses between the receivable and payable message wording.
                boolean isAr = "ar_finarbill".equals(casBill.getString("sourcebilltype"));
                boolean isGoOn = true;
                for (DynamicObject detail : entry) {
                    long sourceBillEntryId = detail.getLong("e_sourcebillentryid");
                    String srcBillNo = excessFinMap.get(sourceBillEntryId);
                    if (!ObjectUtils.isEmpty(srcBillNo)){
                        String errorMessage = returnErrorMessage(isAr, detail.getInt("seq"), srcBillNo);
                        result.put(casBill.getLong("id"), errorMessage);
                        isGoOn = false;
                        break;
                    }
                }
                if (!isGoOn){
                    continue;
                }
                for (DynamicObject detail : entry) {
                    long sourceBillId = detail.getLong("e_sourcebillid");
                    String srcBillNo = excessFinMap.get(sourceBillId);
                    if (!ObjectUtils.isEmpty(srcBillNo)){
                        String errorMessage = returnErrorMessage(isAr, detail.getInt("seq"), srcBillNo);
                        result.put(casBill.getLong("id"), errorMessage);
                        break;
                    }
                }
            }
        }
        logger.info("CasPayBillExcessValidator directArApValidator result :" + result);
        return result;
    }

    /**
     *  源单为付款申请单需要和ap_payapply的核准金额进行比较
     * @param directApApplyBills
     * @return
     */
    private Map<Long, String> directApApplyValidator(List<DynamicObject> directApApplyBills){
        if (ObjectUtils.isEmpty(directApApplyBills)){
            return new HashMap<>(8);
        }
        logger.info("CasPayBillExcessValidator directApApplyValidator begin");
        // A list, so an apply bill id repeats once per row pointing at it; it is used only as an
        // "in" filter for the two queries below.
        List<Long> applyBillIds = new ArrayList<>(64);
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject casBill : directApApplyBills) {
            DynamicObjectCollection entry = casBill.getDynamicObjectCollection("entry");
            for (DynamicObject casDetailRow : entry) {
                applyBillIds.add(casDetailRow.getLong("e_sourcebillid"));
                // The settlement orgs of the batch rows later limit which stored payment bills are
                // counted.
                orgIds.add(casDetailRow.getLong("settleorg.id"));
            }
        }
        //核准金额
        String selectors = "id,entry.id,entry.e_approvedamt,billno,entry.e_approvedseleamt,settlecurrency,paycurrency";
        // The query returns one row per apply entry, so header values such as billno and the two
        // currencies repeat on every row of a bill.
        DataSet applyDataSet = QueryServiceHelper.queryDataSet("query_apply_bills", "ap_payapply", selectors, new QFilter[]{new QFilter("id", "in", applyBillIds)}, "");
        Map<Long, BigDecimal> applyAmountMap = new HashMap<>(64);
        Map<Long, BigDecimal> applyRowAmountMap = new HashMap<>(64);
        Map<Long, String> billNoMap = new HashMap<>(64);
        Map<Long, String> difCurrencyMap = new HashMap<>(64);
        // applyAmountMap sums approved amounts per apply bill, applyRowAmountMap keeps each
        // entry's approved amount, and difCurrencyMap marks apply bills whose pay and settlement
        // currencies differ, which only changes the message wording. Example: entries approved at
        // 100 and 60 on bill 5 give applyAmountMap {5=160}.
        for (Row applyBill : applyDataSet) {
            long applyId = applyBill.getLong("id");
            long entryId = applyBill.getLong("entry.id");
            BigDecimal e_approvedamt = applyBill.getBigDecimal("entry.e_approvedamt");
            BigDecimal applyAmount = applyAmountMap.getOrDefault(applyId,BigDecimal.ZERO);
            applyAmount = applyAmount.add(e_approvedamt);
            applyAmountMap.put(applyId,applyAmount);
            applyRowAmountMap.put(entryId,e_approvedamt);
            billNoMap.put(applyId,applyBill.getString("billno"));
            Long payCurrencyId = applyBill.getLong("paycurrency");
            Long settleCurrencyId = applyBill.getLong("settlecurrency");
            // equals on the boxed Long values compares the numbers, not object identity.
            if (!payCurrencyId.equals(settleCurrencyId)){
                difCurrencyMap.put(applyId,applyBill.getString("billno"));
            }
        }
        Map<Long,String> errorMessage = new HashMap<>(64);
        // 超额的付款申请单ID
        Set<Long> excessApplyIds = new HashSet<>(64);
        //校验付款单的应付金额和申请单的核准金额
        for (DynamicObject casBill : directApApplyBills) {
            //当前付款单按源单汇总的金额
            Map<Long,BigDecimal> sumApplyAmountMap = new HashMap<>(64);
            DynamicObjectCollection entry = casBill.getDynamicObjectCollection("entry");
            for (DynamicObject casRow : entry) {
                long srcBillId = casRow.getLong("e_sourcebillid");
                long srcEntryId = casRow.getLong("e_sourcebillentryid");
                // Net amount is payable minus refund, e.g. 120 payable with 20 refunded counts as
                // 100.
                BigDecimal casEntryAmount = casRow.getBigDecimal("e_payableamt").subtract(casRow.getBigDecimal("e_refundamt"));
                BigDecimal sumApplyAmount = sumApplyAmountMap.getOrDefault(srcBillId,BigDecimal.ZERO);
                sumApplyAmount = sumApplyAmount.add(casEntryAmount);
                sumApplyAmountMap.put(srcBillId,sumApplyAmount);
                if (isValidateEntry){
                    // An entry with no approved row found compares against zero, so any nonzero
                    // net amount on it is flagged.
                    BigDecimal applyRowAmount = applyRowAmountMap.getOrDefault(srcEntryId, BigDecimal.ZERO);
                    //分录级单元格不用考虑负数单据情况
                    boolean isExcess = isExcessPay(casEntryAmount, applyRowAmount, false);
                    if (isExcess){
                        // Recorded under the source bill id, not the entry id, so the message pass
                        // below finds it through its bill-id loop.
                        excessApplyIds.add(srcBillId);
                    }
                }
            }
            if (isValidateBill){
                // Example: batch rows of 100 and 80 on apply bill 5 approved at 160 sum to 180,
                // which exceeds 160 in absolute value, so 5 is flagged.
                for (Map.Entry<Long, BigDecimal> entrySet : sumApplyAmountMap.entrySet()) {
                    Long srcBillId = entrySet.getKey();
                    BigDecimal sumApplyAmount = entrySet.getValue();
                    BigDecimal applyAmount = applyAmountMap.getOrDefault(srcBillId, BigDecimal.ZERO);
                    boolean isExcess = isExcessPay(sumApplyAmount, applyAmount, false);
                    if (isExcess){
                        excessApplyIds.add(srcBillId);
                    }

                }
            }
        }
        // Second check uses stored payment bills: rows linked to the same apply bills, limited to
        // the batch's settlement orgs and excluding billstatus G and H, summed net of refunds per
        // source entry and per source bill.
        String casSelectors = "entry.e_payableamt,entry.e_refundamt,entry.e_sourcebillid,entry.e_sourcebillentryid";
        QFilter filter = new QFilter("entry.e_sourcebillid", "in", applyBillIds);
        filter.and("billstatus", "not in", Arrays.asList("G", "H"));
        filter.and("entry.settleorg", "in", orgIds);
        DataSet casPayBillData = QueryServiceHelper.queryDataSet("query_cas_bills", "cas_paybill", casSelectors, new QFilter[]{filter}, "");
        Map<Long,BigDecimal> casSrcRowAmountMap = new HashMap<>(64);
        Map<Long,BigDecimal> casSrcBillAmountMap = new HashMap<>(64);
        for (Row casPayBill : casPayBillData) {
            Long srcBillId = casPayBill.getLong("entry.e_sourcebillid");
            Long srcEntryId = casPayBill.getLong("entry.e_sourcebillentryid");
            BigDecimal casEntryAmount = casPayBill.getBigDecimal("entry.e_payableamt").subtract(casPayBill.getBigDecimal("entry.e_refundamt"));
            BigDecimal srcRowAmount = casSrcRowAmountMap.getOrDefault(srcEntryId,BigDecimal.ZERO);
            srcRowAmount = srcRowAmount.add(casEntryAmount);
            casSrcRowAmountMap.put(srcEntryId,srcRowAmount);
            BigDecimal srcBillAmount = casSrcBillAmountMap.getOrDefault(srcBillId,BigDecimal.ZERO);
            srcBillAmount = srcBillAmount.add(casEntryAmount);
            casSrcBillAmountMap.put(srcBillId,srcBillAmount);
        }
        // Each apply bill's approved total is compared with stored payments against it; a bill
        // with no stored payment compares zero, which isExcessPay never flags.
        if (isValidateBill){
            for (Map.Entry<Long, BigDecimal> entry : applyAmountMap.entrySet()) {
                Long applyId = entry.getKey();
                BigDecimal applySumAmount = entry.getValue();
                BigDecimal casSrcBillAmount = casSrcBillAmountMap.getOrDefault(applyId,BigDecimal.ZERO);
                boolean isExcess = isExcessPay(casSrcBillAmount, applySumAmount, false);
                if (isExcess){
                    excessApplyIds.add(applyId);
                }
            }
        }
        // Flagged here under the apply entry id, which the first message loop below matches
        // against each row's source entry id.
        if (isValidateEntry){
            for (Map.Entry<Long, BigDecimal> entry : applyRowAmountMap.entrySet()) {
                Long applyRowId = entry.getKey();
                BigDecimal approvedAmt = entry.getValue();
                BigDecimal casSrcRowAmount = casSrcRowAmountMap.getOrDefault(applyRowId,BigDecimal.ZERO);
                boolean isExcess = isExcessPay(casSrcRowAmount, approvedAmt, false);
                if (isExcess){
                    excessApplyIds.add(applyRowId);
                }
            }
        }
        // No flagged id means no message, so the per-bill scan is skipped.
        if (excessApplyIds.isEmpty()){
            return errorMessage;
        }
        // One message is kept per payment bill: matches on source entry id are tried first, then
        // matches on source bill id; the settlement-currency wording is used when difCurrencyMap
        // holds the source apply bill.
        for (DynamicObject casBill : directApApplyBills) {
            DynamicObjectCollection entry = casBill.getDynamicObjectCollection("entry");
            boolean isGoOn = true;
            for (DynamicObject casDetailRow : entry) {
                long sourceBillId = casDetailRow.getLong("e_sourcebillid");
                long sourceEntryId = casDetailRow.getLong("e_sourcebillentryid");
                if (!excessApplyIds.contains(sourceEntryId)) {
                    continue;
                }
                if (difCurrencyMap.get(sourceBillId) == null){
                    errorMessage.put(casBill.getLong("id"),
                            String.format(
                                    ResManager.loadKDString("存在超额付款风险，分录第%1$s行上游付款申请单%2$s所关联的付款处理应付金额总和大于付款申请单的核准金额，请检查。", "CasPayBillExcessValidator_2", "fi-arapcommon", new Object[0]),
                                    casDetailRow.getInt("seq"),
                                    billNoMap.get(sourceBillId)
                            ));
                } else {
                    errorMessage.put(casBill.getLong("id"),
                            String.format(
                                    ResManager.loadKDString("存在超额付款风险，分录第%1$s行上游付款申请单%2$s所关联的付款处理应付金额总和大于付款申请单的核准金额折结算币，请检查。", "CasPayBillExcessValidator_3", "fi-arapcommon", new Object[0]),
                                    casDetailRow.getInt("seq"),
                                    billNoMap.get(sourceBillId)
                            ));
                }
                // Stopping at the first match keeps the reported seq the first flagged row and
                // makes the bill-id loop below skip this bill.
                isGoOn = false;
                break;
            }
            if (isGoOn){
                for (DynamicObject casDetailRow : entry) {
                    long sourceBillId = casDetailRow.getLong("e_sourcebillid");
                    if (excessApplyIds.contains(sourceBillId)) {
                        if (difCurrencyMap.get(sourceBillId) == null){
                            errorMessage.put(casBill.getLong("id"),
                                    String.format(
                                            ResManager.loadKDString("存在超额付款风险，分录第%1$s行上游付款申请单%2$s所关联的付款处理应付金额总和大于付款申请单的核准金额，请检查。", "CasPayBillExcessValidator_2", "fi-arapcommon", new Object[0]),
                                            casDetailRow.getInt("seq"),
                                            billNoMap.get(sourceBillId)
                                    ));
                        } else {
                            errorMessage.put(casBill.getLong("id"),
                                    String.format(
                                            ResManager.loadKDString("存在超额付款风险，分录第%1$s行上游付款申请单%2$s所关联的付款处理应付金额总和大于付款申请单的核准金额折结算币，请检查。", "CasPayBillExcessValidator_3", "fi-arapcommon", new Object[0]),
                                            casDetailRow.getInt("seq"),
                                            billNoMap.get(sourceBillId)
                                    ));
                        }
                        break;
                    }
                }
            }
        }
        return errorMessage;
    }

    /**
     *  向下追溯cas_paybill，并与上游单据的金额进行比较，超额时返回错误提示。
     * @param billIds 需要进行比较的上游单据id
     * @param casDetailMap 付款单分录 key:源单分录id，和上游单据分录追溯
     * @param isAr 是否为应收单
     * @return key:超额的源单分录id或源单id value:源单编号
     */
    private Map<Long, String> downTarExcessValidator(Set<Long> billIds, Map<Long, List<DynamicObject>> casDetailMap, Map<Long, BigDecimal> casSrcFinAmountMap, boolean isAr){
        logger.info("CasPayBillExcessValidator downTarExcessValidator begin .");
        Map<Long, String> result = new HashMap<>(64);
        if (billIds.isEmpty()){
            return result;
        }
        // BillModel supplies the field names for the chosen entity, so the same queries serve both
        // payable and receivable bills.
        String entityKey = isAr ? "ar_finarbill" : "ap_finapbill";
        BillModel billModel = BillModelFactory.getModel(entityKey);
        // Detail-entry rows carry the head org, the entry and head price-tax totals and the bill
        // number; the entry total is aliased to the bare field name so getBigDecimal below can
        // read it by that name.
        List<String> detailSelectors = Arrays.asList(
                "id",
                billModel.HEAD_ORG,
                billModel.ENTRY + "." + billModel.E_PRICETAXTOTAL + " " + billModel.E_PRICETAXTOTAL,
                billModel.ENTRY_PK,
                billModel.HEAD_PRICETAXTOTAL,
                billModel.HEAD_BILLNO
        );
        // Plan-entry rows carry the plan price-tax amount, aliased the same way, plus the head org
        // to look up the settlement parameter.
        List<String> planSelectors = Arrays.asList(
                "id",
                billModel.HEAD_ORG,
                billModel.P_ENTRY_PK,
                billModel.P_ENTRY + "." + billModel.P_PLANPRICETAX + " " + billModel.P_PLANPRICETAX
        );
        DataSet detailBills = QueryServiceHelper.queryDataSet("downTarExcessValidator", entityKey, String.join(",", detailSelectors), new QFilter[]{new QFilter("id", "in", billIds)}, null);
        // If none of the requested bills is found in this entity, nothing can be compared and the
        // result stays empty.
        if (detailBills.isEmpty()){
            return result;
        }
        DataSet planBills = QueryServiceHelper.queryDataSet("downTarExcessValidator", entityKey, String.join(",", planSelectors), new QFilter[]{new QFilter("id", "in", billIds)}, null);
        Set<Long> orgIds = new HashSet<>(64);
        // Org ids are read from a copy, leaving detailBills for the amount loop below.
        DataSet orgInfo = detailBills.copy();
        for (Row info : orgInfo) {
            orgIds.add(info.getLong(billModel.HEAD_ORG));
        }
        String settleModelKey = isAr ? "ar_003" : "ap_003";
        // The per-org parameter decides which entries are traced downstream: "1" selects detail
        // entries, "2" plan entries, and an org with any other value gets neither traced.
        Map<Long, Object> settleModelMap = SystemParameterHelper.batchGetAppParameter(isAr, new ArrayList<>(orgIds), settleModelKey);
        //key：财务单据id value：财务单据的价税合计
        Map<Long,BigDecimal> finBillAmountMap = new HashMap<>(64);
        //key:财务单据分录id value：财务单据分录的价税合计
        Map<Long,BigDecimal> finEntryAmountMap = new HashMap<>(64);
        //key:财务单据id value：财务单据分录id
        Map<Long,Set<Long>> finEntryIdMap = new HashMap<>(64);
        //财务单据明细分录id，结算模式为1
        Set<Long> detailRowIds = new HashSet<>(64);
        //财务单据计划分录id，结算模式为2
        Set<Long> planRowIds = new HashSet<>(64);
        Map<Long, String> billNoMap = new HashMap<>(64);
        // Detail and plan entry ids share finEntryAmountMap and finEntryIdMap, so a lookup by
        // source entry id works whichever kind of entry the payment row points to.
        for (Row bill : detailBills) {
            finBillAmountMap.put(bill.getLong("id"),bill.getBigDecimal(billModel.HEAD_PRICETAXTOTAL));
            finEntryAmountMap.put(bill.getLong(billModel.ENTRY_PK),bill.getBigDecimal(billModel.E_PRICETAXTOTAL));
            long billId = bill.getLong("id");
            Set<Long> entryIds = finEntryIdMap.getOrDefault(billId, new HashSet<>(64));
            entryIds.add(bill.getLong(billModel.ENTRY_PK));
            finEntryIdMap.put(billId,entryIds);
            Object settleMode = settleModelMap.get(bill.getLong(billModel.HEAD_ORG));
            if ("1".equals(settleMode)){
                detailRowIds.add(bill.getLong(billModel.ENTRY_PK));
            }
            billNoMap.put(billId,bill.getString(billModel.HEAD_BILLNO));
        }
        for (Row bill : planBills) {
            finEntryAmountMap.put(bill.getLong(billModel.P_ENTRY_PK),bill.getBigDecimal(billModel.P_PLANPRICETAX));
            long billId = bill.getLong("id");
            Set<Long> entryIds = finEntryIdMap.getOrDefault(billId, new HashSet<>(64));
            entryIds.add(bill.getLong(billModel.P_ENTRY_PK));
            finEntryIdMap.put(billId,entryIds);
            Object settleMode = settleModelMap.get(bill.getLong(billModel.HEAD_ORG));
            if ("2".equals(settleMode)){
                planRowIds.add(bill.getLong(billModel.P_ENTRY_PK));
            }
        }
        // First pass, before tracing: each batch row alone against its source entry amount. Entry
        // ids missing from the query results are skipped, which also drops rows that belong to the
        // other AP or AR call.
        if (isValidateEntry){
            for (Map.Entry<Long, List<DynamicObject>> entry : casDetailMap.entrySet()) {
                List<DynamicObject> casDetails = entry.getValue();
                for (DynamicObject casDetailRow : casDetails) {
                    BigDecimal ePayableAmt = casDetailRow.getBigDecimal("e_payableamt");
                    long sourceEntryId = casDetailRow.getLong("e_sourcebillentryid");
                    long sourceBillId = casDetailRow.getLong("e_sourcebillid");
                    BigDecimal srcEntryAmt = finEntryAmountMap.get(sourceEntryId);
                    if (srcEntryAmt == null){
                        continue;
                    }
                    // Example: payable 120 against an entry total of 100 on the payable side is
                    // larger in absolute value and is flagged under the entry id.
                    boolean isExcess = isExcessPay(ePayableAmt,srcEntryAmt,isAr);
                    if (isExcess){
                        result.put(sourceEntryId,billNoMap.get(sourceBillId));
                    }
                }
            }
        }
        // Bill level of the first pass: each source bill's batch sum against its head price-tax
        // total; bills not returned by this call's query get null and are skipped.
        if (isValidateBill){
            for (Map.Entry<Long, BigDecimal> entry : casSrcFinAmountMap.entrySet()) {
                Long srcBillId = entry.getKey();
                BigDecimal srcBillAmt = finBillAmountMap.get(srcBillId);
                if (srcBillAmt == null){
                    continue;
                }
                boolean isExcess = isExcessPay(entry.getValue(),srcBillAmt,isAr);
                if (isExcess){
                    result.put(srcBillId,billNoMap.get(srcBillId));
                }
            }
        }
        //过滤出BOTP付款单
        Map<Long, Set<Long>> targetRowIdsMap = getTargetRowRelationMap(billModel,entityKey,orgIds,finBillAmountMap.keySet(),detailRowIds,planRowIds);
        logger.info("CasPayBillExcessValidator downTarExcessValidator targetRowIdsMap:" + targetRowIdsMap);
        if (targetRowIdsMap.isEmpty()){
            return result;
        }
        Set<Long> casEntryIds = new HashSet<>(64);
        for (Map.Entry<Long, Set<Long>> entry : targetRowIdsMap.entrySet()) {
            casEntryIds.addAll(entry.getValue());
        }
        // Stored net amounts of the traced payment entries, excluding billstatus G and H; a traced
        // entry not returned here adds zero in the sums below.
        QFilter filter = new QFilter("entry.id","in",casEntryIds);
        filter.and("billstatus","not in",Arrays.asList("G","H"));
        DataSet casDataSet = QueryServiceHelper.queryDataSet("query_cas_paybill", "cas_paybill", "entry.id entryid,entry.e_payableamt e_payableamt,entry.e_refundamt e_refundamt", new QFilter[]{filter}, "");
        //向下追溯的付款单分录金额
        Map<Long,BigDecimal> casAmountMap = new HashMap<>(64);
        for (Row row : casDataSet) {
            casAmountMap.put(row.getLong("entryid"), row.getBigDecimal("e_payableamt").subtract(row.getBigDecimal("e_refundamt")));
        }
        if (isValidateEntry){
            Set<Long> excessEntryIds = new HashSet<>(64);
            for (Map.Entry<Long, Set<Long>> entry : targetRowIdsMap.entrySet()) {
                Long srcEntryId = entry.getKey();
                Set<Long> tarCasEntryIds = entry.getValue();
                BigDecimal srcEntryAmt = finEntryAmountMap.get(srcEntryId);
                if (srcEntryAmt == null){
                    continue;
                }
                // Total for one source entry: batch rows pointing at it whose own id is not among
                // its traced entries, plus the stored amounts of the traced entries, so a row both
                // in the batch and traced is counted once, at its stored amount. Example: traced
                // entries storing 40 and 50 plus a new batch row of 30 give 120 against an entry
                // total of 100, which is excess.
                BigDecimal casAmountSum = BigDecimal.ZERO;
                for (Map.Entry<Long, List<DynamicObject>> objectEntry : casDetailMap.entrySet()) {
                    Long sourceEntryId = objectEntry.getKey();
                    List<DynamicObject> casDetailRows = objectEntry.getValue();
                    for (DynamicObject casDetailRow : casDetailRows) {
                        if (sourceEntryId.equals(srcEntryId) && !tarCasEntryIds.contains(casDetailRow.getLong("id"))){
                            BigDecimal casAmount = casDetailRow.getBigDecimal("e_payableamt");
                            casAmountSum = casAmountSum.add(casAmount);
                        }
                    }
                }
                for (Long casEntryId : tarCasEntryIds) {
                    casAmountSum = casAmountSum.add(casAmountMap.getOrDefault(casEntryId,BigDecimal.ZERO));
                }
                boolean isExcess = isExcessPay(casAmountSum, srcEntryAmt, isAr);
                if (isExcess){
                    excessEntryIds.add(srcEntryId);
                }
            }
            logger.info("CasPayBillExcessValidator downTarExcessValidator excessEntryIds is：" + excessEntryIds);
            // Flagged entries are written keyed by entry id, with the owning bill's number found
            // through finEntryIdMap.
            if (!excessEntryIds.isEmpty()){
                for (Map.Entry<Long, Set<Long>> entry : finEntryIdMap.entrySet()) {
                    Long finBillId = entry.getKey();
                    for (Long finEntryId : entry.getValue()) {
                        if (excessEntryIds.contains(finEntryId)){
                            result.put(finEntryId,billNoMap.get(finBillId));
                        }
                    }
                }
            }
        }
        // Bill level of the traced pass: for each source bill, add over its entries that have
        // traced payments the stored traced amounts and the untraced batch amounts. Entries with
        // no traced payment are skipped entirely, including their untraced batch rows.
        if (isValidateBill){
            //追溯分录不是BOTP关系的付款单
            Map<Long,BigDecimal> notBOTPCasMap = getNotBOTPCasMap(targetRowIdsMap,casDetailMap);
            for (Map.Entry<Long, Set<Long>> entry : finEntryIdMap.entrySet()) {
                Long finBillId = entry.getKey();
                BigDecimal finAmount = finBillAmountMap.getOrDefault(finBillId,BigDecimal.ZERO);
                Set<Long> entryIds = entry.getValue();
                BigDecimal tarCasBillAmountSum = BigDecimal.ZERO;
                for (Long entryId : entryIds) {
                    Set<Long> tempCasEntryIds = targetRowIdsMap.get(entryId);
                    if (ObjectUtils.isEmpty(tempCasEntryIds)){
                        continue;
                    }
                    for (Long casEntryId : tempCasEntryIds) {
                        tarCasBillAmountSum = tarCasBillAmountSum.add(casAmountMap.getOrDefault(casEntryId, BigDecimal.ZERO));
                    }
                    BigDecimal notBOTPCasAmount = notBOTPCasMap.getOrDefault(entryId, BigDecimal.ZERO);
                    tarCasBillAmountSum = tarCasBillAmountSum.add(notBOTPCasAmount);
                }
                // Example: traced 70 and untraced batch 40 against a head total of 100 give 110,
                // which is excess on the payable side.
                boolean isExcess = isExcessPay(tarCasBillAmountSum, finAmount, isAr);
                if (isExcess){
                    result.put(finBillId,billNoMap.get(finBillId));
                }
            }
        }
        return result;
    }

    /**
     * Returns, per financial entry id, the cas_paybill entry ids found downstream through BOTP,
     * for detail entries in detailRowIds and plan entries in planRowIds. It then drops any payment
     * entry whose nearest source entry is a different entry on a bill of the same entity that was
     * itself sourced from this entity and has the fixed bill type; keys left with no payment entry
     * are removed.
     */
    private Map<Long, Set<Long>> getTargetRowRelationMap(BillModel billModel, String entityKey, Set<Long> orgIds,
                                                      Set<Long> finBillIds, Set<Long> detailRowIds, Set<Long> planRowIds){
        Map<Long, Set<Long>> targetRowIdsMap = new HashMap<>(8);
        if (!detailRowIds.isEmpty()) {
            Map<Long, Map<String, List<Long>>> allTargetRowIds = BOTPNewHelper.loadAllTargetRowIds(
                    entityKey,
                    billModel.ENTRY,
                    finBillIds.toArray(new Long[0]),
                    detailRowIds.toArray(new Long[0])
            );
            for (Map.Entry<Long, Map<String, List<Long>>> entry : allTargetRowIds.entrySet()) {
                // Only cas_paybill targets are kept; an entry with none gets no key at all.
                List<Long> casPayBillIds = entry.getValue().get("cas_paybill");
                if (!ObjectUtils.isEmpty(casPayBillIds)){
                    targetRowIdsMap.put(entry.getKey(),new HashSet<>(casPayBillIds));
                }
            }
        }
        if (!planRowIds.isEmpty()) {
            Map<Long, Map<String, List<Long>>> allTargetRowIds = BOTPNewHelper.loadAllTargetRowIds(
                    entityKey,
                    billModel.P_ENTRY,
                    finBillIds.toArray(new Long[0]),
                    planRowIds.toArray(new Long[0])
            );
            for (Map.Entry<Long, Map<String, List<Long>>> entry : allTargetRowIds.entrySet()) {
                List<Long> casPayBillIds = entry.getValue().get("cas_paybill");
                if (ObjectUtils.isEmpty(casPayBillIds)){
                    continue;
                }
                targetRowIdsMap.put(entry.getKey(),new HashSet<>(casPayBillIds));
            }
        }
        if (targetRowIdsMap.isEmpty()){
            return targetRowIdsMap;
        }
        List<Long> allCasRowIds = new ArrayList<>(64);
        List<Long> allCasBillIds = new ArrayList<>(32);
        //获取所有追溯付款单的分录id
        for (Map.Entry<Long, Set<Long>> entry : targetRowIdsMap.entrySet()) {
            allCasRowIds.addAll(entry.getValue());
        }
        //根据付款单分录id查询付款单单据id
        QFilter filter = new QFilter("entry.id","in",allCasRowIds);
        filter.and(new QFilter("entry.settleorg","in",orgIds));
        // Header ids of the traced payment entries, limited to the given orgs, are needed by
        // loadNearSourceRowIds together with the entry ids.
        DataSet casPayBillDataSet = QueryServiceHelper.queryDataSet("query_cas_id", "cas_paybill", "id", new QFilter[]{filter}, "");
        for (Row row : casPayBillDataSet) {
            allCasBillIds.add(row.getLong("id"));
        }
        //获取所有付款单的最近源单分录
        Map<Long, Long> loadNearSourceRowIds = BOTPNewHelper.loadNearSourceRowIds(
            "cas_paybill",
            "entry",
            allCasBillIds.toArray(new Long[0]),
            allCasRowIds.toArray(new Long[0]),
            entityKey
        );
        //查询最近源单分录中源单类型为本单据、单据类型为指定类型的财务单据分录
        QFilter qFilter = new QFilter("org.id", "in", orgIds);
        qFilter.and(billModel.HEAD_SOURCEBILLTYPE,"=", entityKey);
        qFilter.and(billModel.HEAD_BILLTYPE + ".number","=","ap_finapbill".equals(entityKey) ? "ApFin_borr_BT_S" : "arfin_borrowar_BT_S");
        Set<Long> allAdjustEntryIds = new HashSet<>(32);
        DataSet finDetailDataSet = QueryServiceHelper.queryDataSet("query_fin_detail", entityKey, billModel.ENTRY + ".id",
                new QFilter[]{
                        qFilter,
                        new QFilter(billModel.ENTRY + ".id","in",loadNearSourceRowIds.values())
                },
                "");
        for (Row row : finDetailDataSet) {
            allAdjustEntryIds.add(row.getLong(billModel.ENTRY + ".id"));
        }
        DataSet finPlanDataSet = QueryServiceHelper.queryDataSet("query_fin_plan", entityKey, billModel.P_ENTRY + ".id",
                new QFilter[]{
                        qFilter,
                        new QFilter(billModel.P_ENTRY + ".id","in",loadNearSourceRowIds.values())
                },
                "");
        for (Row row : finPlanDataSet) {
            allAdjustEntryIds.add(row.getLong(billModel.P_ENTRY + ".id"));
        }
        //移除最近源单分录为上述分录但与当前源单分录不同的付款单分录
        Iterator<Map.Entry<Long, Set<Long>>> iterator = targetRowIdsMap.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<Long, Set<Long>> next = iterator.next();
            Long finRowId = next.getKey();
            Set<Long> casRowIds = next.getValue();
            Iterator<Long> casRowIdIterator = casRowIds.iterator();
            while (casRowIdIterator.hasNext()){
                Long casRowId = casRowIdIterator.next();
                Long nearFinRowId = loadNearSourceRowIds.get(casRowId);
                // A payment entry with no nearest source found, or whose nearest source is not
                // such an entry, is kept.
                if (nearFinRowId != null && allAdjustEntryIds.contains(nearFinRowId) && !finRowId.equals(nearFinRowId)){
                    casRowIdIterator.remove();
                }
            }
            if (casRowIds.isEmpty()){
                iterator.remove();
            }
        }
        return targetRowIdsMap;
    }

    /**
     * Sums e_payableamt of batch rows per source entry id, leaving out any row whose id appears
     * under any traced key, not only under its own source entry.
     */
    private Map<Long,BigDecimal> getNotBOTPCasMap(Map<Long, Set<Long>> targetRowIdsMap, Map<Long, List<DynamicObject>> casDetailMap) {
        Map<Long,BigDecimal> notBOTPCasMap = new HashMap<>(8);
        Set<Long> hasBOTPRowIds = new HashSet<>(64);
        for (Map.Entry<Long, Set<Long>> setEntry : targetRowIdsMap.entrySet()) {
            hasBOTPRowIds.addAll(setEntry.getValue());
        }
        for (Map.Entry<Long, List<DynamicObject>> entry : casDetailMap.entrySet()) {
            Long srcRowId = entry.getKey();
            List<DynamicObject> casDetailRows = entry.getValue();
            for (DynamicObject casDetailRow : casDetailRows) {
                //跳过是BOTP的付款单
                if (hasBOTPRowIds.contains(casDetailRow.getLong("id"))){
                    continue;
                }
                BigDecimal ePayableAmt = casDetailRow.getBigDecimal("e_payableamt");
                BigDecimal amount = notBOTPCasMap.getOrDefault(srcRowId, BigDecimal.ZERO);
                amount = amount.add(ePayableAmt);
                notBOTPCasMap.put(srcRowId,amount);
            }
        }
        return notBOTPCasMap;
    }

    /**
     * Decides excess by magnitude and sign. A nonzero payment against a zero total is excess;
     * otherwise a payment larger in absolute value is excess. On the payable side a nonzero
     * payment must share the total's sign, on the receivable side it must have the opposite sign.
     * Examples: payable total 100 with payment -50 is excess; receivable total 100 with -50 is
     * not, with 50 it is. A zero payment is never excess.
     */
    private boolean isExcessPay(BigDecimal casRowPayAmt, BigDecimal priceTaxTotal, boolean isAr){
        if (priceTaxTotal.signum() == 0 && casRowPayAmt.signum() != 0){
            return true;
        }
        if (priceTaxTotal.signum() != 0 && casRowPayAmt.abs().compareTo(priceTaxTotal.abs()) > 0){
            return true;
        }
        if (!isAr && casRowPayAmt.signum() != 0 && casRowPayAmt.signum() != priceTaxTotal.signum()){
            return true;
        }
        return isAr && casRowPayAmt.signum() != 0 && casRowPayAmt.multiply(priceTaxTotal).signum() > 0;
    }

    /**
     * Formats the receivable or payable wording from the resource bundle, filling in the payment
     * row's seq and the source bill number.
     */
    private String returnErrorMessage(boolean isAr, int seq, String srcBillNo){
        return isAr ? String.format(
                ResManager.loadKDString("存在超额付款风险，分录第%1$s行上游财务应收单%2$s所关联的付款处理应付金额总和大于财务应收单的应收金额，请检查。", "CasPayBillExcessValidator_1", "fi-arapcommon", new Object[0]),
                seq,
                srcBillNo
        ) : String.format(
                ResManager.loadKDString("存在超额付款风险，分录第%1$s行上游财务应付单%2$s所关联的付款处理应付金额总和大于财务应付单的应付金额，请检查。", "CasPayBillExcessValidator_0", "fi-arapcommon", new Object[0]),
                seq,
                srcBillNo
        );
    }
}
