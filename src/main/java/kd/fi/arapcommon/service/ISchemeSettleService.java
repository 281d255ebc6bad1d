package kd.fi.arapcommon.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 * 方案结算服务：按结算方案自动结算
 */
public interface ISchemeSettleService {

    /**
     * 执行结算方案
     *
     * @param scheme 结算方案
     */
    void schemeSettle(DynamicObject scheme) throws KDBizException;
}
