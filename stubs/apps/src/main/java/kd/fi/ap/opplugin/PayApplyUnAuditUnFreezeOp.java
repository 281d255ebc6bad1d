/*
 * Stand-in for the AP application (see README.md): the concrete side that it gives the project's base class.
 */
package kd.fi.ap.opplugin;

import kd.fi.arapcommon.service.freeze.BillUnAuditUnFreezeOpBase;

/**
 * Unaudit of the AP payment application: frozen bills are unfrozen when the org's parameter ap_010 allows it.
 */
public class PayApplyUnAuditUnFreezeOp extends BillUnAuditUnFreezeOpBase {

    @Override
    protected String getEntryEntity() {
        return "entry";
    }

    @Override
    protected String getOrgEntity() {
        return "settleorg";
    }

    @Override
    protected String getFreezeStateEntity() {
        return "freezestate";
    }

    @Override
    protected String getEntryFreezeStateEntity() {
        return "e_freezestate";
    }

    @Override
    protected String getUnAuditAutoUnFreezeSysParamEntity() {
        return "ap_010";
    }
}
