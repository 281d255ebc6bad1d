/*
 * Business exception that carries a platform ErrorCode plus message arguments, both passed
 * unchanged to KDBizException.
 */
package kd.fi.arapcommon.business.piaozone.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 发票云接口返回失败（鉴权或业务错误码）时抛出的业务异常，错误码与提示取自发票云返回
 */
public class PZAuthException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public PZAuthException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
