/*
 * Picks, for each settlement relation, two amount types for the pushed journal entries and wraps
 * them in a new SrPushJournalSetting on every call. The first argument serves the record's main
 * side and the second its settlement rows, with null where a side gets no amount type. Unlisted
 * relations throw IllegalArgumentException, and a null relation makes the switch itself throw
 * NullPointerException.
 */
package kd.fi.arapcommon.journal.convert;

import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.journal.JournalAmountType;

/**
 * 配置规则
 */
public class SrPushJournalSettingFactory {
    public static SrPushJournalSetting getSetting(SettleRelationEnum relation) {
        switch (relation) {
            // Payment settlement against payables pairs the payable finance amount on the main
            // side with the payable payment amount on rows; APPAIDSETTLE uses the same pair.
            case APPAYSETTLE:
                return new SrPushJournalSetting(JournalAmountType.AP_FIN, JournalAmountType.AP_PAY);
            case APPAIDSETTLE:
                return new SrPushJournalSetting(JournalAmountType.AP_FIN, JournalAmountType.AP_PAY);
            case APLIQUIDATIONSETTLE:
                // Liquidation, transfer, bad debt loss and premium relations pass null for rows,
                // leaving only a main-side amount type.
                return new SrPushJournalSetting(JournalAmountType.AP_FIN, null);
            case APSELF:
                // Self settlements use the same amount type on both sides.
                return new SrPushJournalSetting(JournalAmountType.AP_FIN, JournalAmountType.AP_FIN);
            case PAYSELF:
                return new SrPushJournalSetting(JournalAmountType.AP_PAY, JournalAmountType.AP_PAY);
            case PAYTRANS:
                return new SrPushJournalSetting(JournalAmountType.AP_FIN, null);
            case RECSETTLE:
                return new SrPushJournalSetting(JournalAmountType.AR_FIN, JournalAmountType.AR_REC);
            case ARSELF:
                return new SrPushJournalSetting(JournalAmountType.AR_FIN, JournalAmountType.AR_FIN);
            case ARTRANSFER:
                return new SrPushJournalSetting(JournalAmountType.AR_FIN, null);
            case APARSETTLE:
                // Cross-ledger relations put payable on one side and receivable on the other, in
                // the order the relation name gives them.
                return new SrPushJournalSetting(JournalAmountType.AP_FIN, JournalAmountType.AR_FIN);
            case ARAPSETTLE:
                return new SrPushJournalSetting(JournalAmountType.AR_FIN, JournalAmountType.AP_FIN);
            case RECSELF:
                return new SrPushJournalSetting(JournalAmountType.AR_REC, JournalAmountType.AR_REC);
            case ARWRITEOFF:
                return new SrPushJournalSetting(JournalAmountType.AR_FIN, JournalAmountType.AR_FIN);
            case APWRITEOFF:
                return new SrPushJournalSetting(JournalAmountType.AP_FIN, JournalAmountType.AP_FIN);
            case BADDEBTLOSS:
                return new SrPushJournalSetting(JournalAmountType.AR_FIN, null);
            case BADDEBTRECOVERY:
                // The only case with null for the main side: bad debt recovery has just a row-side
                // receipt amount type.
                return new SrPushJournalSetting(null, JournalAmountType.AR_REC);
            case RECPAYSETTLE:
                return new SrPushJournalSetting(JournalAmountType.AR_REC, JournalAmountType.AP_PAY);
            case PAYRECSETTLE:
                return new SrPushJournalSetting(JournalAmountType.AP_PAY, JournalAmountType.AR_REC);
            case ARPAYSETTLE:
                return new SrPushJournalSetting(JournalAmountType.AR_FIN, JournalAmountType.AP_PAY);
            case APRECSETTLE:
                return new SrPushJournalSetting(JournalAmountType.AP_FIN, JournalAmountType.AR_REC);
            case RECCLEARINGSETTLE:
                return new SrPushJournalSetting(JournalAmountType.AR_REC, null);
            case PAYCLEARINGSETTLE:
                return new SrPushJournalSetting(JournalAmountType.AP_PAY, null);
            case PREMSETTLE:
                return new SrPushJournalSetting(JournalAmountType.AP_FIN, null);
            case ARLIQUIDATIONSETTLE:
                return new SrPushJournalSetting(JournalAmountType.AR_FIN, null);
            case ARPREMSETTLE:
                return new SrPushJournalSetting(JournalAmountType.AR_FIN, null);
            default:
                // Reached by any enum value not listed above; the message shows the relation's
                // stored value.
                throw new IllegalArgumentException("unknow settle relation "+relation.getValue());
        }
    }
}
