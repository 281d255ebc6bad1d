/*
 * Holds the amount type to journal for the main bill and for the secondary bill of a settlement
 * record, fixed at construction. A null amount type means that side gets no journal, and the two
 * journal-type getters pass that null through.
 */
package kd.fi.arapcommon.journal.convert;

import kd.fi.arapcommon.journal.JournalAmountType;

/**
 * 结算记录生成日记账的设置：主单与辅单各记入哪种金额；为 null 的一方不生成日记账
 */
public class SrPushJournalSetting {

    private final JournalAmountType mainAmountType;

    private final JournalAmountType asstAmountType;

    public SrPushJournalSetting(JournalAmountType mainAmountType, JournalAmountType asstAmountType) {
        this.mainAmountType = mainAmountType;
        this.asstAmountType = asstAmountType;
    }

    /**
     * 主单金额类型
     */
    public JournalAmountType getMainAmountType() {
        return mainAmountType;
    }

    /**
     * 辅单金额类型
     */
    public JournalAmountType getAsstAmountType() {
        return asstAmountType;
    }

    /**
     * 主单日记账类型，不生成时为 null
     */
    public String getMainJournalType() {
        // The null check lets a side without an amount type give null rather than throwing.
        return mainAmountType == null ? null : mainAmountType.getJournalType();
    }

    /**
     * 辅单日记账类型，不生成时为 null
     */
    public String getAsstJournalType() {
        return asstAmountType == null ? null : asstAmountType.getJournalType();
    }
}
