/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * The validation results of one operation, in the order the validators ran.
 */
public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    /** Adds a validator's result under its key (the key is stored on the result). */
    public void addValidateError(String validatorKey, ValidateResult result) {
        if (result.getValidatorKey() == null || result.getValidatorKey().isEmpty()) {
            result.setValidatorKey(validatorKey);
        }
        if (!validateErrors.contains(result)) {
            validateErrors.add(result);
        }
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    /** Every error info of every result, in order. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        for (ValidateResult result : validateErrors) {
            all.addAll(result.getAllErrorInfo());
        }
        return all;
    }

    /** Number of error infos of level Error or FatalError. */
    public int getErrorCount() {
        int n = 0;
        for (OperateErrorInfo info : getAllErrorInfo()) {
            if (info.getLevel() != null && info.getLevel().isError()) {
                n++;
            }
        }
        return n;
    }

    /** True when some result has an error, or carries only a message (a result added as an error). */
    public boolean hasErrorInfo() {
        for (ValidateResult result : validateErrors) {
            if (!result.isSuccess() || (result.getAllErrorInfo().isEmpty() && result.getMessage() != null)) {
                return true;
            }
        }
        return false;
    }
}
