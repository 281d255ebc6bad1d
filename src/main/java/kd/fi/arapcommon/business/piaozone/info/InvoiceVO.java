/*
 * Holds one invoice as parsed from the invoice cloud by JsonParseUtils: header data, seller and
 * buyer, amounts, check and authentication status, transport-ticket fees, line items and a map of
 * extra fields. Nearly every member is a field with a plain getter and setter. The only shared
 * logic links canBeDeduction and deductionFlag. Both getters return deductionFlag when it is
 * non-empty and fall back to canBeDeduction otherwise, so the two always read as one value.
 * Because the class is Serializable, Java serialization fails if any field holds an object that is
 * not serializable.
 */
package kd.fi.arapcommon.business.piaozone.info;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;

public class InvoiceVO implements Serializable{
	/**
	 * This fixed serialization version must stay the same for previously serialized instances to
	 * deserialize. Changing it makes ObjectInputStream reject them.
	 */
	private static final long serialVersionUID = -106590976924906549L;
	/**
	 * The type code is numeric but stored as a String, so comparisons must be string comparisons,
	 * for example equals("4"), not number comparisons.
	 */
	private String invoiceType; // 发票类型(数字)
	private String serialNo; // 识别流水号
	private String invoiceCode; // 发票代码
	private String invoiceNo; // 发票号码
	/**
	 * When the object is parsed through JsonParseUtils, Date fields such as this one go through
	 * the registered DateFormatDeserializer rather than fastjson's default date handling.
	 */
	private Date invoiceDate; // 开票日期
	private String checkCode; // 校验码
	/**
	 * Boxed Long, so it can be null when the source sends no currency. Unboxing it to long without
	 * a check would throw.
	 */
	private Long currencyId;// 币别
	private Date dueDate; // 到期日期


	private String salerName; // 销方名称
	private String salerTaxNo; // 销方税号
	private String salerAddressPhone;
	private String salerAccount;

	private String buyerName; // 购买方名称
	private String buyerTaxNo; // 购买方税号
	private String buyerAddressPhone;
	private String buyerAccount;

	/**
	 * Both this field and invoiceMoney hold an amount excluding tax. No code here keeps them in
	 * step, so each can be set on its own and they may differ.
	 */
	private BigDecimal invoiceAmount; // 不含税金额
	private BigDecimal invoiceMoney; // 不含税金额(冗余专票清单)

	private BigDecimal taxAmount; // 税额
	private BigDecimal totalTaxAmount; // 价税合计(数字)
	private BigDecimal totalAmount; // 发票金额
	private String remark;

	private String drawer; // 销方--开票人
	private String reviewer; // 复核人
	private String payee; // 收款人
	private String invoiceStatus; // 发票状态

	private String expenseStatus; // 费控状态
	private String checkStatus; // 查验状态
	private String downloadUrl; // 附件下载地址
	private String snapshotUrl; // 公网快照地址

	private Date invalidDate;

	private String type;

	private String originalInvoiceCode; // 原发票代码
	private String originalInvoiceNo; // 原发票号码

	/**
	 * Boxed Integer, so a missing flag reads as null, not 0.
	 */
	private Integer authenticateFlag; // 认证标志

	/**
	 * Stored as text, unlike invoiceDate and dueDate, so the Date deserializer never touches it
	 * and no format is enforced.
	 */
	private String authenticateTime; // 认证发票的认证时间
	private String proxyMark; // 快递先收后付识别凭证

	private String originalGraphUrl;// 原始图片地址

	// 发票金额总计
	private BigDecimal amount;
	// 发票校验是否通过 true通过 false不通过
	private String validateMessage;

	/**
	 * Boxed, so null is possible in addition to the listed states. Check for null before unboxing
	 * or switching on it.
	 */
	private Integer checkFlag;// 查验状态位[0未查验/1已查验/2已降级/3不验证]
	/**
	 * 查验时间
	 */
	private String checkTime;

	/**
	 * 总计金额大写
	 */
	private String totalAmountCn;

