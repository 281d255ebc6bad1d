/*
 * Derives per-row amount columns for the payable summary report as a map step over a data set. The
 * constructor reads the report parameters from the context and resolves column positions once. map
 * then runs calculate for the original-currency columns and, when local currency is shown, runs it
 * again for the local columns. Rows dated before the start date get a period amount. Rows on or
 * after it get prepaid, settlement and occurrence amounts by source bill type. Every row then gets
 * a balance built from five amount columns.
 */
package kd.fi.arapcommon.report.sumv2.transform.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.util.TransformUtil;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.SumRptParam;

/*
 * 应付发生额计算公式
 */
public class ApCalculateColumnMapFunc extends MapFunction {

    private RowMeta rowMeta;
    private SumRptParam param;
    /**
     * Overwritten with its day-truncated value on every calculate call, so each row is compared
     * against the truncated date.
     */
    private Date startDate;
    private boolean isContainsPrepaid;
    /**
     * Maps column name to row position, filled once from the row metadata. The local-prefixed
     * names are present only when isShowMainCurrency was true at construction, which is the only
     * case in which map asks for them.
     */
    private Map<String, Integer> indexs;
    private boolean isShowMainCurrency;
    private String billScope;

    public ApCalculateColumnMapFunc(RowMeta rowMeta, ReportDataCtx ctx) {
        this.rowMeta = rowMeta;
        this.param = (SumRptParam) ctx.getParam(SumRptParam.class.getName());
        this.startDate = param.getStartDate();
        this.isContainsPrepaid = param.isContainsPrepaid();
        this.isShowMainCurrency = param.isShowMainCurrency();
        this.billScope = param.getBillScope();
        this.indexs = buildIndexs();
    }

    private Map<String, Integer> buildIndexs() {
        List<String> columns = new ArrayList<>(24);
        columns.add("bizdate");
        columns.add("biztype");
        columns.add("entitykey");
        columns.add("sourcebilltype");
        columns.add("org");
        columns.add("finamount");// 财务确认金额
        columns.add("busamount");// 业务确认金额
        columns.add("precasamount");// 预付结算金额
        columns.add("finamt");// 发生额 <=如果是预付的跳过
        columns.add("precasamt");// 预付金额
        columns.add("settleamt");// 本期结算
        columns.add("cassettleamt");// 预付结算
        columns.add("periodamt");// 期间发生额
        columns.add("balance");// 期末金额

        if (isShowMainCurrency) {// 如果使用本币，多取本币字段
            columns.add("localfinamount");
            columns.add("localbusamount");
            columns.add("localprecasamount");
            columns.add("localfinamt");
            columns.add("localprecasamt");
            columns.add("localsettleamt");
            columns.add("localcassettleamt");
            columns.add("localperiodamt");
            columns.add("localbalance");
        }
        // 利用字段/索引映射关系，构建其他类中需要的 Map
        return TransformUtil.buildIndexs(rowMeta, columns);
    }

    /**
     * The two passes read and write separate column families, plain or local-prefixed, so the
     * local pass does not disturb figures the first pass set.
     */
    @Override
    public RowX map(RowX rowX) {
        // 原币&本币一起算，不用if..else
        calculate(rowX, false);
        if (isShowMainCurrency) {// 如果使用本币，重新计算本币金额
            calculate(rowX, true);
        }
        return rowX;
    }

