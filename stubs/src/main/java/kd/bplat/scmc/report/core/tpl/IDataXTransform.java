/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algox.DataSetX;

/**
 * A transform of the report rows while the query job runs (before they are read).
 */
public interface IDataXTransform {

    DataSetX doTransform(DataSetX srcData);
}
