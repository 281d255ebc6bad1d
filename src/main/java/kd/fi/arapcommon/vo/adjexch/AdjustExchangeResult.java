/*
 * Holds the outcome of one exchange adjustment for one organisation: a success flag that starts
 * true, an error message, the period id and the total gain and loss, which starts at zero rather
 * than null.
 */
package kd.fi.arapcommon.vo.adjexch;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 一个组织一次调汇的结果
 */
public class AdjustExchangeResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 是否成功
     */
    private boolean success = true;

    /**
     * 失败原因
     */
    private String errorMsg;

    /**
     * 调汇期间
     */
    private Long periodId;

    /**
     * 本次汇兑损益合计
     */
    private BigDecimal totalgainloss = BigDecimal.ZERO;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public BigDecimal getTotalgainloss() {
        return totalgainloss;
    }

    /**
     * Stores whatever it is given, null included, replacing the zero default; nothing here adds to
     * the value.
     */
    public void setTotalgainloss(BigDecimal totalgainloss) {
        this.totalgainloss = totalgainloss;
    }
}
