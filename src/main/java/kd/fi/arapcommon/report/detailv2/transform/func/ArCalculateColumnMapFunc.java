/*
 * Fills the derived amount columns of each receivables report row and works out a closing balance
 * from them. The constructor caches the report parameters from the context and resolves the column
 * positions once. map then runs calculate on the original-currency columns and, when main currency
 * is shown, again on the local-currency columns of the same row. Each pass uses the business date
 * to decide whether the row is opening (before the start date) or in-period, and writes the
 * matching columns. It then reads five columns back from the row to set the balance, and the row
 * is changed in place and returned.
 */
package kd.fi.arapcommon.report.detailv2.transform.func;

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

public class ArCalculateColumnMapFunc extends MapFunction {

    private RowMeta rowMeta;
    private SumRptParam param;
    /**
     * Start date of the report period; calculate reassigns it to its formatted value on every
     * call, so later rows compare against the already formatted date.
     */
    private Date startDate;
    private boolean isContainsPrepaid;
    private Map<String, Integer> indexs;
    private boolean isShowMainCurrency;
    private String billScope;

    public ArCalculateColumnMapFunc(RowMeta rowMeta, ReportDataCtx ctx) {
        this.rowMeta = rowMeta;
        this.param = ctx.getParam(SumRptParam.class.getName());

        this.startDate = param.getStartDate();
        this.isContainsPrepaid = param.isContainsPrepaid();
        this.isShowMainCurrency = param.isShowMainCurrency();
        this.billScope = param.getBillScope();

        indexs = buildIndexs();
    }

