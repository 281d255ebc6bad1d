/*
 * Field keys for the amount columns of receivable bills, at both the bill head and the entry
 * level, with each original-currency key paired with its local-currency counterpart. The four
 * getters return arrays aligned by position: index 0 is the net amount, 1 the tax and 2 the
 * receivable amount. A caller can therefore walk getAllHeadAmt and getAllHeadLocalAmt (or the two
 * entry arrays) with one index to map each amount to its local field.
 */
package kd.fi.arapcommon.consts;

/**
 * 应收单（财务应收单、暂估应收单）-金额字段及其本位币字段
 */
public class FinARBillModel {
    // 头 金额合计
    // 不含税金额
    public static final String HEAD_AMOUNT = "amount";
    // 不含税金额（本位币）
    public static final String HEAD_LOCALAMT = "localamt";
    // 税额
    public static final String HEAD_TAX = "tax";
    // 税额（本位币）
    public static final String HEAD_TAXLOCAMT = "taxlocamt";
    // 应收金额
    public static final String HEAD_RECAMOUNT = "recamount";
    // 应收金额（本位币）
    public static final String HEAD_RECLOCALAMT = "reclocalamt";
    // 明细金额
    // 不含税金额
    public static final String ENTRY_AMOUNT = "e_amount";
    // 不含税金额（本位币）
    public static final String ENTRY_LOCALAMT = "e_localamt";
    // 税额
    public static final String ENTRY_TAX = "e_tax";
    // 税额（本位币）
    public static final String ENTRY_TAXLOCALAMT = "e_taxlocalamt";
    // 应收金额
    public static final String ENTRY_RECAMOUNT = "e_recamount";
    // 应收金额（本位币）
    public static final String ENTRY_RECLOCALAMT = "e_reclocalamt";

    /**
     * Private so the constant holder is never instantiated.
     */
    private FinARBillModel() {
    }

    /**
     * 表头的原币金额字段，与 {@link #getAllHeadLocalAmt()} 按位置对应
     */
    public static String[] getAllHeadAmt() {
        // A new array is built on each call, so a caller that changes it does not affect other
        // callers.
        return new String[] {HEAD_AMOUNT, HEAD_TAX, HEAD_RECAMOUNT};
    }

    /**
     * 表头的本位币金额字段，与 {@link #getAllHeadAmt()} 按位置对应
     */
    public static String[] getAllHeadLocalAmt() {
        return new String[] {HEAD_LOCALAMT, HEAD_TAXLOCAMT, HEAD_RECLOCALAMT};
    }

    /**
     * 明细的原币金额字段，与 {@link #getAllEntryLocalAmt()} 按位置对应
     */
    public static String[] getAllEntryAmt() {
        return new String[] {ENTRY_AMOUNT, ENTRY_TAX, ENTRY_RECAMOUNT};
    }

    /**
     * 明细的本位币金额字段，与 {@link #getAllEntryAmt()} 按位置对应
     */
    public static String[] getAllEntryLocalAmt() {
        return new String[] {ENTRY_LOCALAMT, ENTRY_TAXLOCALAMT, ENTRY_RECLOCALAMT};
    }
}
