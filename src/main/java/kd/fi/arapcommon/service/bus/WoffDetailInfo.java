/*
 * Holds one write-off detail that ties a financial bill entry to the business bill entry it
 * deducts from. initWoffMode picks a write-off mode from flags that setters must fill in first.
 * fillWoffInfo computes this detail's deduction quantity and amounts from the business entry data
 * in srcBusEntryInfo, with calculate re-pricing partial deductions. A BusEntryInfo accumulator,
 * shared by all details against the same business entry, makes each call see what earlier calls
 * already deducted.
 */
package kd.fi.arapcommon.service.bus;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.service.woff.info.BusEntryInfo;

/**
 * 核销明细数据封装类
 */
public class WoffDetailInfo {

    /**
     * 财务单据
     */
    private Long finId;
    /**
     * 财务单据编号
     */
    private String finBillNo;
    /**
     * 财务单据分录id
     */
    private Long finEntryId;
    /**
     * 财务单据是否按金额核销
     */
    private boolean isBasedonamt = false;

    /**
     * 财务单据是否已核销
     */
    private boolean isFinWrittenoff = false;

    /**
     * 财务单据对应的源单据类型
     */
    private String finSrcBillType;
    /**
     * 财务单据对应的是否业务云的单据
     */
    private boolean isScmcBill;

    /**
     * 是否核心单据
     */
    private boolean isCoreBill;

    /**
     * 核心单据单据类型
     */
    private String coreBillType;

    /**
     * 核心单据单据编号
     */
    private String coreBillNo;

    /**
     * 核心单据单据序号
     */
    private int coreBillEntrySeq;

    /**
     * 核心单据id
     */
    private Long coreBillId;
    /**
     * 核心单据分录id
     */
    private Long coreBillEntryId;

    /**
     * 主键标识
     */
    private String coreBillKey;
    /**
     * 业务核销单核销模式
     */
    private WoffModeEnum woffMode;
    /**
     * 被追溯对象id
     */
    private Long finSrcId;
    /**
     * 被追溯对象分录id
     */
    private Long finSrcEntryId;
    /**
     * 业务单是否已被全部核减
     */
    private boolean isAllverify = false;
    /**
     * 核销数量
     */
    private BigDecimal finQuantity = BigDecimal.ZERO;
    /**
     * 核销金额
     */
    private BigDecimal finAmount = BigDecimal.ZERO;
    /**
     * 核销本位币金额
     */
    private BigDecimal finLocAmt = BigDecimal.ZERO;
    /**
     * 核减含税金额
     */
    private BigDecimal finPriceTaxTotal = BigDecimal.ZERO;
    /**
     * 本币核减含税金额
     */
    private BigDecimal finPriceTaxTotalLocal = BigDecimal.ZERO;

    /**
     * 业务单据id
     */
    private Long srcBusId;

    /**
     * 业务单据分录id
     */
    private Long srcBusEntryId;

    /**
     * 核销单对应的业务单分录信息
     */
    private DynamicObject srcBusEntryInfo;
    /**
     * 核销单id
     */
    private Long woffBusId;

    /**
     * Only stored and returned through its accessors; no logic in this class reads it.
     */
    private Date woffBizDate;

    /**
     * 数量
     */
    private BigDecimal quantity = BigDecimal.ZERO;
    /**
     * 折扣额
     */
    private BigDecimal discountAmt = BigDecimal.ZERO;
    /**
     * 税额
     */
    private BigDecimal tax = BigDecimal.ZERO;
    /**
     * 本位币税额
     */
    private BigDecimal taxLocAmt = BigDecimal.ZERO;
    /**
     * 金额
     */
    private BigDecimal amount = BigDecimal.ZERO;
    /**
     * 本位币金额
     */
    private BigDecimal localAmt = BigDecimal.ZERO;
    /**
     * 含税金额
     */
    private BigDecimal priceTaxTotal = BigDecimal.ZERO;
    /**
     * 本位币含税金额
     */
    private BigDecimal priceTaxTotalLocal = BigDecimal.ZERO;

    /**
     * 行类型
     */
    private Long lineType;

    /**
     * 费用项目
     */
    private Long expenseItem;

    /**
     * 待核销单据来源单据类型
     */
    public void setFinSrcBillType(String finSrcBillType) {
        // Read by initWoffMode, where an ar_busbill or ap_busbill value outranks every other flag,
        // so set it before that call.
        this.finSrcBillType = finSrcBillType;
    }
    /**
     * 待核销单据是否业务中心单据
     */
    public void setScmcBill(boolean scmcBill) {
        // Checked in initWoffMode only after the source type and the written-off flag fail to
        // match.
        isScmcBill = scmcBill;
    }

