/*
 * Stand-in for the AP application's bill operation plug-ins (not part of this project): they extend
 * ArapBaseOp, so it lives beside the product code it extends. Only what ArapBaseOp asks for.
 */
package kd.fi.ap.opplugin;

import kd.fi.arapcommon.opplugin.ArapBaseOp;

/**
 * An AP bill's operation plug-in: the common checks of {@link ArapBaseOp} (execution controls,
 * EAS-synchronised bills, decimal ranges, the workbench permission) with nothing of its own.
 */
public class ApBillOp extends ArapBaseOp {
}
