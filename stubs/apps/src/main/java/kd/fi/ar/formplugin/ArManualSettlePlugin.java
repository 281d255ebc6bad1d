/*
 * Stand-in for the AR application (see README.md): the AR manual settle form's plug-in (ar_handsettle), as
 * the AP stand-in is for ap_handsettle, with the AR initialisation, settle detail setting (ar_003) and
 * settle records.
 */
package kd.fi.ar.formplugin;

import kd.fi.ap.formplugin.ApManualSettlePlugin;
import kd.fi.arapcommon.helper.ArApHelper;

public class ArManualSettlePlugin extends ApManualSettlePlugin {

    @Override
    protected int getSettleParam(long orgId) {
        return ArApHelper.getArSettleParam(orgId);
    }

    @Override
    protected String getInitEntity() {
        return "ar_init";
    }

    @Override
    protected String getSettleRecordEntity() {
        return "ar_settlerecord";
    }
}
