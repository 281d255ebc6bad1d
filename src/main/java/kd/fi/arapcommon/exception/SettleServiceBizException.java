/*
 * Wraps a settle-interface failure into a KDBizException whose text is the localized
 * settle-failure template, with the given message substituted for %s.
 */
package kd.fi.arapcommon.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * @description 结算接口调用失败
 */
public class SettleServiceBizException extends KDBizException {
    public SettleServiceBizException(String message) {
        super(new ErrorCode("", String.format(ResManager.loadKDString("调用结算接口失败：%s", "SettleServiceBizException_0", "fi-arapcommon"), message)));
    }
}
