/*
 * Mutable value object for one entry of a source bill to be settled. It holds header data, the
 * entry's amounts and its links to upstream and order bills, along with precision, sorting data
 * and a free-form map of extension fields. Besides plain accessors it offers lookup of a field by
 * name through reflection, and a clone that copies field by field but treats the collections
 * specially. The two bill-number sets are created lazily by their getters, so callers can add to
 * them without a null check.
 */
package kd.fi.arapcommon.vo;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.ArrayUtils;

/**
 * <pre>
 *单据结算对象VO
 * 
 * 封装了要结算的源单的分录信息
 * </pre>
 */
public class BillSettleVO implements Cloneable {

	private static final Log logger = LogFactory.getLog(BillSettleVO.class);

	protected long id; // 源单id
	protected String billNo; // 源单编号
	protected long orgId; // 核算业务组织
	protected long currencyId; // 币别
	protected Date bizdate; // 业务日期
	protected String billType; // 单据类型
	/**
	 * Kept apart from entryPayableAmt, and both start null. The settled and unsettled amounts
	 * start at zero, so only those two can be added to on a new object without a
	 * NullPointerException.
	 */
	protected BigDecimal payableAmt;// 尚余结算金额
	protected String quotation = "0"; // 汇率类型
	protected BigDecimal exchangeRate = new BigDecimal(1); // 汇率
	protected String asstActType;// 往来单位类型
	protected long asstActId; // 往来单位
	protected String asstActName;// 往来单位名称
	protected long entryId; // 源单对应的分录id
	protected String entrySeq;
	protected long entryMaterialId; // 物料
	protected long entryExpenseItemId; // 费用项目
	protected BigDecimal entrySettledAmt = new BigDecimal(0); // 源单已结算金额
	protected BigDecimal entryUnSettleAmt = new BigDecimal(0); // 待结算金额
	protected BigDecimal entryPayableAmt; // 分录金额
	protected String entryCoreBillType; // 源单类型
	protected String entryCoreBillNum; // 源单单号
	protected String entryCoreBillseq; // 源单分录的行号
	protected String entryConBillNum; // 订单单号
	protected String entryConBillseq; // 订单分录的行号
	protected long purOrgId; // 采购组织
	protected long purchaserId;// 采购员
	protected long purDeptId;// 采购部门
	protected boolean present;// 是否赠品
	protected long corebillId; // 源单的源单id
	protected long corebillEntryId; // 源单的源单分录id
	private long entrySouBillId; // 分录源单id
	private long souBillId;
	private Date planDueDate;// 源单计划到期日期
	private String billEntity;// 源单元数据
	private String entryEntity;// 源单分录元数据
	/**
	 * 业务币精度
	 */
	private Integer precision = 2;
	/**
	 * 基准币精度
	 */
	private Integer basePrecision = 2;
	/**
	 * 源单关联单号
	 */
	private Set<String> coreBillNum;

	/**
	 * 订单单号
	 */
	private Set<String> conBillNum;

	/**
	 * 支付属性类型(应付使用)
	 */
	private String payPropertyType;

	/**
	 * 支付属性字段(应付使用)
	 */
	private long payPropertyField;

	/**
	 * 扩展字段集合
	 */
	private Map<String, Object> extFields = new HashMap<>(1);
	/**
	 * 排序日期来源
	 */
	private String sortDateSrc;
	/**
	 * 排序日期
	 */
	private Date sortDate;

	/**
	 * Starts as "0", and importSettleId starts as 0L. importSettleId is a boxed Long, so unlike
	 * the primitive ids it can also be set to null.
	 */
	private String settleVersion="0"; //应收应付升级单据版本

    private Long importSettleId =0L;  //单据类型是导入结算记录表时的结算记录id

	public String getSettleVersion() {
		return settleVersion;
	}

	public void setSettleVersion(String settleVersion) {
		this.settleVersion = settleVersion;
	}

	public String getSortDateSrc() {
		return sortDateSrc;
	}

	public void setSortDateSrc(String sortDateSrc) {
		this.sortDateSrc = sortDateSrc;
	}

	public Date getSortDate() {
		return sortDate;
	}

	public void setSortDate(Date sortDate) {
		this.sortDate = sortDate;
	}

	/**
	 * Returns the live map, not a copy, so entries put through it change this object. After
	 * setExtFields(null) this returns null and clone skips copying the map.
	 */
	public Map<String, Object> getExtFields() {
		return extFields;
	}

	public void setExtFields(Map<String, Object> extFields) {
		this.extFields = extFields;
	}

	public String getPayPropertyType() {
		return payPropertyType;
	}

	public void setPayPropertyType(String payPropertyType) {
		this.payPropertyType = payPropertyType;
	}

	public long getPayPropertyField() {
		return payPropertyField;
	}

