/*
 * Holds one settlement plan instalment as a mutable amount and due date.
 */
package kd.fi.arapcommon.service.plan;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 结算计划行：计划金额与到期日
 */
public class PlanRow {

	/**
	 * 计划金额
	 */
	private BigDecimal planAmt = BigDecimal.ZERO;

	/**
	 * 到期日
	 */
	private Date dueDate;

	public BigDecimal getPlanAmt() {
		return planAmt;
	}

	/**
	 * Stores whatever is passed, so null overwrites the zero default and getPlanAmt then returns
	 * it.
	 */
	public void setPlanAmt(BigDecimal planAmt) {
		this.planAmt = planAmt;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	@Override
	public String toString() {
		return "PlanRow{planAmt=" + planAmt + ", dueDate=" + dueDate + '}';
	}
}
