/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.report;

import kd.bos.form.FormShowParameter;

/**
 * Opens a report form.
 */
public class ReportShowParameter extends FormShowParameter {
}
