/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.report.filter;

import kd.bos.form.control.Control;
import kd.bos.report.IReportView;

/**
 * The filter panel of a report: search runs the report's query with the filter values.
 */
public class ReportFilter extends Control {

    public void search() {
        if (getView() instanceof IReportView) {
            ((IReportView) getView()).query();
        }
    }
}
