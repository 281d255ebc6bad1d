/*
 * Stand-in for the AP application (see README.md): the AP RPA settle scheme list plug-in.
 */
package kd.fi.ap.formplugin;

import kd.fi.arapcommon.form.AbstractRPASettleSchemeList;

public class ApRPASettleSchemeList extends AbstractRPASettleSchemeList {

    @Override
    protected String settleSchemeEntity() {
        return "ap_rpa_settlescheme";
    }

    @Override
    protected String settleLogEntity() {
        return "ap_rpa_settlelog";
    }
}
