/*
 * After conversion, afterConvert rebuilds each target bill's header amount and local-currency
 * amount from its detail rows. It then asks AllocationUtils whether the expense allocation must be
 * recalculated against that total, and runs the calculation when it must. The bill model for the
 * target type is stored in a field first, because both summing helpers read their field names from
 * it.
 */
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.util.AllocationUtils;

public class ExpenseAllocationConvertPlugin extends AbstractConvertPlugIn {

    private BillModel billModel;

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        String targetBillName = getTgtMainType().getExtendName();
        this.billModel = BillModelFactory.getModel(targetBillName);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey(targetBillName);
        for (ExtendedDataEntity entity : entities){
            DynamicObject targetBill = entity.getDataEntity();
            BigDecimal billTotalAmt = getTargetBillHeadAmt(targetBillName,targetBill);
            BigDecimal billTotalLocAmt = getTargetBillHeadLocAmt(targetBillName,targetBill);
            // The totals passed here are the freshly summed ones, not the header values stored on
            // the bill.
            boolean needRecalculate = AllocationUtils.isNeedRecalculate(billTotalAmt,targetBill);
            if (needRecalculate){
                AllocationUtils.executeCalculation(billTotalAmt,billTotalLocAmt,targetBill);
            }
        }
    }

    /**
     * 获取目标单据单据头金额
     * 取明细分录金额字段之和
     */
    private BigDecimal getTargetBillHeadAmt(String billName,DynamicObject targetBill){
        String detailEntryName = AllocationUtils.getBillDetailPropertyName(billName);
        // The sum is rounded HALF_UP to the scale the header amount already has. For example, with
        // a header of scale 2 and rows of 10.005 and 5, the result is 15.01.
        int precision = targetBill.getBigDecimal(billModel.HEAD_AMOUNT).scale();
        return targetBill.getDynamicObjectCollection(detailEntryName).stream()
               .map(rowEntry -> rowEntry.getBigDecimal(billModel.E_AMOUNT))
               .reduce(BigDecimal.ZERO, BigDecimal::add)
               .setScale(precision, RoundingMode.HALF_UP);
    }

    /**
     * 获取目标单据单据头金额（本位币）
     * 取明细分录金额字段之和
     */
    private BigDecimal getTargetBillHeadLocAmt(String billName,DynamicObject targetBill){
        String detailEntryName = AllocationUtils.getBillDetailPropertyName(billName);
        // Follows the same rule as the amount sum, but takes the scale of the local header amount,
        // which can differ from the original-currency scale.
        int precision = targetBill.getBigDecimal(billModel.HEAD_LOCALAMT).scale();
        return targetBill.getDynamicObjectCollection(detailEntryName).stream()
                .map(rowEntry -> rowEntry.getBigDecimal(billModel.E_LOCALAMT))
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .setScale(precision, RoundingMode.HALF_UP);
    }

}
