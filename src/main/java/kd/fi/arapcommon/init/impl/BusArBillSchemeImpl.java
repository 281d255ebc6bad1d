/*
 * Maps one general-ledger balance row and its scheme entry onto the header and entry fields of an
 * opening receivable estimated bill. It matches the payable variant field for field, except that
 * it reads e_arpayproperty and passes false as the flag to SchemeBalance.amount. The same
 * beginning foreign and local balances feed both the bill totals and the entry line.
 */
package kd.fi.arapcommon.init.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.init.AbstractSchemeImport;

/**
 * 总账余额引入为期初暂估应收单（ar_busbill）：借方余额为暂估金额
 */
public class BusArBillSchemeImpl extends AbstractSchemeImport {

    public BusArBillSchemeImpl(String entityKey, Long orgPk, DynamicObject init) {
        super(entityKey, orgPk, init);
    }

    @Override
    protected void billProperty(Map<String, Object> dataMap, Map<String, Object> balance, DynamicObject entry) {
        String asstacttype = entry.getString("e_asstacttype");
        dataMap.put("asstacttype", asstacttype);
        // The counterparty is resolved by getAsstactitemPk from the entry's asstacttype and the
        // assistant item that SchemeBalance reads from the balance.
        dataMap.put("asstact", basedata(getAsstactitemPk(asstacttype, SchemeBalance.asstactitem(balance, entry))));
        dataMap.put("billtype", basedata(entry.getDynamicObject("e_billtype")));
        dataMap.put("biztype", basedata(entry.getDynamicObject("e_biztype")));
        dataMap.put("payproperty", basedata(entry.getDynamicObject("e_arpayproperty")));
        dataMap.put("isperiod", Boolean.TRUE);
        // The base currency comes from the standard currency of the init object, and the exchange
        // rate comes from the balance row.
        dataMap.put("basecurrency", basedata(init.getDynamicObject("standardcurrency")));
        dataMap.put("exchangerate", SchemeBalance.exchangeRate(balance));
        // The flag false here is the only difference from the payable amounts; header and entry
        // use the same setting so that they agree.
        dataMap.put("amount", SchemeBalance.amount(balance, "beginfor", false));
        dataMap.put("localamt", SchemeBalance.amount(balance, "beginlocal", false));
    }

    @Override
    protected void billEntryProperty(Map<String, Object> entryMap, Map<String, Object> balance, DynamicObject entry) {
        entryMap.put("linetype", basedata(entry.getDynamicObject("e_linetype")));
        // The foreign amount goes to the field named by e_balancemappingfield on the scheme entry,
        // while the local amount always goes to e_localamt.
        entryMap.put(entry.getString("e_balancemappingfield"), SchemeBalance.amount(balance, "beginfor", false));
        entryMap.put("e_localamt", SchemeBalance.amount(balance, "beginlocal", false));
    }
}