    /**
     * Local-currency names are added only when main currency is shown, and map runs the local pass
     * under the same flag, so both conditions must stay in step for the local lookups to find
     * their columns.
     */
    private Map<String, Integer> buildIndexs() {
        // 构建索引
        List<String> columns = new ArrayList<>(24);
        columns.add("bizdate");
        columns.add("biztype");
        columns.add("entitykey");
        columns.add("sourcebilltype");
        columns.add("org");

        columns.add("finamount");
        columns.add("busamount");
        columns.add("precasamount");

        columns.add("finamt");
        columns.add("precasamt");
        columns.add("settleamt");
        columns.add("cassettleamt");

        columns.add("periodamt");
        columns.add("balance");

        if (isShowMainCurrency) {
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

        return TransformUtil.buildIndexs(rowMeta, columns);
    }

    /**
     * The two passes write disjoint column sets and share only the read-only bizdate, biztype and
     * sourcebilltype, so neither pass sees the other's results.
     */
    @Override
    public RowX map(RowX rowX) {
        // 先算原币列，显示本位币时再算本位币列
        calculate(rowX, false);
        if (isShowMainCurrency) {
            calculate(rowX, true);
        }
        return rowX;
    }

    private void calculate(RowX rowX, boolean isShowMainCurrency) {
        // 取出一些基础参数
        BigDecimal finAmount = rowX.getBigDecimal((indexs.get(isShowMainCurrency ? "localfinamount" : "finamount")));
        BigDecimal busAmount = rowX.getBigDecimal((indexs.get(isShowMainCurrency ? "localbusamount" : "busamount")));
        BigDecimal preCasAmount = rowX.getBigDecimal((indexs.get(isShowMainCurrency ? "localprecasamount" : "precasamount")));
        String sourceBillType = rowX.getString((indexs.get("sourcebilltype")));
        Date bizDate = rowX.getDate((indexs.get("bizdate")));
        // Both dates get the same formatting before compareTo; the split is exclusive, so a row
        // dated exactly on startDate counts as in-period, not opening.
        bizDate = DateUtils.getDataFormat(bizDate, true);
        startDate = DateUtils.getDataFormat(startDate, true);

        BigDecimal periodAmt; // 期初取这个
        BigDecimal finAmt; // 借方取这个

        // Opening rows set only periodamt here; finamt, precasamt, settleamt and cassettleamt keep
        // whatever the incoming row holds, and those values still feed the balance below.
        if (bizDate.compareTo(startDate) < 0) { // 在期初
            periodAmt = calculatePeriodAmt(finAmount, busAmount, preCasAmount); // 期初额 (跟入参相关，可以是财务，业务，含预收，不含预收四个值)
            rowX.set(indexs.get(isShowMainCurrency ? "localperiodamt" : "periodamt"), periodAmt);
        }

        // 在期初之后
        if (bizDate.compareTo(startDate) >= 0) {
            // Only the three receipt-type sources copy their prepaid amount into precasamt, and
            // only when prepayments are included.
            if (isContainsPrepaid) { // 包含预收的情况时
                if ("cas_recbill".equals(sourceBillType) || "ar_receivedbill".equals(sourceBillType) || "ar_adjustexchbill".equals(sourceBillType)) {
                    // 预收款金额
                    rowX.set(indexs.get(isShowMainCurrency ? "localprecasamt" : "precasamt"), preCasAmount);
                }
            }

            if ("ap_settlerecord".equals(sourceBillType) || "ar_settlerecord".equals(sourceBillType)) {
                String bizType = rowX.getString((indexs.get("biztype")));
                // The set first holds the three business types that carry no settlement amount;
                // any other settle-record type, a null one included, gets settleamt set to the
                // negated finAmount, e.g. finAmount -80 gives 80.
                Set<String> bizTypes = new HashSet<>(4);
                bizTypes.add("recpaysettle");
                bizTypes.add("payrecsettle");
                bizTypes.add("recself");
                if (!bizTypes.contains(bizType)) {
                    // 结算金额
                    rowX.set(indexs.get(isShowMainCurrency ? "localsettleamt" : "settleamt"), finAmount.negate());
                }

                if (isContainsPrepaid) { // 包含预收的情况时
                    // The same set is widened here, so the prepaid check matches seven types: the
                    // three above plus these four. Thus recself sets only cassettleamt, while
                    // recsettle sets both settleamt and cassettleamt.
                    bizTypes.add("recsettle");
                    bizTypes.add("aprecsettle");
                    bizTypes.add("baddebtrecovery");
                    bizTypes.add("recclearing");
                    if (bizTypes.contains(bizType)) {
                        // 预收款核销金额
                        rowX.set(indexs.get(isShowMainCurrency ? "localcassettleamt" : "cassettleamt"), preCasAmount.negate());
                    }
                }
            }

            // finAmt starts at zero, so for these sources a bill scope other than the three named
            // ones writes 0; e.g. scope ar_busbill with busAmount 120 writes 120.
            finAmt = BigDecimal.ZERO;
            if ("ar_finarbill".equals(sourceBillType) || "ar_busbill".equals(sourceBillType) || "ar_adjustexchbill".equals(sourceBillType)) {
                if ("ALL".equals(this.billScope)) { // 原始单据-取财务业务应收单和
                    finAmt = finAmount.add(busAmount);
                } else if ("ar_finarbill".equals(this.billScope)) { // 原始单据-应收单
                    finAmt = finAmount;
                } else if ("ar_busbill".equals(this.billScope)) { // 原始单据-业务单据
                    finAmt = busAmount;
                }
                rowX.set(indexs.get(isShowMainCurrency ? "localfinamt" : "finamt"), finAmt);
            }

        }

        // 计算期末余额
        periodAmt = rowX.getBigDecimal((indexs.get(isShowMainCurrency ? "localperiodamt" : "periodamt")));
        // Values are read back from the row rather than taken from locals, so columns this pass
        // did not write still count.
        finAmt = rowX.getBigDecimal(indexs.get(isShowMainCurrency ? "localfinamt" : "finamt"));
        BigDecimal recAmt = rowX.getBigDecimal((indexs.get(isShowMainCurrency ? "localprecasamt" : "precasamt")));
        BigDecimal settleAmt = rowX.getBigDecimal((indexs.get(isShowMainCurrency ? "localsettleamt" : "settleamt")));
        BigDecimal casSettleAmt = rowX.getBigDecimal((indexs.get(isShowMainCurrency ? "localcassettleamt" : "cassettleamt")));
        // balance = periodamt + finamt - precasamt - settleamt + cassettleamt; e.g. 200 + 80 - 50
        // - 60 + 30 = 200.
        rowX.set(indexs.get(isShowMainCurrency ? "localbalance" : "balance"),
                periodAmt
                        .add(finAmt)
                        .subtract(recAmt)
                        .subtract(settleAmt)
                        .add(casSettleAmt));
    }

    // 通过取值原始单据来匹配对应的期初取值方式
    private BigDecimal calculatePeriodAmt(BigDecimal finAmount, BigDecimal busAmount, BigDecimal periodRecAmount) {
        // Reads the bill scope and prepaid flag from param, not the cached fields; any scope other
        // than the two named ones, ALL and null included, takes the fin-plus-bus branch. Example:
        // finAmount 1000, busAmount 200, periodRecAmount 300 with prepaid included gives 900.
        BigDecimal periodAmt;
        String billScope = param.getBillScope();
        if ("ar_finarbill".equals(billScope)) { // 应收单
            if (param.isContainsPrepaid()) {
                periodAmt = finAmount.subtract(periodRecAmount);
            } else {
                periodAmt = finAmount;
            }
        } else if ("ar_busbill".equals(billScope)) { // 业务应收单
            if (param.isContainsPrepaid()) {
                periodAmt = busAmount.subtract(periodRecAmount);
            } else {
                periodAmt = busAmount;
            }
        } else { // 默认情况，全部单据
            if (param.isContainsPrepaid()) {
                periodAmt = finAmount.add(busAmount).subtract(periodRecAmount);
            } else {
                periodAmt = finAmount.add(busAmount);
            }
        }
        return periodAmt;
    }

    /**
     * Returns the constructor's row meta unchanged, because map only writes into columns that
     * already exist.
     */
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
