/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

/**
 * The query plug-in of a report (the report metadata's "queryplugin"): the report form runs
 * query, then getColumns to know what to show.
 */
public abstract class AbstractReportListDataPlugin {

    private ReportQueryParam queryParam;

    /** The rows of the report for the query (selectedObj: the row of a left tree, else null). */
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    /** The columns to show, given those the report's metadata lists; unchanged by default. */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
