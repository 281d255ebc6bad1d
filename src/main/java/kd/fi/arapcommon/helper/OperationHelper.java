/*
 * Converts a failed OperationResult into a KDBizException whose message joins each error or
 * validation message. Both assert methods share one message builder; the second one prefixes the
 * entity key.
 */
package kd.fi.arapcommon.helper;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

/**
 * 操作结果检查：操作失败时抛出带全部错误信息的业务异常
 */
public class OperationHelper {

    private OperationHelper() {
    }

    /**
     * 操作失败时抛出业务异常，异常信息为各条错误（校验）信息，没有时为操作结果的信息
     *
     * @param result 操作结果，为 null 时不检查
     */
    public static void assertResult(OperationResult result) {
        if (result != null && !result.isSuccess()) {
            throw new KDBizException(getErrorMessage(result));
        }
    }

    /**
     * 操作失败时抛出业务异常，异常信息以实体标识开头
     *
     * @param entityKey 操作的实体标识
     * @param result 操作结果，为 null 时不检查
     */
    public static void assertResult(String entityKey, OperationResult result) {
        if (result != null && !result.isSuccess()) {
            // For example, entity ap_finapbill with errors "A" and "B" gives the message
            // "ap_finapbill: A", a newline, then "B".
            throw new KDBizException(entityKey + ": " + getErrorMessage(result));
        }
    }

    private static String getErrorMessage(OperationResult result) {
        StringBuilder message = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            // A newline is inserted only between messages, never before the first one.
            if (message.length() > 0) {
                message.append('\n');
            }
            message.append(info.getMessage());
        }
        // The result's own message is used only when no error info added text; if both are empty,
        // the exception message is empty.
        if (message.length() == 0 && result.getMessage() != null) {
            message.append(result.getMessage());
        }
        return message.toString();
    }
}