	/**
	 * 乘机人
	 */
	private String passengerName;

	/**
	 * 机建票价
	 */
	private BigDecimal airportConstructionFee; // 机建票价
	/**
	 * 燃油附加费
	 */
	private BigDecimal fuelSurcharge; // 燃油附加费

	/**
	 * 其他信息
	 */
	private BigDecimal otherTotalTaxAmount;

	/**
	 * 保险费
	 */
	private BigDecimal insurancePremium; // 保险费

	/**
	 * 填开单位
	 */
	private String fillingUnit;
	
	/**
	 * 行程单信息
	 */

	private String trip;//行程
	
	/**
	 * 完税凭证
	 */
	private String taxPaidProofNo;

	/**
	 * BigDecimal equals also compares scale, so 0.13 and 0.130 are not equal. Use compareTo to
	 * check for a given rate.
	 */
	private BigDecimal taxRate;

	/**
	 * Starts as null, not an empty list, and the getter returns this same reference. Callers must
	 * null-check it, and any change they make alters this invoice's items.
	 */
	private List<InvoiceItemVO> items = null;

	/**
	 * Fallback for both getCanBeDeduction and getDeductionFlag, read only while deductionFlag is
	 * empty.
	 */
	private String canBeDeduction;

	/**
	 * Whenever ObjectUtils.isEmpty sees content here, this takes precedence over canBeDeduction in
	 * both getters.
	 */
	private String deductionFlag;

	/**
	 * The entry amount is text, unlike the other amounts, so turning it into BigDecimal is up to
	 * the reader and may fail on non-numeric content.
	 */
	private String entryAmount; // 入账金额

	private String outputReason; // 不可抵扣原因

	private String expendStatus;// 费控状态

	/**
	 * Holds whatever map is passed to setExtFields, without a copy, so edits to that map show up
	 * here. It is null until set.
	 */
	private Map<String, Object> extFields; //拓展字段用于发票云处理动态字典

	public Map<String, Object> getExtFields() {
		return extFields;
	}

	public void setExtFields(Map<String, Object> extFields) {
		this.extFields = extFields;
	}

	private String xbrlUrl;


	public String getExpendStatus() {
		return expendStatus;
	}

	public void setExpendStatus(String expendStatus) {
		this.expendStatus = expendStatus;
	}


	public BigDecimal getTotalTaxAmount() {
		return totalTaxAmount;
	}

