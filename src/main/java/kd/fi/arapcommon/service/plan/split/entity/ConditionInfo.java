/*
 * Immutable pair of a rate in percent and a due date for one condition instalment.
 */
package kd.fi.arapcommon.service.plan.split.entity;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 收付款条件的一期：比例（%）与到期日
 */
public class ConditionInfo {

    /** 比例（%） */
    private final BigDecimal rate;

    /** 到期日 */
    private final Date dueDate;

    public ConditionInfo(BigDecimal rate, Date dueDate) {
        // A null rate becomes zero, so multiplying by getRate never meets null and such a
        // non-final row gets a zero share.
        this.rate = rate == null ? BigDecimal.ZERO : rate;
        this.dueDate = dueDate;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    @Override
    public String toString() {
        return "ConditionInfo{rate=" + rate + ", dueDate=" + dueDate + '}';
    }
}
