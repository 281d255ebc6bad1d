/*
 * Fills an opening advance-receipt bill from one balance row and its scheme entry, taking the
 * receipt type from the entry. Amounts are read with the credit flag, so beginfor -200 becomes
 * 200. The header gets only the original-currency amount; the local amount is written on the entry
 * alone, and no isperiod flag is set.
 */
package kd.fi.arapcommon.init.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.init.AbstractSchemeImport;

/**
 * 总账余额引入为期初预收单（ar_receivedbill）：贷方余额为收款金额
 */
public class ReceivedBillSchemeImpl extends AbstractSchemeImport {

    public ReceivedBillSchemeImpl(String entityKey, Long orgPk, DynamicObject init) {
        super(entityKey, orgPk, init);
    }

    @Override
    protected void billProperty(Map<String, Object> dataMap, Map<String, Object> balance, DynamicObject entry) {
        String asstacttype = entry.getString("e_asstacttype");
        dataMap.put("asstacttype", asstacttype);
        dataMap.put("asstact", basedata(getAsstactitemPk(asstacttype, SchemeBalance.asstactitem(balance, entry))));
        dataMap.put("rectype", basedata(entry.getDynamicObject("e_rectype")));
        dataMap.put("basecurrency", basedata(init.getDynamicObject("standardcurrency")));
        dataMap.put("exchangerate", SchemeBalance.exchangeRate(balance));
        dataMap.put("recamount", SchemeBalance.amount(balance, "beginfor", true));
    }

    @Override
    protected void billEntryProperty(Map<String, Object> entryMap, Map<String, Object> balance, DynamicObject entry) {
        entryMap.put(entry.getString("e_balancemappingfield"), SchemeBalance.amount(balance, "beginfor", true));
        // Uses the same sign rule as the header amount, so the header and the entry agree in
        // direction.
        entryMap.put("e_localamount", SchemeBalance.amount(balance, "beginlocal", true));
    }
}
