package kd.fi.arapcommon.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 冲销单据反写服务：财务单据冲销、审核后反写其上游业务单据
 */
public interface WriteOffBillWriteBackService {

    /**
     * 反写上游单据
     *
     * @param billList 冲销或审核的单据
     * @param flag 实现类约定的标识（是否应收、是否反向反写）
     */
    void writeBack(List<DynamicObject> billList, boolean flag);
}
