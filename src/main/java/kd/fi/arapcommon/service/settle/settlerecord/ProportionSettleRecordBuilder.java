/*
 * Splits the amount to settle for each main bill among that bill's rows and among the counterpart
 * rows whose source bill id matches it, then builds settle records from the split. doBuild groups
 * main rows by bill id and counterpart rows by source bill id, and sums the counterparts'
 * unsettled amounts. When that sum matches the main payable total, each main row gets its full
 * payable amount. Otherwise each row gets a HALF_UP-rounded proportional share, and the last row
 * takes the remainder with no cap. buildSettleRecord then spreads each main row's share over the
 * counterpart rows by their payable amounts, one record per main row with a nonzero share.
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
 * @description <一对多>（主差额 不考虑分摊金额写回）
 */
public class ProportionSettleRecordBuilder extends AbstractSettleRecordBuilder {

    /**
     * Main bills with no counterpart row whose source bill id equals their id produce no records.
     * Bills are visited in HashMap order, not input order.
     */
    @Override
    protected List<SettleRecordVO> doBuild(List<BillSettleVO> mainList, List<BillSettleVO> asstList) {
        // 返回值
        List<SettleRecordVO> resultList = new ArrayList<>(64);
        // 以id分组
        Map<Long, List<BillSettleVO>> billIdSettleVOMap = new HashMap<>(2);
        // Counterpart rows are keyed by source bill id, so the main bill id can look them up
        // below.
        Map<Long, List<BillSettleVO>> sourIdSettleVOMap = new HashMap<>(2);
        // Rows of one bill keep their input order inside the list, and the last of them takes the
        // rounding remainder.
        for (BillSettleVO main : mainList) {
            List<BillSettleVO> billSettleVOs = billIdSettleVOMap.get(main.getId());
            if (billSettleVOs == null) {
                List<BillSettleVO> tempList = new ArrayList<>(1);
                tempList.add(main);
                billIdSettleVOMap.put(main.getId(), tempList);
            } else {
                billSettleVOs.add(main);
                billIdSettleVOMap.put(main.getId(), billSettleVOs);
            }
        }
        for (BillSettleVO asst : asstList) {
            List<BillSettleVO> billSettleVOS = sourIdSettleVOMap.get(asst.getSouBillId());
            if (billSettleVOS == null) {
                List<BillSettleVO> tempList = new ArrayList<>(1);
                tempList.add(asst);
                sourIdSettleVOMap.put(asst.getSouBillId(), tempList);
            } else {
                billSettleVOS.add(asst);
                sourIdSettleVOMap.put(asst.getSouBillId(), billSettleVOS);
            }
        }
        // 同一张单据（无论多少行都是一对多，比如多条红蓝）核销
        for (Map.Entry<Long, List<BillSettleVO>> entry : billIdSettleVOMap.entrySet()) {
            List<BillSettleVO> settleVOs = entry.getValue();
            // 主单据id
            long mainBillId = entry.getKey();
            // 获取相同对方单据（多对一关联）
            List<BillSettleVO> asstSettleVOs = sourIdSettleVOMap.get(mainBillId);
            // 存在对应的对方单据时才构建核销记录
            if (asstSettleVOs != null) {
                // 主价税合计总额
                BigDecimal mainPriceTaxTotalAmt = BigDecimal.ZERO;
                for (BillSettleVO main : settleVOs) {
                    mainPriceTaxTotalAmt = mainPriceTaxTotalAmt.add(main.getEntryPayableAmt());
                }
                // 主分摊结果
                Map<Long, BigDecimal> entryIdToSettleAmt = new HashMap<>(mainList.size());
                // 核销金额
                BigDecimal needSettleAmt = BigDecimal.ZERO;
                for (BillSettleVO asst : asstSettleVOs) {
                    // The amount to spread is the counterparts' unsettled total; the main side is
                    // measured by payable amounts.
                    needSettleAmt = needSettleAmt.add(asst.getEntryUnSettleAmt());
                }
                // 总额相等 直接构建核销记录
                if (needSettleAmt.compareTo(mainPriceTaxTotalAmt) == 0) {
                    // compareTo ignores scale, so 100 and 100.00 match, and every main row simply
                    // settles its full payable amount.
                    for (BillSettleVO main : settleVOs) {
                        entryIdToSettleAmt.put(main.getEntryId(), main.getEntryPayableAmt());
                    }
                } else {
                    // 总额不等，按主单价税合计占比核销，获取所有主分录可核销金额
                    // 剩余需核销的核销金额
                    BigDecimal remainSettleAmt = needSettleAmt;
                    // Example: main rows 100 and 50 with 120 to settle. The ratio 100/150 rounds
                    // HALF_UP to 0.6666666667, and 120 × 0.6666666667 = 80.000000004 rounds to
                    // 80.00, leaving 40.00 for the last row.
                    int size = settleVOs.size();
                    for (int i = 0; i < size; i++) {
                        BillSettleVO main = settleVOs.get(i);
                        // 当前分录需核销金额
                        BigDecimal curSettleAmt;
                        // 最后一条 等于剩余需核销的核销金额
                        if (i == size - 1) {
                            // 还剩多少核多少
                            curSettleAmt = remainSettleAmt;
                            // The last row takes the remainder whatever its size or sign; nothing
                            // compares it with the row's payable amount.
                            entryIdToSettleAmt.put(main.getEntryId(), curSettleAmt);
                        } else {
                            // A zero payable total gives every non-last row a zero share. Because
                            // both the ratio and the share round HALF_UP, a share can also round
                            // up, and the last row absorbs the difference.
                            BigDecimal entryPriceTaxAmt = main.getEntryPayableAmt();
                            // 主分录价税合计占比
                            BigDecimal proportion = mainPriceTaxTotalAmt.signum() == 0 ? BigDecimal.ZERO
                                : entryPriceTaxAmt.divide(mainPriceTaxTotalAmt, 10, RoundingMode.HALF_UP);
                            // 当前主分录核销金额
                            curSettleAmt =
                                needSettleAmt.multiply(proportion).setScale(main.getPrecision(), RoundingMode.HALF_UP);
                            entryIdToSettleAmt.put(main.getEntryId(), curSettleAmt);
                            // 减去已分配的核销金额
                            remainSettleAmt = remainSettleAmt.subtract(curSettleAmt);
                        }
                    }
                }
                // 生成核销记录
                resultList.addAll(buildSettleRecord(settleVOs, asstSettleVOs, entryIdToSettleAmt));
            }
        }
        return resultList;
    }

