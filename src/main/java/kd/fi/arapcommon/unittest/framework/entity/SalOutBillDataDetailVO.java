/*
 * Holds the values for one bill detail row. It is shaped like RecCfmBillDataDetailVO, but it adds
 * a warehouse id and drops the early-invoice flag. Each setter returns this, so rows are built by
 * chaining calls from New(). Unset source fields default to 0L ids and empty strings, including an
 * empty source bill type. Quantity and price stay null until set.
 */
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

public class SalOutBillDataDetailVO {

	// 序号
	private int seq;
	// 数量（主数量）
	private BigDecimal quantity;
	// 单价
	private BigDecimal price;
	// 来源单据类型
	private String corebilltype = "";
	// 来源单据编号
	private String corebillno = "";
	// 来源单据id
	private Long corebillid = 0L;
	// 源单分录行号
	private Long corebillentryseq = 0L;
	// 源单分录id
	private Long corebillentryid = 0L;
	// 分组编号
	private String groupnumber = "";
	// 分组序号
	private String groupseq = "";
	// 仓库id
	private long warehouseId;
	// 赠品标记
	private boolean present = false;

	/**
	 * Returns a new instance with all defaults applied, so a chained build such as
	 * New().setSeq(1).setPrice(price) can start here.
	 */
	public static SalOutBillDataDetailVO New() {
		return new SalOutBillDataDetailVO();
	}

	public int getSeq() {
		return seq;
	}

	public SalOutBillDataDetailVO setSeq(int seq) {
		this.seq = seq;
		return this;
	}

	/**
	 * Null until setQuantity is called, since the field has no initializer; any arithmetic on an
	 * unset row would fail.
	 */
	public BigDecimal getQuantity() {
		return quantity;
	}

	public SalOutBillDataDetailVO setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
		return this;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public SalOutBillDataDetailVO setPrice(BigDecimal price) {
		this.price = price;
		return this;
	}

	/**
	 * Defaults to an empty string here, whereas RecCfmBillDataDetailVO defaults its source type to
	 * "pm_purorderbill". A row built here without setCorebilltype therefore carries no source
	 * type.
	 */
	public String getCorebilltype() {
		return this.corebilltype;
	}

	public SalOutBillDataDetailVO setCorebilltype(String corebilltype) {
		this.corebilltype = corebilltype;
		return this;
	}

	public String getCorebillno() {
		return this.corebillno;
	}

	public SalOutBillDataDetailVO setCorebillno(String corebillno) {
		this.corebillno = corebillno;
		return this;
	}

	/**
	 * Starts at 0L rather than null. Because the type is Long, the setter still accepts an
	 * explicit null.
	 */
	public Long getCorebillid() {
		return this.corebillid;
	}

	public SalOutBillDataDetailVO setCorebillid(Long corebillid) {
		this.corebillid = corebillid;
		return this;
	}

	public Long getCorebillentryseq() {
		return this.corebillentryseq;
	}

	public SalOutBillDataDetailVO setCorebillentryseq(Long corebillentryseq) {
		this.corebillentryseq = corebillentryseq;
		return this;
	}

	public Long getCorebillentryid() {
		return corebillentryid;
	}

	public SalOutBillDataDetailVO setCorebillentryid(Long corebillentryid) {
		this.corebillentryid = corebillentryid;
		return this;
	}

	public String getGroupnumber() {
		return groupnumber;
	}

	public SalOutBillDataDetailVO setGroupnumber(String groupnumber) {
		this.groupnumber = groupnumber;
		return this;
	}

	public String getGroupseq() {
		return groupseq;
	}

	public SalOutBillDataDetailVO setGroupseq(String groupseq) {
		this.groupseq = groupseq;
		return this;
	}

	/**
	 * warehouseId is a primitive long, so a row without a warehouse reports 0. That value cannot
	 * be told apart from an explicitly set 0.
	 */
	public long getWarehouseId() {
		return warehouseId;
	}

	public SalOutBillDataDetailVO setWarehouseId(long warehouseId) {
		this.warehouseId = warehouseId;
		return this;
	}

	/**
	 * False unless setPresent(true) was called.
	 */
	public boolean isPresent() {
		return present;
	}

	public SalOutBillDataDetailVO setPresent(boolean present) {
		this.present = present;
		return this;
	}

}
