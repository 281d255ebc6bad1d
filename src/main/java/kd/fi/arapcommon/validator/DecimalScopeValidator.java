/*
 * Rejects amount values whose integer part has more digits than the field's precision minus scale
 * allows. validate0 walks the bill's head properties and the item properties of each entry
 * collection, and passes every AmountProp value to check. When called as a validator, a failure is
 * recorded against the data entity. Through validate(DynamicObject) it is thrown as KDBizException
 * instead. Checking stops at the first failing value, so a bill gets at most one such message.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DecimalScopeValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(DecimalScopeValidator.class);

    @Override
    public void validate() {
        // The try wraps the whole loop, so an exception is only logged, and the entities after the
        // failing one are not checked.
        try {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                validate0(bill, dataEntity);
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * For callers outside the validation pipeline: the null entity makes check throw on the first
     * violation instead of recording it.
     */
    public void validate(DynamicObject bill) {
        validate0(bill, null);
    }

    private void validate0(DynamicObject bill, ExtendedDataEntity dataEntity) {
        IDataEntityType dataEntityType = bill.getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof AmountProp) {
                Object value = prop.getValueFast(bill);
                if (!check(prop, value, 0, dataEntity)) {
                    // break leaves the property loop for this bill; the entry branch below uses
                    // return to the same effect.
                    break;
                }
            } else if (prop instanceof EntryProp) {
                DynamicObjectCollection entry = bill.getDynamicObjectCollection(prop.getName());
                DataEntityPropertyCollection entryProperties = ((EntryProp)prop)._collectionItemPropertyType.getProperties();
                for (IDataEntityProperty entryProp : entryProperties) {
                    if (entryProp instanceof AmountProp) {
                        // i is the 0-based row position; messages show it as i + 1.
                        for (int i=0; i<entry.size(); i++) {
                            Object value = entryProp.getValueFast(entry.get(i));
                            if (!check(entryProp, value, i, dataEntity)) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean check(IDataEntityProperty prop, Object value, int index, ExtendedDataEntity dataEntity) {
        // Null or non-decimal values are not checked.
        if (!(value instanceof BigDecimal)) {
            return true;
        }
        int precision = ((DecimalProp)prop).getPrecision();
        int scale = ((DecimalProp)prop).getScale();
        int truncPrecison = precision - scale;
        // Fields whose precision or scale is not positive are skipped.
        if (precision > 0 && scale > 0) {
            int realPrecision = ((BigDecimal)value).precision();
            int realScale = ((BigDecimal)value).scale();
            // Example: 12345678901234.5 has precision 15 and scale 1, giving 14 integer digits; a
            // field with precision 23 and scale 10 allows 13, so it fails.
            int realTruncPrecision = realPrecision - realScale;
            // 实际值整数部分位数大于系统设置值
            if(realTruncPrecision > truncPrecison) {
                String message = null;
                IDataEntityType parent = prop.getParent();
                // Entry fields name the entry, the 1-based row and the field; head fields name
                // only the field.
                if (parent instanceof EntryType) {
                    String errorMessageTemplate = ResManager.loadKDString("%1$s第%2$s行，%3$s超过系统允许的最大值，请检查并修正录入的数据。", "DecimalScopeValidator_0", "fi-arapcommon", new Object[0]);
                    message = String.format(errorMessageTemplate, parent.getDisplayName().getLocaleValue()
                            , index + 1
                            , prop.getDisplayName().getLocaleValue());
                } else {
                    String errorMessageTemplate = ResManager.loadKDString("%s超过系统允许的最大值，请检查并修正录入的数据。", "DecimalScopeValidator_1", "fi-arapcommon", new Object[0]);
                    message = String.format(errorMessageTemplate, prop.getDisplayName().getLocaleValue());
                }
                if (dataEntity != null) { // 校验器中调用时记录错误信息
                    this.addErrorMessage(dataEntity, message);
                    return false;
                } else {
                    throw new KDBizException(message);
                }
            }
        }
        return true;
    }

}
