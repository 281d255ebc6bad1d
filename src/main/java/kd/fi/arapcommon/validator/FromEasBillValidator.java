/*
 * Stops the unaudit of bills whose billsrctype equals the FROMEAS value of BillSrcTypeEnum. It
 * applies only to the unaudit operation on the eight entity keys listed in getValidateEntityKeys.
 * Each matching bill gets a message that names its bill number and the entity's localized display
 * name.
 */
package kd.fi.arapcommon.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;

/**
 * 由EAS集成方案同步生成的单据，为保证数据一致性，不允许反审核
 */
public class FromEasBillValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Any operation key other than exactly "unaudit" returns at once, so every other operation
        // passes through this validator unchecked.
        if (!"unaudit".equals(getOperateKey())) {
            return;
        }
        Set<String> validateEntityKeys = getValidateEntityKeys();
        if (!validateEntityKeys.contains(getEntityKey())) {
            return;
        }
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // The display name is resolved once, outside the loop, because every entity in the batch
        // shares the one entity key checked above.
        String entityName = MetadataServiceHelper.getDataEntityType(getEntityKey()).getDisplayName().getLocaleValue();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Bills with any other source type, or with an empty billsrctype, add no message.
            if (BillSrcTypeEnum.FROMEAS.getValue().equals(bill.getString("billsrctype"))) {
                addMessage(dataEntity, String.format(ResManager.loadKDString(
                        "单据编号为%1$s的%2$s为EAS集成方案同步的单据，为保证数据一致性，不允许反审核。",
                        "FromEasBillValidator_0", "fi-arapcommon", new Object[0]),
                        bill.getString("billno"), entityName));
            }
        }
    }

    /**
     * The set is rebuilt on each call. An entity key missing from it skips the whole check.
     */
    private Set<String> getValidateEntityKeys() {
        Set<String> entityKeys = new HashSet<>(8);
        entityKeys.add("ap_finapbill");
        entityKeys.add("ar_finarbill");
        entityKeys.add("ap_busbill");
        entityKeys.add("ar_busbill");
        entityKeys.add("ap_payapply");
        entityKeys.add("ap_paidbill");
        entityKeys.add("ar_receivedbill");
        entityKeys.add("ar_baddebtlossbill");
        return entityKeys;
    }

}
