/*
 * Stand-in for the AP application (see README.md): the AP RPA settle scheme's edit plug-in; its rule dialog
 * is ap_rpa_settleschemerule (a key of ours: the code names none).
 */
package kd.fi.ap.formplugin;

import kd.fi.arapcommon.form.AbstractRPASettleSchemeEdit;

public class ApRPASettleSchemeEdit extends AbstractRPASettleSchemeEdit {

    @Override
    protected String settleSchemeEntity() {
        return "ap_rpa_settlescheme";
    }

    @Override
    protected String settleSchemeRuleEntity() {
        return "ap_rpa_settleschemerule";
    }
}
