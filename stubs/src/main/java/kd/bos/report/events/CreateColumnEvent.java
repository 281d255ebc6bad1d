/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.report.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;

/**
 * Raised after a report made its columns (hearers may change them), with the query parameter.
 */
public class CreateColumnEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<AbstractReportColumn> columns;
    private final ReportQueryParam queryParam;

    public CreateColumnEvent(Object source, List<AbstractReportColumn> columns, ReportQueryParam queryParam) {
        super(source);
        this.columns = columns;
        this.queryParam = queryParam;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }
}
