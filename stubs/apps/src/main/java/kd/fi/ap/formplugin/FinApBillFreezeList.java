/*
 * Stand-in for the AP application (see README.md): the concrete side that it gives the project's base class.
 */
package kd.fi.ap.formplugin;

import kd.fi.arapcommon.service.freeze.template.AbstractBillFreezeList;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;

/**
 * Freezing from the AP finance bill list: the selected bills whole. Parameters as FinApBillFreezeEdit.
 */
public class FinApBillFreezeList extends AbstractBillFreezeList {

    @Override
    protected String getBarFreezeEntity() {
        return "bar_freeze";
    }

    @Override
    protected String getBarUnFreezeEntity() {
        return "bar_unfreeze";
    }

    @Override
    protected String getBarSearchLogEntity() {
        return "toolbarap";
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
    protected String getFreezeWhySysParamEntity() {
        return "ap_011";
    }

    @Override
    protected String getUnFreezeWhySysParamEntity() {
        return "ap_012";
    }

    @Override
    protected String getEntryEntity() {
        return "planentity";
    }

    @Override
    protected String autoFreezeValidator(String opKey, FreezeVO freezeVO) {
        return null;
    }

    @Override
    protected String getUnAuditAutoUnFreezeSysParamEntity() {
        return "ap_010";
    }

    @Override
    protected void beginHandelDataTransaction(FreezeVO freezeVO) {

    }

    @Override
    protected void rollbackHandelData(FreezeVO freezeVO) {

    }
}
