/*
 * Settles every main row in full against every assistant row, spreading each assistant row's
 * unsettled amount across the main rows by each main row's share of their total local-currency
 * amount. No matcher is used, and the input rows' unsettled amounts are not changed here. Amounts
 * given to earlier main rows are tracked per assistant position, and the last main row receives
 * the remainder, so each assistant row's parts add up exactly to its unsettled amount.
 */
package kd.fi.arapcommon.service.settle.settlerecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * 异币种下的核销记录
 *
 */
public class DiffCurrencySettleRecordBuilder extends AbstractSettleRecordBuilder {

    @Override
    protected List<SettleRecordVO> doBuild(List<BillSettleVO> mainList, List<BillSettleVO> asstList) {
        BigDecimal mainSumLocalAmt = BigDecimal.ZERO;
        for (BillSettleVO main : mainList) {
            // The sum of all main rows' local amounts is the denominator of each main row's
            // proportion.
            BigDecimal mainEntryUnSettleAmt = getLocamtByQuotation(main.getQuotation(), main.getEntryUnSettleAmt(), main.getExchangeRate(), main.getBasePrecision());
            mainSumLocalAmt = mainSumLocalAmt.add(mainEntryUnSettleAmt);
        }
        BigDecimal asstSumLocalAmt = BigDecimal.ZERO;
        for (BillSettleVO asst : asstList) {
            BigDecimal asstEntryUnSettleAmt = getLocamtByQuotation(asst.getQuotation(), asst.getEntryUnSettleAmt(), asst.getExchangeRate(), asst.getBasePrecision());
            asstSumLocalAmt = asstSumLocalAmt.add(asstEntryUnSettleAmt);
        }
        List<SettleRecordVO> resultList = new ArrayList<>(mainList.size());
        int mainRows = 0;
        Map<Integer,BigDecimal> asstSettleAmtMap = new HashMap<>();
        Map<Integer,BigDecimal> asstSettleLocalAmtMap = new HashMap<>();
        for (BillSettleVO main : mainList) {
            mainRows ++;
            SettleRecordVO result = new SettleRecordVO();
            result.setSettleType(this.settleType);
            // 单币别下未结算金额
            result.setTotalSettleAmt(main.getEntryUnSettleAmt());
            // 按比例核销，全核销
            fillSettleRecord(result, main);
            BigDecimal mainLocalSettleAmt = result.getLocalTotalSettleamt();
            // Twelve decimal places keep the share precise; a zero local sum makes every share
            // zero, so all amounts fall to the last main row.
            BigDecimal proportion = mainSumLocalAmt.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : mainLocalSettleAmt.divide(mainSumLocalAmt, 12, RoundingMode.HALF_UP);
            for (int i = 0; i < asstList.size(); i++) {
                BillSettleVO asst = asstList.get(i);
                SettleRecordEntryVO entry = new SettleRecordEntryVO();
                BigDecimal asstSettleAmt = asst.getEntryUnSettleAmt();
                BigDecimal asstSettleLocalAmt = getLocamtByQuotation(asst.getQuotation(), asstSettleAmt, asst.getExchangeRate(), asst.getBasePrecision());
                // 匹配单金额有无完全核销：当前匹配单不是最后一个被匹配
                if (mainRows != mainList.size()) {
                    BigDecimal asstAmt = asstSettleAmt.multiply(proportion).setScale(asst.getPrecision(), RoundingMode.HALF_UP);
                    // 核销金额按比例生成后累加
                    entry.setSettleAmt(asstAmt);
                    // Keyed by position in asstList, which stays the same for every main row.
                    if (asstSettleAmtMap.get(i) == null) {
                        asstSettleAmtMap.put(i, asstAmt);
                    } else {
                        asstSettleAmtMap.put(i, asstSettleAmtMap.get(i).add(asstAmt).setScale(asst.getPrecision(), RoundingMode.HALF_UP));
                    }
                    // 匹配单最后一个被匹配时，核销金额=匹配单未核销金额-前几行被匹配的分录核销金额的累加
                } else {
                    if (asstSettleAmtMap.get(i) == null) {
                        entry.setSettleAmt(asstSettleAmt);
                    } else {
                        entry.setSettleAmt(asstSettleAmt.subtract(asstSettleAmtMap.get(i)));
                    }
                }
                // Computes the entry's local amount from the settle amount just set; for the last
                // main row that value is replaced below.
                fillSettleRecordEntry(entry, asst);
                if (mainRows != mainList.size()) {
                    BigDecimal localSettleAmt = entry.getLocalSettleAmt();
                    entry.setLocalSettleAmt(localSettleAmt);
                    if (asstSettleLocalAmtMap.get(i) == null) {
                        asstSettleLocalAmtMap.put(i, localSettleAmt);
                    } else {
                        asstSettleLocalAmtMap.put(i, asstSettleLocalAmtMap.get(i).add(localSettleAmt).setScale(asst.getBasePrecision(), RoundingMode.HALF_UP));
                    }
                } else {
                    if (asstSettleLocalAmtMap.get(i) == null) {
                        entry.setLocalSettleAmt(asstSettleLocalAmt);
                    } else {
                        // The last main row's local amount is the assistant row's full local
                        // amount minus the local amounts already given, so the local parts also
                        // sum exactly despite rounding.
                        entry.setLocalSettleAmt(asstSettleLocalAmt.subtract(asstSettleLocalAmtMap.get(i)));
                    }
                }
                result.getEntrys().add(entry);
            }
            resultList.add(result);
        }
        return resultList;
    }

    /**
     * 根据报价方式计算本位币金额
     *
     * @param quotation
     * @param srcAmt
     * @param exchangeRate
     * @param amtprecision
     * @return
     */
    private static BigDecimal getLocamtByQuotation(String quotation, BigDecimal srcAmt, BigDecimal exchangeRate, int amtprecision) {
        // The class keeps its own copy of the conversion because the parent's is private:
        // quotation "1" divides by the rate, other values multiply, and both round half-up.
        if ("1".equals(quotation)) {
            //间接标价法
            return srcAmt.divide(exchangeRate, amtprecision, RoundingMode.HALF_UP);
        } else {
            //直接标价法
            return srcAmt.multiply(exchangeRate).setScale(amtprecision, RoundingMode.HALF_UP);
        }
    }
}
