/*
 * Treats srcValue as a check trigger: when it is non-zero and the bill's exchange rate differs
 * from one, tarValue must be non-zero; in every other case the check passes.
 */
package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class LocalAmtNotZeroValidateStrategy implements ValidateStrategy{
    @Override
    public boolean validate(DynamicObject bill, BigDecimal srcValue, BigDecimal tarValue) {
        // compareTo ignores scale, so a rate of 1.00 counts as one; a source of 50 at rate 7 with
        // a target of 0 fails, while the same amounts at rate 1 pass.
        if (srcValue.signum() != 0 && bill.getBigDecimal("exchangerate").compareTo(BigDecimal.ONE)!=0) {
            return checkAmount(srcValue,tarValue);
        }else {
            return true;
        }
        
    }

    @Override
    public boolean checkAmount(BigDecimal amount1, BigDecimal amount2) {
        return amount2.signum() != 0;
        
    }

}
