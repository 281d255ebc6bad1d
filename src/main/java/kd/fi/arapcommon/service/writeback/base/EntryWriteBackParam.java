/*
 * Mutable holder of property-name keys that configures an entry write-backer before use.
 * AbstractEntryWriteBacker.init copies the price-tax total, unwritten, written and currency keys
 * from it. Those names are then used to read and set amounts on every entry row.
 */
package kd.fi.arapcommon.service.writeback.base;

public class EntryWriteBackParam {

    /** 回写单据分录 价税总额key */
    private String entryPriceTaxTotalKey;

    /** 回写单据分录 未回写金额 */
    private String entryUnWriteBackKey;

    /** 回写单据分录 已回写金额 */
    private String entryWriteBackKey;

    /** 回写主单 币别 */
    private String currencyKey;

    /** 回写单据分录 已锁定金额 */
    private String entryFixedKey;

    /** 回写单据分录 已核销金额 */
    private String entryFixLockedKey;

    public String getEntryPriceTaxTotalKey() {
        return entryPriceTaxTotalKey;
    }

    public void setEntryPriceTaxTotalKey(String entryPriceTaxTotalKey) {
        this.entryPriceTaxTotalKey = entryPriceTaxTotalKey;
    }

    public String getEntryUnWriteBackKey() {
        return entryUnWriteBackKey;
    }

    public void setEntryUnWriteBackKey(String entryUnWriteBackKey) {
        this.entryUnWriteBackKey = entryUnWriteBackKey;
    }

    public String getEntryWriteBackKey() {
        return entryWriteBackKey;
    }

    public void setEntryWriteBackKey(String entryWriteBackKey) {
        this.entryWriteBackKey = entryWriteBackKey;
    }

    public String getCurrencyKey() {
        return currencyKey;
    }

    public void setCurrencyKey(String currencyKey) {
        this.currencyKey = currencyKey;
    }

    /**
     * AbstractEntryWriteBacker.init copies neither this key nor entryFixLockedKey, so they reach
     * only code that reads the param directly.
     */
    public String getEntryFixedKey() {
        return entryFixedKey;
    }

    public void setEntryFixedKey(String entryFixedKey) {
        this.entryFixedKey = entryFixedKey;
    }

    public String getEntryFixLockedKey() {
        return entryFixLockedKey;
    }

    public void setEntryFixLockedKey(String entryFixLockedKey) {
        this.entryFixLockedKey = entryFixLockedKey;
    }
}
