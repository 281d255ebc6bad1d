/*
 * Turns matched bill rows into settlement records. build times a subclass's doBuild and clears
 * SettleMatchExtContext afterwards, and the shared helpers let subclasses pair one main row with
 * its matched assistant rows. initParam must run first, because fillSettleRecord reads settleType
 * and subclasses read scheme. buildSettleRecord settles greedily, writes the reduced unsettled
 * amounts back onto the input rows, and then fills the header through fillSettleRecord. Both fill
 * methods derive local-currency amounts from a settle amount that must already be set on the
 * target.
 */
package kd.fi.arapcommon.service.settle.settlerecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.service.ext.SettleMatchExtContext;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 核销记录生成模版抽象类
 *
 */
public abstract class AbstractSettleRecordBuilder implements ISettleRecordBuilder {

    protected static final Log logger = LogFactory.getLog(AbstractSettleRecordBuilder.class);
    /**
     * Set by initParam; subclasses read it to get a matcher and may store lookup maps on it during
     * doBuild.
     */
    protected SettleSchemeVO scheme;
    /**
     * Copied into each record header by fillSettleRecord; OrdinalSettleRecordBuilder compares it
     * with "auto".
     */
    protected String settleType;

    @Override
    public void initParam(SettleRecordBuildParam param) {
        this.scheme = param.getScheme();
        this.settleType = param.getSettleType();
    }

    @Override
    public List<SettleRecordVO> build(List<BillSettleVO> mainList, List<BillSettleVO> asstList) {
        logger.info("SettleRecordBuilder start");
        logger.info("SettleRecordBuilder use:" + this.getClass().getSimpleName());
        List<SettleRecordVO> settleRecords;
        long start = System.currentTimeMillis();
        try {
            // The removal in finally runs even when doBuild throws, so the exception propagates
            // with the context already cleared and the end timing is not logged.
            settleRecords = doBuild(mainList, asstList);
        } finally {
            SettleMatchExtContext.remove();
        }
        long end = System.currentTimeMillis();
        logger.info("SettleRecordBuilder end---(ms)" + (end - start));
        return settleRecords;
    }

    /**
     * 具体的核销记录生成方式
     *
     * @param mainList
     * @param asstList
     * @return
     */
    protected abstract List<SettleRecordVO> doBuild(List<BillSettleVO> mainList, List<BillSettleVO> asstList);

    /**
     * 核销记录单赋值方法
     *
     * @param result
     * @param main
     */
    protected void fillSettleRecord(SettleRecordVO result, BillSettleVO main) {
        result.setOrgId(main.getOrgId());
        result.setSettleType(this.settleType);
        // The creator is the user of the current request, not of the source bill.
        result.setCreatorId(RequestContext.get().getCurrUserId());
        result.setMaterialId(main.getEntryMaterialId());
        result.setBillNo(main.getBillNo());
        result.setBillDate(main.getBizdate());
        result.setBillType(main.getBillType());
        String quotation = main.getQuotation();
        result.setQuotation(quotation);
        BigDecimal mainExchangeRate = main.getExchangeRate();
        result.setExchangeRate(mainExchangeRate);
        result.setBasePrecision(main.getBasePrecision());
        // 根据报价方式转换本位币金额
        BigDecimal localTotalSettleAmt = getLocamtByQuotation(quotation, result.getTotalSettleAmt(), mainExchangeRate, main.getBasePrecision());
        result.setLocalTotalSettleamt(localTotalSettleAmt);
        result.setMainPayableAmt(main.getEntryPayableAmt());
        result.setCurrencyId(main.getCurrencyId());
        result.setMaterialId(main.getEntryMaterialId());
        result.setExpenseItemId(main.getEntryExpenseItemId());
        result.setAsstActType(main.getAsstActType());
        result.setAsstActId(main.getAsstActId());
        result.setAsstActName(main.getAsstActName());
        result.setMainBillId(main.getId());
        result.setMainBillEntryId(main.getEntryId());
        result.setCorebillId(main.getCorebillId());
        result.setCorebillEntryId(main.getCorebillEntryId());
        result.setPlanDueDate(main.getPlanDueDate());
        result.setSettleEntry(main.getSettleEntry());
        result.setBillEntity(main.getBillEntity());
        result.setPayPropertyType(main.getPayPropertyType());
        result.setPayPropertyField(main.getPayPropertyField());
        result.setExtFields(main.getExtFields());
        // 导入核销相关字段
        if (main.getImportSettleId() != 0) {
            result.setSettleLogEntryId(main.getImportSettleId());
        }
    }

