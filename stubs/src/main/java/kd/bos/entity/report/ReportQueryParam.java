/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

/**
 * What a report query gets: the report (its form id), the filter the user set and custom
 * parameters that the report form plug-in adds before the query.
 */
public class ReportQueryParam {

    private String formId;
    private FilterInfo filter = new FilterInfo();
    private final Map<String, Object> customParam = new HashMap<>();

    /** The report's form (metadata key). */
    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter == null ? new FilterInfo() : filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
