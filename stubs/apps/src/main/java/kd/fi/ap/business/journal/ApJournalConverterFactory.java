/*
 * Stand-in for the AP application (see README.md): its journal converter factory, which JournalService
 * loads by name. A bill becomes one ap_journal row carrying the bill's head amounts.
 */
package kd.fi.ap.business.journal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.journal.BizDescriptionEnum;
import kd.fi.arapcommon.journal.convert.JournalConvertFactory;
import kd.fi.arapcommon.journal.convert.JournalConverter;

/** Converters of the AP bills to payable journals. */
public class ApJournalConverterFactory implements JournalConvertFactory {

    @Override
    public JournalConverter getConverter(String entityKey) {
        switch (entityKey) {
            case "ap_finapbill":
                return new BillConverter("ap_journal", BizDescriptionEnum.fin, "payableamt", "pricetaxtotal",
                        "localpayableamt", "pricetaxtotalbase");
            case "ap_busbill":
                return new BillConverter("ap_journal", BizDescriptionEnum.bus, "estimatedamt", "pricetaxtotal",
                        "localestimatedamt", "pricetaxtotalbase", "estimatednotaxamt", "amount",
                        "localestimatednotaxamt", "localamt");
            case "ap_paidbill":
                return new BillConverter("ap_journal", BizDescriptionEnum.paid, "prepaidamt", "actpayamt",
                        "localprepaidamt", "localamt");
            case "cas_paybill":
                return new BillConverter("ap_journal", BizDescriptionEnum.pay, "prepaidamt", "actpayamt",
                        "localprepaidamt", "localamt");
            default:
                throw new IllegalArgumentException("no journal converter for " + entityKey);
        }
    }

    /** One journal a bill: the head's org, date, counterparty and currencies, and its amounts by pairs. */
    public static class BillConverter implements JournalConverter {

        private final String journalType;

        private final BizDescriptionEnum description;

        private final String[] amountPairs;

        /**
         * @param amountPairs journal amount field, bill amount field, ...
         */
        public BillConverter(String journalType, BizDescriptionEnum description, String... amountPairs) {
            this.journalType = journalType;
            this.description = description;
            this.amountPairs = amountPairs;
        }

        @Override
        public List<DynamicObject> convert(DynamicObject[] sourceBills) {
            List<DynamicObject> journals = new ArrayList<>(sourceBills.length);
            for (DynamicObject bill : sourceBills) {
                DynamicObject journal = BusinessDataServiceHelper.newDynamicObject(journalType);
                for (String field : new String[] {"org", "bizdate", "asstacttype", "asstact", "currency",
                        "basecurrency", "billno"}) {
                    if (bill.getDataEntityType().getProperty(field) != null) {
                        journal.set(field, bill.get(field));
                    }
                }
                for (int i = 0; i < amountPairs.length; i += 2) {
                    journal.set(amountPairs[i], bill.getBigDecimal(amountPairs[i + 1]));
                }
                journal.set("sourcebilltype", bill.getDataEntityType().getName());
                journal.set("sourcebillid", bill.getLong("id"));
                journal.set("bizdescription", description.name());
                journals.add(journal);
            }
            return journals;
        }
    }
}
