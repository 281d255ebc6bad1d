/*
 * Receivable counterpart of the per-row amount calculation. It uses the same column set, the same
 * two-pass map over original and local currency, and the same split at the start date. Receipt and
 * receivable bill types take the place of payment and payable ones. Pre-period rows get a period
 * amount from calculatePeriodAmt, and in-period rows get received-in-advance, settlement and
 * occurrence amounts by source bill type. Every row ends with a balance built from five amount
 * columns.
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

public class ArCalculateColumnMapFunc extends MapFunction {
    private RowMeta rowMeta;
    private SumRptParam param;
    private Date startDate;
    private boolean isContainsPrepaid;
    /**
     * Column positions resolved once. The local-prefixed names exist only when local currency was
     * shown at construction.
     */
    private Map<String, Integer> indexs;
    private boolean isShowMainCurrency;
    private String billScope;

    public ArCalculateColumnMapFunc(RowMeta rowMeta, ReportDataCtx ctx) {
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
        columns.add("finamount");
        columns.add("busamount");
        columns.add("precasamount");
        columns.add("finamt");
        columns.add("precasamt");
        columns.add("settleamt");
        columns.add("cassettleamt");
        columns.add("periodamt");
        columns.add("balance");
        if (this.isShowMainCurrency) {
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

        return TransformUtil.buildIndexs(this.rowMeta, columns);
    }

    /**
     * The plain pass runs first and the local pass second. Each touches only its own column
     * family.
     */
    public RowX map(RowX rowX) {
        this.calculate(rowX, false);
        if (this.isShowMainCurrency) {
            this.calculate(rowX, true);
        }

        return rowX;
    }

    private void calculate(RowX rowX, boolean isShowMainCurrency) {
        BigDecimal finAmount = rowX.getBigDecimal(this.indexs.get(isShowMainCurrency ? "localfinamount" : "finamount").intValue());
        BigDecimal busAmount = rowX.getBigDecimal(this.indexs.get(isShowMainCurrency ? "localbusamount" : "busamount").intValue());
        BigDecimal preCasAmount = rowX.getBigDecimal(this.indexs.get(isShowMainCurrency ? "localprecasamount" : "precasamount").intValue());
        String sourceBillType = rowX.getString(this.indexs.get("sourcebilltype").intValue());
        Date bizDate = rowX.getDate(this.indexs.get("bizdate").intValue());
        bizDate = DateUtils.getDataFormat(bizDate, true);
        // Replaces the field with its midnight-truncated value each time, so a row dated any hour
        // of the start day is in the period.
        this.startDate = DateUtils.getDataFormat(this.startDate, true);
        // Pre-period rows only get periodamt. Their other amount columns stay as read and still
        // feed the balance.
        if (bizDate.compareTo(this.startDate) < 0) {
            BigDecimal periodAmt = this.calculatePeriodAmt(finAmount, busAmount, preCasAmount);
            rowX.set(this.indexs.get(isShowMainCurrency ? "localperiodamt" : "periodamt").intValue(), periodAmt);
        }

        if (bizDate.compareTo(this.startDate) >= 0) {
            // With prepaid on, an in-period ar_adjustexchbill row takes this branch and later also
            // gets finamt. With prepaid off, receipt bills fall through and get neither column.
            if (this.isContainsPrepaid && ("cas_recbill".equals(sourceBillType) || "ar_receivedbill".equals(sourceBillType) || "ar_adjustexchbill".equals(sourceBillType))) {
                rowX.set(this.indexs.get(isShowMainCurrency ? "localprecasamt" : "precasamt").intValue(), preCasAmount);
            } else if ("ap_settlerecord".equals(sourceBillType) || "ar_settlerecord".equals(sourceBillType)) {
                String bizType = rowX.getString(this.indexs.get("biztype").intValue());
                Set<String> bizTypes = new HashSet<>(4);
                bizTypes.add("recpaysettle");
                bizTypes.add("payrecsettle");
                bizTypes.add("recself");
                // Excludes recpaysettle, payrecsettle and recself. Any other business type, null
                // included, gets settleamt = -finamount, which the balance then adds back as
                // +finamount.
                if (!bizTypes.contains(bizType)) {
                    rowX.set(this.indexs.get(isShowMainCurrency ? "localsettleamt" : "settleamt").intValue(), finAmount.negate());
                }

                // The set grows in place to seven types, the three above plus four added here. A
                // match sets cassettleamt = -precasamount, so a precasamount of 40 lowers the
                // balance by 40.
                if (this.isContainsPrepaid) {
                    bizTypes.add("recsettle");
                    bizTypes.add("aprecsettle");
                    bizTypes.add("baddebtrecovery");
                    bizTypes.add("recclearing");
                    if (bizTypes.contains(bizType)) {
                        rowX.set(this.indexs.get(isShowMainCurrency ? "localcassettleamt" : "cassettleamt").intValue(), preCasAmount.negate());
                    }
                }
            }

            BigDecimal finAmt = BigDecimal.ZERO;
            if ("ar_finarbill".equals(sourceBillType) || "ar_busbill".equals(sourceBillType) || "ar_adjustexchbill".equals(sourceBillType)) {
                // ALL adds both confirmed amounts, for example 100 + 20 = 120. Any unmatched scope
                // writes zero.
                if ("ALL".equals(this.billScope)) {
                    finAmt = finAmount.add(busAmount);
                } else if ("ar_finarbill".equals(this.billScope)) {
                    finAmt = finAmount;
                } else if ("ar_busbill".equals(this.billScope)) {
                    finAmt = busAmount;
                }

                rowX.set(this.indexs.get(isShowMainCurrency ? "localfinamt" : "finamt").intValue(), finAmt);
            }
        }

        BigDecimal periodAmt = rowX.getBigDecimal(this.indexs.get(isShowMainCurrency ? "localperiodamt" : "periodamt").intValue());
        BigDecimal finAmt = rowX.getBigDecimal(this.indexs.get(isShowMainCurrency ? "localfinamt" : "finamt").intValue());
        BigDecimal recAmt = rowX.getBigDecimal(this.indexs.get(isShowMainCurrency ? "localprecasamt" : "precasamt").intValue());
        BigDecimal settleAmt = rowX.getBigDecimal(this.indexs.get(isShowMainCurrency ? "localsettleamt" : "settleamt").intValue());
        BigDecimal casSettleAmt = rowX.getBigDecimal(this.indexs.get(isShowMainCurrency ? "localcassettleamt" : "cassettleamt").intValue());
        // The balance is periodamt + finamt - precasamt - settleamt + cassettleamt. recAmt is the
        // precasamt column.
        rowX.set(this.indexs.get(isShowMainCurrency ? "localbalance" : "balance").intValue(), periodAmt.add(finAmt).subtract(recAmt).subtract(settleAmt).add(casSettleAmt));
    }

    /**
     * ar_finarbill with prepaid on: finamount 100 and periodRecAmount 25 give 75. ALL and
     * unmatched scopes sum both amounts before any subtraction.
     */
    private BigDecimal calculatePeriodAmt(BigDecimal finAmount, BigDecimal busAmount, BigDecimal periodRecAmount) {
        String billScope = this.param.getBillScope();
        BigDecimal periodAmt;
        if ("ar_finarbill".equals(billScope)) {
            if (this.param.isContainsPrepaid()) {
                periodAmt = finAmount.subtract(periodRecAmount);
            } else {
                periodAmt = finAmount;
            }
        } else if ("ar_busbill".equals(billScope)) {
            if (this.param.isContainsPrepaid()) {
                periodAmt = busAmount.subtract(periodRecAmount);
            } else {
                periodAmt = busAmount;
            }
        } else if (this.param.isContainsPrepaid()) {
            periodAmt = finAmount.add(busAmount).subtract(periodRecAmount);
        } else {
            periodAmt = finAmount.add(busAmount);
        }

        return periodAmt;
    }

    /**
     * Columns are overwritten in place, so the result metadata equals the input metadata.
     */
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }
}
