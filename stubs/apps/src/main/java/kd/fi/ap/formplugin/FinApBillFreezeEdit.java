/*
 * Stand-in for the AP application (see README.md): the concrete side that it gives the project's base class.
 */
package kd.fi.ap.formplugin;

import kd.fi.arapcommon.service.freeze.template.AbstractBillFreezeEdit;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;

/**
 * Freezing on the AP finance bill's form: the whole bill or its payment plan rows. Parameters: ap_011 asks
 * the freeze reason, ap_012 the unfreeze reason, ap_010 unfreezes on unaudit.
 */
public class FinApBillFreezeEdit extends AbstractBillFreezeEdit {

    @Override
    protected String autoFreezeValidator(String operateKey, FreezeVO freezeVO) {
        return null;
    }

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
        return "tbmain";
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
    protected String getUnAuditAutoUnFreezeSysParamEntity() {
        return "ap_010";
    }

    @Override
    protected String getEntryEntity() {
        return "planentity";
    }

    @Override
    protected String getEntryToolEntity() {
        return "plantoolbar";
    }

    @Override
    protected String onAddValidators(String opKey) {
        return null;
    }

    @Override
    protected void beginHandelDataTransaction(FreezeVO freezeVO) {
    }

    @Override
    protected void rollbackHandelData(FreezeVO freezeVO) {
    }
}