    /**
     * 初始化核销模式
     */
    public void initWoffMode() {
        // 来源为ar_busbill/ap_busbill时，直接核销模式
        if (!ObjectUtils.isEmpty(finSrcBillType) &&
                ("ar_busbill".equals(finSrcBillType) ||
                        "ap_busbill".equals(finSrcBillType))) {
            // The checks run in a fixed order, so the first match wins; for example, a detail with
            // both isFinWrittenoff and isCoreBill true gets WRITTENOFF, not COREBILL.
            woffMode = WoffModeEnum.DIRECT;
        }else if (isFinWrittenoff) {
            // 财务单据已核销，核销记录模式
            woffMode = WoffModeEnum.WRITTENOFF;
        } else if (isScmcBill) {
            // 业务中心单据，同源核销模式
            woffMode = WoffModeEnum.SAMESOURCE;
        } else if (isCoreBill) {
            // 核心单据核销模式
            woffMode = WoffModeEnum.COREBILL;
        } else {
            // 业务单据，间接核销模式
            woffMode = WoffModeEnum.INDIRECT;
        }
    }
    /**
     * 核销信息填充到核销模型中
     */
    public void fillWoffInfo(BusEntryInfo busWoffInfo, String priceTaxTotalKey, String priceTaxTotalLocalKey) {
        // Without source entry data, every deduction field keeps its current value (zero by
        // default) and the shared accumulator is left untouched.
        if (srcBusEntryInfo == null) {
            return;
        }
        // 构造核销核减数据

        // 准备原始核销数据
        // 1、计算当前核销单业务单据剩余未被核销的业务单据数量
        BigDecimal busUnwoffQty = srcBusEntryInfo.getBigDecimal("entry.e_quantity")
                .add(busWoffInfo.getQuantity()).negate();
        // 剩余未核销含税金额
        BigDecimal busUnwoffAmt = srcBusEntryInfo.getBigDecimal("entry." + priceTaxTotalKey)
                .add(busWoffInfo.getRecAmount()).negate();
        // Each remainder is the negated sum of the entry's own value and what the accumulator has
        // already deducted; for example, entry quantity 10 with -4 already deducted gives (10 +
        // -4).negate() = -6, the remainder expressed in deduction sign.
        BigDecimal busUnwoffNoTaxAmt = srcBusEntryInfo.getBigDecimal("entry.e_amount")
                .add(busWoffInfo.getAmount()).negate();
        // 默认核销数量为整行待核销的数量
        quantity = finQuantity.negate();
        // 2、判断业务单据是否全核销(原始单据未核销数量 <= 本次核销的数量，则整行核减原始数据)
        boolean isAllWoff = isAllverify; // 已全部核减时整行核减
        // The amount-based path compares untaxed amounts by absolute value, so sign conventions do
        // not affect the whole-row test.
        if (isBasedonamt) {
            // 如果业务单据未核销金额 < = 本次核销金额，按照整行核减处理；
            isAllWoff = isAllWoff || busUnwoffNoTaxAmt.abs().compareTo(finAmount.abs()) <= 0;
            // For a non-gift line with a nonzero tax-inclusive deduction, quantity becomes the
            // sign of the remaining tax-inclusive amount; for example, -250 gives -1. This choice
            // takes precedence even when the whole row is deducted.
            if (!srcBusEntryInfo.getBoolean("entry.e_ispresent") && finPriceTaxTotal.compareTo(BigDecimal.ZERO) != 0) {
                // 非赠品且本次核减含税金额不为0时，核销数量取剩余未核销含税金额的符号（1、0或-1）
                quantity = new BigDecimal(busUnwoffAmt.compareTo(BigDecimal.ZERO));
            } else if (isAllWoff) {
                // Reached only for gift lines or a zero finPriceTaxTotal; other cases keep the
                // negated finQuantity set above.
                quantity = busUnwoffQty;
            }

        } else {
            // 如果业务单据未核销数量 < = 本次核销数量，按照整行核减处理；
            isAllWoff = isAllWoff || busUnwoffQty.abs().compareTo(finQuantity.abs()) <= 0;
            // For example, a remainder of -6 against finQuantity 8 gives 6 <= 8, so quantity
            // becomes -6 rather than -8 and never exceeds what is left on the entry.
            if (isAllWoff) {
                quantity = busUnwoffQty;
            }
        }
        // 3、根据分配的核减数量，重新计算核减总金额
        PriceLocalCalculator localCalculator = calculate();
        // The discount always comes from the calculator, even in the whole-row case where the
        // other amounts are replaced by remainders.
        discountAmt = localCalculator.getDiscountamount();
        // 4、如果部分核减数量，则待核销数量扣减本次核减数量；
        if (isAllWoff) {
            // 整行核减时取剩余未核销金额，去除掉位差
            busWoffInfo.setIsWoff(true);
            // Marks this detail so that a repeated fillWoffInfo on it is treated as a whole-row
            // deduction.
            isAllverify = true;
            // Whole-row amounts are remainders, so rounding drift from earlier partial deductions
            // lands in the last one; for example, an entry amount of 100 with -66.66 already
            // deducted gives -33.34. The accumulator is not updated on this path.
            tax = srcBusEntryInfo.getBigDecimal("entry.e_tax")
                    .add(busWoffInfo.getTax()).negate();
            taxLocAmt = srcBusEntryInfo.getBigDecimal("entry.e_taxlocalamt")
                    .add(busWoffInfo.getTaxLocAmt()).negate();
            amount = srcBusEntryInfo.getBigDecimal("entry.e_amount")
                    .add(busWoffInfo.getAmount()).negate();
            localAmt = srcBusEntryInfo.getBigDecimal("entry.e_localamt")
                    .add(busWoffInfo.getLocalAmt()).negate();
            priceTaxTotal = busUnwoffAmt;
            priceTaxTotalLocal = srcBusEntryInfo.getBigDecimal("entry." + priceTaxTotalLocalKey)
                    .add(busWoffInfo.getRecLocAmt()).negate();

        } else {
            // For a partial deduction, the tax, amounts and local amounts come straight from the
            // calculator run on the allotted quantity.
            tax = localCalculator.getTax();
            taxLocAmt = localCalculator.getTaxlocal();
            amount = localCalculator.getAmount();
            localAmt = localCalculator.getAmountlocal();
            priceTaxTotal = localCalculator.getPricetaxtotal();
            priceTaxTotalLocal = localCalculator.getPricetaxtotallocal();

            // 5、已核减部分更新到业务单据上
            busWoffInfo.setQuantity(busWoffInfo.getQuantity().add(quantity));
            busWoffInfo.setTax(busWoffInfo.getTax().add(tax));
            busWoffInfo.setTaxLocAmt(busWoffInfo.getTaxLocAmt().add(taxLocAmt));
            busWoffInfo.setAmount(busWoffInfo.getAmount().add(amount));
            busWoffInfo.setLocalAmt(busWoffInfo.getLocalAmt().add(localAmt));
            busWoffInfo.setRecAmount(busWoffInfo.getRecAmount().add(priceTaxTotal));
            busWoffInfo.setRecLocAmt(busWoffInfo.getRecLocAmt().add(priceTaxTotalLocal));
        }

    }
    /**
     * 按核减数量计算核减金额
     *
     * @return 本位币价格计算器
     */
    private PriceLocalCalculator calculate() {

        // 定义各个变量
        BigDecimal rate = srcBusEntryInfo.getBigDecimal("exchangerate");
        String quotation = srcBusEntryInfo.getString("quotation");
        boolean includeTax = srcBusEntryInfo.getBoolean("isincludetax");
        // The currency precision rounds the recomputed discount and is passed to the unit
        // calculator; the base currency precision goes to the local calculator.
        int precision = srcBusEntryInfo.getInt("currency.amtprecision");//币别
        int localprecision = srcBusEntryInfo.getInt("basecurrency.amtprecision"); //本位币精度
        IPriceCalculate calculator = null;
        BigDecimal taxRate = srcBusEntryInfo.getBigDecimal("entry.e_taxrate");//影响含税单价、含税金额、金额、税额
        String discountMode = srcBusEntryInfo.getString("entry.e_discountmode");//影响折扣额、无税+有税单价、无税+有税金额
        BigDecimal discountRate = srcBusEntryInfo.getBigDecimal("entry.e_discountrate");//影响折扣额、无税+有税单价、无税+有税金额
        // The entry's total discount is negated to match the deduction sign; it is passed
        // unchanged unless the TOTAL rule below recomputes it.
        BigDecimal discountAmount = srcBusEntryInfo.getBigDecimal("entry.e_discountamount").negate();//总折扣额
        // On the amount path the discount is switched off, and the calculator works from the
        // quantity and the negated financial amount instead of a unit price.
        if (isBasedonamt) {

            //基于金额核销
            discountMode = "NULL";
            discountRate = BigDecimal.ZERO;
            BigDecimal woffAmt = finAmount.negate();
            calculator = new PriceTotalCalculator(quantity, woffAmt, taxRate, discountMode, discountRate, precision);
        } else if (includeTax) {
            // 折扣方式为TOTAL且折扣率不为0时，按核减数量重算折扣额
            if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
                // The per-unit discount rate is scaled by the deducted quantity; for example, rate
                // 2, quantity -3 and precision 2 give -6.00.
                discountAmount = discountRate.multiply(quantity).setScale(precision, RoundingMode.HALF_UP);
            }
            calculator = new TaxUnitPriceCalculator(quantity,
                    srcBusEntryInfo.getBigDecimal("entry.e_taxunitprice"), taxRate,
                    discountMode, discountRate, precision, BigDecimal.ZERO, discountAmount);
        } else {
            if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
                // Without tax included, the discount is grossed up by the tax rate; for example,
                // rate 2, quantity -3 and tax rate 13 give 2 × -3 × 1.13 = -6.78.
                discountAmount = discountRate
                        .multiply(quantity)
                        .multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100))))
                        .setScale(precision, RoundingMode.HALF_UP);
            }
            calculator = new UnitPriceCalculator(quantity, srcBusEntryInfo.getBigDecimal("entry.e_unitprice"),
                    taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmount);
        }

        // Wraps the chosen calculator with the exchange rate, quotation and local precision.
        // calculate() must run before its getters are read.
        PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, rate, localprecision, quotation);
        localCalculator.calculate();

        return localCalculator;
    }

    public Long getFinId() {
        return finId;
    }

    public void setFinId(Long finId) {
        this.finId = finId;
    }

    public String getFinBillNo() {
        return finBillNo;
    }

    public void setFinBillNo(String finBillNo) {
        this.finBillNo = finBillNo;
    }

    public Long getFinEntryId() {
        return finEntryId;
    }

    public void setFinEntryId(Long finEntryId) {
        this.finEntryId = finEntryId;
    }

    /**
     * Selects the amount-based branch in both fillWoffInfo and calculate.
     */
    public boolean isBasedonamt() {
        return isBasedonamt;
    }

    public void setBasedonamt(boolean basedonamt) {
        isBasedonamt = basedonamt;
    }

    public boolean isFinWrittenoff() {
        return isFinWrittenoff;
    }

    /**
     * When true, initWoffMode returns WRITTENOFF unless the source bill type already forced
     * DIRECT.
     */
    public void setFinWrittenoff(boolean finWrittenoff) {
        isFinWrittenoff = finWrittenoff;
    }

    public boolean isCoreBill() {
        return isCoreBill;
    }

    /**
     * Consulted by initWoffMode only after the source type, written-off and scmc checks.
     */
    public void setCoreBill(boolean coreBill) {
        isCoreBill = coreBill;
    }

    public String getCoreBillType() {
        return coreBillType;
    }

    public void setCoreBillType(String coreBillType) {
        this.coreBillType = coreBillType;
    }

    public String getCoreBillNo() {
        return coreBillNo;
    }

    public void setCoreBillNo(String coreBillNo) {
        this.coreBillNo = coreBillNo;
    }

    public int getCoreBillEntrySeq() {
        return coreBillEntrySeq;
    }

    public void setCoreBillEntrySeq(int coreBillEntrySeq) {
        this.coreBillEntrySeq = coreBillEntrySeq;
    }

    public Long getCoreBillId() {
        return coreBillId;
    }

    public void setCoreBillId(Long coreBillId) {
        this.coreBillId = coreBillId;
    }

    public Long getCoreBillEntryId() {
        return coreBillEntryId;
    }

    public void setCoreBillEntryId(Long coreBillEntryId) {
        this.coreBillEntryId = coreBillEntryId;
    }

    public String getCoreBillKey() {
        return coreBillKey;
    }

    public void setCoreBillKey(String coreBillKey) {
        this.coreBillKey = coreBillKey;
    }

    public String getFinSrcBillType() {
        return finSrcBillType;
    }


    public boolean isScmcBill() {
        return isScmcBill;
    }

    public WoffModeEnum getWoffMode() {
        return woffMode;
    }

    /**
     * Replaces whatever initWoffMode chose; a later initWoffMode call overwrites it again.
     */
    public void setWoffMode(WoffModeEnum woffMode) {
        this.woffMode = woffMode;
    }


    public Long getFinSrcId() {
        return finSrcId;
    }

    public void setFinSrcId(Long finSrcId) {
        this.finSrcId = finSrcId;
    }

    public Long getFinSrcEntryId() {
        return finSrcEntryId;
    }

    public void setFinSrcEntryId(Long finSrcEntryId) {
        this.finSrcEntryId = finSrcEntryId;
    }

    public boolean isAllverify() {
        return isAllverify;
    }

    /**
     * Setting true forces fillWoffInfo to deduct the whole remaining row whatever the quantities
     * are.
     */
    public void setAllverify(boolean allverify) {
        isAllverify = allverify;
    }

    public BigDecimal getFinQuantity() {
        return finQuantity;
    }

    /**
     * Its negation is the default deduction quantity, and its absolute value decides the whole-row
     * test in quantity mode.
     */
    public void setFinQuantity(BigDecimal finQuantity) {
        this.finQuantity = finQuantity;
    }

    public BigDecimal getFinPriceTaxTotal() {
        return finPriceTaxTotal;
    }

    /**
     * fillWoffInfo only tests whether this is nonzero; the value itself is not used in any amount.
     */
    public void setFinPriceTaxTotal(BigDecimal finPriceTaxTotal) {
        this.finPriceTaxTotal = finPriceTaxTotal;
    }

    public BigDecimal getFinPriceTaxTotalLocal() {
        return finPriceTaxTotalLocal;
    }

    public void setFinPriceTaxTotalLocal(BigDecimal finPriceTaxTotalLocal) {
        this.finPriceTaxTotalLocal = finPriceTaxTotalLocal;
    }

    public Long getSrcBusId() {
        return srcBusId;
    }

    public void setSrcBusId(Long srcBusId) {
        this.srcBusId = srcBusId;
    }

    public Long getSrcBusEntryId() {
        return srcBusEntryId;
    }

    public void setSrcBusEntryId(Long srcBusEntryId) {
        this.srcBusEntryId = srcBusEntryId;
    }

    public DynamicObject getSrcBusEntryInfo() {
        return srcBusEntryInfo;
    }

    /**
     * Must be set before fillWoffInfo, which otherwise does nothing. The object must expose the
     * entry fields, currency, rate and tax fields read there and in calculate.
     */
    public void setSrcBusEntryInfo(DynamicObject srcBusEntryInfo) {
        this.srcBusEntryInfo = srcBusEntryInfo;
    }

    public Long getWoffBusId() {
        return woffBusId;
    }

    public void setWoffBusId(Long woffBusId) {
        this.woffBusId = woffBusId;
    }

    public Date getWoffBizDate() {
        return woffBizDate;
    }

    public void setWoffBizDate(Date woffBizDate) {
        this.woffBizDate = woffBizDate;
    }

    /**
     * Result of fillWoffInfo: the allotted deduction quantity, in the same sign as the negated
     * finQuantity.
     */
    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    /**
     * Written only by fillWoffInfo, from the price calculator.
     */
    public BigDecimal getDiscountAmt() {
        return discountAmt;
    }

    public void setDiscountAmt(BigDecimal discountAmt) {
        this.discountAmt = discountAmt;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public BigDecimal getTaxLocAmt() {
        return taxLocAmt;
    }

    public void setTaxLocAmt(BigDecimal taxLocAmt) {
        this.taxLocAmt = taxLocAmt;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getLocalAmt() {
        return localAmt;
    }

    public void setLocalAmt(BigDecimal localAmt) {
        this.localAmt = localAmt;
    }

    /**
     * After a whole-row deduction this equals the remaining tax-inclusive amount; otherwise it is
     * the calculator's value.
     */
    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    public void setPriceTaxTotal(BigDecimal priceTaxTotal) {
        this.priceTaxTotal = priceTaxTotal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }

    public void setPriceTaxTotalLocal(BigDecimal priceTaxTotalLocal) {
        this.priceTaxTotalLocal = priceTaxTotalLocal;
    }

    public BigDecimal getFinAmount() {
        return finAmount;
    }

    /**
     * Used as the threshold in the amount-based whole-row test and, negated, as the calculator
     * total.
     */
    public void setFinAmount(BigDecimal finAmount) {
        this.finAmount = finAmount;
    }

    public BigDecimal getFinLocAmt() {
        return finLocAmt;
    }

    /**
     * Stored only; fillWoffInfo does not read it.
     */
    public void setFinLocAmt(BigDecimal finLocAmt) {
        this.finLocAmt = finLocAmt;
    }

    public Long getLineType() {
        return lineType;
    }

    /**
     * Only stored and returned; nothing in this class uses it.
     */
    public void setLineType(Long lineType) {
        this.lineType = lineType;
    }

    public Long getExpenseItem() {
        return expenseItem;
    }

    /**
     * Only stored and returned, like lineType.
     */
    public void setExpenseItem(Long expenseItem) {
        this.expenseItem = expenseItem;
    }
}
