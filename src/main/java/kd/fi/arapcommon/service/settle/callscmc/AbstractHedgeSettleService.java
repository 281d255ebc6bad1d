/*
 * Write-back without the isMain gate, so it runs on either side of a settlement. It needs no asst
 * data, and for each entry it builds one parameter map from that entry's change in settled amount.
 * The maps are collected and sent in batches through callSCMC.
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
 * <p> 辅助核算单据 回写，基类
 **/
public abstract class AbstractHedgeSettleService extends AbstractCallOrderConService {
    
    @Override
    protected boolean isGoNextStep(List<SettleRecordVO> settleRecords, DynamicObject[] wbAfterBills) {
        // Only the config switch and the core-bill or contract id check apply here; unlike the
        // sibling bases there is no isMain condition.
        return super.isGoNextStep(settleRecords, wbAfterBills);
    }
    
    /**
     * Left empty, so the asst maps of the base class stay empty for this family.
     */
    @Override
    protected void prepareAsstParam(List<SettleRecordVO> settleRecords) {
        // 不需要准备辅助单据参数
    
    }
    
    /**
     * 构建写供应链所需参数，并执行，辅助核算单生成核销明细
     */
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
                        // An entry with no change since the last submission produces no
                        // write-back.
                        continue;
                    }
                    Map<String, Object> writeBackParam = orderConParamBuilder
                        .buildParam(beforeShareAmount, mainBill, detailEntry);
                    if (ObjectUtils.isEmpty(writeBackParam)) {
                        // 没有回写参数则跳过
                        continue;
                    }
                    // One map per entry with a change; the batch is sent once the list exceeds the
                    // base limit.
                    allWriteBackParams.add(writeBackParam);
                    callSCMC(allWriteBackParams, false);
                }
            }
        }
        // The final call sends whatever is left after all bills.
        callSCMC(allWriteBackParams, true);
    }
}