    /**
     * 核销记录分录赋值
     *
     * @param entry
     * @param asst
     */
    protected void fillSettleRecordEntry(SettleRecordEntryVO entry, BillSettleVO asst) {
        entry.setBillNum(asst.getBillNo());
        entry.setBillDate(asst.getBizdate());
        entry.setBillType(asst.getBillType());
        entry.setCurrencyId(asst.getCurrencyId());
        entry.setAsstActType(asst.getAsstActType());
        entry.setAsstActId(asst.getAsstActId());
        entry.setMaterialId(asst.getEntryMaterialId());
        entry.setExpenseItemId(asst.getEntryExpenseItemId());
        entry.setAsstAct(asst.getAsstActName());
        String quotation = asst.getQuotation();
        entry.setQuotation(quotation);
        entry.setExchangeRate(asst.getExchangeRate());
        entry.setBasePrecision(asst.getBasePrecision());
        // 根据报价方式计算本位币金额
        BigDecimal localSettleAmt = getLocamtByQuotation(quotation, entry.getSettleAmt(), entry.getExchangeRate(), entry.getBasePrecision());
        entry.setLocalSettleAmt(localSettleAmt);
        entry.setPayableAmt(asst.getEntryPayableAmt());
        entry.setBillId(asst.getId());
        entry.setBillEntryId(asst.getEntryId());
        entry.setPlanDueDate(asst.getPlanDueDate());
        entry.setSettleEntry(asst.getSettleEntry());
        entry.setBillEntity(asst.getBillEntity());
        entry.setPayPropertyType(asst.getPayPropertyType());
        entry.setPayPropertyField(asst.getPayPropertyField());
        entry.setExtFields(asst.getExtFields());
    }

    /**
     * 构造核销记录单
     *
     * @param main
     * @param matchAsstList
     * @return
     */
    protected SettleRecordVO buildSettleRecord(BillSettleVO main, List<BillSettleVO> matchAsstList) {
        // Settles greedily in list order: each assistant row takes the smaller of the two absolute
        // remaining amounts, and each side moves toward zero by its own sign. E.g. main 100 with
        // assistants 30 and 80 gives a first entry of 30 (main 70, assistant 0) and a second entry
        // of 70 (main 0, assistant 10), then the loop stops with a total of 100. Main -50 with
        // assistant -20 gives an entry of -20 and leaves main at -30.
        SettleRecordVO result = new SettleRecordVO();
        BigDecimal mainEntryUnSettleAmt = main.getEntryUnSettleAmt();
        BigDecimal mainEntrySettleAmt = BigDecimal.ZERO;
        for (BillSettleVO asst : matchAsstList) {
            BigDecimal asstEntryUnSettleAmt = asst.getEntryUnSettleAmt();
            BigDecimal curSettleAmt = mainEntryUnSettleAmt.abs().compareTo(asstEntryUnSettleAmt.abs()) >= 0 ? asstEntryUnSettleAmt.abs() : mainEntryUnSettleAmt.abs();
            // 主单未核销合计  金额比较后累减
            BigDecimal mainDirection = new BigDecimal(mainEntryUnSettleAmt.signum());
            mainEntryUnSettleAmt = mainEntryUnSettleAmt.subtract(curSettleAmt.multiply(mainDirection));
            // Writes the remainder back onto the input rows, so a later main row sharing these
            // assistant rows sees only what is left.
            main.setEntryUnSettleAmt(mainEntryUnSettleAmt);
            // 主单本次结算合计
            mainEntrySettleAmt = mainEntrySettleAmt.add(curSettleAmt.multiply(mainDirection));
            BigDecimal asstDirection = new BigDecimal(asstEntryUnSettleAmt.signum());
            asstEntryUnSettleAmt = asstEntryUnSettleAmt.subtract(curSettleAmt.multiply(asstDirection));
            asst.setEntryUnSettleAmt(asstEntryUnSettleAmt);

            SettleRecordEntryVO entry = new SettleRecordEntryVO();
            // 匹配单本次结算金额
            entry.setSettleAmt(curSettleAmt.multiply(asstDirection));
            fillSettleRecordEntry(entry, asst);
            result.getEntrys().add(entry);
            // 主单没有可核销金额时跳出循环
            if (mainEntryUnSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                break;
            }
        }
        // Set before fillSettleRecord because that method converts this total to local currency.
        result.setTotalSettleAmt(mainEntrySettleAmt);
        fillSettleRecord(result, main);
        return result;
    }

    /**
     * 根据报价方式计算本位币金额
     *
     * @param quotation
     * @param srcAmt
     * @param exchangeRate
     * @param amtprecision
     * @return
     */
    private BigDecimal getLocamtByQuotation(String quotation, BigDecimal srcAmt, BigDecimal exchangeRate, int amtprecision) {
        // Quotation "1" divides by the rate and any other value multiplies; both round half-up to
        // the base precision. E.g. 100 at rate 6.5 with precision 2 gives 15.38 for "1" and 650.00
        // otherwise. A zero rate with "1" throws ArithmeticException.
        if ("1".equals(quotation)) {
            //间接标价法
            return srcAmt.divide(exchangeRate, amtprecision, RoundingMode.HALF_UP);
        } else {
            //直接标价法
            return srcAmt.multiply(exchangeRate)
                    .setScale(amtprecision, RoundingMode.HALF_UP);
        }
    }
}
