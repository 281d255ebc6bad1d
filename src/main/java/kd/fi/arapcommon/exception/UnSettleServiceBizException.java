/*
 * Wraps an unsettle-interface failure into a KDBizException whose text comes from the localized
 * unsettle-failure resource, with the message passed to loadKDString as an argument.
 */
package kd.fi.arapcommon.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * @description 反结算接口调用失败
 */
public class UnSettleServiceBizException extends KDBizException {
    public UnSettleServiceBizException(String message) {
        super(new ErrorCode("", ResManager.loadKDString("调用反结算接口失败：%s", "UnSettleServiceBizException_0", "fi-arapcommon", message)));
    }
}
