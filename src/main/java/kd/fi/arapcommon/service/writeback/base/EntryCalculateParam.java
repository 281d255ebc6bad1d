/*
 * Holds the two property keys that ProportionCalculator.init copies: the entry price-tax total
 * field and the bill's currency field, whose amtprecision sets the rounding scale.
 */
package kd.fi.arapcommon.service.writeback.base;

public class EntryCalculateParam {

    /** 回写单据分录 价税总额key */
    private String entryPriceTaxTotalKey;

    /** 回写主单 币别 */
    private String currencyKey;

    public String getEntryPriceTaxTotalKey() {
        return entryPriceTaxTotalKey;
    }

    public void setEntryPriceTaxTotalKey(String entryPriceTaxTotalKey) {
        this.entryPriceTaxTotalKey = entryPriceTaxTotalKey;
    }

    public String getCurrencyKey() {
        return currencyKey;
    }

    public void setCurrencyKey(String currencyKey) {
        this.currencyKey = currencyKey;
    }
}
