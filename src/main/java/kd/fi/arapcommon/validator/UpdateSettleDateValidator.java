/*
 * Rejects each selected record for which DateUtils.getDiffDays between its "settledate" and the
 * date passed in the validation option "currentdate" is positive, adding a localized "date already
 * closed" error to that record.
 */
package kd.fi.arapcommon.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.util.DateUtils;

public class UpdateSettleDateValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = getDataEntities();
        String dateString = getOption().getVariableValue("currentdate");
        // The option value is a JSON-serialized date, so it is parsed once here and compared with
        // every record.
        Date currentDate = SerializationUtils.fromJsonString(dateString, Date.class);
        for(int i = 0; i < datas.length; i++){
            DynamicObject info = datas[i].getDataEntity();
            Date settleDate = info.getDate("settledate");
            // Only a positive day difference adds an error, so a zero difference lets the record
            // through.
            if(DateUtils.getDiffDays(settleDate, currentDate) > 0){
                addErrorMessage(datas[i], ResManager.loadKDString("所选结算记录日期已关账，无法修改。", "UpdateSettleDateValidator_0", "fi-arapcommon", new Object[0]));
            }
        }
    }

}
