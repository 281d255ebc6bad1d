/*
 * Carries the red-offset and in/out details of one invoice: whether it is offset, the offset and
 * remaining amounts, the reason, the serial number and the deduction flag. The fields are nullable
 * holders with no validation and no derived values.
 */
package kd.fi.arapcommon.business.piaozone.info;

import java.math.BigDecimal;

public class InvoiceData {
	/**
	 * Boxed Boolean, so getIsOffset returns null while the flag is unset, and unboxing it into a
	 * boolean would then throw.
	 */
	private Boolean isOffset;// 是否红冲
	private BigDecimal offsetAmount;// 价税合计，红冲单必须大于原蓝票

	private BigDecimal outAount;// 发票总金额减去发票冲红金额
	private String inOutReson;// 	进出项原因
	private String serialNo;
	private String deductionFlag;

	public Boolean getIsOffset() {
		return isOffset;
	}

	public void setIsOffset(Boolean isOffset) {
		this.isOffset = isOffset;
	}

	public BigDecimal getOffsetAmount() {
		return offsetAmount;
	}

	public void setOffsetAmount(BigDecimal offsetAmount) {
		this.offsetAmount = offsetAmount;
	}

	public String getInOutReson() {
		return inOutReson;
	}

	public void setInOutReson(String inOutReson) {
		this.inOutReson = inOutReson;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public BigDecimal getOutAount() {
		return outAount;
	}

	public void setOutAount(BigDecimal outAount) {
		this.outAount = outAount;
	}

	public String getDeductionFlag() {
		return deductionFlag;
	}

	public void setDeductionFlag(String deductionFlag) {
		this.deductionFlag = deductionFlag;
	}
}
