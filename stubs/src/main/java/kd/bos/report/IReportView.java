/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

/**
 * A report form: the query parameter of its last (or next) query.
 */
public interface IReportView extends IFormView {

    ReportQueryParam getQueryParam();

    /** Runs the report's query with the filter values of the form. */
    void query();
}
