/*
 * Reverses the unsettled part of receivable or payable business bills (ar_busbill / ap_busbill)
 * and keeps adjustment bills in step with finance bills. getPreWoffBills loads audited adjustment
 * entries that point at given source entries, and calculate nets them out of the source entries to
 * leave each entry's unsettled remainder. setTrgEntry fills a pushed target entry with the negated
 * remainder, recomputing prices and units. executeWriteOffBillWoff marks the adjustment bills tied
 * to finance bills, pushes reversing bills from them and saves both sets;
 * executeWriteOffBillUnWoff clears those marks again.
 */
package kd.fi.arapcommon.service.woff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.service.woff.info.BusEntryInfo;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * @Description 核销公共方法
 */
@Deprecated
public class WoffHelper {

    /**
     * Returns one BusEntryInfo per matching adjustment entry, or an empty list when nothing
     * matches; the caller passes the result to calculate as preWoffBills.
     */
    public static List<BusEntryInfo> getPreWoffBills(String busEntityKey, List<Long> pks, List<Long> entryPks) {
        List<BusEntryInfo> preWoffBills = new ArrayList<>(64);
        /**
         * 取已审核的调整单，
         * 不包含冲销业务生成的单据
         */
        QFilter fixQf = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // Only audited adjustment bills count, and bills flagged writeoffbusiness are left out.
        fixQf.and(new QFilter("isadjust", "=", "1"));
        fixQf.and(new QFilter("writeoffbusiness", "=", Boolean.FALSE));
        // The bill ids and entry ids are filtered separately, so an entry can pass with an id pair
        // that was never asked for; subtract re-checks the exact pair before using a row.
        QFilter qFilter = new QFilter("entry.e_srcbillid", "in", pks);
        qFilter.and(new QFilter("entry.e_srcentryid", "in", entryPks));
        // Any entity other than ar_busbill reads its totals from the price-tax fields, aliased to
        // frecamt/freclocamt so that BusEntryInfo is filled the same way for both sides.
        boolean isAr = "ar_busbill".equals(busEntityKey);
        String recAmountKey = isAr ? "entry.e_recamount" : "entry.e_pricetaxtotal";
        String recLocAmtKey = isAr ? "entry.e_reclocalamt" : "entry.e_pricetaxtotalbase";
        DataSet ds = null;
        try {
            ds = QueryServiceHelper.queryDataSet("woff.getPreWoffBillList", busEntityKey,
                    "entry.id, entry.e_srcbillid, entry.e_srcentryid, entry.e_quantity fqty, entry.e_tax ftax, entry.e_taxlocalamt ftaxlocamt, entry.e_amount famt, entry.e_localamt flocamt, " + recAmountKey + " frecamt," + recLocAmtKey + " freclocamt",
                    new QFilter[]{fixQf, qFilter}, null);
            Iterator<Row> iterator = ds.iterator();
            while (iterator.hasNext()) {
                Row data = iterator.next();
                BusEntryInfo weInfo = new BusEntryInfo();
                weInfo.setEntryPk(data.getLong("entry.id"));
                weInfo.setSrcPk(data.getLong("entry.e_srcbillid"));
                weInfo.setSrcEntryPk(data.getLong("entry.e_srcentryid"));
                weInfo.setQuantity(data.getBigDecimal("fqty"));
                weInfo.setTax(data.getBigDecimal("ftax"));
                weInfo.setTaxLocAmt(data.getBigDecimal("ftaxlocamt"));
                weInfo.setAmount(data.getBigDecimal("famt"));
                weInfo.setLocalAmt(data.getBigDecimal("flocamt"));
                weInfo.setRecAmount(data.getBigDecimal("frecamt"));
                weInfo.setRecLocAmt(data.getBigDecimal("freclocamt"));
                preWoffBills.add(weInfo);
            }
        } finally {
            // The DataSet is closed even when reading a row throws.
            if (ds != null) {
                ds.close();
            }
        }
        return preWoffBills;
    }

    /**
     * Works in place: the entries in busList are changed and the same list is returned.
     * Adjustments are taken off first, then lastGenWoffs; either list may be null or empty and is
     * then skipped.
     */
    public static List<BusEntryInfo> calculate(List<BusEntryInfo> busList, List<BusEntryInfo> preWoffBills, List<BusEntryInfo> lastGenWoffs, boolean isAmt) {
        List<BusEntryInfo> busBills = busList;
        if (!ObjectUtils.isEmpty(preWoffBills)) {
            subtract(busBills, preWoffBills, isAmt);
        }
        if (!ObjectUtils.isEmpty(lastGenWoffs)) {
            subtract(busBills, lastGenWoffs, isAmt);
        }
        return busBills;
    }

