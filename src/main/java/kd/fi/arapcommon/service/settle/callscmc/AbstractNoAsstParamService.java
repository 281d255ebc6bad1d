/*
 * Write-back for the main side only, with one parameter map per main-bill entry. Each map is built
 * from the entry's change in settled amount and carries no auxiliary-dimension parameters. The
 * maps are collected and sent in batches through callSCMC.
 */
package kd.fi.arapcommon.service.settle.callscmc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * <p> 无需回写辅助项，基类
 **/

public abstract class AbstractNoAsstParamService extends AbstractCallOrderConService {

    @Override
    protected boolean isGoNextStep(List<SettleRecordVO> settleRecords, DynamicObject[] wbAfterBills) {
        // When isMain is false the base check is skipped and nothing is written back.
        return isMain && super.isGoNextStep(settleRecords, wbAfterBills);
    }

    @Override
    protected void buildWriteBackParamAndCall(DynamicObject[] wbAfterBills) {
        List<Map<String, Object>> allWriteBackParams = new ArrayList<>(64);
        // 遍历主单
        for (DynamicObject mainBill : wbAfterBills) {
            if (isMainBillLegal(mainBill)) {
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
                        // Zero change, including values such as 0.00, skips the entry.
                        continue;
                    }
                    Map<String, Object> writeBackMainParam = orderConParamBuilder
                        .buildParam(beforeShareAmount, mainBill, detailEntry);
                    if (ObjectUtils.isEmpty(writeBackMainParam)) {
                        // 没有回写参数则跳过
                        continue;
                    }
                    // The builder's map is sent as it is; the base sends a batch once the list
                    // exceeds its limit.
                    allWriteBackParams.add(writeBackMainParam);
                    callSCMC(allWriteBackParams, false);
                }
            }
        }
        // Sends any maps left after all bills are processed.
        callSCMC(allWriteBackParams, true);
    }
}
