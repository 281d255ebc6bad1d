/*
 * Write-back for main bills only, which splits each main entry's newly settled amount across
 * auxiliary dimension groups. The subclass supplies the groups as settlement entries keyed by main
 * entry id and dimension key. getBillDimensionAmountMap first divides each entry's change among
 * its groups in proportion to the groups' settlement amounts. buildWriteBackParamAndCall then
 * builds the main-entry parameters once per entry and merges them with each group's asst
 * parameters into one map per group. The maps are sent in batches through callSCMC.
 */
package kd.fi.arapcommon.service.settle.callscmc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * <p> 主单按辅助维度回写-基类
 **/
public abstract class AbstractDimensionService extends AbstractCallOrderConService {

    /**
     * Replaced on every prepareParam with the map returned by prepareAsstSameDimensionParam; both
     * methods below look groups up in it by main entry id.
     */
    private Map<Long, Map<String, List<SettleRecordEntryVO>>> detailEntryIdToAsstSameDimensionMap = new HashMap<>(64);
    
    @Override
    protected void prepareParam(List<SettleRecordVO> settleRecords,
                                DynamicObject[] wbAfterBills,
                                DynamicObject[] wbBeforeBills) {
        // Base preparation runs first, so the subclass's own preparation can read the filled
        // shared maps.
        super.prepareParam(settleRecords, wbAfterBills, wbBeforeBills);
        // 准备实现类自行准备所需数据
        this.detailEntryIdToAsstSameDimensionMap = prepareAsstSameDimensionParam();
    }

    @Override
    protected boolean isGoNextStep(List<SettleRecordVO> settleRecords, DynamicObject[] wbAfterBills) {
        // When isMain is false the base check is not evaluated and nothing is written back.
        return isMain && super.isGoNextStep(settleRecords, wbAfterBills);
    }
    
    /**
     * 准备实现类自行准备所需数据
     *
     * @return 主单Map 父类准备，此处准备一个Map<主单分录ID,Map<核销维度标识, List<结算Dto>>> 的 Map结构
     */
    protected abstract Map<Long, Map<String, List<SettleRecordEntryVO>>> prepareAsstSameDimensionParam();
    
    /**
     * 构建 辅助单据回写参数
     *
     * @param dimensionAmt     当前维度发生金额
     * @param settleRecordEntry 辅助单据核销记录分录
     * @return 参数
     */
    protected abstract Map<String, Object> buildAsstParam(BigDecimal dimensionAmt,
                                                          SettleRecordEntryVO settleRecordEntry);
    
    /**
     * 构建写供应链所需参数，并执行，主单按辅助维度回写
     */
    @Override
    protected void buildWriteBackParamAndCall(DynamicObject[] wbAfterBills) {
        List<Map<String, Object>> allWriteBackParams = new ArrayList<>(64);
        // 遍历主单
        for (DynamicObject mainBill : wbAfterBills) {
            if (isMainBillLegal(mainBill)) {
                // Computed per bill before its entries are walked, because each group's share
                // comes from that entry's whole change.
                Map<Long, Map<String, BigDecimal>> billDimensionAmountMap = getBillDimensionAmountMap(mainBill);
                // Empty when every entry of the bill has a zero change, so the bill is skipped.
                if (ObjectUtils.isEmpty(billDimensionAmountMap)) {
                    continue;
                }
                // 遍历携带过来的主单分录
                DynamicObjectCollection detailEntries = mainBill.getDynamicObjectCollection(this.entryName);
                for (DynamicObject detailEntry : detailEntries) {
                    // 提交后的核销金额
                    BigDecimal wbAfterAmount = detailEntry.getBigDecimal(this.eSettleAmtName);
                    // 提交前的核销金额
                    BigDecimal wbBeforeAmount = wbBeforeAmountMap.get(detailEntry.getLong("id"));
                    // 得到本次核销的金额，传递的辅助维度发生额+主单分录发生额 都基于此金额进行运算
                    BigDecimal beforeShareAmount = wbAfterAmount.subtract(wbBeforeAmount);
                    // 如果本次核销分摄没有金额，则忽略
                    if (BigDecimal.ZERO.compareTo(beforeShareAmount) == 0) {
                        // compareTo ignores scale, so a change of 0.00 is treated as zero here, as
                        // in getBillDimensionAmountMap.
                        continue;
                    }
                    // Built once per entry and copied into each group's map.
                    Map<String, Object> writeBackMainParam = orderConParamBuilder
                        .buildParam(beforeShareAmount, mainBill, detailEntry);
                    if (ObjectUtils.isEmpty(writeBackMainParam)) {
                        // 没有回写参数则跳过
                        continue;
                    }

                    long detailEntryId = detailEntry.getLong("id");
                    Map<String, List<SettleRecordEntryVO>> sameDimensionMap = this.
                            detailEntryIdToAsstSameDimensionMap.get(detailEntryId);
                    Map<String, BigDecimal> dimensionAmountMap = billDimensionAmountMap.get(detailEntryId);

                    // 进行辅助维度的遍历
                    for (Map.Entry<String, List<SettleRecordEntryVO>> entrySet : sameDimensionMap.entrySet()) {
                        String dimension = entrySet.getKey();
                        List<SettleRecordEntryVO> asstSettleEntries = entrySet.getValue();
                        // 核销维度金额
                        BigDecimal dimensionDisposeAmt =  dimensionAmountMap.getOrDefault(dimension, BigDecimal.ZERO);
                        // 设置辅助单核销金额
                        Map<String, Object> finalWriteBackParam = new HashMap<>(64);

                        // The group's computed share goes to the subclass with only the group's
                        // first settlement entry. A group whose asst parameters come back empty
                        // produces no map.
                        Map<String, Object> asstParam = buildAsstParam(dimensionDisposeAmt, asstSettleEntries.get(0));
                        if (ObjectUtils.isEmpty(asstParam)) {
                            // 没有回写参数则跳过
                            continue;
                        }
                        // Main parameters are put first, so any key the asst parameters share with
                        // them ends up with the asst value.
                        finalWriteBackParam.putAll(writeBackMainParam);
                        finalWriteBackParam.putAll(asstParam);
                        allWriteBackParams.add(finalWriteBackParam);
                        // May send a batch partway through the loops once the list exceeds the
                        // limit.
                        callSCMC(allWriteBackParams, false);
                    }
                }
            }
        }
        // Sends whatever is left after all bills.
        callSCMC(allWriteBackParams, true);
    }

