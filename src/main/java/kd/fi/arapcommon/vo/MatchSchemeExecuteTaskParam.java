/*
 * Serializable parameter for a task that runs match schemes, carrying the scheme ids and an app
 * id.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.util.List;

public class MatchSchemeExecuteTaskParam implements Serializable {
    private List<Long> schemeIds;
    private String appId;

    public MatchSchemeExecuteTaskParam() {
    }

    /**
     * Stores the list reference as given, so later changes the caller makes to it show through
     * getSchemeIds.
     */
    public MatchSchemeExecuteTaskParam(List<Long> schemeIds, String appId) {
        this.schemeIds = schemeIds;
        this.appId = appId;
    }

    public List<Long> getSchemeIds() {
        return schemeIds;
    }

    public void setSchemeIds(List<Long> schemeIds) {
        this.schemeIds = schemeIds;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
