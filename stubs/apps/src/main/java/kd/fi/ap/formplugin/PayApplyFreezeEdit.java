/*
 * Stand-in for the AP application (see README.md): the concrete side that it gives the project's base class.
 */
package kd.fi.ap.formplugin;

import kd.fi.arapcommon.service.freeze.BillFreezeEditBase;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;

/**
 * Freezing on the payment application's form: the whole bill or its rows. Parameters as FinApBillFreezeEdit.
 */
public class PayApplyFreezeEdit extends BillFreezeEditBase {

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
    protected String getFreezeWhySysParamEntity() {
        return "ap_011";
    }

    @Override
    protected String getUnFreezeWhySysParamEntity() {
        return "ap_012";
    }

    @Override
    protected String getEntryEntity() {
        return "entry";
    }

    @Override
    protected String getEntryToolEntity() {
        return "entrytoolbar";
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

    @Override
    protected void endHandelDataTransaction(FreezeVO freezeVO) {

    }
}