    /**
     * For each business entry, takes off every settling entry whose source bill id and source
     * entry id both equal the entry's own ids. An entry with no match is left as it is.
     */
    private static void subtract(List<BusEntryInfo> busBills, List<BusEntryInfo> woffBills, boolean isAmt) {
        for (BusEntryInfo beInfo : busBills) {
            Long busPk = beInfo.getPk();
            Long busEntryPk = beInfo.getEntryPk();
            for (BusEntryInfo woff : woffBills) {
                // A null pk or entryPk on a business entry would throw here; the woff side may
                // hold nulls, which simply never match.
                if (!busPk.equals(woff.getSrcPk()) || !busEntryPk.equals(woff.getSrcEntryPk())) {
                    continue;
                }

                // Each amount moves toward zero whatever the settling entry's sign. For example,
                // quantity -10 with a settling quantity of 4 or -4 becomes -6, and 10 becomes 6.
                // The sign is read from the current quantity on each match.
                if (beInfo.getQuantity().compareTo(BigDecimal.ZERO) < 0) {
                    // In amount mode the quantity is never reduced; only the money fields are.
                    if (!isAmt) {
                        beInfo.setQuantity(beInfo.getQuantity().add(woff.getQuantity().abs()));
                    }
                    beInfo.setTax(beInfo.getTax().add(woff.getTax().abs()));
                    beInfo.setTaxLocAmt(beInfo.getTaxLocAmt().add(woff.getTaxLocAmt().abs()));
                    beInfo.setAmount(beInfo.getAmount().add(woff.getAmount().abs()));
                    beInfo.setLocalAmt(beInfo.getLocalAmt().add(woff.getLocalAmt().abs()));
                    beInfo.setRecAmount(beInfo.getRecAmount().add(woff.getRecAmount().abs()));
                    beInfo.setRecLocAmt(beInfo.getRecLocAmt().add(woff.getRecLocAmt().abs()));
                } else {
                    if (!isAmt) {
                        beInfo.setQuantity(beInfo.getQuantity().subtract(woff.getQuantity().abs()));
                    }
                    beInfo.setTax(beInfo.getTax().subtract(woff.getTax().abs()));
                    beInfo.setTaxLocAmt(beInfo.getTaxLocAmt().subtract(woff.getTaxLocAmt().abs()));
                    beInfo.setAmount(beInfo.getAmount().subtract(woff.getAmount().abs()));
                    beInfo.setLocalAmt(beInfo.getLocalAmt().subtract(woff.getLocalAmt().abs()));
                    beInfo.setRecAmount(beInfo.getRecAmount().subtract(woff.getRecAmount().abs()));
                    beInfo.setRecLocAmt(beInfo.getRecLocAmt().subtract(woff.getRecLocAmt().abs()));
                }
            }
        }
    }

