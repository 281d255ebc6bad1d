/*
 * Stand-in for the AP application (see README.md): the concrete side that it gives the project's base class.
 */
package kd.fi.ap.opplugin;

import kd.fi.arapcommon.service.freeze.BillUnAuditUnFreezeOpBase;

/**
 * Unaudit of the AP finance bill: frozen bills are unfrozen when the org's parameter ap_010 allows it.
 */
public class FinApBillUnAuditUnFreezeOp extends BillUnAuditUnFreezeOpBase {

    @Override
    protected String getEntryEntity() {
        return "planentity";
    }

    @Override
    protected String getOrgEntity() {
        return "org";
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