    /**
     * For each entry with a non-zero change, gives each dimension group a share of the change in
     * proportion to the sum of its settlement amounts. Entries with a zero change get no key.
     */
    private Map<Long, Map<String, BigDecimal>> getBillDimensionAmountMap(DynamicObject mainBill) {
        // The bill currency's amount precision sets the scale of every share except the last.
        int amtPrecision = mainBill.getInt("currency.amtprecision");
        DynamicObjectCollection detailEntries = mainBill.getDynamicObjectCollection(this.entryName);
        Map<Long, Map<String, BigDecimal>> billDimensionAmountMap = new HashMap<>(64);
        for (DynamicObject detailEntry : detailEntries) {
            long entryId = detailEntry.getLong("id");
            BigDecimal wbAfterAmount = detailEntry.getBigDecimal(this.eSettleAmtName);
            BigDecimal wbBeforeAmount = wbBeforeAmountMap.get(entryId);
            BigDecimal beforeShareAmount = wbAfterAmount.subtract(wbBeforeAmount);
            if (BigDecimal.ZERO.compareTo(beforeShareAmount) == 0) {
                continue;
            }
            Map<String, List<SettleRecordEntryVO>> sameDimensionMap = this.
                    detailEntryIdToAsstSameDimensionMap.get(entryId);
            // The denominator is the total settlement amount of all groups of the entry.
            BigDecimal entrySettleTotal = BigDecimal.ZERO;
            for (List<SettleRecordEntryVO> recordEntrys : sameDimensionMap.values()) {
                for (SettleRecordEntryVO recordEntry : recordEntrys) {
                    entrySettleTotal = entrySettleTotal.add(recordEntry.getSettleAmt());
                }
            }
            Map<String, BigDecimal> dimensionAmountMap = new HashMap<>(32);
            BigDecimal remainingAmt = beforeShareAmount;
            int times = 0;
            for (Map.Entry<String, List<SettleRecordEntryVO>> entry : sameDimensionMap.entrySet()) {
                times ++;
                String dimension = entry.getKey();
                List<SettleRecordEntryVO> recordEntryS = entry.getValue();
                BigDecimal dimensionSumAmt = BigDecimal.ZERO;
                for (SettleRecordEntryVO recordEntryVO : recordEntryS) {
                    dimensionSumAmt = dimensionSumAmt.add(recordEntryVO.getSettleAmt());
                }
                BigDecimal sameDimensionAmt;
                // The last group takes what is left, so the shares add up exactly to the change.
                // Example: change 100.00 at precision 2, groups settled 1 and 2, total 3. The
                // first share is 0.3333333333 × 100.00, giving 33.33, and the last group gets
                // 66.67. Which group is last follows the map's iteration order.
                if (times == sameDimensionMap.size() ) {
                    // 最后一次用剩余金额扣减
                    sameDimensionAmt = remainingAmt;
                } else {
                    // The proportion is kept at 10 decimal places with HALF_UP and is rounded
                    // again to amount precision after multiplying.
                    BigDecimal proportion = dimensionSumAmt.divide(entrySettleTotal, 10, RoundingMode.HALF_UP);
                    sameDimensionAmt = beforeShareAmount.multiply(proportion).setScale(amtPrecision, RoundingMode.HALF_UP);
                    remainingAmt = remainingAmt.subtract(sameDimensionAmt);
                }
                dimensionAmountMap.put(dimension, sameDimensionAmt);
            }
            // One dimension-to-amount map per entry, read by buildWriteBackParamAndCall through
            // the entry id.
            billDimensionAmountMap.put(entryId, dimensionAmountMap);
        }
        return billDimensionAmountMap;
    }
}
