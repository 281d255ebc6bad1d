/*
 * Outcome of checking one bill. The no-argument constructor means the bill passed, and the message
 * constructor means it failed.
 */
package kd.fi.arapcommon.check.base;

/**
 * 单张单据的检查结果：无参构造为通过，带异常信息构造为不通过
 */
public class DataCheckResult {

    /**
     * 是否通过
     */
    private boolean success;

    /**
     * 不通过时的异常信息
     */
    private String errorMessage;

    /**
     * 检查通过
     */
    public DataCheckResult() {
        this.success = true;
    }

    /**
     * 检查不通过
     *
     * @param errorMessage 异常信息
     */
    public DataCheckResult(String errorMessage) {
        this.success = false;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * The setters can set the flag and the message independently. checkBatch decides only on
     * isSuccess and reports whatever message is present.
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
