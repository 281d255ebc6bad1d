/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.ext.fi.fcm;

/**
 * The result of a period-close check item: passed or not, and the view and query that show the failing bills.
 */
public class CheckResult {

    private boolean isSuccess;
    private String onlineViewId;
    private String onlineQueryParams;

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public String getOnlineViewId() {
        return onlineViewId;
    }

    public void setOnlineViewId(String onlineViewId) {
        this.onlineViewId = onlineViewId;
    }

    public String getOnlineQueryParams() {
        return onlineQueryParams;
    }

    public void setOnlineQueryParams(String onlineQueryParams) {
        this.onlineQueryParams = onlineQueryParams;
    }

    @Override
    public String toString() {
        return "CheckResult{isSuccess=" + isSuccess + ", onlineViewId=" + onlineViewId + ", onlineQueryParams="
                + onlineQueryParams + "}";
    }
}
