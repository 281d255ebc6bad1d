/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * The messages one validation step produced: its error infos plus an optional summary message.
 */
public class ValidateResult {

    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private String validatorKey = "";
    private String message;

    public ValidateResult() {
    }

    public ValidateResult(String validatorKey) {
        this.validatorKey = validatorKey;
    }

    public String getValidatorKey() {
        return validatorKey;
    }

    public void setValidatorKey(String validatorKey) {
        this.validatorKey = validatorKey;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** True when no info of level Error or FatalError was added. */
    public boolean isSuccess() {
        for (OperateErrorInfo info : allErrorInfo) {
            if (info.getLevel() != null && info.getLevel().isError()) {
                return false;
            }
        }
        return true;
    }
}
