/*
 * Runs as an execution-control check on bills whose pay property is flagged isbasedonamt,
 * requiring each row quantity to be 1, -1 or 0. It reports at most one message per bill, and row
 * field names come from the BillModel for the entity key.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;

/**
 * 付款属性中勾选金额基准业务的收付款申请单需要控制数量，数量为1或者-1
 *
 */
public class PayPropertyQtyControlValidator extends AbstractExecControlValidator {

    @Override
    public Set<String> preparePropertys() {
        // Adds no fields of its own; the returned set is empty.
        return new HashSet<>(2);
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        BillModel billModel = BillModelFactory.getModel(this.entityKey);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // 付款属性中勾选金额基准业务的收付款申请单需要控制数量=1or-1
            boolean isBaseDonAmt = bill.getBoolean("payproperty.isbasedonamt");
            if (isBaseDonAmt) {
                DynamicObjectCollection detailRows = bill.getDynamicObjectCollection(billModel.ENTRY);
                for (DynamicObject detailRow : detailRows) {
                    BigDecimal qty = detailRow.getBigDecimal(billModel.E_QUANTITY);
                    // Zero is let through alongside ±1, and compareTo ignores scale, so 1.00 and
                    // -1.000 also pass. The first row with any other value, e.g. 2 or 0.5, adds
                    // one message, and the loop stops for that bill.
                    if (qty.signum() == 0 || (qty.compareTo(BigDecimal.ONE) == 0 || qty.compareTo(BigDecimal.ONE.negate()) == 0)) {
                        continue;
                    }
                    String msg = ResManager.loadKDString("金额基准业务，单据数量需为±1，请检查。", "PayPropertyQtyControlValidator_0",
                            "fi-arapcommon");
                    addErrorMessage(dataEntity, msg);
                    break;
                }
            }
        }
    }

}
