/*
 * Request body sent to the invoice cloud to save accounting vouchers against expense records.
 * fastjson serializes it, and the annotations decide which fields appear and how dates are
 * formatted. It holds a single expenseId with vouchArray, plus batch lists of expense ids and
 * serial numbers with one voucherInfo; the same nested VoucherInfo type fills both. invoiceOrgId
 * and entityName are kept out of the serialized JSON, so they are only read inside the program
 * through their getters.
 */
package kd.fi.arapcommon.business.piaozone.info;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;
import java.util.List;

/**
 * 发票云保存凭证入参实体
 */

public class SaveVoucherRequestParam {
	private String expenseId;
	/**
	 * Defaults to "4" when the object is constructed, so the request carries that value unless
	 * setResource replaces it. VoucherInfo has its own resource field with the same default.
	 */
	private String resource = "4";
	private List<VoucherInfo> vouchArray;

	/**
	 * serialize = false keeps this field out of the request JSON while its getter still serves
	 * local code.
	 */
	@JSONField(serialize = false)
	private Long invoiceOrgId;

	@JSONField(serialize = false)
	private String entityName;
	

	/**
	 * 批量凭证回写服务会使用以下字段（发票云1.0、2.0之间区分的关键字段，任一不为空，即判断为发票云2.0回写服务）
	 */
	private List<String> expenseIdArray;
	private List<String> serialNoArray;
	private VoucherInfo voucherInfo;

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public Long getInvoiceOrgId() {
		return invoiceOrgId;
	}

	public void setInvoiceOrgId(Long invoiceOrgId) {
		this.invoiceOrgId = invoiceOrgId;
	}

	public String getExpenseId() {
		return expenseId;
	}

	public void setExpenseId(String expenseId) {
		this.expenseId = expenseId;
	}

	public List<VoucherInfo> getVouchArray() {
		return vouchArray;
	}

	public void setVouchArray(List<VoucherInfo> vouchArray) {
		this.vouchArray = vouchArray;
	}

	/**
	 * As a static nested class, it can be created without an enclosing SaveVoucherRequestParam.
	 */
	public static class VoucherInfo {
		private String vouchId;// 凭证号
		private String vouchNo;// 凭证编号
		/**
		 * Written using only year, month and day, so any time of day on this Date is dropped from
		 * the request. accountTime keeps hours, minutes and seconds.
		 */
		@JSONField(format = "yyyy-MM-dd")
		private Date accountDate;// 凭证日期
		@JSONField(format = "yyyy-MM-dd HH:mm:ss")
		private Date accountTime;// 凭证时间

		public String getVouchId() {
			return vouchId;
		}

		public void setVouchId(String vouchId) {
			this.vouchId = vouchId;
		}

		public String getVouchNo() {
			return vouchNo;
		}

		public void setVouchNo(String vouchNo) {
			this.vouchNo = vouchNo;
		}

		public Date getAccountDate() {
			return accountDate;
		}

		public void setAccountDate(Date accountDate) {
			this.accountDate = accountDate;
		}

		public Date getAccountTime() {
			return accountTime;
		}

		public void setAccountTime(Date accountTime) {
			this.accountTime = accountTime;
		}

		private String resource = "4";

		private String period;// 期间

		/**
		 * Also written as date-only text, so any time part of the Date is lost when the request is
		 * serialized.
		 */
		@JSONField(format = "yyyy-MM-dd")
		private Date businessDate;

		public String getResource() {
			return resource;
		}

		public void setResource(String resource) {
			this.resource = resource;
		}

		public String getPeriod() {
			return period;
		}

		public void setPeriod(String period) {
			this.period = period;
		}

		public Date getBusinessDate() {
			return businessDate;
		}

		public void setBusinessDate(Date businessDate) {
			this.businessDate = businessDate;
		}

	}

	public List<String> getExpenseIdArray() {
		return expenseIdArray;
	}

	public void setExpenseIdArray(List<String> expenseIdArray) {
		this.expenseIdArray = expenseIdArray;
	}

	public List<String> getSerialNoArray() {
		return serialNoArray;
	}

	public void setSerialNoArray(List<String> serialNoArray) {
		this.serialNoArray = serialNoArray;
	}

	public VoucherInfo getVoucherInfo() {
		return voucherInfo;
	}

	public void setVoucherInfo(VoucherInfo voucherInfo) {
		this.voucherInfo = voucherInfo;
	}

}
