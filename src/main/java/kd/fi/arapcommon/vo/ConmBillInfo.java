/*
 * Serializable holder for one order bill taking part in settlement. It keeps the bill's id, the
 * detail-line and header amounts, the detail ids, the over-payment flag, and the currency,
 * supplier and organization. Only plain getters and setters are present, with no checks on their
 * input.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

/**
 * <pre>
 *订单单据信息vo
 * 
 * 封装了要结算的源单为采购合同/采购订单的信息
 * </pre>
 */
public class ConmBillInfo implements Serializable {

	/** 订单id */
	private Long conmBillId;
	/** 订单明细结算金额 */
	private BigDecimal conmBillAmt;
	/** 订单单头结算金额 */
	private BigDecimal conmBillSumAmt = BigDecimal.ZERO;
	/** 订单明细id */
	private Set<Long> orderBillIds = new HashSet<>(16);
	/** 是否允许超结算支付 */
	private boolean isAllowOverPay;
	/** 币别 */
	private Long currencyId;
	/** 供应商 */
	private Long supplierId;
	/** 业务组织 */
	private long orgId;
	
	public Long getConmBillId() {
		return conmBillId;
	}

	public void setConmBillId(Long conmBillId) {
		this.conmBillId = conmBillId;
	}

	/**
	 * conmBillAmt starts null while conmBillSumAmt starts at BigDecimal.ZERO, so only the header
	 * amount can be added to before it is set.
	 */
	public BigDecimal getConmBillAmt() {
		return conmBillAmt;
	}

	public void setConmBillAmt(BigDecimal conmBillAmt) {
		this.conmBillAmt = conmBillAmt;
	}

	/**
	 * Starts as an empty HashSet and is returned live, so ids added through the getter change this
	 * object. After setOrderBillIds(null), later calls return null.
	 */
	public Set<Long> getOrderBillIds() {
		return orderBillIds;
	}

	public void setOrderBillIds(Set<Long> orderBillIds) {
		this.orderBillIds = orderBillIds;
	}

	public boolean isAllowOverPay() {
		return isAllowOverPay;
	}

	public void setAllowOverPay(boolean allowOverPay) {
		isAllowOverPay = allowOverPay;
	}

	public BigDecimal getConmBillSumAmt() {
		return conmBillSumAmt;
	}

	public void setConmBillSumAmt(BigDecimal conmBillSumAmt) {
		this.conmBillSumAmt = conmBillSumAmt;
	}

	/**
	 * Currency and supplier are boxed and stay null until set, whereas orgId is a primitive that
	 * reads 0 when unset.
	 */
	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public Long getSupplierId() {
		return supplierId;
	}

	public void setSupplierId(Long supplierId) {
		this.supplierId = supplierId;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}
}
