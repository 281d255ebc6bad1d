/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * A message that a validator or an operation plug-in adds about a bill.
 */
public class OperateErrorInfo extends OperateInfo {

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(Object pkValue, ErrorLevel level, String message) {
        super(pkValue, level, message);
    }
}