	public void setPayPropertyField(long payPropertyField) {
		this.payPropertyField = payPropertyField;
	}

	/**
	 * Both precisions are boxed Integers defaulting to 2; unboxing them after setPrecision(null)
	 * or setBasePrecision(null) throws NullPointerException.
	 */
	public Integer getPrecision() {
		return precision;
	}

	public void setPrecision(Integer precision) {
		this.precision = precision;
	}

	public Integer getBasePrecision() {
		return basePrecision;
	}

	public void setBasePrecision(Integer basePrecision) {
		this.basePrecision = basePrecision;
	}

	/**
	 * 单据分录
	 */
	private int settleEntry = 1;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}

	public Date getBizdate() {
		return bizdate;
	}

	public void setBizdate(Date bizdate) {
		this.bizdate = bizdate;
	}

	public String getBillType() {
		return billType;
	}

	public void setBillType(String billType) {
		this.billType = billType;
	}

	public BigDecimal getPayableAmt() {
		return payableAmt;
	}

	public String getAsstActName() {
		return asstActName;
	}

	public void setAsstActName(String asstActName) {
		this.asstActName = asstActName;
	}

	public void setPayableAmt(BigDecimal payableAmt) {
		this.payableAmt = payableAmt;
	}

	public long getEntryId() {
		return entryId;
	}

	public void setEntryId(long entryId) {
		this.entryId = entryId;
	}

	public long getEntryMaterialId() {
		return entryMaterialId;
	}

	public void setEntryMaterialId(long entryMaterialId) {
		this.entryMaterialId = entryMaterialId;
	}

	public BigDecimal getEntrySettledAmt() {
		return entrySettledAmt;
	}

	public void setEntrySettledAmt(BigDecimal entrySettledAmt) {
		this.entrySettledAmt = entrySettledAmt;
	}

	public BigDecimal getEntryUnSettleAmt() {
		return entryUnSettleAmt;
	}

	public void setEntryUnSettleAmt(BigDecimal entryUnSettleAmt) {
		this.entryUnSettleAmt = entryUnSettleAmt;
	}

	public BigDecimal getEntryPayableAmt() {
		return entryPayableAmt;
	}

	public void setEntryPayableAmt(BigDecimal entryPayableAmt) {
		this.entryPayableAmt = entryPayableAmt;
	}

	public String getEntryCoreBillType() {
		return entryCoreBillType;
	}

	public void setEntryCoreBillType(String entryCoreBillType) {
		this.entryCoreBillType = entryCoreBillType;
	}

	public String getEntryCoreBillNum() {
		return entryCoreBillNum;
	}

	public void setEntryCoreBillNum(String entryCoreBillNum) {
		this.entryCoreBillNum = entryCoreBillNum;
	}

	public String getEntryCoreBillseq() {
		return entryCoreBillseq;
	}

	public void setEntryCoreBillseq(String entryCoreBillseq) {
		this.entryCoreBillseq = entryCoreBillseq;
	}

	public String getEntryConBillNum() {
		return entryConBillNum;
	}

	public void setEntryConBillNum(String entryConBillNum) {
		this.entryConBillNum = entryConBillNum;
	}

	public String getEntryConBillseq() {
		return entryConBillseq;
	}

	public void setEntryConBillseq(String entryConBillseq) {
		this.entryConBillseq = entryConBillseq;
	}

	public String getAsstActType() {
		return asstActType;
	}

	public void setAsstActType(String asstActType) {
		this.asstActType = asstActType;
	}

	public long getEntryExpenseItemId() {
		return entryExpenseItemId;
	}

	public void setEntryExpenseItemId(long entryExpenseItemId) {
		this.entryExpenseItemId = entryExpenseItemId;
	}

	public long getPurOrgId() {
		return purOrgId;
	}

	public void setPurOrgId(long purOrgId) {
		this.purOrgId = purOrgId;
	}

	public long getPurchaserId() {
		return purchaserId;
	}

	public void setPurchaserId(long purchaserId) {
		this.purchaserId = purchaserId;
	}

	public long getPurDeptId() {
		return purDeptId;
	}

	public void setPurDeptId(long purDeptId) {
		this.purDeptId = purDeptId;
	}

	public String getQuotation() {
		return quotation;
	}

	public void setQuotation(String quotation) {
		this.quotation = quotation;
	}

	public BigDecimal getExchangeRate() {
		return exchangeRate;
	}

	public void setExchangeRate(BigDecimal exchangeRate) {
		this.exchangeRate = exchangeRate;
	}

	public long getAsstActId() {
		return asstActId;
	}

	public void setAsstActId(long asstActId) {
		this.asstActId = asstActId;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public long getCorebillId() {
		return corebillId;
	}

	public void setCorebillId(long corebillId) {
		this.corebillId = corebillId;
	}

	public long getCorebillEntryId() {
		return corebillEntryId;
	}

	public void setCorebillEntryId(long corebillEntryId) {
		this.corebillEntryId = corebillEntryId;
	}

	public long getEntrySouBillId() {
		return entrySouBillId;
	}

	public void setEntrySouBillId(long entrySouBillId) {
		this.entrySouBillId = entrySouBillId;
	}

	public long getSouBillId() {
		return souBillId;
	}

	public void setSouBillId(long souBillId) {
		this.souBillId = souBillId;
	}

	/**
	 * Reads 1 when never set.
	 */
	public int getSettleEntry() {
		return settleEntry;
	}

	public void setSettleEntry(int settleEntry) {
		this.settleEntry = settleEntry;
	}

	public Date getPlanDueDate() {
		return planDueDate;
	}

	public void setPlanDueDate(Date planDueDate) {
		this.planDueDate = planDueDate;
	}

	public String getBillEntity() {
		return billEntity;
	}

	public void setBillEntity(String billEntity) {
		this.billEntity = billEntity;
	}

	public String getEntryEntity() {
		return entryEntity;
	}

	public void setEntryEntity(String entryEntity) {
		this.entryEntity = entryEntity;
	}

	/**
	 * Never returns null: the first call, or the first after setCoreBillNum(null), creates an
	 * empty HashSet and keeps it, so elements added to the returned set stay on this object.
	 */
	public Set<String> getCoreBillNum() {
		if (coreBillNum == null) {
			coreBillNum = new HashSet<String>();
		}
		return coreBillNum;
	}

	public void setCoreBillNum(Set<String> coreBillNum) {
		this.coreBillNum = coreBillNum;
	}

	/**
	 * Same lazy creation as getCoreBillNum, here for the order bill numbers.
	 */
	public Set<String> getConBillNum() {
		if (conBillNum == null) {
			conBillNum = new HashSet<String>();
		}
		return conBillNum;
	}

	public void setConBillNum(Set<String> conBillNum) {
		this.conBillNum = conBillNum;
	}
	
	public String getEntrySeq() {
		return entrySeq;
	}

	public void setEntrySeq(String entrySeq) {
		this.entrySeq = entrySeq;
	}

    public Long getImportSettleId() {
        return importSettleId;
    }

    public void setImportSettleId(Long importSettleId) {
        this.importSettleId = importSettleId;
    }

	@Override
	public String toString() {
		// Prints only these four fields; the other amounts and all links to other bills are left
		// out.
		return "BillSettleVO [id=" + id + ", billNo=" + billNo + ", entryId=" + entryId + ", entryUnSettleAmt="
				+ entryUnSettleAmt + "]";
	}

	/**
	 * 获取指定属性的值
	 * 
	 * @param name 属性名
	 */
	public Object get(String name) {
		// Stays null when no field has the given name, which cannot be told apart from a field
		// whose value is null.
		Object value = null;
		try {
			// 获取对象及其父类中声明的所有属性
			Field[] declaredFields = this.getClass().getDeclaredFields();
			Field[] superFields = this.getClass().getSuperclass().getDeclaredFields();
			declaredFields = ArrayUtils.addAll(declaredFields, superFields);
			for (Field field : declaredFields) {
				// First match wins, and the runtime class's fields come first, so a subclass field
				// with the same name as a BillSettleVO field is returned in its place.
				if (name.equals(field.getName())) {
					// Primitive fields come back boxed, so get("orgId") returns a Long and
					// get("present") returns a Boolean.
					value = field.get(this);
					break;
				}
			}
		} catch (Exception e) {
			// Any failure in the loop, including the NullPointerException from a null name, is
			// logged and rethrown as KDBizException that carries only the message.
			logger.error("context", e);
			throw new KDBizException(e.getMessage());
		}
		return value;
	}

	@Override
	public Object clone() {
		BillSettleVO vo = null;
		try {
			// super.clone makes a shallow copy, so the BigDecimal, Date and String fields refer to
			// the same objects as in the original.
			vo = (BillSettleVO) super.clone();
			// Both sets are handed over as the same objects, so a bill number added through either
			// copy shows in both. If a set is still null, each copy later creates its own.
			vo.setCoreBillNum(coreBillNum);
			vo.setConBillNum(conBillNum);
			// Only extFields gets a new map. Putting or removing keys on one copy leaves the other
			// alone, but the values themselves are shared. A null map stays null in the clone.
			if(extFields != null) {
				vo.setExtFields(new HashMap<>(extFields));
			}
		} catch (CloneNotSupportedException e) {
			logger.error("context", e);
			throw new KDBizException(e.getMessage());
		}
		return vo;
	}
}
