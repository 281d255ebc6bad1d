/*
 * Business exception signalling that a bill operation failed, built from an ErrorCode.
 */
package kd.fi.arapcommon.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * @description 单据操作失败
 */
public class OperationException extends KDBizException {

    public OperationException(ErrorCode errorCode) {
        super(errorCode);
    }
}
