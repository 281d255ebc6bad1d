/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algo.DataSet;

/**
 * A transform of the finished report rows.
 */
public interface IDataTransform {

    DataSet doTransform(DataSet srcData);
}
