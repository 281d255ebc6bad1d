package kd.fi.arapcommon.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.ManualSettleParam;

/**
 * 手工结算服务：按界面选择的主方、辅方结算行执行结算（各结算关系的实现由应收、应付模块提供）
 */
public interface IManualSettleService {

    /**
     * 手工结算
     *
     * @param mainRows 选择的主方结算行
     * @param asstRows 选择的辅方结算行
     * @param param 手工结算参数
     */
    void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam param);
}
