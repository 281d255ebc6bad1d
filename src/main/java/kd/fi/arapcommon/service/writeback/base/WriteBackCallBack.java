package kd.fi.arapcommon.service.writeback.base;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销回写过程的回调接口，主要是分录对应业务数据的前置需要知道当前分录的下推情况
 */
public interface WriteBackCallBack {

    /**
     * 回写之前的初始化
     *
     * @param writeBackEntry 回写分录
     */
    void writeBackInitial(DynamicObject writeBackEntry);

    /**
     * 回写完成后分录的处理，主要是一些状态赋值，用户回写完成时标识，例如：领用分录暂估结算完成
     *
     * @param writeBackEntry 回写分录
     */
    void writeBackFinish(DynamicObject writeBackEntry);

    /**
     * 除了完成回写，一些其他的操作
     *
     * @param mainBill       单据
     * @param writeBackEntry 回写分录
     */
    void writeBacking(DynamicObject mainBill, DynamicObject writeBackEntry);

}