    /**
     * 分配另一方各分录核销金额
     */
    private List<SettleRecordVO> buildSettleRecord(List<BillSettleVO> mainList, List<BillSettleVO> asstList,
        Map<Long, BigDecimal> entryIdToSettleAmt) {
        // The list size is capacity only; records are added just for main rows whose share is
        // nonzero.
        List<SettleRecordVO> resultList = new ArrayList<>(mainList.size());
        // 对方单据价税合计总额
        BigDecimal asstPayableAmtTotal = BigDecimal.ZERO;
        for (BillSettleVO asst : asstList) {
            asstPayableAmtTotal = asstPayableAmtTotal.add(asst.getEntryPayableAmt());
        }
        // 对方单据分配记录表
        Map<Long, BigDecimal> remainAsstSettleAmtMap = new HashMap<>(asstList.size());
        // 构建核销记录
        int mainIndex = 0;
        // mainIndex counts skipped zero-share rows too, so the last-main-row branch runs only when
        // the list's final row has a nonzero share.
        for (BillSettleVO main : mainList) {
            mainIndex++;
            // 当前主分录核销金额
            BigDecimal curSettleAmt = entryIdToSettleAmt.get(main.getEntryId());
            // 当前主分录核销金额！=0
            if (curSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                // 该条核销记录的分摊总金额就是当前主分录的核销金额
                SettleRecordVO result = new SettleRecordVO();
                result.setTotalSettleAmt(curSettleAmt);
                fillSettleRecord(result, main);
                // 遍历对方单据分录
                int asstIndex = 0;
                // 分配到当前分录上的核销金额总额（避免金额精度丢失，使核销金额为0）
                BigDecimal remainMainToAsstSettleAmtTotal = BigDecimal.ZERO;
                // In each record, the last counterpart row gets the record total minus the earlier
                // rows' amounts, so the entries sum exactly to curSettleAmt.
                for (BillSettleVO asst : asstList) {
                    asstIndex++;
                    // 对方分录价税合计
                    BigDecimal asstPayableAmt = asst.getEntryPayableAmt();
                    long asstEntryId = asst.getEntryId();
                    // 构建对方单据分录
                    SettleRecordEntryVO entry = new SettleRecordEntryVO();
                    // On the last main row, each counterpart row except the last gets its
                    // unsettled amount minus what earlier proportional records gave it. For
                    // example, 50 unsettled with 30 already given yields 20.
                    BigDecimal curAsstSettleAmt;
                    // 是最后一个主分录的话
                    if (mainIndex == mainList.size()) {
                        // 是最后一个写回
                        if (asstIndex == asstList.size()) {
                            curAsstSettleAmt = curSettleAmt.subtract(remainMainToAsstSettleAmtTotal);
                        } else {
                            // 非最后一个对方分录，取余下的
                            BigDecimal remainAsstSettleAmt = remainAsstSettleAmtMap.get(asstEntryId);
                            // 该条分录已经存在历史
                            if (remainAsstSettleAmt != null) {
                                // 本次只移存该分录余下的
                                curAsstSettleAmt = asst.getEntryUnSettleAmt().subtract(remainAsstSettleAmt);
                            } else {
                                // 历史未分配，直接给该分录
                                curAsstSettleAmt = asst.getEntryUnSettleAmt();
                            }
                            // 记录当前分录已移存记录
                            remainMainToAsstSettleAmtTotal = remainMainToAsstSettleAmtTotal.add(curAsstSettleAmt);
                        }
                    } else {
                        // 不是最后一个主分录
                        // 是最后一个写回
                        if (asstIndex == asstList.size()) {
                            // Example: a share of 100 and three counterpart rows with payable 10
                            // each. The first two get 100 × 0.3333333333, truncated to 33.33, and
                            // this row gets 100 − 66.66 = 33.34.
                            curAsstSettleAmt = curSettleAmt.subtract(remainMainToAsstSettleAmtTotal);
                        } else { // 不是最后一个写回
                            // 对方分录占单据总额的比率
                            BigDecimal proportion = asstPayableAmtTotal.signum() == 0 ? BigDecimal.ZERO
                                : asstPayableAmt.divide(asstPayableAmtTotal, 10, RoundingMode.DOWN);
                            // 当前主分录的分配结果*原比例=当前对方分录核销金额
                            curAsstSettleAmt =
                                curSettleAmt.multiply(proportion).setScale(asst.getPrecision(), RoundingMode.DOWN);
                            // 分配历史
                            BigDecimal remainAsstSettleAmt = remainAsstSettleAmtMap.get(asstEntryId);
                            // Only the proportional amounts from non-last main rows enter this
                            // per-counterpart history.
                            if (remainAsstSettleAmt == null) {
                                remainAsstSettleAmtMap.put(asstEntryId, curAsstSettleAmt);
                            } else {
                                remainAsstSettleAmt = remainAsstSettleAmt.add(curAsstSettleAmt);
                                remainAsstSettleAmtMap.put(asstEntryId, remainAsstSettleAmt);
                            }
                            // 非最后一个正常逻辑 累加该写回金额
                            remainMainToAsstSettleAmtTotal = remainMainToAsstSettleAmtTotal.add(curAsstSettleAmt);
                        }
                    }
                    // Each counterpart row adds one entry per record, zero amounts included.
                    entry.setSettleAmt(curAsstSettleAmt);
                    fillSettleRecordEntry(entry, asst);
                    result.getEntrys().add(entry);
                }
                resultList.add(result);
            }
        }
        return resultList;
    }
}