    /**
     * 计算一行的各金额列
     */
    private void calculate(RowX rowX, boolean isShowMainCurrency) {
        // 需显示本币金额情况，取本币字段值
        BigDecimal finAmount = rowX
                .getBigDecimal(indexs.get(isShowMainCurrency ? "localfinamount" : "finamount").intValue());
        BigDecimal busAmount = rowX
                .getBigDecimal(indexs.get(isShowMainCurrency ? "localbusamount" : "busamount").intValue());
        BigDecimal preCasAmount = rowX
                .getBigDecimal(indexs.get(isShowMainCurrency ? "localprecasamount" : "precasamount").intValue());
        String sourceBillType = rowX.getString(indexs.get("sourcebilltype").intValue());
        Date bizDate = rowX.getDate(indexs.get("bizdate").intValue());  // 取业务日期
        // Truncating both dates to midnight means a row dated on the start day, at any hour,
        // counts as inside the period.
        bizDate = DateUtils.getDataFormat(bizDate, true);   // 业务日期化简：yyyy-MM-dd 00:00
        startDate = DateUtils.getDataFormat(startDate, true);   // 开始日期化简：yyyy-MM-dd 00:00
        // Before the period, only the period amount is recomputed. The other amount columns keep
        // whatever the row already holds and still feed the balance below.
        if (bizDate.compareTo(startDate) < 0) {// 该日期在查询期间之前，需要按顺序计算期初金额
            // 期间发生额
            BigDecimal periodAmt = calculatePeriodAmt(finAmount, busAmount, preCasAmount);
            // 重新设置，不另外起字段
            rowX.set(indexs.get(isShowMainCurrency ? "localperiodamt" : "periodamt").intValue(), periodAmt);
        }
        if (bizDate.compareTo(startDate) >= 0) { // 该日期在查询期间内
            // Prepaid bills count here only when prepaid is included. Otherwise they fall through
            // to the settlement test and, for ap_adjexchbill, on to the occurrence block. With
            // prepaid on, an in-period ap_adjexchbill row gets both precasamt and finamt.
            if (isContainsPrepaid && ("cas_paybill".equals(sourceBillType)
                    || "ap_paidbill".equals(sourceBillType) || "ap_adjexchbill".equals(sourceBillType))) {
                // 预付款单
                rowX.set(indexs.get(isShowMainCurrency ? "localprecasamt" : "precasamt").intValue(), preCasAmount);

            } else if ("ap_settlerecord".equals(sourceBillType) || "ar_settlerecord".equals(sourceBillType)) {
                String bizType = rowX.getString(indexs.get("biztype").intValue());
                Set<String> bizTypes = new HashSet<>(4);
                bizTypes.add("recpaysettle");
                bizTypes.add("payrecsettle");
                bizTypes.add("payself");
                bizTypes.add("payclearing");
                // Settlement rows whose business type is outside the four listed, null included,
                // get settleamt = -finamount. Because the balance subtracts settleamt, a finamount
                // of 80 adds 80 to the balance.
                if (!bizTypes.contains(bizType)) {// 本期结算3
                    rowX.set(indexs.get(isShowMainCurrency ? "localsettleamt" : "settleamt").intValue(), finAmount.negate());
                }
                // The set is extended in place, so the prepaid test matches the four types above
                // plus two more. A matching row gets cassettleamt = -precasamount, which the
                // balance adds; for example, a precasamount of 30 lowers the balance by 30.
                if (isContainsPrepaid) {// 预付结算4 负数
                    bizTypes.add("arpaysettle");
                    bizTypes.add("appaysettle");
                    if (bizTypes.contains(bizType)) {
                        rowX.set(indexs.get(isShowMainCurrency ? "localcassettleamt" : "cassettleamt").intValue(), preCasAmount.negate());
                    }
                }


            }
            BigDecimal finAmt = BigDecimal.ZERO;
            if ("ap_finapbill".equals(sourceBillType) || "ap_busbill".equals(sourceBillType)
                    || "ap_adjexchbill".equals(sourceBillType)) {// 发生额2
                // The scope picks which confirmed amount counts. ALL sums both, so finamount 100
                // and busamount 20 give 120. Any unmatched scope leaves finAmt at zero, and that
                // zero is still written.
                if ("ALL".equals(billScope)) {
                    finAmt = finAmount.add(busAmount);
                } else if ("ap_finapbill".equals(billScope)) {
                    finAmt = finAmount;
                } else if ("ap_busbill".equals(billScope)) {
                    finAmt = busAmount;
                }
                // 重新设置，不另外起字段
                rowX.set(indexs.get(isShowMainCurrency ? "localfinamt" : "finamt").intValue(), finAmt);
            }
        }
        // 期末金额 = 期间发生 + 发生额 - 预付 - 本期结算 + 预付结算
        BigDecimal periodAmt = rowX.getBigDecimal(indexs.get(isShowMainCurrency ? "localperiodamt" : "periodamt").intValue());
        BigDecimal finAmt = rowX.getBigDecimal(indexs.get(isShowMainCurrency ? "localfinamt" : "finamt").intValue());
        BigDecimal preCasAmt = rowX.getBigDecimal(indexs.get(isShowMainCurrency ? "localprecasamt" : "precasamt").intValue());
        BigDecimal settleAmt = rowX.getBigDecimal(indexs.get(isShowMainCurrency ? "localsettleamt" : "settleamt").intValue());
        BigDecimal casSettleAmt = rowX.getBigDecimal(indexs.get(isShowMainCurrency ? "localcassettleamt" : "cassettleamt").intValue());
        // The balance reads all five columns back from the row, so values set above are combined
        // with values the row already had. For example, periodamt 0, finamt 120 and the rest 0
        // give a balance of 120.
        rowX.set(indexs.get(isShowMainCurrency ? "localbalance" : "balance").intValue(),
                periodAmt.add(finAmt).subtract(preCasAmt).subtract(settleAmt).add(casSettleAmt));
    }

    /**
     * 期间发生计算
     */

    private BigDecimal calculatePeriodAmt(BigDecimal finAmount, BigDecimal busAmount, BigDecimal preCasAmount) {
        // Reads the scope from param, not the cached field. ALL, and any value not matched, take
        // the final branch that adds both amounts.
        String billScope = param.getBillScope();
        BigDecimal periodAmt;
        // Example with prepaid on: finamount 100 and precasamount 30 give a period amount of 70;
        // with prepaid off, the result is 100.
        if ("ap_finapbill".equals(billScope)) {// 选择了应付单
            // 包含预付款:期间发生额=应付单-单期间预付结算
            if (param.isContainsPrepaid()) {
                periodAmt = finAmount.subtract(preCasAmount);
            } else {// 无预付款:期间发生额=应付单
                periodAmt = finAmount;
            }
        } else if ("ap_busbill".equals(billScope)) { // 选择了业务单
            // 包含预付款:期间发生额=业务单-单期间预付结算
            if (param.isContainsPrepaid()) {
                periodAmt = busAmount.subtract(preCasAmount);
            } else {// 无预付款:期间发生额=业务单
                periodAmt = busAmount;
            }
        } else {
            // 包含预付款:期间发生额=应付单+业务单-单期间预付结算
            if (param.isContainsPrepaid()) {
                periodAmt = finAmount.add(busAmount).subtract(preCasAmount);
                // 无预付款:期间发生额=应付单+业务单
            } else {
                periodAmt = finAmount.add(busAmount);
            }
        }
        return periodAmt;
    }

    /**
     * map only overwrites existing columns, so the output metadata is the input metadata.
     */
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }
}
