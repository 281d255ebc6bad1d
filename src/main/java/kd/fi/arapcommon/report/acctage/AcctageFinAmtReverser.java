/*
 * Rebuilds each source bill's opening balance by adding back the settled amounts from the
 * settlement records matched through mainbillid. reverse left-joins the bill rows to those records
 * on id and replaces balance, and when more than one analysis amount field is configured also
 * replaces localbalance. In that case it then adds the exchange gain or loss from AcctageHelper in
 * a second left join on sourcebillid.
 */
package kd.fi.arapcommon.report.acctage;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.fi.arapcommon.util.DataSetUtils;

/**
 * @description: 冲回核销表金额
 */
public class AcctageFinAmtReverser implements AcctageAmtReverser {

    private DataSet settleRecords;
    private AcctageRptParam param;

    public AcctageFinAmtReverser(DataSet settleRecords, AcctageRptParam param) {
        this.settleRecords = settleRecords;
        this.param = param;
    }

    @Override
    public DataSet reverse(DataSet ds) {
        // A bill without settlement rows still appears through the left join and keeps its balance
        // via the null case; with balance 100 and totalsettleamt 40 the result is 140.
        JoinDataSet join = ds.join(settleRecords, JoinType.LEFT).on("id", "mainbillid");
        List<String> selectedFields = DataSetUtils.getSelectedFields(ds, "balance", "localbalance");
        // 计算原币期初余额
        selectedFields.add("case when totalsettleamt=null then balance else balance+totalsettleamt end as balance");
        // 计算本币期初余额
        if(param.getAnalysisAmtFields().length>1) {
            selectedFields.add("case when localtotalsettleamt=null then localbalance else localbalance+localtotalsettleamt end as localbalance");
        }
        //统一处理老的账龄通用调整汇兑损益调整字段
        if(param.getAnalysisAmtFields().length>1){
            // localbalance already includes the added-back settled amount when the gain or loss is
            // added, because the first select is finished before the second join.
            DataSet adjExchBills = AcctageHelper.getAdjExchBillForOldAcctage(param);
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
