/*
 * Checks the rows of receipt bills for an execution control service. preparePropertys names the
 * six entry amount fields that validate reads. validate requires each row to have zero settled
 * amounts, in both the plain and the local field, and unsettled amounts equal to the receivable
 * amounts. It returns a map from bill id to the message for the first check that fails.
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
 * 收款单分录结算金额校验：
 * 已结算金额应为0，未结算金额应等于应收金额
 *
 */
public class RecBillSettleAmtValidator implements IOthersExecCtrlService {

    @Override
    public Set<String> preparePropertys() {
        Set<String> selectors = new HashSet<>(8);
        selectors.add("entry.e_receivableamt");
        selectors.add("entry.e_receivablelocamt");
        selectors.add("entry.e_settledamt");
        selectors.add("entry.e_settledlocalamt");
        selectors.add("entry.e_unsettledamt");
        selectors.add("entry.e_unsettledlocalamt");
        return selectors;
    }

    @Override
    public Map<Long, String> validate(DynamicObject[] recBills) {
        // 返回验证不通过的信息 <单据id,错误信息>
        Map<Long,String> result = new HashMap<>(64);
        for(DynamicObject recBill : recBills) {
            long recBillId = recBill.getLong("id");

            //单据体
            DynamicObjectCollection entry = recBill.getDynamicObjectCollection("entry");
            // Rows are checked in order, and the four checks run in a fixed order. The first
            // failure records its message, and break stops the row loop, so each bill has at most
            // one message. For example, if row 2 has a settled amount of 50, the message names row
            // 2 and later rows are not checked.
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject casRecRow = entry.get(i);
                // compareTo ignores scale, so 0.00 and 0 count as equal in every check below.
                BigDecimal eRecAbleAmt    = casRecRow.getBigDecimal("e_receivableamt");//应收金额
                BigDecimal eRecAbleLocAmt = casRecRow.getBigDecimal("e_receivablelocamt");//应收本位币金额
                //已结算金额
                if(BigDecimal.ZERO.compareTo(casRecRow.getBigDecimal("e_settledamt"))!=0){
                    //收款单第%1$s行已结算金额应为0，请检查。
                    result.put(recBillId, String.format(ResManager.loadKDString("收款单第%1$s行已结算金额应为0，请检查。","RecBillSettleAmtValidator_0", "fi-arapcommon", new Object[0]),i+1));
                    break;
                }
                //已结算金额 折本币
                if(BigDecimal.ZERO.compareTo(casRecRow.getBigDecimal("e_settledlocalamt"))!=0){
                    //收款单第%1$s行已结算金额折本币应为0，请检查。
                    result.put(recBillId,String.format(ResManager.loadKDString("收款单第%1$s行已结算金额折本币应为0，请检查。","RecBillSettleAmtValidator_1", "fi-arapcommon", new Object[0]),i+1));
                    break;
                }
                //未结算金额应等于应收金额
                if(eRecAbleAmt.compareTo(casRecRow.getBigDecimal("e_unsettledamt"))!=0){
                    //收款单第%1$s行未结算金额应等于应收金额，请检查。
                    result.put(recBillId,String.format(ResManager.loadKDString("收款单第%1$s行未结算金额应等于应收金额，请检查。","RecBillSettleAmtValidator_2", "fi-arapcommon", new Object[0]),i+1));
                    break;
                }
                //未结算金额 折本币
                if(eRecAbleLocAmt.compareTo(casRecRow.getBigDecimal("e_unsettledlocalamt"))!=0){
                    // 收款单第%1$s行未结算金额折本位币应等于应收折本币，请检查。
                    result.put(recBillId,String.format(ResManager.loadKDString("收款单第%1$s行未结算金额折本位币应等于应收折本币，请检查。","RecBillSettleAmtValidator_3", "fi-arapcommon", new Object[0]),i+1));
                    break;
                }
            }
        }
        // Bills that pass every row do not appear in the map, so a batch with no failures returns
        // an empty map.
        return result;
    }
}
