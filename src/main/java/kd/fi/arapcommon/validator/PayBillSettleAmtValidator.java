/*
 * Checks that every entry of each payment bill is still wholly unsettled. Settled amounts in both
 * transaction and local currency must be zero, and unsettled amounts must equal the payable
 * amounts. Failures map the bill id to a message naming a 1-based row, and each bill reports only
 * its first failing row and rule.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;

/**
 * @Description 校验付款单分录的结算金额是否一致
 */
public class PayBillSettleAmtValidator implements IOthersExecCtrlService {
    @Override
    public Set<String> preparePropertys() {
        // Names the six entry amount fields that validate compares, so they are loaded before it
        // runs.
        Set<String> selectors = new HashSet<>(8);
        selectors.add("entry.e_payableamt");
        selectors.add("entry.e_payablelocamt");
        selectors.add("entry.e_settledamt");
        selectors.add("entry.e_settledlocalamt");
        selectors.add("entry.e_unsettledamt");
        selectors.add("entry.e_unsettledlocalamt");
        return selectors;
    }


    @Override
    public Map<Long, String> validate(DynamicObject[] payBills) {
        //key:错误的单据id;value:报错信息;
        Map<Long, String> result = new HashMap<>(64);
        for (DynamicObject payBill : payBills) {
            long payBillId = payBill.getLong("id");
            DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");
            // An index-based loop lets the message quote a 1-based row number; the third entry,
            // for example, is reported as row 3.
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject casPayRow = entry.get(i);
                BigDecimal ePayAbleAmt = casPayRow.getBigDecimal("e_payableamt");
                BigDecimal ePayAbleLocAmt = casPayRow.getBigDecimal("e_payablelocamt");
                // compareTo rather than equals, so 0.00 and 0 count as equal.
                if (BigDecimal.ZERO.compareTo(casPayRow.getBigDecimal("e_settledamt")) != 0) {
                    result.put(payBillId,
                            String.format(ResManager.loadKDString("付款单第%1$s行已结算金额应为0，请检查。"
                                    , "PayBillSettleAmtValidator_0", "fi-arapcommon", new Object[0]), (i + 1)));
                    // break ends the scan of this bill at the first failing row, which keeps one
                    // message per bill; the next bill is still checked.
                    break;
                }
                if (BigDecimal.ZERO.compareTo(casPayRow.getBigDecimal("e_settledlocalamt")) != 0) {
                    result.put(payBillId,
                            String.format(ResManager.loadKDString("付款单第%1$s行已结算金额折本币应为0，请检查。"
                                    , "PayBillSettleAmtValidator_1", "fi-arapcommon", new Object[0]), (i + 1)));
                    break;
                }
                // Unsettled must equal payable exactly; with payable 100, unsettled 100 passes and
                // 60 fails.
                if (ePayAbleAmt.compareTo(casPayRow.getBigDecimal("e_unsettledamt")) != 0) {
                    result.put(payBillId,
                            String.format(ResManager.loadKDString("付款单第%1$s行未结算金额应等于应付金额，请检查。"
                                    , "PayBillSettleAmtValidator_2", "fi-arapcommon", new Object[0]), (i + 1)));
                    break;
                }
                if (ePayAbleLocAmt.compareTo(casPayRow.getBigDecimal("e_unsettledlocalamt")) != 0) {
                    result.put(payBillId,
                            String.format(ResManager.loadKDString("付款单第%1$s行未结算金额折本位币应等于应付折本币，请检查。"
                                    , "PayBillSettleAmtValidator_3", "fi-arapcommon", new Object[0]), (i + 1)));
                    break;
                }
            }
        }
        return result;
    }
}
