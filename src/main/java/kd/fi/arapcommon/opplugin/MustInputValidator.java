/*
 * Rejects bills whose required fields are empty, choosing the required fields by entity key.
 * ap_payapply checks settleorg, paycurrency and settlecurrency only. Every other entity checks org
 * and currency, plus payorg on ap_paidbill or recorg on ar_receivedbill. One error is added for
 * each empty field, naming it by its localized label.
 */
package kd.fi.arapcommon.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 必录项校验器
 *
 */
public class MustInputValidator extends AbstractValidator {

    @Override
    public void validate() {
        Map<String, String> validatorMap = this.getValidatorMap();
        if (ObjectUtils.isEmpty(validatorMap)) {
            return;
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();

            for (Map.Entry<String, String> entry : validatorMap.entrySet()) {
                // Values are read by field key from the bill, and EmptyUtils decides what counts
                // as empty.
                Object fieldValue = bill.get(entry.getKey());
                // A bill missing two required fields gets two separate messages.
                if (EmptyUtils.isEmpty(fieldValue)) {
                    this.addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("请填写“%s”。", "MustInputValidator_0", "fi-arapcommon"),
                            entry.getValue()));
                }
            }
        }
    }

    private Map<String, String> getValidatorMap() {
        Map<String, String> validatorMap = new HashMap<>(8);
        String entityKey = this.getEntityKey();
        // ap_payapply returns early, so org and currency are not required for it.
        if ("ap_payapply".equals(entityKey)) {
            validatorMap.put("settleorg", ResManager.loadKDString("结算组织", "MustInputValidator_1", "fi-arapcommon"));
            validatorMap.put("paycurrency", ResManager.loadKDString("付款币别", "MustInputValidator_2", "fi-arapcommon"));
            validatorMap.put("settlecurrency", ResManager.loadKDString("结算币", "MustInputValidator_3", "fi-arapcommon"));
            return validatorMap;
        }
        if ("ap_paidbill".equals(entityKey)) {
            validatorMap.put("payorg", ResManager.loadKDString("付款组织", "MustInputValidator_4", "fi-arapcommon"));
        }
        if ("ar_receivedbill".equals(entityKey)) {
            validatorMap.put("recorg", ResManager.loadKDString("收款组织", "MustInputValidator_5", "fi-arapcommon"));
        }
        // Every entity other than ap_payapply gets these two checks, in addition to any
        // organization field added above.
        validatorMap.put("org", ResManager.loadKDString("结算组织", "MustInputValidator_1", "fi-arapcommon"));
        validatorMap.put("currency", ResManager.loadKDString("结算币", "MustInputValidator_3", "fi-arapcommon"));
        return validatorMap;
    }

}
