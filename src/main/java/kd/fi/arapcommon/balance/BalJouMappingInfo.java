/*
 * Describes how one balance field is derived from the journal: as a grouping dimension copied from
 * a journal field, as the sum of a journal field, or as a formula over other balance fields. Only
 * formula fields carry formula text and they have no journal field.
 */
package kd.fi.arapcommon.balance;

/**
 * 余额字段与流水字段的映射：余额字段由哪个流水字段、以何种方式得出
 */
public class BalJouMappingInfo {

    /**
     * 计算类型
     */
    public enum CalculateType {
        /**
         * 维度：按流水字段分组，取其值
         */
        DIMENSION,
        /**
         * 合计：流水字段求和
         */
        SUM,
        /**
         * 公式：由其他余额字段计算，previous(x) 为上一期余额的 x
         */
        FORMULA
    }

    /**
     * 余额字段
     */
    private String balanceField;

    /**
     * 流水字段，公式字段为空
     */
    private String journalField;

    /**
     * Null until set; BalanceBuilder leaves out any balance field whose calculate type is null.
     */
    private CalculateType calculateType;

    /**
     * 计算公式，仅公式字段有
     */
    private String formula;

    public String getBalanceField() {
        return balanceField;
    }

    public void setBalanceField(String balanceField) {
        this.balanceField = balanceField;
    }

    public String getJournalField() {
        return journalField;
    }

    public void setJournalField(String journalField) {
        this.journalField = journalField;
    }

    public CalculateType getCalculateType() {
        return calculateType;
    }

    public void setCalculateType(CalculateType calculateType) {
        this.calculateType = calculateType;
    }

    public String getFormula() {
        return formula;
    }

    /**
     * Formula text may contain spaces; BalanceBuilder strips them before splitting on + and -.
     */
    public void setFormula(String formula) {
        this.formula = formula;
    }
}
