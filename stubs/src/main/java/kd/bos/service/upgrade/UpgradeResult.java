/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.service.upgrade;

import java.util.Map;

/**
 * What an upgrade step reports: success, its log, an error log and an info text.
 */
public class UpgradeResult {

    private boolean success;
    private String log = "";
    private String errorInfo = "";
    private String info = "";

    public UpgradeResult() {
    }

    /** From a map with the keys success, log, el (error log) and info. */
    public UpgradeResult(Map<String, Object> map) {
        Object s = map.get("success");
        this.success = s instanceof Boolean ? (Boolean) s : Boolean.parseBoolean(String.valueOf(s));
        this.log = text(map.get("log"));
        this.errorInfo = text(map.get("el"));
        this.info = text(map.get("info"));
    }

    private static String text(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /** success, and the first lines of the log and the info (a log may hold a stack trace). */
    @Override
    public String toString() {
        return "success=" + success + ", log=" + log.split("\\R", 2)[0] + ", info=" + info.split("\\R", 2)[0];
    }
}
