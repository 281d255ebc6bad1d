/*
 * Decides whether a bill may be unsettled automatically by inspecting the ap_settlerecord
 * settlement records that reference it. The result is a successful OperationResult unless a record
 * settles this bill against another bill in a different currency, in which case it fails with one
 * validation message.
 */
package kd.fi.arapcommon.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;

public class AutoUnSettleValidateService {

    /**
     * A record counts as cross-currency when its maincurrency differs from the currency of its
     * first entry; entry.get(0) requires every returned record to have at least one entry.
     * Example: maincurrency id 1, first entry currency id 2 and an entry whose billid is another
     * bill make the check fail.
     */
    public OperationResult unSettleValidate(DynamicObject bill) {
        OperationResult result = new OperationResult();
        String entityName = bill.getDataEntityType().getName();
        Object billId = bill.getPkValue();
        result.setSuccess(true);

        QFilter filter = new QFilter("entry.billid", "=", billId);
        DynamicObject[] records = SettleRecordQueryHelper.getSettleRecords("ap_settlerecord", "maincurrency,currency,billid", entityName, new Object[]{billId}, filter);
        boolean singleAsst = true;
        if (!ObjectUtils.isEmpty(records)) {
            for (DynamicObject record : records) {
                // 结算记录分录
                DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
                // 通过第一条分录的原币币别判断是否异币种结算
                boolean diffCurrency = record.getLong("maincurrency.id")
                        != entrys.get(0).getLong("currency.id");
                for (DynamicObject entry : entrys) {
                    // Entries of the bill itself never trigger failure, so a cross-currency record
                    // that only contains this bill still passes.
                    if (entry.getLong("billid") != bill.getLong("id")) {
                        if (diffCurrency) {
                            singleAsst = false;
                            break;
                        }
                    }
                }
                // Returns at the first offending record; later records are not examined.
                if (!singleAsst) {
                    result.setSuccess(false);
                    String message = ResManager.loadKDString("已进行异币种结算，无法执行此操作，请先进行反结算后重试。",
                            "AutoUnSettleValidateService_0", "fi-arapcommon");
                    ValidateResultCollection validateResults = result.getValidateResult();
                    ValidateResult validateResult = new ValidateResult();
                    validateResult.setMessage(message);
                    // The error is added under an empty key, since it concerns the bill as a whole
                    // rather than a field.
                    validateResults.addValidateError("", validateResult);
                    result.setValidateResult(validateResults);
                    return result;
                }
            }

        }
        // Success when there are no records or none mixes currencies with another bill.
        return result;
    }


}
