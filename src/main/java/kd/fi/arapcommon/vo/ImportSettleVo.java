/*
 * Serializable snapshot of one bill for settlement import, set field by field. Ids are primitive
 * longs that read 0 when unset, precision and exchangerate may be null, and the two amounts start
 * at zero.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 引入结算时参与结算的单据：校验和计算用到的表头信息及可结算金额
 */
public class ImportSettleVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive long, so a bill that was never set reads as 0.
     */
    private long id;

    private String billno;

    private Date bizdate;

    /**
     * 单据状态
     */
    private String status;

    /**
     * 组织
     */
    private String orgName;

    /**
     * 往来类型
     */
    private String asstacttype;

    /**
     * 往来户
     */
    private long assttactNumber;

    /**
     * Currency ids are primitive, so an unset currency reads 0 rather than null.
     */
    private long currencyId;

    private long baseCurrencyId;

    /**
     * 本位币金额精度
     */
    private Integer precision;

    private long exratetableId;

    private Date exrateDate;

    /**
     * 汇率折算方式：0 直接汇率，1 间接汇率
     */
    private String quotation;

    /**
     * No default, so the rate stays null until set, unlike the two amount fields below.
     */
    private BigDecimal exchangerate;

    /**
     * 价税合计
     */
    private BigDecimal pricetaxtotal = BigDecimal.ZERO;

    /**
     * 可结算金额（各行未锁定金额之和）
     */
    private BigDecimal canSettleamt = BigDecimal.ZERO;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Date getBizdate() {
        return bizdate;
    }

    public void setBizdate(Date bizdate) {
        this.bizdate = bizdate;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Status is kept as the raw string code.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getAsstacttype() {
        return asstacttype;
    }

    public void setAsstacttype(String asstacttype) {
        this.asstacttype = asstacttype;
    }

    public long getAssttactNumber() {
        return assttactNumber;
    }

    public void setAssttactNumber(long assttactNumber) {
        this.assttactNumber = assttactNumber;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    public void setBaseCurrencyId(long baseCurrencyId) {
        this.baseCurrencyId = baseCurrencyId;
    }

    public Integer getPrecision() {
        return precision;
    }

    /**
     * precision is a boxed Integer, so code that rounds with it must handle null.
     */
    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public long getExratetableId() {
        return exratetableId;
    }

    /**
     * The rate table id and rate date are stored apart from the rate itself; nothing here looks
     * the rate up from them.
     */
    public void setExratetableId(long exratetableId) {
        this.exratetableId = exratetableId;
    }

    public Date getExrateDate() {
        return exrateDate;
    }

    public void setExrateDate(Date exrateDate) {
        this.exrateDate = exrateDate;
    }

    public String getQuotation() {
        return quotation;
    }

    /**
     * The code is stored as the string "0" or "1", so comparisons need string equality, not
     * numbers.
     */
    public void setQuotation(String quotation) {
        this.quotation = quotation;
    }

    public BigDecimal getExchangerate() {
        return exchangerate;
    }

    public void setExchangerate(BigDecimal exchangerate) {
        this.exchangerate = exchangerate;
    }

    public BigDecimal getPricetaxtotal() {
        return pricetaxtotal;
    }

    /**
     * Starts at zero rather than null, so amounts can be added without a null check.
     */
    public void setPricetaxtotal(BigDecimal pricetaxtotal) {
        this.pricetaxtotal = pricetaxtotal;
    }

    public BigDecimal getCanSettleamt() {
        return canSettleamt;
    }

    /**
     * The class does not sum rows itself. The caller computes the unlocked total and sets it here,
     * replacing any earlier value.
     */
    public void setCanSettleamt(BigDecimal canSettleamt) {
        this.canSettleamt = canSettleamt;
    }
}
