/*
 * Holds the settings for one comparison plus a running total. The constructor fixes the source
 * key, target keys, strategy, message and correct flag, and none of these has a setter. entrySum
 * starts at zero and is the only value that changes afterwards.
 */
package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;

/**
 * 金额校验（及修正）参数：源字段与目标字段（可多个，取合计）按校验策略比较；
 * 汇总校验时 entrySum 累计单据体第一个目标字段的金额。
 */
public class ValidateAndCorrectParam {

    /** 源字段标识 */
    private String srcKey;
    /** 目标字段标识 */
    private String[] tarKeys;
    /** 校验策略 */
    private ValidateStrategy validateStrategy;
    /** 校验不通过时的提示信息 */
    private String validateInfo;
    /** 校验不通过时是否以目标金额修正源字段，而不报错（仅表头、汇总校验） */
    private boolean correctFlag;
    /** 单据体汇总金额 */
    private BigDecimal entrySum = BigDecimal.ZERO;

    public ValidateAndCorrectParam(String srcKey, String[] tarKeys, ValidateStrategy validateStrategy,
        String validateInfo) {
        // This shorter form leaves correctFlag false.
        this(srcKey, tarKeys, validateStrategy, validateInfo, false);
    }

    public ValidateAndCorrectParam(String srcKey, String[] tarKeys, ValidateStrategy validateStrategy,
        String validateInfo, boolean correctFlag) {
        this.srcKey = srcKey;
        this.tarKeys = tarKeys;
        this.validateStrategy = validateStrategy;
        this.validateInfo = validateInfo;
        this.correctFlag = correctFlag;
    }

    public String getSrcKey() {
        return srcKey;
    }

    /**
     * The array is returned as held, so changes made to it are seen by this object.
     */
    public String[] getTarKeys() {
        return tarKeys;
    }

    public ValidateStrategy getValidateStrategy() {
        return validateStrategy;
    }

    public String getValidateInfo() {
        return validateInfo;
    }

    public boolean isCorrectFlag() {
        return correctFlag;
    }

    public BigDecimal getEntrySum() {
        return entrySum;
    }

    /**
     * Replaces the total rather than adding to it. To accumulate, read it, add the row amount and
     * set the result back.
     */
    public void setEntrySum(BigDecimal entrySum) {
        this.entrySum = entrySum;
    }
}
