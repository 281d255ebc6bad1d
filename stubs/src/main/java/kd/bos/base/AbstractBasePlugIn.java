/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * The base of base data form plug-ins.
 */
public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
