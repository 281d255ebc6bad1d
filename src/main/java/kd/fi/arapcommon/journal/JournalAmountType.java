/*
 * Maps each journal amount kind to the journal entity it is posted in and to the field names for
 * its original-currency and local-currency amounts. The payable and prepaid kinds share
 * ap_journal, and the receivable and received kinds share ar_journal.
 */
package kd.fi.arapcommon.journal;

/**
 * 日记账金额类型：所在日记账及其原币、本位币金额字段
 */
public enum JournalAmountType {

    /**
     * 应付（财务应付）
     */
    AP_FIN("ap_journal", ApJournalModel.PAYABLE_AMT, ApJournalModel.PAYABLE_LOCAL_AMT),

    /**
     * 付款（预付）
     */
    AP_PAY("ap_journal", ApJournalModel.PREPAID_AMT, ApJournalModel.PREPAID_LOCAL_AMT),

    /**
     * 应收（财务应收）
     */
    AR_FIN("ar_journal", ArJournalModel.RECEIVABLE_AMT, ArJournalModel.RECEIVABLE_LOCAL_AMT),

    /**
     * 收款（预收）
     */
    AR_REC("ar_journal", ArJournalModel.RECEIVED_AMT, ArJournalModel.RECEIVED_LOCAL_AMT);

    private final String journalType;

    private final String amtKey;

    private final String localAmtKey;

    /**
     * Values are fixed per constant and exposed only through getters, so the mapping cannot change
     * at run time.
     */
    JournalAmountType(String journalType, String amtKey, String localAmtKey) {
        this.journalType = journalType;
        this.amtKey = amtKey;
        this.localAmtKey = localAmtKey;
    }

    /**
     * 日记账实体标识
     */
    public String getJournalType() {
        return journalType;
    }

    /**
     * 原币金额字段
     */
    public String getAmtKey() {
        return amtKey;
    }

    /**
     * 本位币金额字段
     */
    public String getLocalAmtKey() {
        return localAmtKey;
    }
}
