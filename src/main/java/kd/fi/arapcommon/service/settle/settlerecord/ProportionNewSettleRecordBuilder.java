/*
 * Splits the amount to settle for each main bill among that bill's rows and among the counterpart
 * rows whose source bill id matches it, then builds settle records from the split. doBuild groups
 * main rows by bill id and counterpart rows by source bill id, and totals the counterparts'
 * unsettled amounts. When that total matches the main payable total, each main row gets its full
 * payable amount. Otherwise each row gets a truncated proportional share; the last row is capped
 * at its payable amount, and writeBackBottomToTop pushes any excess upward. buildSettleRecord then
 * spreads each main row's share over the counterpart rows, giving one record per main row with a
 * nonzero share.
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
 * @description <一对多>（主差额 分摊金额写回）
 */
public class ProportionNewSettleRecordBuilder extends AbstractSettleRecordBuilder {

    /**
     * Returns records only for main bills that have at least one counterpart row; other bills add
     * nothing. Bills are visited in HashMap order, so records of different bills do not follow the
     * input order.
     */
    @Override
    protected List<SettleRecordVO> doBuild(List<BillSettleVO> mainList, List<BillSettleVO> asstList) {

        // 返回值
        List<SettleRecordVO> resultList = new ArrayList<>(64);
        // 以id分组
        Map<Long, List<BillSettleVO>> billIdSettleVOMap = new HashMap<>(2);
        // Counterpart rows are keyed by their source bill id, so the main bill id below can look
        // them up directly.
        Map<Long, List<BillSettleVO>> sourIdSettleVOMap = new HashMap<>(2);
        for (BillSettleVO main : mainList) {
            // Rows of one bill keep their input order inside the list. That order matters later,
            // because the last row of each list absorbs the rounding remainder.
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
                    // This payable total is used both for the equality test and as the denominator
                    // of each row's share.
                    mainPriceTaxTotalAmt = mainPriceTaxTotalAmt.add(main.getEntryPayableAmt());
                }
                // 主分摊结果
                Map<Long, BigDecimal> entryIdToSettleAmt = new HashMap<>(mainList.size());
                // The amount to spread is the counterparts' unsettled total, not their payable
                // total.
                BigDecimal needSettleAmt = BigDecimal.ZERO;
                for (BillSettleVO asst : asstSettleVOs) {
                    needSettleAmt = needSettleAmt.add(asst.getEntryUnSettleAmt());
                }
                // 总额相等 直接构建核销记录
                if (needSettleAmt.compareTo(mainPriceTaxTotalAmt) == 0) {
                    for (BillSettleVO main : settleVOs) {
                        // compareTo ignores scale, so 100 and 100.00 count as equal; each main row
                        // then settles in full and no write-back is needed.
                        entryIdToSettleAmt.put(main.getEntryId(), main.getEntryPayableAmt());
                    }
                } else {
                    // 总额不等，按主单价税合计占比核销，获取所有主分录可核销金额
                    // 从底向上拆
                    // 剩余需核销的核销金额
                    BigDecimal remainSettleAmt = needSettleAmt;
                    // Example: main rows 100 and 50 with 120 to settle. The first gets 120 ×
                    // 0.6666666666 = 79.999999992, cut to 79.99 at scale 2. That leaves 40.01 for
                    // the last row, which fits within its 50, so the shares sum to exactly 120.
                    int size = settleVOs.size();
                    for (int i = 0; i < size; i++) {
                        BillSettleVO main = settleVOs.get(i);
                        // 最后一条 等于剩余需核销的核销金额
                        if (i == size - 1) {
                            // The last row takes what the earlier truncated shares left, but never
                            // more than its own payable amount when both point the same way.
                            BigDecimal entryPriceTaxAmt = main.getEntryPayableAmt();
                            BigDecimal endWriteBackedNoWriteBackAmt = BigDecimal.ZERO;

                            // 方向相同
                            if (remainSettleAmt.signum() == entryPriceTaxAmt.signum()) {
                                // Magnitudes are compared, so the cap works the same for negative
                                // amounts; whatever lies above the row's payable amount becomes
                                // the excess to write back.
                                if (remainSettleAmt.abs().compareTo(entryPriceTaxAmt.abs()) > 0) {
                                    // 超额写回
                                    entryIdToSettleAmt.put(main.getEntryId(), entryPriceTaxAmt);
                                    endWriteBackedNoWriteBackAmt = remainSettleAmt.subtract(entryPriceTaxAmt);
                                } else { // 正常核销情况 最后一笔分录结果=剩余未核销金额
                                    entryIdToSettleAmt.put(main.getEntryId(), remainSettleAmt);
                                }
                            } else {
                                // 方向不同，剩余金额全部由底部向顶部回填
                                entryIdToSettleAmt.put(main.getEntryId(), BigDecimal.ZERO);
                                // When the remainder's sign opposes the row's, this row settles
                                // nothing and the whole remainder is offered to the earlier rows.
                                endWriteBackedNoWriteBackAmt = remainSettleAmt;
                            }
                            // 回填前面未回填的金额
                            if (endWriteBackedNoWriteBackAmt.compareTo(BigDecimal.ZERO) != 0) {
                                // Earlier rows already hold their shares in the map, so the
                                // write-back adds to those shares instead of starting from zero.
                                writeBackBottomToTop(settleVOs, endWriteBackedNoWriteBackAmt, entryIdToSettleAmt);
                            }
                        } else {
                            // Each share is payable divided by total at 10 decimals, truncated. A
                            // zero total gives a zero share, so every non-last row gets 0 and the
                            // last row is left with the full amount.
                            BigDecimal entryPriceTaxAmt = main.getEntryPayableAmt();
                            // 主分录价税合计占比
                            BigDecimal proportion = mainPriceTaxTotalAmt.signum() == 0 ? BigDecimal.ZERO
                                : entryPriceTaxAmt.divide(mainPriceTaxTotalAmt, 10, RoundingMode.DOWN);
                            // 当前主分录核销金额
                            BigDecimal curSettleAmt =
                                needSettleAmt.multiply(proportion).setScale(main.getPrecision(), RoundingMode.DOWN);
                            // DOWN truncates toward zero at the row's scale; the cut-off fractions
                            // stay in remainSettleAmt and end up on the last row.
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
     * 从底部到顶部分配未写回的金额
     */
    private void writeBackBottomToTop(
        List<BillSettleVO> mainList,
        BigDecimal remainNoWriteBackAmt,
        Map<Long, BigDecimal> result) {

        // Walks from the second-to-last row (the caller already set the last one) up to the first.
        // Only rows whose payable amount has the same sign as what is left are changed; the others
        // are passed over.
        for (int index = mainList.size() - 2; index >= 0; index--) {
            BillSettleVO entry = mainList.get(index);
            long entryId = entry.getEntryId();
            // 分录原价税合计金额
            BigDecimal entryPriceTaxAmt = entry.getEntryPayableAmt();
            // 方向相同
            if (remainNoWriteBackAmt.signum() == entryPriceTaxAmt.signum()) {
                // 回写之前核销金额
                BigDecimal beforeWriteBackAmt = result.get(entryId);
                // 之前无核销 直接判断金额大小
                if (beforeWriteBackAmt == null) {
                    // 回写总金额>分录允许写回金额
                    if (remainNoWriteBackAmt.abs().compareTo(entryPriceTaxAmt.abs()) > 0) {
                        // 回写总金额减少 分录可写回的总金额
                        result.put(entryId, entryPriceTaxAmt);
                        // 减去已经写回的写回
                        remainNoWriteBackAmt = remainNoWriteBackAmt.subtract(entryPriceTaxAmt);
                    } else {
                        // 直接写回所有
                        result.put(entryId, remainNoWriteBackAmt);
                        // 回写完毕
                        remainNoWriteBackAmt = BigDecimal.ZERO;
                    }
                } else {
                    // 分录允许继续写回的金额
                    BigDecimal allowWriteBackAmt = entryPriceTaxAmt.subtract(beforeWriteBackAmt);
                    // A row that already has a share can take at most payable minus that share.
                    // For example, a row with payable 100 holding 95, with 10 left, has an
                    // allowance of 5: the row is set to 100 and 5 moves on to the next row up.
                    if (remainNoWriteBackAmt.abs().compareTo(allowWriteBackAmt.abs()) > 0) {
                        result.put(entryId, entryPriceTaxAmt);
                        remainNoWriteBackAmt = remainNoWriteBackAmt.subtract(allowWriteBackAmt);
                    } else {
                        // Everything left fits into this row, so its share grows by the remainder
                        // and the walk can end.
                        result.put(entryId, beforeWriteBackAmt.add(remainNoWriteBackAmt));
                        remainNoWriteBackAmt = BigDecimal.ZERO;
                    }
                }

                // Returns once nothing is left; the rows above are then left as they were.
                if (remainNoWriteBackAmt.compareTo(BigDecimal.ZERO) == 0) {
                    return;
                }
            }
        }
    }

    /**
     * 分配另一方各分录核销金额
     */
    private List<SettleRecordVO> buildSettleRecord(List<BillSettleVO> mainList, List<BillSettleVO> asstList,
        Map<Long, BigDecimal> entryIdToSettleAmt) {

        // One record is built per main row with a nonzero amount.
        List<SettleRecordVO> resultList = new ArrayList<>(mainList.size());
        // 对方单据价税合计总额
        BigDecimal asstPayableAmtTotal = BigDecimal.ZERO;
        // The counterparts' payable total is the denominator for splitting each record's amount
        // among the counterpart rows.
        for (BillSettleVO asst : asstList) {
            asstPayableAmtTotal = asstPayableAmtTotal.add(asst.getEntryPayableAmt());
        }
        // 对方单据分配记录表
        Map<Long, BigDecimal> remainAsstSettleAmtMap = new HashMap<>(asstList.size());
        // 构建核销记录
        int mainIndex = 0;
        // mainIndex counts every main row, including those skipped for a zero share. The
        // last-main-row branch therefore runs only when the list's final row has a nonzero share.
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
                // Within one record, the last counterpart row gets the record total minus what the
                // earlier rows got, so the entries always sum exactly to curSettleAmt.
                for (BillSettleVO asst : asstList) {
                    asstIndex++;
                    // 对方分录价税合计
                    BigDecimal asstPayableAmt = asst.getEntryPayableAmt();
                    long asstEntryId = asst.getEntryId();
                    // 构建对方单据分录
                    SettleRecordEntryVO entry = new SettleRecordEntryVO();
                    BigDecimal curAsstSettleAmt;
                    // 是最后一个主分录的话
                    if (mainIndex == mainList.size()) {
                        // 是最后一个写回
                        if (asstIndex == asstList.size()) {
                            curAsstSettleAmt = curSettleAmt.subtract(remainMainToAsstSettleAmtTotal);
                        } else { // 非最后一个对方分录，取余下的
                            // On the last main row, each counterpart row except the last gets its
                            // unsettled amount minus what earlier records already gave it, and the
                            // last counterpart row still balances the record. Only the
                            // proportional branch updates the history map.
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
                    } else { // 不是最后一个主分录
                        // 是最后一个写回
                        if (asstIndex == asstList.size()) {
                            // Example: a share of 100 and three counterpart rows with payable 10
                            // each. The first two get 100 × 0.3333333333, cut to 33.33, and this
                            // row gets 100 − 66.66 = 33.34.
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
                            // Example of how this history is read later: a counterpart row with 50
                            // unsettled that received 30 in earlier records gets 20 in the last
                            // main row's record.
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
                    // Every counterpart row adds one entry, so each record has as many entries as
                    // the bill has counterpart rows, zero amounts included.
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
