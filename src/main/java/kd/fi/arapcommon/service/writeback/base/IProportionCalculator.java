package kd.fi.arapcommon.service.writeback.base;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 比例计算器
 *
 */
public interface IProportionCalculator {

    /**
     * 初始化
     *
     * @param param 参数配置
     */
    void init(EntryCalculateParam param);

    /**
     * 加载条目回写金额
     *
     * @param finBill 会计单
     * @param entries 条目
     * @param writeBackAmt 回写金额
     * @return map key:条目id value:回写金额
     */
    Map<Long, BigDecimal> loadEntryWriteBackAmtMap(DynamicObject finBill, DynamicObjectCollection entries, BigDecimal writeBackAmt);

}
