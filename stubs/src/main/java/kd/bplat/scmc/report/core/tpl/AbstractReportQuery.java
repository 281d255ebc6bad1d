/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bplat.scmc.report.core.tpl;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bplat.scmc.report.core.ReportDataHandle;

/**
 * The query plug-in of a framework report: runs the report by its "reportconf" (see
 * ReportDataHandle); the columns shown are those the data handle builds.
 */
public abstract class AbstractReportQuery extends AbstractReportListDataPlugin {

    private ReportDataHandle dataHandle;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        setQueryParam(queryParam);
        dataHandle = new ReportDataHandle(queryParam.getFormId(), queryParam);
        return dataHandle.query();
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        if (dataHandle == null && getQueryParam() != null) {
            dataHandle = new ReportDataHandle(getQueryParam().getFormId(), getQueryParam());
        }
        return dataHandle == null ? columns : dataHandle.buildShowColumn(columns);
    }

    /** The framework's query for a report that names no query class of its own. */
    public static class Default extends AbstractReportQuery {
    }
}
