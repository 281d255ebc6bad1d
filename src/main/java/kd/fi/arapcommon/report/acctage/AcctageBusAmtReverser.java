/*
 * Rebuilds each source bill's opening balance by undoing the business write-off adjustments linked
 * to it through e_srcbillid. reverse left-joins the incoming bill rows to the adjustment rows on
 * id and replaces balance with a case expression. When more than one analysis amount field is
 * configured, it also replaces localbalance and then adds the exchange gain or loss from
 * AcctageHelper in a second left join.
 */
package kd.fi.arapcommon.report.acctage;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.dataset.groupby.SmartGroupByDataSet;
import kd.fi.arapcommon.util.DataSetUtils;

/**
 * @description: 冲回业务核销表的金额
 */
public class AcctageBusAmtReverser implements AcctageAmtReverser {

    private AcctageRptParam param;
    private DataSet adjustBusbills;

    public AcctageBusAmtReverser(AcctageRptParam param, DataSet adjustBusbills) {
        this.param = param;
        this.adjustBusbills = adjustBusbills;
    }

    @Override
    public DataSet reverse(DataSet ds) {
        JoinDataSet join = null;
        DataSet groupByAdjustBusBill = null;
        // balance and localbalance are rebuilt below as computed expressions, so they are passed
        // here together with the two unsettled amount fields.
        List<String> selectedFields = DataSetUtils.getSelectedFields(ds, "balance", "localbalance", "unsettleamt", "localunsettleamt");
        // The branches differ in sign. A SmartGroupByDataSet is joined as it is and its amount is
        // subtracted. Any other data set is first summed per source bill and its amount is added.
        // With balance 100 and e_recamount 30, the first branch gives 70 and the second gives 130,
        // while a bill with no match keeps 100 through the null case.
        if (adjustBusbills instanceof SmartGroupByDataSet) {
            //原始单据数据 左关联 业务核销调整表
            join = ds.join(adjustBusbills, JoinType.LEFT).on("id", "e_srcbillid");
            // 计算原币期初余额
            selectedFields.add("case when e_recamount=null then balance else balance + e_recamount*(-1) end as balance");
            // 计算本币期初余额
            if(param.getAnalysisAmtFields().length>1){
                // Local-currency balance is rebuilt only when more than one analysis amount field
                // is configured, following the same sign as the original-currency line.
                selectedFields.add("case when e_reclocalamt=null then localbalance else localbalance + e_reclocalamt*(-1) end as localbalance");
            }
        } else {
            // 业务核销分录表按源单id汇总
            groupByAdjustBusBill = adjustBusbills.groupBy(new String[]{"e_srcbillid"}).sum("e_recamount").sum("e_reclocalamt").finish();
            //原始单据数据 左关联 业务核销调整表
            join = ds.join(groupByAdjustBusBill, JoinType.LEFT).on("id", "e_srcbillid");
            // 计算原币期初余额
            selectedFields.add("case when e_recamount=null then balance else balance + e_recamount end as balance");
            // 计算本币期初余额
            if(param.getAnalysisAmtFields().length>1) {
                selectedFields.add("case when e_reclocalamt=null then localbalance else localbalance + e_reclocalamt end as localbalance");
            }
        }
        if(param.getAnalysisAmtFields().length>1){
            //统一处理老的账龄通用调整汇兑损益调整字段
            DataSet adjExchBills = AcctageHelper.getAdjExchBillForOldAcctage(param);
            // The reversed localbalance is materialized first, so curgainloss is added to the
            // already reversed value; a bill with no matching gain or loss row keeps it unchanged.
            DataSet finbills = join.select(selectedFields.toArray(new String[0]), new String[0])
                    .finish();
            JoinDataSet adjJoinDataSet = finbills.leftJoin(adjExchBills)
                    .on("id",
                            "sourcebillid");
            List<String> adjSelectedFields = DataSetUtils.getSelectedFields(finbills,"localbalance");
            adjSelectedFields.add("case when curgainloss=null then localbalance else localbalance+curgainloss end as localbalance");
            return adjJoinDataSet.select(adjSelectedFields.toArray(new String[0]), new String[0]).finish();
        }
        return join.select(selectedFields.toArray(new String[0]), new String[0]).finish();
    }
}
