/*
 * Requires a configured code on every entry row whose material has configproperties equal to "2",
 * adding one error per offending row with the entry's display name and row seq. Only ap_finapbill
 * uses detailentry/material; every other entity is read through entry/e_material.
 */
package kd.fi.arapcommon.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 物料配置属性为2时，分录配置号不能为空
 */
public class MtoValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String entityKey = bill.getDataEntityType().getName();
            boolean isFinAp = "ap_finapbill".equals(entityKey);
            // 获取不同实体下字段
            String entryKey = isFinAp ? "detailentry" : "entry";
            String materialKey = isFinAp ? "material" : "e_material";
            // 单据体
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
            for (DynamicObject row : entries) {
                // 物料为空不予校验
                DynamicObject material = row.getDynamicObject(materialKey);
                // Rows without material are not checked.
                if (!EmptyUtils.isNotEmpty(material)){
                    continue;
                }
                String configproperty = material.getString("configproperties");
                // Comparing against the literal "2" means a null config property simply fails the
                // test.
                if ("2".equals(configproperty) && EmptyUtils.isEmpty(row.get("configuredcode"))){
                    // The display name comes from the row's entity type, so the message names the
                    // entry rather than the bill.
                    String displayName = row.getDataEntityType().getDisplayName().getLocaleValue();
                    // 【%1$s】第%2$s行【配置号】不能为空
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("【%1$s】第%2$s行【配置号】不能为空。",
                                    "MtoValidator_0", "fi-arapcommon"), displayName, row.get("seq")));
                }
            }
        }
    }
}
