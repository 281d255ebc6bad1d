/*
 * Small helpers that turn an entity or number into a Long key, build the default "enabled and
 * status C" query filter, and render a failed OperationResult as text.
 */
package kd.fi.arapcommon.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

public class CommonUtils {
    /**
     * 获取主键，支持DynamicObject、Long、Integer，其他类型返回null
     */
    public static Long getPk(Object entity) {
        // A DynamicObject gives its own primary key value; Integer is widened through its string
        // form; any other type, including null, gives null.
        if (entity instanceof DynamicObject) {
            return (Long) ((DynamicObject) entity).getPkValue();
        } else if (entity instanceof Long) {
            return (Long) entity;
        } else if (entity instanceof Integer) {
            return Long.valueOf(entity.toString());
        }

        return null;
    }

    /**
     * 默认过滤条件，生效和已审核
     */
    public static QFilter getFilter() {
        // Both conditions must hold: enable equals "1" and status equals "C".
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and(new QFilter("status", "=", "C"));
        return qFilter;
    }

    /**
     * 返回操作错误信息，操作成功时返回空串
     */
    public static String getOpErrorMsg(OperationResult opResult) {
        String errorMsg = "";
        List<IOperateInfo> errors = opResult.getAllErrorOrValidateInfo();
        // A successful result yields the empty string even if the result lists info entries.
        if (!opResult.isSuccess()) {
            StringBuilder msg = new StringBuilder();
            for (IOperateInfo error : errors) {
                OperateInfo operror = (OperateInfo) error;
                msg.append(operror.getMessage()).append('\n');
            }
            // Each detail message is on its own line, followed by the result's overall message,
            // also ending in a newline.
            msg.append(opResult.getMessage()).append('\n');
            errorMsg = msg.toString();
        }

        return errorMsg;
    }


}
