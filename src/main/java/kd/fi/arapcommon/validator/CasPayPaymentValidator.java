/*
 * Rejects payment bills that meet three conditions: the source type is an AR or AP bill other than
 * the two financial bills, not every entry payment type is marked as part of settlement, and the
 * rows have a nearest source that is a financial payable or receivable bill. validate filters
 * candidates in memory and queries the nearest financial AP sources for all of them. It then
 * queries financial AR sources only for bills without an AP source, and writes at most one message
 * per failing bill, keyed by its id.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;
import kd.fi.arapcommon.helper.BOTPNewHelper;

// 付款单上游为财务应付单或财务应收单时，付款单分录付款类型必须全部参与结算
public class CasPayPaymentValidator implements IOthersExecCtrlService {

    private static final Log logger = LogFactory.getLog(CasPayPaymentValidator.class);

    /**
     * Fields validate reads: the entry payment type for the ispartpayment check, and
     * sourcebilltype for filtering.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> selector = new HashSet<>(8);
        selector.add("paymenttype");
        selector.add("sourcebilltype");
        selector.add("entry.e_paymenttype");
        return selector;
    }

    @Override
    public Map<Long, String> validate(DynamicObject[] others) {
        logger.info("CasPayPaymentValidator start");
        Map<Long, String> result = new HashMap<>(others.length);
        List<DynamicObject> casPayBills = new ArrayList<>(64);
        for (DynamicObject casPay : others) {
            String sourceBillType = casPay.getString("sourcebilltype");
            DynamicObjectCollection entry = casPay.getDynamicObjectCollection("entry");
            // Starts true, so a bill with no entry rows counts as fully part-payment and is
            // skipped; any row with no payment type, or with ispartpayment false, makes it false.
            boolean isAllPartPayment = true;
            for (DynamicObject row : entry) {
                DynamicObject paymentType = row.getDynamicObject("e_paymenttype");
                if (ObjectUtils.isEmpty(paymentType) || !paymentType.getBoolean("ispartpayment")) {
                    isAllPartPayment = false;
                    break;
                }
            }

            // 分录付款类型全部参与结算，或来源为空、财务应付/应收单、非应收应付单据，跳过校验
            if (isAllPartPayment || ObjectUtils.isEmpty(sourceBillType) ||
                    "ap_finapbill".equals(sourceBillType) ||
                    "ar_finarbill".equals(sourceBillType) ||
                    (!sourceBillType.contains("ar_") && !sourceBillType.contains("ap_"))) {
                // Skipped bills include source types with neither ar_ nor ap_ as a substring,
                // while a type such as ap_payapply passes on to the lookup; the two financial bill
                // types are excluded by name.
                continue;
            }
            casPayBills.add(casPay);
        }

        if (ObjectUtils.isEmpty(casPayBills)) {
            return result;
        }

        Map<Long, List<Long>> finApRelationMap = new HashMap<>(8);
        Map<Long, List<Long>> finArRelationMap = new HashMap<>(8);

        // Row ids of all candidates are gathered into one array and reused for both lookups.
        List<Long> casPayBillIds = new ArrayList<>(64);
        List<Long> casPayRowIds = new ArrayList<>(64);
        for (DynamicObject casPayBill : casPayBills) {
            casPayBillIds.add(casPayBill.getLong("id"));
            DynamicObjectCollection entry = casPayBill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                casPayRowIds.add(row.getLong("id"));
            }
        }

        finApRelationMap = BOTPNewHelper.loadNearSourceBillIds("cas_paybill", "entry", casPayBillIds.toArray(new Long[0]),
                casPayRowIds.toArray(new Long[0]), "ap_finapbill");
        // Bills already found under an AP source are removed, so the AR lookup covers only the
        // rest; the row id array is not narrowed.
        casPayBillIds.removeIf(finApRelationMap::containsKey);
        // If every candidate had an AP source, the AR query is skipped and finArRelationMap stays
        // the empty map from its declaration, so later lookups return null.
        if (!ObjectUtils.isEmpty(casPayBillIds)) {
            finArRelationMap = BOTPNewHelper.loadNearSourceBillIds("cas_paybill", "entry", casPayBillIds.toArray(new Long[0]),
                    casPayRowIds.toArray(new Long[0]), "ar_finarbill");
        }

        for (DynamicObject casPayBill : casPayBills) {
            long capPayBillId = casPayBill.getLong("id");
            // AP is checked first, and continue keeps an AR message from overwriting the AP one.
            if (!ObjectUtils.isEmpty(finApRelationMap.get(capPayBillId))) {
                result.put(capPayBillId, ResManager.loadKDString("【事中监控】付款单上游为财务应付单，付款单分录.付款类型需全部参与结算，请修改。", "CasPayPaymentValidator_0", "fi-arapcommon"));
                continue;
            }

            if (!ObjectUtils.isEmpty(finArRelationMap.get(capPayBillId))) {
                result.put(capPayBillId, ResManager.loadKDString("【事中监控】付款单上游为财务应收单，付款单分录.付款类型需全部参与结算，请修改。", "CasPayPaymentValidator_1", "fi-arapcommon"));
            }
        }

        logger.info("CasPayPaymentValidator end");
        return result;
    }
}
