package kd.bos.standin.ops;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Test validator, bound to the submit of standin_opbill in its metadata file: a bill's amount must
 * be above zero.
 */
public class PositiveAmountValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : getDataEntities()) {
            if (entity.getDataEntity().getBigDecimal("amount").signum() <= 0) {
                addErrorMessage(entity, String.format("单据 %s 的金额必须大于零（%s）。",
                        entity.getDataEntity().getString("billno"), getOperateKey()));
            }
        }
    }
}
