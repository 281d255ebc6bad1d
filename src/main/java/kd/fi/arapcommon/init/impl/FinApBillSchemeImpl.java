/*
 * Turns one balance row and its scheme entry into the header and entry values of an opening
 * financial payable bill. Bill type, business type, payment property and line type come from the
 * scheme entry, and the base currency comes from the init object's standard currency. Both amounts
 * are read with the credit flag set, so SchemeBalance negates them: a row holding beginfor -500
 * gives a price-tax total of 500.
 */
package kd.fi.arapcommon.init.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.init.AbstractSchemeImport;

/**
 * 总账余额引入为期初财务应付单（ap_finapbill）：贷方余额为应付金额
 */
public class FinApBillSchemeImpl extends AbstractSchemeImport {

    public FinApBillSchemeImpl(String entityKey, Long orgPk, DynamicObject init) {
        super(entityKey, orgPk, init);
    }

    @Override
    protected void billProperty(Map<String, Object> dataMap, Map<String, Object> balance, DynamicObject entry) {
        String asstacttype = entry.getString("e_asstacttype");
        dataMap.put("asstacttype", asstacttype);
        // The counterparty id is the value the row holds under the dimension the scheme entry
        // names, resolved through getAsstactitemPk for that counterparty type; a row without the
        // value passes 0.
        dataMap.put("asstact", basedata(getAsstactitemPk(asstacttype, SchemeBalance.asstactitem(balance, entry))));
        dataMap.put("billtypeid", basedata(entry.getDynamicObject("e_billtype")));
        dataMap.put("biztype", basedata(entry.getDynamicObject("e_biztype")));
        dataMap.put("payproperty", basedata(entry.getDynamicObject("e_appayproperty")));
        dataMap.put("isperiod", Boolean.TRUE);
        dataMap.put("basecurrency", basedata(init.getDynamicObject("standardcurrency")));
        dataMap.put("exchangerate", SchemeBalance.exchangeRate(balance));
        dataMap.put("pricetaxtotal", SchemeBalance.amount(balance, "beginfor", true));
        dataMap.put("pricetaxtotalbase", SchemeBalance.amount(balance, "beginlocal", true));
    }

    @Override
    protected void billEntryProperty(Map<String, Object> entryMap, Map<String, Object> balance, DynamicObject entry) {
        entryMap.put("linetype", basedata(entry.getDynamicObject("e_linetype")));
        // The original-currency amount goes into whichever entry field e_balancemappingfield
        // names, so each scheme entry sets the target column.
        entryMap.put(entry.getString("e_balancemappingfield"), SchemeBalance.amount(balance, "beginfor", true));
        entryMap.put("e_pricetaxtotalbase", SchemeBalance.amount(balance, "beginlocal", true));
    }
}
