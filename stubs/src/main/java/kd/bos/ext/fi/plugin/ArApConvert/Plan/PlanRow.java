/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One row of a settlement plan: the due date, the amount and the share (percent) of the bill.
 */
public class PlanRow {

    private Date dueDate;
    private BigDecimal planAmt = BigDecimal.ZERO;
    private BigDecimal rate = BigDecimal.ZERO;

    public PlanRow() {
    }

    public PlanRow(Date dueDate, BigDecimal planAmt, BigDecimal rate) {
        this.dueDate = dueDate;
        this.planAmt = planAmt;
        this.rate = rate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt;
    }

    /** The share of the bill in percent. */
    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }
}
