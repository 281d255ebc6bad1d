/*
 * Chooses the journal-checking service for a bill entity key. The side flag comes from the
 * matching BillCheckEnum entry. Receipt and payment bills get CasBillSelectService, settlement
 * records get SettleRecordSelectService, and every other key gets the common service.
 */
package kd.fi.arapcommon.journal.service;

import java.util.Arrays;
import java.util.Optional;

import kd.fi.arapcommon.journal.enums.BillCheckEnum;

public class BillNoJournalFactory {

    public CommonjournalSelectService getJournalByBill(String entityKey) {

        Optional<BillCheckEnum> checkEnum = Arrays.stream(BillCheckEnum.values())
                .filter(t -> entityKey.equals(t.getValue())).findFirst();
        // The key must match an enum value; otherwise get() throws NoSuchElementException before
        // the switch runs.
        boolean isAr = checkEnum.get().isAr();
        switch (entityKey) {
            case "cas_recbill":
                return new CasBillSelectService(isAr);

            case "cas_paybill":
                return new CasBillSelectService(isAr);

            case "ar_settlerecord":
                return new SettleRecordSelectService(isAr);

            case "ap_settlerecord":
                return new SettleRecordSelectService(isAr);

            default:
                return new CommonjournalSelectService(isAr);
        }
    }
}
