/*
 * Checks that retention-money bills have been settled to their full amount, within a 0.1
 * tolerance. The first argument is a Set of bill ids, the second selects receivable (true) or
 * payable (false). For each side it loads bill numbers and amounts: recamount for receivables,
 * pricetaxtotal for payables. It also sums settleamt per bill from settle records of relation
 * artranswar or transwar. Only bills with at least one such settle record are compared, and the
 * first one out of tolerance throws.
 */
package kd.fi.arapcommon.excecontrol;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 质保金结算校验：结算金额与单据金额的差额不得超过允许误差
 */
public class PremSettleCheckBillCtrlService implements IExecCtrlService<Object> {

    // 允许误差0.1
    private static final BigDecimal MAX_ERROR = new BigDecimal("0.1");

    @Override
    public <T> T execute(Object... param) {
        if (param == null || param.length != 2) {
            return null;
        }
        Set<Long> asstIdSet = (Set<Long>) param[0];
        boolean isAr = (boolean) param[1];
        // Keyed by bill id; merge adds each record's settle amount into the running total for its
        // bill.
        Map<Long, BigDecimal> settleAmountMap = new HashMap<>(8);
        Map<Long, String> asstIdBillNoMap = new HashMap<>(8);
        Map<Long, BigDecimal> asstIdPayableAmtMap = new HashMap<>(8);
        if(isAr){
            DynamicObject[] premiumBills = BusinessDataServiceHelper.load("ar_finarbill",
                    "id,billno,recamount", new QFilter[]{new QFilter("id", "in", asstIdSet)});
            DynamicObjectCollection setteleRecordColl = QueryServiceHelper.query("ar_settlerecord",
                    "mainbillid,entry.billid,entry.settleamt,entry.billnum,entry.payableamt", new QFilter[]{
                    new QFilter("entry.billid", "in", asstIdSet)
                            .and(new QFilter("settlerelation", "=", "artranswar"))
            });
            for(DynamicObject record : setteleRecordColl){
                long asstBillId = record.getLong("entry.billid");
                BigDecimal curSettleAmt = record.getBigDecimal("entry.settleamt");
                settleAmountMap.merge(asstBillId, curSettleAmt, BigDecimal::add);
            }

            for(DynamicObject premiumBill : premiumBills){
                asstIdBillNoMap.put(premiumBill.getLong("id"), premiumBill.getString("billno"));
                asstIdPayableAmtMap.put(premiumBill.getLong("id"), premiumBill.getBigDecimal("recamount"));
            }
        }else{
            DynamicObject[] premiumBills = BusinessDataServiceHelper.load("ap_finapbill",
                    "id,billno,pricetaxtotal", new QFilter[]{new QFilter("id", "in", asstIdSet)});
            DynamicObjectCollection setteleRecordColl = QueryServiceHelper.query("ap_settlerecord",
                    "mainbillid,entry.billid,entry.settleamt,entry.billnum,entry.payableamt", new QFilter[]{
                            new QFilter("entry.billid", "in", asstIdSet)
                                    .and(new QFilter("settlerelation", "=", "transwar"))
                    });
            for(DynamicObject record : setteleRecordColl){
                long asstBillId = record.getLong("entry.billid");
                BigDecimal curSettleAmt = record.getBigDecimal("entry.settleamt");
                settleAmountMap.merge(asstBillId, curSettleAmt, BigDecimal::add);
            }

            for(DynamicObject premiumBill : premiumBills){
                asstIdBillNoMap.put(premiumBill.getLong("id"), premiumBill.getString("billno"));
                asstIdPayableAmtMap.put(premiumBill.getLong("id"), premiumBill.getBigDecimal("pricetaxtotal"));
            }
        }

        // Bills with no matching settle record never appear in settleAmountMap and so are not
        // checked. HashMap order decides which failing bill is reported.
        for(Map.Entry<Long, BigDecimal> entry : settleAmountMap.entrySet()){
            Long asstBillId = entry.getKey();
            BigDecimal asstSettleAmt = settleAmountMap.get(asstBillId);
            BigDecimal asstPayableAmt = asstIdPayableAmtMap.get(asstBillId);
            String billNo = asstIdBillNoMap.get(asstBillId);
            // 结算金额与单据金额之差需在允许误差内
            BigDecimal subtract = asstSettleAmt.abs().subtract(asstPayableAmt.abs());
            // Example: settled 99.95 against 100 gives 0.05 and passes; settled 99.8 gives 0.2,
            // which is above 0.1 and throws. A difference of exactly 0.1 passes.
            if (subtract.abs().subtract(MAX_ERROR).compareTo(BigDecimal.ZERO) > 0){
                // 质保金单据%s与上游没有完全结算，请检查。
                throw new KDBizException(String.format(ResManager.loadKDString("质保金单据%s与上游没有完全结算，请检查。","PremSettleCheckBillCtrlService_0","fi-arapcommon", new Object[0]),
                        billNo));
            }
        }

        return null;
    }
}