	public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
		this.totalTaxAmount = totalTaxAmount;
	}

	public BigDecimal getInvoiceAmount() {
		return invoiceAmount;
	}

	public void setInvoiceAmount(BigDecimal invoiceAmount) {
		this.invoiceAmount = invoiceAmount;
	}

	public BigDecimal getInvoiceMoney() {
		return invoiceMoney;
	}

	public void setInvoiceMoney(BigDecimal invoiceMoney) {
		this.invoiceMoney = invoiceMoney;
	}

	public Date getInvalidDate() {
		return invalidDate;
	}

	public void setInvalidDate(Date invalidDate) {
		this.invalidDate = invalidDate;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getOriginalInvoiceCode() {
		return originalInvoiceCode;
	}

	public void setOriginalInvoiceCode(String originalInvoiceCode) {
		this.originalInvoiceCode = originalInvoiceCode;
	}

	public String getOriginalInvoiceNo() {
		return originalInvoiceNo;
	}

	public void setOriginalInvoiceNo(String originalInvoiceNo) {
		this.originalInvoiceNo = originalInvoiceNo;
	}

	public BigDecimal getAirportConstructionFee() {
		return airportConstructionFee;
	}

	public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
		this.airportConstructionFee = airportConstructionFee;
	}

	public String getSalerName() {
		return salerName;
	}

	public void setSalerName(String salerName) {
		this.salerName = salerName;
	}

	public String getProxyMark() {
		return proxyMark;
	}

	public void setProxyMark(String proxyMark) {
		this.proxyMark = proxyMark;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Integer getAuthenticateFlag() {
		return authenticateFlag;
	}

	public void setAuthenticateFlag(Integer authenticateFlag) {
		this.authenticateFlag = authenticateFlag;
	}

	public String getPayee() {
		return payee;
	}

	public void setPayee(String payee) {
		this.payee = payee;
	}

	public String getCheckStatus() {
		return checkStatus;
	}

	public void setCheckStatus(String checkStatus) {
		this.checkStatus = checkStatus;
	}

	public String getSalerTaxNo() {
		return salerTaxNo;
	}

	public void setSalerTaxNo(String salerTaxNo) {
		this.salerTaxNo = salerTaxNo;
	}

	public String getInvoiceType() {
		return invoiceType;
	}

	public void setInvoiceType(String invoiceType) {
		this.invoiceType = invoiceType;
	}

	public String getInvoiceNo() {
		return invoiceNo;
	}

	public void setInvoiceNo(String invoiceNo) {
		this.invoiceNo = invoiceNo;
	}

	public String getBuyerAddressPhone() {
		return buyerAddressPhone;
	}

	public void setBuyerAddressPhone(String buyerAddressPhone) {
		this.buyerAddressPhone = buyerAddressPhone;
	}

	public String getSalerAccount() {
		return salerAccount;
	}

	public void setSalerAccount(String salerAccount) {
		this.salerAccount = salerAccount;
	}

	public String getOriginalGraphUrl() {
		return originalGraphUrl;
	}

	public void setOriginalGraphUrl(String originalGraphUrl) {
		this.originalGraphUrl = originalGraphUrl;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public String getBuyerTaxNo() {
		return buyerTaxNo;
	}

	public void setBuyerTaxNo(String buyerTaxNo) {
		this.buyerTaxNo = buyerTaxNo;
	}

	public String getValidateMessage() {
		return validateMessage;
	}

	public void setValidateMessage(String validateMessage) {
		this.validateMessage = validateMessage;
	}


	public String getDrawer() {
		return drawer;
	}

	public void setDrawer(String drawer) {
		this.drawer = drawer;
	}

	public String getReviewer() {
		return reviewer;
	}

	public void setReviewer(String reviewer) {
		this.reviewer = reviewer;
	}

	/**
	 * Returns the stored Date object itself, so a caller that changes it through setTime also
	 * changes this invoice.
	 */
	public Date getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public String getBuyerName() {
		return buyerName;
	}

	public void setBuyerName(String buyerName) {
		this.buyerName = buyerName;
	}

	public String getInvoiceCode() {
		return invoiceCode;
	}

	public void setInvoiceCode(String invoiceCode) {
		this.invoiceCode = invoiceCode;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public String getCheckCode() {
		return checkCode;
	}

	public void setCheckCode(String checkCode) {
		this.checkCode = checkCode;
	}

	public Integer getCheckFlag() {
		return checkFlag;
	}

	public void setCheckFlag(Integer checkFlag) {
		this.checkFlag = checkFlag;
	}

	public BigDecimal getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(BigDecimal totalAmount) {
		this.totalAmount = totalAmount;
	}

	public String getSalerAddressPhone() {
		return salerAddressPhone;
	}

	public void setSalerAddressPhone(String salerAddressPhone) {
		this.salerAddressPhone = salerAddressPhone;
	}

	public String getCheckTime() {
		return checkTime;
	}

	public void setCheckTime(String checkTime) {
		this.checkTime = checkTime;
	}

	public String getBuyerAccount() {
		return buyerAccount;
	}

	public void setBuyerAccount(String buyerAccount) {
		this.buyerAccount = buyerAccount;
	}

	public String getAuthenticateTime() {
		return authenticateTime;
	}

	public void setAuthenticateTime(String authenticateTime) {
		this.authenticateTime = authenticateTime;
	}

	public String getSnapshotUrl() {
		return snapshotUrl;
	}

	public void setSnapshotUrl(String snapshotUrl) {
		this.snapshotUrl = snapshotUrl;
	}

	public BigDecimal getTaxAmount() {
		return taxAmount;
	}

	public void setTaxAmount(BigDecimal taxAmount) {
		this.taxAmount = taxAmount;
	}

	public String getTotalAmountCn() {
		return totalAmountCn;
	}

	public void setTotalAmountCn(String totalAmountCn) {
		this.totalAmountCn = totalAmountCn;
	}

	public String getInvoiceStatus() {
		return invoiceStatus;
	}

	public void setInvoiceStatus(String invoiceStatus) {
		this.invoiceStatus = invoiceStatus;
	}

	public String getExpenseStatus() {
		return expenseStatus;
	}

	public void setExpenseStatus(String expenseStatus) {
		this.expenseStatus = expenseStatus;
	}

	public String getPassengerName() {
		return passengerName;
	}

	public void setPassengerName(String passengerName) {
		this.passengerName = passengerName;
	}

	public List<InvoiceItemVO> getItems() {
		return items;
	}

	public void setItems(List<InvoiceItemVO> items) {
		this.items = items;
	}

	public BigDecimal getFuelSurcharge() {
		return fuelSurcharge;
	}

	public void setFuelSurcharge(BigDecimal fuelSurcharge) {
		this.fuelSurcharge = fuelSurcharge;
	}

	public BigDecimal getOtherTotalTaxAmount() {
		return otherTotalTaxAmount;
	}

	public void setOtherTotalTaxAmount(BigDecimal otherTotalTaxAmount) {
		this.otherTotalTaxAmount = otherTotalTaxAmount;
	}

	public BigDecimal getInsurancePremium() {
		return insurancePremium;
	}

	public void setInsurancePremium(BigDecimal insurancePremium) {
		this.insurancePremium = insurancePremium;
	}

	public String getFillingUnit() {
		return fillingUnit;
	}

	public void setFillingUnit(String fillingUnit) {
		this.fillingUnit = fillingUnit;
	}

	public String getTrip() {
		return trip;
	}

	public void setTrip(String trip) {
		this.trip = trip;
	}

	public String getTaxPaidProofNo() {
		return taxPaidProofNo;
	}

	public void setTaxPaidProofNo(String taxPaidProofNo) {
		this.taxPaidProofNo = taxPaidProofNo;
	}

	public BigDecimal getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(BigDecimal taxRate) {
		this.taxRate = taxRate;
	}

	/**
	 * Returns deductionFlag when it is non-empty, otherwise canBeDeduction. For example, with
	 * canBeDeduction "1" and deductionFlag null, this returns "1". After setDeductionFlag("0"),
	 * both this getter and getDeductionFlag return "0".
	 */
	public String getCanBeDeduction() {
		return ObjectUtils.isEmpty(this.deductionFlag) ? this.canBeDeduction : this.deductionFlag;
	}

	/**
	 * While deductionFlag is non-empty, the value set here is not visible through either getter.
	 */
	public void setCanBeDeduction(String canBeDeduction) {
		this.canBeDeduction = canBeDeduction;
	}

	public String getEntryAmount() {
		return entryAmount;
	}

	public void setEntryAmount(String entryAmount) {
		this.entryAmount = entryAmount;
	}

	public String getOutputReason() {
		return outputReason;
	}

	public void setOutputReason(String outputReason) {
		this.outputReason = outputReason;
	}

	public String getXbrlUrl() {
		return xbrlUrl;
	}

	public void setXbrlUrl(String xbrlUrl) {
		this.xbrlUrl = xbrlUrl;
	}

	/**
	 * Uses the same merge as getCanBeDeduction, so no getter exposes the raw deductionFlag. A
	 * getter-based serializer such as fastjson writes the merged value under both property names.
	 */
	public String getDeductionFlag() {
		return ObjectUtils.isEmpty(this.deductionFlag) ? this.canBeDeduction : this.deductionFlag;
	}

	/**
	 * Setting null or an empty value hands both getters back to canBeDeduction.
	 */
	public void setDeductionFlag(String deductionFlag) {
		this.deductionFlag = deductionFlag;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}
}
