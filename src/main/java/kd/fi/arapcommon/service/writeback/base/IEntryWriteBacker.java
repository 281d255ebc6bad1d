package kd.fi.arapcommon.service.writeback.base;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 分录回写接口
 *
 */
public interface IEntryWriteBacker {

    /**
     * 初始化
     *
     * @param param 回写配置
     */
    void init(EntryWriteBackParam param);

    /**
     * 正向回写
     *
     * @param finBill 会计单据
     * @param writeBackEntries 被回写单据分录
     * @param writeBackAmt 回写金额
     */
    void directWriteBack(DynamicObject finBill, DynamicObjectCollection writeBackEntries, BigDecimal writeBackAmt);

    /**
     * 正向回写
     *
     * @param finBill 会计单据
     * @param writeBackEntries 被回写单据分录
     * @param writeBackAmt 回写金额
     * @param writeBackCallBack 回写执行回调
     */
    void directWriteBack(DynamicObject finBill, DynamicObjectCollection writeBackEntries, BigDecimal writeBackAmt, WriteBackCallBack writeBackCallBack);

    /**
     * 反写账款
     *
     * @param finBill 会计单据
     * @param writeBackEntries 被回写单据分录
     * @param writeBackAmt 反写金额
     */
    void inverseWriteBack(DynamicObject finBill, DynamicObjectCollection writeBackEntries, BigDecimal writeBackAmt);

    /**
     * 反写账款
     *
     * @param finBill 会计单据
     * @param writeBackEntries 被回写单据分录
     * @param writeBackAmt 回写金额
     * @param writeBackCallBack 回写执行回调
     */
    void inverseWriteBack(DynamicObject finBill, DynamicObjectCollection writeBackEntries, BigDecimal writeBackAmt, WriteBackCallBack writeBackCallBack);

}
