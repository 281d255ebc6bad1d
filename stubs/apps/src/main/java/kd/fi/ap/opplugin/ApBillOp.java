/*
 * Stand-in for the AP application (see README.md): its bill operation plug-ins, the concrete side of ArapBaseOp.
 */
package kd.fi.ap.opplugin;

import kd.fi.arapcommon.opplugin.ArapBaseOp;

/**
 * An AP bill's operation plug-in: the common checks of {@link ArapBaseOp} (execution controls,
 * EAS-synchronised bills, decimal ranges, the workbench permission) with nothing of its own.
 */
public class ApBillOp extends ArapBaseOp {
}
