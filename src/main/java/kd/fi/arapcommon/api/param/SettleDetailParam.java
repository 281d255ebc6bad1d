/*
 * Describes one settlement line: the bill and optionally the entry to settle, the amount, a flag
 * for accumulated-rate settlement, and two optional maps of extra field values, one stored on the
 * bill and one used for matching. The maps are created lazily by the single-key setters, so their
 * getters return null until a value is put in or a whole map is set.
 */
package kd.fi.arapcommon.api.param;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 核销明细参数
 */
public class SettleDetailParam implements Serializable {
    /**
     * 核销单据ID
     */
    private long billId;
    /**
     * 核销分录ID
     */
    private long billEntryId;
    /**
     * 核销金额
     */
    private BigDecimal settleAmt = BigDecimal.ZERO;
    /**
     * 单据待存储字段值Map
     */
    private Map<String, Object> billFieldValueMap;
    /**
     * 匹配字段值Map
     */
    private Map<String, Object> matchFieldValueMap;
    /**
     * 待核销单据是否累计汇率核销
     */
    private boolean isAccuRateSettle;

    public SettleDetailParam() {

    }

    /**
     * Leaves billEntryId at 0 and isAccuRateSettle false.
     */
    public SettleDetailParam(long billId, BigDecimal settleAmt) {
        this.billId = billId;
        // The argument replaces the ZERO default, so passing null leaves settleAmt null.
        this.settleAmt = settleAmt;
    }

    public SettleDetailParam(long billId, long billEntryId, BigDecimal settleAmt) {
        this.billId = billId;
        this.billEntryId = billEntryId;
        this.settleAmt = settleAmt;
    }

    public SettleDetailParam(long billId, long billEntryId, BigDecimal settleAmt, boolean isAccuRateSettle) {
        this.billId = billId;
        this.billEntryId = billEntryId;
        this.settleAmt = settleAmt;
        this.isAccuRateSettle = isAccuRateSettle;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public long getBillEntryId() {
        return billEntryId;
    }

    public void setBillEntryId(long billEntryId) {
        this.billEntryId = billEntryId;
    }

    public BigDecimal getSettleAmt() {
        return settleAmt;
    }

    public void setSettleAmt(BigDecimal settleAmt) {
        this.settleAmt = settleAmt;
    }

    public Map<String, Object> getBillFieldValueMap() {
        return billFieldValueMap;
    }

    public void setBillFieldValueMap(Map<String, Object> billFieldValueMap) {
        this.billFieldValueMap = billFieldValueMap;
    }

    public void setBillFieldValue(String key, Object value) {
        // Creates the map on first use with an initial capacity of two; a repeated key overwrites
        // the earlier value, as HashMap.put does.
        if (this.billFieldValueMap == null) {
            this.billFieldValueMap = new HashMap<>(2);
        }
        this.billFieldValueMap.put(key, value);
    }

    public Map<String, Object> getMatchFieldValueMap() {
        return matchFieldValueMap;
    }

    public void setMatchFieldValueMap(Map<String, Object> matchFieldValueMap) {
        this.matchFieldValueMap = matchFieldValueMap;
    }

    public void setMatchFieldValue(String key, Object value) {
        // Same lazy creation as setBillFieldValue, applied to the matching map.
        if (this.matchFieldValueMap == null) {
            this.matchFieldValueMap = new HashMap<>(2);
        }
        this.matchFieldValueMap.put(key, value);
    }

    public boolean isAccuRateSettle() {
        return isAccuRateSettle;
    }

    public void setAccuRateSettle(boolean accuRateSettle) {
        isAccuRateSettle = accuRateSettle;
    }

    @Override
    public String toString() {
        return "SettleDetailParam{" +
                "billId=" + billId +
                ", billEntryId=" + billEntryId +
                ", settleAmt=" + settleAmt +
                ", billFieldValueMap=" + billFieldValueMap +
                ", matchFieldValueMap=" + matchFieldValueMap +
                '}';
    }
}
