/*
 * Stand-in for the AP application (see README.md): its health check of the estimated payables written off by
 * finance payables, the concrete side of BusArApSrcFinWoffDataCheck, which leaves the entity to the
 * application. Only the entity key.
 */
package kd.fi.ap.check;

import kd.fi.arapcommon.check.BusArApSrcFinWoffDataCheck;

/** BusArApSrcFinWoffDataCheck on ap_busbill. */
public class BusApSrcFinWoffDataCheck extends BusArApSrcFinWoffDataCheck {

    @Override
    public String getEntityName() {
        return "ap_busbill";
    }
}
