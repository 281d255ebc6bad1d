/*
 * Business exception for manual settlement queries, for example when too many entries are
 * requested; it wraps an ErrorCode.
 */
package kd.fi.arapcommon.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * @description 手工结算查询异常：如查询的分录数量超过上限
 */
public class ManaulSettleQueryException extends KDBizException {

    public ManaulSettleQueryException(ErrorCode errorCode) {
        super(errorCode);
    }
}