    /**
     * 按源分录下推-设置下推目标单分录
     *
     * @param trgEntry  目标单分录
     * @param srcBusEntry  源分录
     * @param quotation 报价方式
     * @param rate 汇率
     * @param includeTax 是否含税
     * @param precision 金额精度
     * @param localprecision 本币精度
     * @param isAr true-应收单
     * @param isAmt true-按金额
     * @param isSelfWoff 是否自冲
     */
    public static void setTrgEntry(DynamicObject trgEntry, BusEntryInfo srcBusEntry, String quotation, BigDecimal rate, boolean includeTax, int precision, int localprecision, boolean isAr, boolean isAmt, boolean isSelfWoff) {
        // 本次核销 = -未核销
        BigDecimal quantity = srcBusEntry.getQuantity().negate();
        if (quantity == null) {
            quantity = BigDecimal.ZERO;
        }
        // The tax-included and net remainders are negated so that the target entry offsets the
        // source's unsettled part.
        BigDecimal unwofftaxamt = srcBusEntry.getRecAmount().negate();
        BigDecimal unWoffAmt = srcBusEntry.getAmount().negate();
        // 计算含税单价、金额等相关字段
        IPriceCalculate calculator = null;
        BigDecimal taxRate = trgEntry.getBigDecimal("e_taxrate");
        String discountMode = trgEntry.getString("e_discountmode");
        BigDecimal discountRate = trgEntry.getBigDecimal("e_discountrate");
        BigDecimal discountAmt = trgEntry.getBigDecimal("e_discountamount");
        // Picks how prices are derived. By amount, the net total drives the calculation. Otherwise
        // the target entry's existing tax-included unit price or unit price is used, together with
        // the negated quantity.
        if (isAmt) {  //按金额
            // 非赠品时数量取金额方向
            if (!trgEntry.getBoolean("e_ispresent") && unwofftaxamt.compareTo(BigDecimal.ZERO) != 0) {
                // Quantity becomes the sign of the tax-included remainder. For example, a
                // remainder of -250 gives quantity -1, so the unit price works out to the full
                // amount.
                quantity = new BigDecimal(unwofftaxamt.compareTo(BigDecimal.ZERO));
            }
            // Discounts are cleared on the entry itself so that the stored fields agree with what
            // the calculator uses.
            discountMode = "NULL";
            trgEntry.set("e_discountmode", discountMode);
            discountRate = BigDecimal.ZERO;
            trgEntry.set("e_discountrate", discountRate);
            calculator = new PriceTotalCalculator(quantity, unWoffAmt, taxRate, discountMode, discountRate, precision);
        } else if (includeTax) {
            calculator = new TaxUnitPriceCalculator(quantity, trgEntry.getBigDecimal("e_taxunitprice"), taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
        } else {
            calculator = new UnitPriceCalculator(quantity, trgEntry.getBigDecimal("e_unitprice"), taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
        }

        // Wraps the chosen calculator to produce local-currency figures from the exchange rate,
        // the local precision and the quotation mode; nothing is computed until calculate() is
        // called.
        PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, rate, localprecision, quotation);
        trgEntry.set("e_quantity", quantity);
        BigDecimal covertRate = trgEntry.getBigDecimal("e_unitcoefficient");
        DynamicObject material = trgEntry.getDynamicObject("e_material");
        DynamicObject measureUnit = trgEntry.getDynamicObject("e_measureunit");
        DynamicObject baseUnit = trgEntry.getDynamicObject("e_baseunit");
        // 未设置换算率时按物料单位计算
        if (EmptyUtils.isEmpty(covertRate)) {
            // With a material, a missing base unit is taken from the material and a missing
            // measure unit falls back to the base unit. Without a material the coefficient is 1.
            if (!ObjectUtils.isEmpty(material)) {
                if (ObjectUtils.isEmpty(baseUnit)) {
                    baseUnit = material.getDynamicObject("baseunit");
                    trgEntry.set("e_baseunit", baseUnit);
                }
                if (measureUnit == null) {
                    measureUnit = baseUnit;
                }
                covertRate = UnitConvertHelper.getUnitRateConv(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
            } else {
                covertRate = BigDecimal.ONE;
            }
            // The derived coefficient is stored so that later reads of the entry see the same rate
            // used for the base quantity.
            trgEntry.set("e_unitcoefficient", covertRate);
        }
        // 基本单位数量
        trgEntry.set("e_baseunitqty", UnitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
        // Runs the price and local-currency calculation; every amount read below comes from this
        // call.
        localCalculator.calculate();
        trgEntry.set("e_discountamount", localCalculator.getDiscountamount());
        /* 计算结果与源分录未核销金额 */
        BigDecimal tax = localCalculator.getTax();
        BigDecimal taxlocalamt = localCalculator.getTaxlocal();
        BigDecimal amount = localCalculator.getAmount();
        BigDecimal localamt = localCalculator.getAmountlocal();
        BigDecimal recamount = localCalculator.getPricetaxtotal();
        BigDecimal reclocalamt = localCalculator.getPricetaxtotallocal();
        BigDecimal unwofflocamt = srcBusEntry.getRecLocAmt().negate();
        BigDecimal unwofftax = srcBusEntry.getTax().negate();
        BigDecimal unwofftaxlocalamt = srcBusEntry.getTaxLocAmt().negate();
        BigDecimal unwoffamount = srcBusEntry.getAmount().negate();
        BigDecimal unwofflocalamt = srcBusEntry.getLocalAmt().negate();
        // Only when the entry is not self-settling and the source entry is flagged as settled are
        // the computed figures checked against the source remainder.
        boolean different = !isSelfWoff && srcBusEntry.isWoff();  //已核销标记
        if (different) {
            // 计算结果与源分录未核销金额不一致时，取源分录金额
            different = recamount.compareTo(unwofftaxamt) != 0
                    || reclocalamt.compareTo(unwofflocamt) != 0
                    || tax.compareTo(unwofftax) != 0
                    || taxlocalamt.compareTo(unwofftaxlocalamt) != 0
                    || amount.compareTo(unwoffamount) != 0
                    || localamt.compareTo(unwofflocalamt) != 0;
        }
        // If any one of the six figures differs, for example through rounding, all six are taken
        // from the negated source remainder, so the target offsets the source exactly.
        if (different) {
            tax = unwofftax;
            taxlocalamt = unwofftaxlocalamt;
            amount = unwoffamount;
            localamt = unwofflocalamt;
            recamount = unwofftaxamt;
            reclocalamt = unwofflocamt;
        }

        trgEntry.set("e_tax", tax);
        trgEntry.set("e_taxlocalamt", taxlocalamt);
        trgEntry.set("e_amount", amount);
        trgEntry.set("e_localamt", localamt);
        trgEntry.set(isAr ? "e_recamount" : "e_pricetaxtotal", recamount);
        trgEntry.set(isAr ? "e_reclocalamt" : "e_pricetaxtotalbase", reclocalamt);
        // 初始化未开票、未核销字段
        trgEntry.set("e_uninvoicedqty", quantity);
        // The uninvoiced and unsettled balances start equal to the entry's own quantity and
        // totals, since nothing has been invoiced or settled against the new entry yet.
        trgEntry.set("e_uninvoicedamt", recamount);
        trgEntry.set("e_uninvoicedlocamt", reclocalamt);
        trgEntry.set("e_unwoffqty", quantity);
        trgEntry.set("e_unwoffamt", recamount);
        trgEntry.set("e_unwofflocamt", reclocalamt);
        trgEntry.set("e_unwoffnotaxamt", amount);
        trgEntry.set("e_unwoffnotaxlocamt", localamt);
        trgEntry.set("e_unwofftax", tax);
        trgEntry.set("e_unwofftaxlocal", taxlocalamt);
        trgEntry.set("e_uninvnotaxamt", amount);
        trgEntry.set("e_uninvnotaxlocalamt", localamt);
        // Only in amount mode are the unit prices outputs of the calculation, so only then are
        // they written back.
        if (isAmt) {
            // 按金额时回写单价
            trgEntry.set("e_unitprice", localCalculator.getUnitprice());
            trgEntry.set("e_taxunitprice", localCalculator.getTaxunitprice());
            trgEntry.set("e_actunitprice", localCalculator.getActunitprice());
            trgEntry.set("e_acttaxunitprice", localCalculator.getActtaxunitprice());
        }
    }

    /**
     * billList must not be empty, and all its bills are assumed to share the first bill's entity;
     * ar_finarbill selects ar_busbill, and anything else selects ap_busbill.
     */
    public static void executeWriteOffBillWoff(List<DynamicObject> billList) {
        boolean ar = "ar_finarbill".equals(billList.get(0).getDataEntityType().getName());
        String busBillEntityName = ar ? "ar_busbill" : "ap_busbill";
        // The adjustment bills are flagged only in memory here; nothing is stored if none are
        // found.
        List<DynamicObject> adjustBusBillList = rebuildAdjustBusBillList(billList, busBillEntityName);
        if (EmptyUtils.isEmpty(adjustBusBillList)) {
            return;
        }
        // Pushes reversing bills before either set is stored, so the push reads the adjustment
        // bills as they are in the database.
        List<DynamicObject> subAdjustBusBillList = generatePushAdjustBusBillList(billList, adjustBusBillList, busBillEntityName, "ar_busbill".equals(busBillEntityName));
        // 更新原调整单的冲销标记
        SaveServiceHelper.update(adjustBusBillList.toArray(new DynamicObject[0]));
        // 保存下推生成的冲销单
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", busBillEntityName, subAdjustBusBillList.toArray(new DynamicObject[0]), OperateOption.create());
        // A failed save comes out as a KDBizException carrying the original message. The
        // adjustment bills have already been updated by then.
        try {
            OperationHelper.assertResult(operationResult);
        } catch (Exception e) {
            joinErrorMsg(e.getMessage());
        }
        // Reads the ids from the pushed objects after the save and reloads only isselfwoff. The
        // flag is therefore true while the save operation runs and false in the stored bills
        // afterwards.
        DynamicObject[] subAdjustBusBillListInDB = BusinessDataServiceHelper.load(busBillEntityName,
                "isselfwoff", new QFilter[]{new QFilter("id", "in",
                        subAdjustBusBillList.stream().map(bus -> bus.getLong("id")).collect(Collectors.toSet()))});
        for (DynamicObject newBusBill : subAdjustBusBillListInDB) {
            newBusBill.set("isselfwoff", false);
        }
        SaveServiceHelper.update(subAdjustBusBillListInDB);
    }

    /**
     * Never returns normally: it always throws, with the message formatted into the localized text
     * keyed WoffHelper_0.
     */
    private static void joinErrorMsg(String message) {
        throw new KDBizException(ResManager.loadKDString("保存失败，对应的暂估冲回单%s", "WoffHelper_0", "fi-arapcommon", new Object[]{message}));
    }

    /**
     * Chains two lookups. For example, adjustment bill 11 has srcfinbillid 500, and finance bill
     * 900 has sourcebillid 500, which gives 11 → 900.
     */
    private static Map<Long, Long> getAdjustBusBillIdTofinBillIdMap(List<DynamicObject> billList, List<DynamicObject> adjustBusBillList) {
        // adjustBusBillId -> srcFinBillId
        Map<Long, Long> adjustBusBillIdToSrcFinBillIdMap = new HashMap<>(16);
        adjustBusBillList.stream().forEach(entity -> {
            Long id = adjustBusBillIdToSrcFinBillIdMap.put(entity.getLong("id"), entity.getLong("srcfinbillid"));
        });
        // srcFinBillId -> finBillId
        Map<Long, Long> sourceBillIdToFinBillIdMap = new HashMap<>(16);
        // When two finance bills share a sourcebillid, the later one in billList wins.
        billList.stream().forEach(entity -> sourceBillIdToFinBillIdMap.put(entity.getLong("sourcebillid"), entity.getLong("id")));

        // adjustBusBillId -> finBillId
        Map<Long, Long> adjustBusBillIdTofinBillIdMap = new HashMap<>(16);
        // Assumes every adjustment bill's srcfinbillid is the sourcebillid of some bill in
        // billList; a missing entry fails on unboxing.
        adjustBusBillIdToSrcFinBillIdMap.keySet().stream().forEach(key -> {
            long srcFinBillId = adjustBusBillIdToSrcFinBillIdMap.get(key);
            long finBillId = sourceBillIdToFinBillIdMap.get(srcFinBillId);
            adjustBusBillIdTofinBillIdMap.put(key, finBillId);
        });
        return adjustBusBillIdTofinBillIdMap;
    }

    /**
     * Each pushed bill is marked self-settling. Those whose source adjustment bill maps to a
     * finance bill are also linked to it, flagged as settlement business, remarked with the
     * adjustment bill number and dated with the finance bill's bizdate.
     */
    private static List<DynamicObject> generatePushAdjustBusBillList(List<DynamicObject> billList, List<DynamicObject> adjustBusBillList, String adjustEntityName, boolean arBill) {
        List<Long> busBillIds = adjustBusBillList.stream().map(entity -> entity.getLong("id")).collect(Collectors.toList());
        // The conversion rule id depends only on whether the bills are receivable or payable.
        String ruleId = arBill ? "697561685841434624" : "712748085842822144";
        List<DynamicObject> subWriteOffBusBillList = BOTPHelper.push(adjustEntityName, adjustEntityName, ruleId, busBillIds);
        Map<Long, Long> adjustBusBillIdToFinBillIdMap = getAdjustBusBillIdTofinBillIdMap(billList, adjustBusBillList);
        Map<Long, String> busBillIdToAdjustBusBillMap = new HashMap<>(16);
        adjustBusBillList.forEach(entity -> {
            String billNo = entity.getString("billno");
            busBillIdToAdjustBusBillMap.put(entity.getLong("id"), String.format(ResManager.loadKDString("冲销%s", "BusBillWriteBackFromFinBillAuditService_0", "fi-arapcommon", new Object[0]), billNo));
        });
        // Keyed by finance bill id; a duplicate id in billList makes Collectors.toMap throw
        // IllegalStateException.
        Map<Long, DynamicObject> writeOffBillIdMap = billList.stream().collect(Collectors.toMap(entity -> entity.getLong("id"), Function.identity()));
        subWriteOffBusBillList.forEach(entity -> {
            entity.set("isselfwoff", true);
            long sourceBillId = entity.getLong("sourcebillid");
            // An id of 0 means the pushed bill's source is not a known adjustment bill, and the
            // bill is then left only with the self-settling flag.
            long srcFinBillId = adjustBusBillIdToFinBillIdMap.getOrDefault(sourceBillId, 0L);
            if (srcFinBillId > 0) {
                entity.set("srcfinbillid", srcFinBillId);
                entity.set("writeoffbusiness", true);
                entity.set("remark", busBillIdToAdjustBusBillMap.get(sourceBillId));
                // Keeps the pushed bill's own date if the finance bill is not in billList.
                Date date = EmptyUtils.isEmpty(writeOffBillIdMap.get(srcFinBillId)) ? entity.getDate("bizdate") : writeOffBillIdMap.get(srcFinBillId).getDate("bizdate");
                entity.set("bizdate", date);
            }
        });
        return subWriteOffBusBillList;
    }

    /**
     * Loads the adjustment bills and marks each bill, and every one of its entries, as settled,
     * without storing them.
     */
    private static List<DynamicObject> rebuildAdjustBusBillList(List<DynamicObject> billList, String busBillEntityName) {
        List<DynamicObject> adjustBusBillList = listAdjustBusBillByFinBill(billList, busBillEntityName);
        adjustBusBillList.forEach(entity -> {
            entity.set("writeoffbusiness", true);
            entity.getDynamicObjectCollection("entry").forEach(rowEntity -> rowEntity.set("e_iswriteoff", true));
        });
        return adjustBusBillList;
    }

    /**
     * Matches on each finance bill's sourcebillid, not on its own id, against the adjustment
     * bills' srcfinbillid. Only the fields that are later set or read are loaded.
     */
    private static List<DynamicObject> listAdjustBusBillByFinBill(List<DynamicObject> billList, String busBillEntityName) {
        List<Long> finBillIds = billList.stream().map(entity -> entity.getLong("sourcebillid")).collect(Collectors.toList());
        return Arrays.asList(BusinessDataServiceHelper.load(busBillEntityName, "id,billno,srcfinbillid,writeoffbusiness,entry.e_iswriteoff",
                new QFilter("srcfinbillid", "in", finBillIds).and(new QFilter("isadjust", "=", true)).toArray()));
    }

    /**
     * Undoes the flags set by executeWriteOffBillWoff on the same adjustment bills. It has the
     * same non-empty, single-entity precondition on billList.
     */
    public static void executeWriteOffBillUnWoff(List<DynamicObject> billList) {
        boolean ar = "ar_finarbill".equals(billList.get(0).getDataEntityType().getName());
        String busBillEntityName = ar ? "ar_busbill" : "ap_busbill";
        List<DynamicObject> upstreamAdjustBusBillList = rebuildUpstreamAdjustBusBill(billList, busBillEntityName);
        if (EmptyUtils.isEmpty(upstreamAdjustBusBillList)) {
            return;
        }
        SaveServiceHelper.update(upstreamAdjustBusBillList.toArray(new DynamicObject[upstreamAdjustBusBillList.size()]));
    }

    /**
     * Uses the same sourcebillid-to-srcfinbillid match as listAdjustBusBillByFinBill, then resets
     * the bill flag and every entry flag to false before returning.
     */
    private static List<DynamicObject> rebuildUpstreamAdjustBusBill(List<DynamicObject> billList, String busBillEntityName) {
        List<Long> finSourceBillIds = billList.stream().map(entity -> entity.getLong("sourcebillid")).collect(Collectors.toList());
        DynamicObject[] upstreamAdjustBusBillList = BusinessDataServiceHelper.load(busBillEntityName, "id,writeoffbusiness,entry.e_iswriteoff",
                new QFilter("srcfinbillid", "in", finSourceBillIds).and(new QFilter("isadjust", "=", true)).toArray());
        for (DynamicObject entity : upstreamAdjustBusBillList) {
            entity.set("writeoffbusiness", false);
            entity.getDynamicObjectCollection("entry").forEach(rowEntity -> rowEntity.set("e_iswriteoff", false));
        }
        return Arrays.asList(upstreamAdjustBusBillList);
    }

}
