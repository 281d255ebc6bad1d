/*
 * Blocks saving a self-write-off estimated bill whose amount is zero: a payable bill checks
 * pricetaxtotal, a receivable bill checks recamount, and any other entity type passes unchecked.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class IsselfwoffValidator extends AbstractValidator {
    public void validate() {
        ExtendedDataEntity[] datas = getDataEntities();
        for (int i = 0; i < datas.length; i++) {
            DynamicObject bill = datas[i].getDataEntity();
            // The flag is read as a string and must equal exactly true; any other value skips the
            // entity.
            if ("true".equals(bill.getString("isselfwoff"))) {
                if ("ap_busbill".equals(bill.getDataEntityType().getName())){
                    // compareTo ignores scale, so 0.00 also counts as zero, while negative amounts
                    // pass.
                    if (bill.getBigDecimal("pricetaxtotal").compareTo(BigDecimal.ZERO)==0) {
                        addErrorMessage(datas[i], ResManager.loadKDString("应付金额为0，无法保存。", "IsselfwoffValidator_0", "fi-arapcommon", new Object[0]));
                    }
                }else if ("ar_busbill".equals(bill.getDataEntityType().getName())){
                    if (bill.getBigDecimal("recamount").compareTo(BigDecimal.ZERO)==0) {
                        addErrorMessage(datas[i], ResManager.loadKDString("应收金额为0，无法保存。", "IsselfwoffValidator_1", "fi-arapcommon", new Object[0]));
                    }
                }
            }
        }
    }
}
