/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The rows a report list shows.
 */
public interface IReportListModel {

    /** The row at the index, its columns as fields. */
    DynamicObject getRowData(int rowIndex);
}
