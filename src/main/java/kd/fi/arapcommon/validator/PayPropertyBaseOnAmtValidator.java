/*
 * Rejects rows of bills whose pay property is marked isbasedonamt when a row quantity is neither 1
 * nor -1. Field names come from the BillModel for the entity key, so the same check serves every
 * bill type the factory knows.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;

public class PayPropertyBaseOnAmtValidator extends AbstractValidator {
    @Override
    public void validate() {
        String entityKey = this.entityKey;
        //单据模型
        BillModel model = BillModelFactory.getModel(entityKey);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            //判断单据付款属性是否基于金额
            DynamicObject payproperty = bill.getDynamicObject(model.HEAD_PAYPROPERTY);
            // Bills without a pay property are not checked.
            if (ObjectUtils.isEmpty(payproperty)) {//付款属性
                continue;
            }
            if (payproperty.getBoolean("isbasedonamt")) {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection(model.ENTRY);//单据体
                if (!ObjectUtils.isEmpty(entries)) {
                    //分录数量的绝对值不等于1，则提示
                    for (int i = 0; i < entries.size(); i++) {
                        DynamicObject entry = entries.get(i);
                        BigDecimal quantity = entry.getBigDecimal(model.E_QUANTITY);//数量
                        if ((quantity.abs().compareTo(BigDecimal.ONE)) != 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("分录第%d行：金额基准业务，数量应为1或-1，请修改。", "PayPropertyBaseOnAmtValidator_0", "fi-arapcommon", i + 1));
                        }
                    }
                }
            }
        }
    }
}
