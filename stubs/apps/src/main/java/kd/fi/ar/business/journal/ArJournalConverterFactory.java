/*
 * Stand-in for the AR application (see README.md): its journal converter factory, which JournalService
 * loads by name. A bill becomes one ar_journal row carrying the bill's head amounts (the AP stand-in's
 * plain converter).
 */
package kd.fi.ar.business.journal;

import kd.fi.ap.business.journal.ApJournalConverterFactory.BillConverter;
import kd.fi.arapcommon.journal.BizDescriptionEnum;
import kd.fi.arapcommon.journal.convert.JournalConvertFactory;
import kd.fi.arapcommon.journal.convert.JournalConverter;

/** Converters of the AR bills to receivable journals. */
public class ArJournalConverterFactory implements JournalConvertFactory {

    @Override
    public JournalConverter getConverter(String entityKey) {
        switch (entityKey) {
            case "ar_finarbill":
                return new BillConverter("ar_journal", BizDescriptionEnum.fin, "receivableamt", "recamount",
                        "localreceivableamt", "reclocalamt");
            case "ar_busbill":
                return new BillConverter("ar_journal", BizDescriptionEnum.bus, "estimatedamt", "recamount",
                        "localestimatedamt", "reclocalamt", "estimatednotaxamt", "amount",
                        "localestimatednotaxamt", "localamt");
            case "ar_receivedbill":
                return new BillConverter("ar_journal", BizDescriptionEnum.received, "receivedamt", "recamount");
            case "cas_recbill":
                return new BillConverter("ar_journal", BizDescriptionEnum.rec, "receivedamt", "actrecamt",
                        "localreceivedamt", "localamt");
            default:
                throw new IllegalArgumentException("no journal converter for " + entityKey);
        }
    }
}
