/*
 * Stand-in for the AP application (see README.md): its health check of the verify records' materials, the
 * concrete side of ArApVerifyMaterialDataCheck, which leaves the entity to the application. Only the entity
 * key.
 */
package kd.fi.ap.check;

import kd.fi.arapcommon.check.ArApVerifyMaterialDataCheck;

/** ArApVerifyMaterialDataCheck on ap_verifyrecord. */
public class ApVerifyMaterialDataCheck extends ArApVerifyMaterialDataCheck {

    @Override
    public String getEntityName() {
        return "ap_verifyrecord";
    }
}
