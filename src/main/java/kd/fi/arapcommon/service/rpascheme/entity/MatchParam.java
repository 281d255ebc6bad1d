/*
 * Carries the separator used to split a field value when the match mode is contain or contained.
 * The no-arg constructor leaves the separator null.
 */
package kd.fi.arapcommon.service.rpascheme.entity;

/**
 * 匹配要素的匹配参数：拆分符（匹配关系为包含、被包含时使用）
 */
public class MatchParam {

    /** 拆分符 */
    private String spiltSign;

    public MatchParam() {
    }

    public MatchParam(String spiltSign) {
        this.spiltSign = spiltSign;
    }

    public String getSpiltSign() {
        return spiltSign;
    }

    public void setSpiltSign(String spiltSign) {
        this.spiltSign = spiltSign;
    }

    @Override
    public String toString() {
        return "MatchParam{spiltSign=" + spiltSign + '}';
    }
}
