/*
 * Stand-in for the AR application (see README.md): its close and anti-close operation on the close-account
 * records (ar_closeaccount; the AP side binds the same on ap_closeaccount), around the project's validators.
 */
package kd.fi.ar.opplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.CloseRecordService;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.validator.AntiCloseAccountValidatorBase;
import kd.fi.arapcommon.validator.CloseAccountValidatorBase;

/**
 * closeaccount (option closedate) and anticloseaccount (option anticlosedate), "yyyy-MM-dd HH:mm:ss": the
 * validator of the project checks each org; an org that passes gets the day after the chosen date as its
 * current date and no check results; anti-close also drops the org's close records after that date.
 */
public class CloseAccountOp extends AbstractOperationServicePlugIn {

    private boolean isClose() {
        return "closeaccount".equals(getOperateMeta().get("key"));
    }

    private Date getChosenDate() {
        String text = getOption().getVariableValue(isClose() ? "closedate" : "anticlosedate", null);
        try {
            return text == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        if (isClose()) {
            CloseAccountValidatorBase validator = new CloseAccountValidatorBase();
            validator.setCloseDate(getChosenDate());
            e.addValidator(validator);
        } else {
            AntiCloseAccountValidatorBase validator = new AntiCloseAccountValidatorBase();
            validator.setAntiCloseDate(getChosenDate());
            e.addValidator(validator);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        Date date = getChosenDate();
        CloseRecordService closeRecordService = new CloseRecordService(getBillEntityType().getName().substring(0, 2));
        for (DynamicObject info : e.getDataEntities()) {
            info.set("currentdate", DateUtils.getNextDay(DateUtils.truncateDate(date), 1));
            info.getDynamicObjectCollection("entryentity").clear();
            if (!isClose()) {
                closeRecordService.deleteCloseRecordByAntiClose(info.getLong("org.id"), date);
            }
        }
        SaveServiceHelper.save(e.getDataEntities());
    }
}
