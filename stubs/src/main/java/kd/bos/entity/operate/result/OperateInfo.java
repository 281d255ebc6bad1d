/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * A message of an operation about one bill (pkValue may be null for a message about the whole run).
 */
public class OperateInfo implements IOperateInfo {

    private String message;
    private ErrorLevel level = ErrorLevel.Error;
    private Object pkValue;
    private String title = "";
    private String errorCode = "";
    /** The validator (or plug-in) that added the message, empty when unknown. */
    private String validatorKey = "";
    private int dataEntityIndex = -1;

    public OperateInfo() {
    }

    public OperateInfo(Object pkValue, ErrorLevel level, String message) {
        this.pkValue = pkValue;
        this.level = level;
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    /** The level's name, as in {@link ErrorLevel#name()}. */
    public String getErrorLevel() {
        return level == null ? null : level.name();
    }

    /** Sets the level by name ("Error", "Warning", ...); an unknown name leaves the level unchanged. */
    public void setErrorLevel(String levelName) {
        for (ErrorLevel l : ErrorLevel.values()) {
            if (l.name().equalsIgnoreCase(levelName)) {
                this.level = l;
                return;
            }
        }
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getValidatorKey() {
        return validatorKey;
    }

    public void setValidatorKey(String validatorKey) {
        this.validatorKey = validatorKey;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }

    @Override
    public String toString() {
        return (level == null ? "" : level.name()) + (pkValue == null ? "" : " [" + pkValue + "]") + ": " + message;
    }
}
