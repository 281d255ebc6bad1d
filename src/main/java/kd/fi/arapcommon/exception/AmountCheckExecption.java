/*
 * Business exception raised when an amount check fails after bill fields are written back; it
 * carries the given ErrorCode.
 */
package kd.fi.arapcommon.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * @description 金额检查异常：单据字段反写后金额校验不通过
 */
public class AmountCheckExecption extends KDBizException {

    public AmountCheckExecption(ErrorCode errorCode) {
        super(errorCode);
    }
}
