/*
 * Fills an opening prepayment bill from one balance row and its scheme entry. The counterparty
 * goes into payeetype and payee, and the payment type goes on both the header and the entry.
 * Amounts keep the row's sign because the credit flag is off, so beginlocal 300 gives a local
 * amount of 300. Unlike the financial bill importers, it sets no isperiod flag and no line type.
 */
package kd.fi.arapcommon.init.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.init.AbstractSchemeImport;

/**
 * 总账余额引入为期初预付单（ap_paidbill）：借方余额为付款金额
 */
public class PaidBillSchemeImpl extends AbstractSchemeImport {

    public PaidBillSchemeImpl(String entityKey, Long orgPk, DynamicObject init) {
        super(entityKey, orgPk, init);
    }

    @Override
    protected void billProperty(Map<String, Object> dataMap, Map<String, Object> balance, DynamicObject entry) {
        String payeetype = entry.getString("e_asstacttype");
        dataMap.put("payeetype", payeetype);
        // The scheme entry's counterparty type also serves as the payee type used to resolve the
        // payee id from the row.
        dataMap.put("payee", basedata(getAsstactitemPk(payeetype, SchemeBalance.asstactitem(balance, entry))));
        dataMap.put("paymenttype", basedata(entry.getDynamicObject("e_paymenttype")));
        dataMap.put("basecurrency", basedata(init.getDynamicObject("standardcurrency")));
        dataMap.put("exchangerate", SchemeBalance.exchangeRate(balance));
        dataMap.put("actpayamt", SchemeBalance.amount(balance, "beginfor", false));
        dataMap.put("localamt", SchemeBalance.amount(balance, "beginlocal", false));
    }

    @Override
    protected void billEntryProperty(Map<String, Object> entryMap, Map<String, Object> balance, DynamicObject entry) {
        entryMap.put("e_paymenttype", basedata(entry.getDynamicObject("e_paymenttype")));
        entryMap.put(entry.getString("e_balancemappingfield"), SchemeBalance.amount(balance, "beginfor", false));
        entryMap.put("e_localamt", SchemeBalance.amount(balance, "beginlocal", false));
    }
}
