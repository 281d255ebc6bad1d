/*
 * Builds text filter expressions over the amount columns and applies them to the summary dataset
 * according to three show flags. Each flag that is set adds its own filter on top of the previous
 * ones, so setting several flags narrows the result further.
 */
package kd.fi.arapcommon.report.sumv2.transform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.arapcommon.vo.SumRptParam;

/**
 * 按显示规则过滤汇总结果：不显示零余额（余额为 0）、不显示空余额（本期无发生）、
 * 不显示零与空余额（余额为 0 且本期无发生）。显示本位币时本位币金额同样参与判断。
 */
public class HandleResultsbyShowRules implements IDataXTransform {

    private SumRptParam param;

    public HandleResultsbyShowRules(ReportDataCtx ctx) {
        this.param = (SumRptParam) ctx.getParam(SumRptParam.class.getName());
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Checks the balance column alone; with local currency shown it becomes "(balance <> 0 or
        // localbalance <> 0)".
        String hasBalance = nonZero("balance");
        String hasBiz = nonZero("finamt", "precasamt", "settleamt", "cassettleamt");
        if (param.isNotShowZero()) {
            srcData = srcData.filter(hasBalance);
        }
        if (param.isNotShowNull()) {
            srcData = srcData.filter(hasBiz);
        }
        if (param.isNotShowNullAndZero()) {
            // A row passes when either group is non-zero, so only rows that have both a zero
            // balance and no activity are dropped.
            srcData = srcData.filter(hasBalance + " or " + hasBiz);
        }
        return srcData;
    }

    /**
     * 任一金额不为 0 的条件
     */
    private String nonZero(String... amountFields) {
        // Reserves two slots per field: the amount itself and, when local currency is shown, its
        // "local"-prefixed twin. For example, nonZero("finamt", "settleamt") without local
        // currency yields "(finamt <> 0 or settleamt <> 0)".
        List<String> conditions = new ArrayList<>(amountFields.length * 2);
        for (String amountField : amountFields) {
            conditions.add(amountField + " <> 0");
            if (param.isShowMainCurrency()) {
                conditions.add("local" + amountField + " <> 0");
            }
        }
        return "(" + String.join(" or ", conditions) + ")";
    }
}
