/*
 * Registers the period-bill audit/unaudit validator and the FromEas bill validator for audit and
 * unaudit. It also loads org and billsrctype so they are present on the records the validators
 * receive.
 */
package kd.fi.arapcommon.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.arapcommon.validator.FromEasBillValidator;
import kd.fi.arapcommon.validator.PeriodAuditOrUnauditValidator;

/**
 * @description: 期初单据审核和反审核校验
 *
 */
public class ArApPeriodAuditOrUnauditCheckOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PeriodAuditOrUnauditValidator());
        e.addValidator(new FromEasBillValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("billsrctype");
    }
}
