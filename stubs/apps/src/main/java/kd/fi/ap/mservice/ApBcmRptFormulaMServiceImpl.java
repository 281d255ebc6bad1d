/*
 * Stand-in for the AP application (see README.md): its formula service for the consolidated reports (the
 * concrete side of BcmRptFormulaMServiceTemplate), which the consolidation application calls for the formula
 * definitions and to fetch a formula's value. Its one formula, AP_BAL, is the AP balance of an org.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.report.BcmFormulaExecutor;
import kd.fi.arapcommon.report.BcmRptFormulaMServiceTemplate;

/** AP formulas of the consolidated reports (resources/apreportformula/). */
public class ApBcmRptFormulaMServiceImpl extends BcmRptFormulaMServiceTemplate {

    @Override
    protected BcmFormulaExecutor getFormulaExecutor(String formulaName) {
        if (!"AP_BAL".equals(formulaName)) {
            throw new KDBizException("formula not found: " + formulaName);
        }
        return formula -> {
            // params: org (number), supplier (number, optional), date (yyyy-MM-dd): the unsettled amounts of the
            // audited finance payables up to the date
            @SuppressWarnings("unchecked")
            Map<String, Object> params = SerializationUtils.fromJsonString(formula.getParamJson(), Map.class);
            if (params.get("org") == null) {
                throw new KDBizException("AP_BAL: org is missing");
            }
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("org.number", "=", params.get("org")));
            filters.add(new QFilter("billstatus", "=", "C"));
            if (params.get("supplier") != null) {
                filters.add(new QFilter("asstact.number", "=", params.get("supplier")));
            }
            if (params.get("date") != null) {
                filters.add(new QFilter("bizdate", "<=", params.get("date")));
            }
            BigDecimal balance = BigDecimal.ZERO;
            for (DynamicObject bill : QueryServiceHelper.query("ap_finapbill", "unsettleamount",
                    filters.toArray(new QFilter[0]))) {
                balance = balance.add(bill.getBigDecimal("unsettleamount"));
            }
            formula.getResults().add(balance);
        };
    }

    @Override
    protected String getFormulaJsonFileName() {
        return "ap_bcmformula_def.json";
    }

    @Override
    protected String getFormulaCatalogJsonFileName() {
        return "ap_bcmformula_catalog.json";
    }
}
