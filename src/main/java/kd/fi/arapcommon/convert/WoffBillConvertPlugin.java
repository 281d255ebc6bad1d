/*
 * Post-processes the business bills produced by a bill conversion, as a receivable bill when the
 * target entity is ar_busbill and as a payable bill otherwise. initVariable must run first: it
 * records the target entity name and the receivable flag that every later step reads. afterConvert
 * then upgrades old source bills, and only when the option variable isselfwoff is present does it
 * rebuild each target bill as a self write-off and set its dates. It then copies most-source ids
 * from adjustment source bills for every target bill, and finally sets book dates. The isAmt field
 * is shared state, set per bill in buildWoffBill and read by setTrgEntry.
 */
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.QueryUtil;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.writeback.BusBillUpgradeService;

public class WoffBillConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Used only to log date-parse failures in repairBill and setBizDate4SelfWoff.
     */
    private static final Log logger = LogFactory.getLog(WoffBillConvertPlugin.class);
    /**
     * Name of the target main entity. Source bills are also loaded and queried under this same
     * name in repairBill, repairTrgBill, autoMatchVerifyBillSetBizDate and processMostBusBill.
     */
    private String busEntityKey;
    /**
     * Null until buildWoffBill reads payproperty.isbasedonamt of the bill it is building, so it
     * always reflects the current bill. setTrgEntry treats null the same as false.
     */
    private Boolean isAmt;
    /**
     * True only when the target entity is ar_busbill. It chooses between the ar and ap init,
     * close-account and upgrade data, and the recamount and pricetaxtotal field names.
     */
    private boolean isAr = false;

    /**
     * Runs before afterConvert, so busEntityKey and isAr are ready by the time the bills are
     * processed.
     */
    @Override
    public void initVariable(InitVariableEventArgs e) {
        super.initVariable(e);
        busEntityKey = getTgtMainType().getName();
        if ("ar_busbill".equals(busEntityKey)) {
            isAr = true;
        }
    }

    /**
     * The order matters: source bills are repaired before the write-off bills are rebuilt, so the
     * amounts copied in repairTrgBill feed the recalculation in buildWoffBill.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey(this.busEntityKey);
        List<DynamicObject> trgBills = Stream.of(entities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // Stays empty unless the self write-off branch runs, so setBookDate only receives self
        // write-off bills.
        Set<DynamicObject> woffBills = new HashSet<>(entities.length);

        // Only the presence of the key matters; its value is never read.
        boolean isselfwoff = getOption().getVariables().containsKey("isselfwoff");
        // The repair runs on every conversion, but target amounts are rewritten only in self
        // write-off mode.
        repairBill(trgBills, isselfwoff);
        if (isselfwoff) {
            // build the self write-off bills
            QueryUtil queryUtil = new QueryUtil();
            for (DynamicObject trgBill : trgBills) {
                woffBills.add(trgBill);
                buildWoffBill(trgBill, queryUtil);
            }
            // Runs after every bill has been built, because the part mode looks only at the first
            // bill of the list.
            setBizDate4SelfWoff(trgBills);
        }

        // Runs for all target bills, whether or not self write-off is on.
        processMostBusBill(entities);

        setBookDate(woffBills);
    }

    /**
     * Upgrades source bills dated more than 180 days before the configured upgrade date that still have
     * an unwritten-off amount but no untaxed unwritten-off amount.
     */
    private void repairBill(List<DynamicObject> trgBills, boolean isselfwoff) {
        // Each sourcebillid is read as a string and parsed, so a value that is not numeric throws
        // NumberFormatException here, before the config check.
        List<Long> srcBillIds = trgBills.stream().map(v -> Long.valueOf(v.getString("sourcebillid"))).collect(Collectors.toList());
        Set<Long> repairSrcIds = new HashSet<>(2);
        String upgradeDateStr = StdConfig.get("businvupgradeDate");
        // With no upgrade date configured, nothing is repaired.
        if (upgradeDateStr == null) {
            return;
        }
        // The configured value must match this pattern. A value that does not parse throws
        // ParseException, which the catch below logs, and the repair is skipped.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date upgradeDate = sdf.parse(upgradeDateStr);
            if (upgradeDate == null) {
                return;
            }
            // The cutoff lies 180 days before the upgrade date, so a bill is repaired only if its
            // bizdate is strictly earlier than that cutoff.
            Date repairDate = DateUtils.getNextDay(upgradeDate, -180);
            QFilter filter = new QFilter("id", "in", srcBillIds);
            // A bill is picked only if it still has an unwritten-off total but a zero untaxed
            // unwritten-off amount.
            filter.and(new QFilter("bizdate", "<", repairDate)).and("unwoffamt", "!=", BigDecimal.ZERO).and("unwoffnotaxamt", "=", BigDecimal.ZERO);
            DynamicObjectCollection srcBills = QueryServiceHelper.query(this.busEntityKey, "id,bizdate,unwoffamt,unwoffnotaxamt", new QFilter[] { filter });
            for (DynamicObject srcBill : srcBills) {
                repairSrcIds.add(srcBill.getLong("id"));
            }
            if (!repairSrcIds.isEmpty()) {
                // The upgrade runs on the ar or ap side according to isAr.
                BusBillUpgradeService.upgrade(repairSrcIds, isAr);
                if (isselfwoff) {
                    // Target bills only take the upgraded values when they are going to become
                    // self write-offs.
                    repairTrgBill(trgBills, repairSrcIds);
                }
            }
        } catch (ParseException p) {
            logger.info("message", p.getMessage());
        }
    }

    /**
     * Copies the repaired unwritten-off amounts, negated, from the source bills to the write-off bills.
     */
    private void repairTrgBill(List<DynamicObject> trgBills, Set<Long> repairSrcIds) {
        // Loaded after the upgrade, so the values read here are the repaired ones.
        DynamicObject[] srcBills = BusinessDataServiceHelper.load(this.busEntityKey, "unwoffnotaxamt,unwoffnotaxlocamt,unwofftax,unwofftaxlocal,entry.id,entry.e_unwoffnotaxamt,entry.e_unwoffnotaxlocamt,entry.e_unwofftax,entry.e_unwofftaxlocal", new QFilter[] { new QFilter("id", "in", repairSrcIds) });
        for (DynamicObject srcBill : srcBills) {
            String srcBillId = String.valueOf(srcBill.getLong("id"));
            DynamicObjectCollection srcEntrys = srcBill.getDynamicObjectCollection("entry");
            for (DynamicObject trgBill : trgBills) {
                // Matched as strings, because the target keeps its source id in a field that the
                // rest of the code reads with getString.
                if (!srcBillId.equals(trgBill.getString("sourcebillid")))
                    continue;
                // Negated so that the write-off offsets the source. For example, an untaxed
                // unwritten-off amount of 100 becomes an amount of -100.
                trgBill.set("amount", srcBill.getBigDecimal("unwoffnotaxamt").negate());
                trgBill.set("localamt", srcBill.getBigDecimal("unwoffnotaxlocamt").negate());
                trgBill.set("tax", srcBill.getBigDecimal("unwofftax").negate());
                trgBill.set("taxlocamt", srcBill.getBigDecimal("unwofftaxlocal").negate());

                trgBill.set("unwoffnotaxamt", srcBill.getBigDecimal("unwoffnotaxamt").negate());
                trgBill.set("unwoffnotaxlocamt", srcBill.getBigDecimal("unwoffnotaxlocamt").negate());
                trgBill.set("unwofftax", srcBill.getBigDecimal("unwofftax").negate());
                trgBill.set("unwofftaxlocal", srcBill.getBigDecimal("unwofftaxlocal").negate());
                DynamicObjectCollection trgEntrys = trgBill.getDynamicObjectCollection("entry");
                // Rows are matched on the target's e_srcentryid. Target rows with no matching
                // source row keep their converted values.
                for (DynamicObject srcRow : srcEntrys) {
                    Long entryId = srcRow.getLong("id");
                    for (DynamicObject trgRow : trgEntrys) {
                        Long srcEntryId = trgRow.getLong("e_srcentryid");
                        if (entryId.compareTo(srcEntryId) != 0)
                            continue;
                        trgRow.set("e_amount", srcRow.getBigDecimal("e_unwoffnotaxamt").negate());
                        trgRow.set("e_localamt", srcRow.getBigDecimal("e_unwoffnotaxlocamt").negate());
                        trgRow.set("e_tax", srcRow.getBigDecimal("e_unwofftax").negate());
                        trgRow.set("e_taxlocalamt", srcRow.getBigDecimal("e_unwofftaxlocal").negate());

                        trgRow.set("e_unwoffnotaxamt", srcRow.getBigDecimal("e_unwoffnotaxamt").negate());
                        trgRow.set("e_unwoffnotaxlocamt", srcRow.getBigDecimal("e_unwoffnotaxlocamt").negate());
                        trgRow.set("e_unwofftax", srcRow.getBigDecimal("e_unwofftax").negate());
                        trgRow.set("e_unwofftaxlocal", srcRow.getBigDecimal("e_unwofftaxlocal").negate());
                    }
                }
            }
        }
    }

    /**
     * Sets the book date of the self write-off bills unless the write-off mode is reval.
     */
    private void setBookDate(Set<DynamicObject> woffBills) {
        Map<String, String> paramMap = getOption().getVariables();
        String woffMode = paramMap.get("woffmode");
        // A missing woffmode also counts as not reval, so book dates are set in that case.
        if (!"reval".equals(woffMode)) {
            // The second argument is the same test as isAr.
            BookDateHelper.setBookDate(woffBills.toArray(new DynamicObject[0]), "ar_busbill".equals(this.busEntityKey));
        }
    }

    /**
     * Sets the business date of the self write-off bills according to the write-off mode.
     */
    private void setBizDate4SelfWoff(List<DynamicObject> trgBills) {
        Map<String, String> paramMap = getOption().getVariables();
        String woffMode = paramMap.get("woffmode");
        // Batch mode takes dates from the bizdate variable when it is present, and otherwise
        // derives them from the source book dates and the closing dates.
        if ("batch".equals(woffMode)) {
            String bizDateStr = paramMap.get("bizdate");
            if (bizDateStr == null){
                this.autoMatchVerifyBillSetBizDate(trgBills);
            }else {
                // Expected to be a JSON list of objects, each with an id and a bizdate string in
                // the yyyy-MM-dd HH:mm:ss pattern.
                List<Map<String,Object>> bizDates = SerializationUtils.fromJsonString(bizDateStr, List.class);
                for ( Map<String,Object> bizDate: bizDates){
                    Long id = (Long)bizDate.get("id");
                    try {
                        // If one entry fails to parse, it is logged and skipped; the remaining
                        // entries are still applied.
                        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String)bizDate.get("bizdate"));
                        // Every target bill whose source id equals the entry id receives the date.
                        for (DynamicObject trgBill : trgBills) {
                            Long srcBusId = Long.valueOf(trgBill.getString("sourcebillid"));
                            if (srcBusId.compareTo(id) != 0) {
                                continue;
                            }
                            trgBill.set("bizdate", date);
                        }
                    } catch (ParseException e) {
                        logger.error("context", e.getMessage());
                    }
                }
            }
        } else if ("part".equals(woffMode)) {
            // Only the first target bill is adjusted, so the list must not be empty or get(0)
            // throws.
            DynamicObject trgBill = trgBills.get(0);
            // move the business date up to the current date of a finished initialisation
            long orgId = trgBill.getLong("org.id");
            // Reads the ar_init or ap_init record of the bill's org.
            DynamicObject init = BusinessDataServiceHelper.loadSingleFromCache(isAr ? "ar_init" : "ap_init", "isfinishinit,currentdate", new QFilter[] { new QFilter("org", "=", orgId) });
            if (!ObjectUtils.isEmpty(init)) {
                Date currentdate = init.getDate("currentdate");
                Date bizdate = trgBill.getDate("bizdate");
                if (currentdate != null){
                    // The date moves only forward, and only once initialisation is finished. A
                    // bizdate already after currentdate is kept.
                    if (init.getBoolean("isfinishinit") && currentdate.after(bizdate)) {
                        trgBill.set("bizdate", currentdate);
                    }
                }
            }

        }
    }

    /**
     * Picks the business and book date from the source bill's book date, the org's closing current date and today.
     */
    private void autoMatchVerifyBillSetBizDate(List<DynamicObject> trgBills){
        List<Long> sourceBillIds = new ArrayList<>(16);
        for (DynamicObject trgBill:trgBills){
            sourceBillIds.add(Long.valueOf(trgBill.getString("sourcebillid")));
        }
        // Taken once, so every bill is compared with the same instant.
        Date currentDate =  new Date() ;
        List<Long> orgidList = new ArrayList<>(8);
        // key: org.id, value:currentdate
        Map<Long,Date> orgCurDateMap = new HashMap<>(2);
        // key: id, value: source bill with bookdate,org.id
        Map<Long,DynamicObject> srcBusBillMap = new HashMap<>(8);

        // Every target bill's source bill must be found here, and must have a bookdate, because
        // the loop below dereferences both without checks.
        DynamicObject[] srcBusBills = BusinessDataServiceHelper.load(this.busEntityKey, "id,org.id,bookdate", new QFilter[] { new QFilter("id", "in", sourceBillIds)});
        for (DynamicObject bill:srcBusBills){
            Long orgId = bill.getLong("org.id");
            orgidList.add(orgId);
            srcBusBillMap.put(bill.getLong("id"),bill);
        }

       Map<Object,DynamicObject> orgInit ;
       if (isAr){
           orgInit = BusinessDataServiceHelper.loadFromCache("ar_closeaccount", "org.id,currentdate", new QFilter[] { new QFilter("org.id", "in", orgidList) });
       }else {
           orgInit = BusinessDataServiceHelper.loadFromCache("ap_closeaccount", "org.id,currentdate", new QFilter[] { new QFilter("org.id", "in", orgidList) });
       }
        // The cache result is keyed by primary key, so it is re-keyed by org id. An org whose
        // currentdate is null is left out and is handled like an org with no closing record.
        for (Map.Entry<Object,DynamicObject> entry : orgInit.entrySet()){
            Date date = entry.getValue().getDate("currentdate");
            if (date!=null){
                orgCurDateMap.put(entry.getValue().getLong("org.id"), date);
            }
        }
        // Both bizdate and bookdate get the latest of the source book date, the org's closing date
        // and today. The exception is when today is the latest, where the month checks below can
        // pull the date back. Exactly one of the three branches always matches.
        for (DynamicObject trgBill:trgBills){
            Long srcBillId = Long.valueOf(trgBill.getString("sourcebillid"));
            DynamicObject srcBill = srcBusBillMap.get(srcBillId);
            Long orgId = srcBill.getLong("org.id");
            Date bookDate = srcBill.getDate("bookdate");
            Date curDate = orgCurDateMap.get(orgId);
            // no closing current date: the later of book date and today
            if (curDate == null){
               if (bookDate.before(currentDate)){
                    trgBill.set("bizdate", currentDate);
                    trgBill.set("bookdate", currentDate);
               }else {
                   trgBill.set("bizdate", bookDate);
                   trgBill.set("bookdate", bookDate);
               }

            }
            // book date is the latest
            else if (!bookDate.before(currentDate) && !bookDate.before(curDate)) {
                trgBill.set("bizdate", bookDate);
                trgBill.set("bookdate", bookDate);
            }
            // closing current date is the latest
            else if (!curDate.before(bookDate) && !curDate.before(currentDate)) {
                trgBill.set("bizdate", curDate);
                trgBill.set("bookdate", curDate);
            }
            // today is the latest
            else if (!currentDate.before(curDate) && !currentDate.before(bookDate)){
                // Here bookDate is at or before curDate, which is at or before today. For example,
                // with curDate in month M and today in month M+1, the result is curDate; if today
                // is also in month M, the result is today.
                if (!curDate.before(bookDate)) {
                    if (DateUtils.isSameMonth(currentDate,curDate)) {
                        trgBill.set("bizdate", currentDate);
                        trgBill.set("bookdate", currentDate);
                    } else {
                        trgBill.set("bizdate", curDate);
                        trgBill.set("bookdate", curDate);
                    }
                }
                else{
                    // Here curDate is before bookDate, which is at or before today. Today is used
                    // if it shares a month with curDate or with bookDate; otherwise bookDate is
                    // used.
                    if (DateUtils.isSameMonth(currentDate,curDate)){
                        trgBill.set("bizdate", currentDate);
                        trgBill.set("bookdate", currentDate);
                    } else if (DateUtils.isSameMonth(currentDate,bookDate)) {
                        trgBill.set("bizdate", currentDate);
                        trgBill.set("bookdate", currentDate);
                    }else {
                        trgBill.set("bizdate", bookDate);
                        trgBill.set("bookdate", bookDate);
                    }
                }
            }
        }
    }

    /**
     * Marks the bill as an adjusting self write-off, recomputes each entry through setTrgEntry,
     * and then rebuilds every header total as the sum of the recomputed entries. Any header value
     * set earlier, such as those from repairTrgBill, is therefore overwritten by entry sums.
     */
    private void buildWoffBill(DynamicObject trgBill, QueryUtil queryUtil) {
        trgBill.set("isadjust", Boolean.TRUE);
        trgBill.set("isselfwoff", Boolean.TRUE);
        BigDecimal rate = trgBill.getBigDecimal("exchangerate");
        String quotation = trgBill.getString("quotation");
        DynamicObjectCollection trgEntries = trgBill.getDynamicObjectCollection("entry");
        DynamicObject currency = trgBill.getDynamicObject("currency");
        // Entry amounts are rounded to the precision of the transaction currency, and local
        // amounts to the precision of the base currency. Both currencies must be set on the bill.
        int precision = currency.getInt("amtprecision");
        DynamicObject basecurrency = trgBill.getDynamicObject("basecurrency");
        int localprecision = basecurrency.getInt("amtprecision");
        boolean includeTax = trgBill.getBoolean("isincludetax");
        boolean ispricetotal = trgBill.getBoolean("ispricetotal");
        // Must be set before the entry loop, because setTrgEntry branches on it for every row.
        this.isAmt = trgBill.getBoolean("payproperty.isbasedonamt");
        BigDecimal pricetaxtotal = BigDecimal.ZERO;
        BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal localamt = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxlocamt = BigDecimal.ZERO;
        BigDecimal unwoffamt = BigDecimal.ZERO;
        BigDecimal unwofflocamt = BigDecimal.ZERO;
        BigDecimal unwoffnotaxamt = BigDecimal.ZERO;
        BigDecimal unwoffnotaxlocamt = BigDecimal.ZERO;
        BigDecimal unwofftax = BigDecimal.ZERO;
        BigDecimal unwofftaxlocal = BigDecimal.ZERO;
        BigDecimal uninvoicedamt = BigDecimal.ZERO;
        BigDecimal uninvoicedlocamt = BigDecimal.ZERO;
        for (DynamicObject entry : trgEntries) {
            setTrgEntry(queryUtil, entry, rate, includeTax, ispricetotal, precision, localprecision, quotation);
            // The receivable side totals e_recamount and e_reclocalamt; the payable side totals
            // e_pricetaxtotal and e_pricetaxtotalbase.
            pricetaxtotal = pricetaxtotal.add(entry.getBigDecimal(this.isAr ? "e_recamount" : "e_pricetaxtotal"));
            pricetaxtotalbase = pricetaxtotalbase.add(entry.getBigDecimal(this.isAr ? "e_reclocalamt" : "e_pricetaxtotalbase"));
            amount = amount.add(entry.getBigDecimal("e_amount"));
            localamt = localamt.add(entry.getBigDecimal("e_localamt"));
            tax = tax.add(entry.getBigDecimal("e_tax"));
            taxlocamt = taxlocamt.add(entry.getBigDecimal("e_taxlocalamt"));
            unwoffamt = unwoffamt.add(entry.getBigDecimal("e_unwoffamt"));
            unwofflocamt = unwofflocamt.add(entry.getBigDecimal("e_unwofflocamt"));
            unwoffnotaxamt = unwoffnotaxamt.add(entry.getBigDecimal("e_unwoffnotaxamt"));
            unwoffnotaxlocamt = unwoffnotaxlocamt.add(entry.getBigDecimal("e_unwoffnotaxlocamt"));
            unwofftax = unwofftax.add(entry.getBigDecimal("e_unwofftax"));
            unwofftaxlocal = unwofftaxlocal.add(entry.getBigDecimal("e_unwofftaxlocal"));
            uninvoicedamt = uninvoicedamt.add(entry.getBigDecimal("e_uninvoicedamt"));
            uninvoicedlocamt = uninvoicedlocamt.add(entry.getBigDecimal("e_uninvoicedlocamt"));
        }
        // Header totals are set only after every entry has been recomputed, so they match the
        // rows.
        trgBill.set(this.isAr ? "recamount" : "pricetaxtotal", pricetaxtotal);
        trgBill.set(this.isAr ? "reclocalamt" : "pricetaxtotalbase", pricetaxtotalbase);
        trgBill.set("amount", amount);
        trgBill.set("localamt", localamt);
        trgBill.set("tax", tax);
        trgBill.set("taxlocamt", taxlocamt);
        trgBill.set("unwoffamt", unwoffamt);
        trgBill.set("unwofflocamt", unwofflocamt);
        trgBill.set("unwoffnotaxamt", unwoffnotaxamt);
        trgBill.set("unwoffnotaxlocamt", unwoffnotaxlocamt);
        trgBill.set("unwofftax", unwofftax);
        trgBill.set("unwofftaxlocal", unwofftaxlocal);
        trgBill.set("uninvoicedamt", uninvoicedamt);
        trgBill.set("uninvoicedlocamt", uninvoicedlocamt);
    }

    /**
     * Rows are fully recalculated unless the bill is priced by total, the row is present, and it
     * carries a nonzero unit price or tax unit price. Only those rows take the second path, which
     * just fills in units and quantity.
     */
    private void setTrgEntry(QueryUtil queryUtil, DynamicObject trgEntry, BigDecimal rate, boolean includeTax, boolean ispricetotal, int precision, int localprecision, String quotation) {
        boolean isPresent = trgEntry.getBoolean("e_ispresent");
        BigDecimal price = trgEntry.getBigDecimal("e_unitprice");
        BigDecimal priceTax = trgEntry.getBigDecimal("e_taxunitprice");
        // The unwritten-off quantity serves as the quantity on both paths.
        BigDecimal quantity = trgEntry.getBigDecimal("e_unwoffqty");
        if (!ispricetotal || !isPresent || (BigDecimal.ZERO.compareTo(price) == 0 && BigDecimal.ZERO.compareTo(priceTax) == 0)) {
            BigDecimal unwoffnotaxamt = trgEntry.getBigDecimal("e_unwoffnotaxamt");
            BigDecimal taxRate = trgEntry.getBigDecimal("e_taxrate");
            String discountMode = trgEntry.getString("e_discountmode");
            BigDecimal discountRate = trgEntry.getBigDecimal("e_discountrate");
            BigDecimal discountAmt = trgEntry.getBigDecimal("e_discountamount");
            BigDecimal priceTotal = trgEntry.getBigDecimal("e_amount");
            IPriceCalculate calculator ;
            if (this.isAmt != null && this.isAmt.booleanValue()) {
                // In amount-based mode, a row that is not present and has a nonzero e_amount gets
                // a quantity equal to the sign of its untaxed unwritten-off amount. For example,
                // -50 gives a quantity of -1, and 0 gives 0.
                if (!trgEntry.getBoolean("e_ispresent") && priceTotal.compareTo(BigDecimal.ZERO) != 0) {
                    quantity = new BigDecimal(unwoffnotaxamt.compareTo(BigDecimal.ZERO));
                }
                trgEntry.set("e_quantity", quantity);
                trgEntry.set("e_unwoffqty", quantity);
                // Amount-based rows drop any discount: the mode becomes the string NULL and the
                // rate becomes 0.
                discountMode = "NULL";
                trgEntry.set("e_discountmode", discountMode);
                discountRate = BigDecimal.ZERO;
                trgEntry.set("e_discountrate", discountRate);
                // e_amount is passed as the total, so the calculator derives prices from quantity
                // and total.
                calculator = new PriceTotalCalculator(quantity, priceTotal, taxRate, discountMode, discountRate, precision);
            } else {
                BigDecimal disCountRate = trgEntry.getBigDecimal("e_discountrate");
                if (includeTax) {
                    if ("TOTAL".equals(discountMode) && disCountRate.compareTo(BigDecimal.ZERO) != 0) {
                        // With tax included, a TOTAL-mode discount amount is rate times quantity,
                        // rounded half-up. For example, rate 2.5, quantity 3 and precision 2 give
                        // 7.50.
                        trgEntry.set("e_discountamount", disCountRate.multiply(quantity).setScale(precision, RoundingMode.HALF_UP));
                    }
                    calculator = new TaxUnitPriceCalculator(quantity, trgEntry.getBigDecimal("e_taxunitprice"), taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
                } else {
                    if ("TOTAL".equals(discountMode) && disCountRate.compareTo(BigDecimal.ZERO) != 0) {
                        // Without tax, the tax is added on top: rate 2, quantity 3 and tax rate 13
                        // give 2 × 3 × 1.13 = 6.78. Dividing by 100 always terminates, so divide
                        // needs no rounding mode here.
                        trgEntry.set("e_discountamount", disCountRate.multiply(quantity).multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100L)))).setScale(precision, RoundingMode.HALF_UP));
                    }
                    calculator = new UnitPriceCalculator(quantity, trgEntry.getBigDecimal("e_unitprice"), taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
                }
            }

            // The calculator is wrapped with the exchange rate, local precision and quotation. Of
            // its results, only the four unit prices read back below are used, and only in
            // amount-based mode.
            PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, rate, localprecision, quotation);
            localCalculator.calculate();

            BigDecimal covertRate = trgEntry.getBigDecimal("e_unitcoefficient");
            DynamicObject material = trgEntry.getDynamicObject("e_material");
            DynamicObject measureUnit = trgEntry.getDynamicObject("e_measureunit");
            DynamicObject baseUnit = trgEntry.getDynamicObject("e_baseunit");
            // With no conversion coefficient, it is looked up for the material from the measure
            // unit, falling back to the base unit when no measure unit is set, to the base unit;
            // without a material it is 1. The result is stored on the row.
            if (EmptyUtils.isEmpty(covertRate)){
                if (!ObjectUtils.isEmpty(material)) {
                    if (ObjectUtils.isEmpty(baseUnit)){
                        // The row's base unit is filled in from the material whenever it is empty,
                        // so the base quantity below has a unit.
                        baseUnit = material.getDynamicObject("baseunit");
                        trgEntry.set("e_baseunit",baseUnit);
                    }
                    if (measureUnit == null) {
                        measureUnit = baseUnit;
                    }
                    covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                }else {
                    covertRate = BigDecimal.ONE ;
                }
                trgEntry.set("e_unitcoefficient",covertRate);
            }
            // An existing base quantity is kept; it is only computed when empty.
            if (EmptyUtils.isEmpty(trgEntry.getBigDecimal("e_baseunitqty"))){
                trgEntry.set("e_baseunitqty", UnitConvertHelper.getBaseunitqty(quantity, covertRate,baseUnit));
            }

            if (this.isAmt != null && this.isAmt.booleanValue()) {
                trgEntry.set("e_unitprice", localCalculator.getUnitprice());
                trgEntry.set("e_taxunitprice", localCalculator.getTaxunitprice());
                trgEntry.set("e_actunitprice", localCalculator.getActunitprice());
                trgEntry.set("e_acttaxunitprice", localCalculator.getActtaxunitprice());
            }
            // Returns so that the unit-only path below does not run for recalculated rows.
            return;
        }
        // priced-total present rows with a price keep their amounts; only units and quantity are filled in

            BigDecimal covertRate = trgEntry.getBigDecimal("e_unitcoefficient");
            // Same unit and coefficient fallback as above, for rows whose prices and amounts stay
            // as converted.
            DynamicObject material = trgEntry.getDynamicObject("e_material");
            DynamicObject measureUnit = trgEntry.getDynamicObject("e_measureunit");
            DynamicObject baseUnit = trgEntry.getDynamicObject("e_baseunit");
            if (EmptyUtils.isEmpty(covertRate)) {
                if (!ObjectUtils.isEmpty(material)) {
                    if (ObjectUtils.isEmpty(baseUnit)) {
                        baseUnit = material.getDynamicObject("baseunit");
                        trgEntry.set("e_baseunit", baseUnit);
                    }
                    if (measureUnit == null) {
                        measureUnit = baseUnit;
                    }
                    covertRate = queryUtil.getConvertRate(
                            material.getLong("id")
                            , measureUnit.getLong("id")
                            , baseUnit.getLong("id"));
                } else {
                    covertRate = BigDecimal.ONE;
                }
                trgEntry.set("e_unitcoefficient", covertRate);
            }
            if (EmptyUtils.isEmpty(trgEntry.getBigDecimal("e_baseunitqty"))) {
                trgEntry.set("e_baseunitqty", UnitConvertHelper.getBaseunitqty(quantity, covertRate,baseUnit));
            }
            // Only this path writes e_quantity from the unwritten-off quantity outside
            // amount-based mode.
            trgEntry.set("e_quantity",quantity);
    }

    /**
     * Carries the most-source bill and entry ids over to the write-off bills whose source bill is an adjustment bill.
     */
    private void processMostBusBill(ExtendedDataEntity[] entities) {
        // Here sourcebillid is read as a long, unlike the string reads elsewhere.
        Set<Long> allAdjustBillId = Arrays.stream(entities)
                .map(entity -> entity.getDataEntity().getLong("sourcebillid")).collect(Collectors.toSet());
        String selector = "id,sourcebillid,entry.id,entry.e_srcentryid,entry.e_srcbillid,mostsrcbusbillid,entry.e_mostsrcbusentryid, entry.e_mostsrcbusbillid";
        // Only source bills that are themselves adjusting bills are loaded, so ordinary sources
        // are skipped.
        DynamicObject[] allAdjustBill = BusinessDataServiceHelper.load(busEntityKey, selector,
                new QFilter[]{new QFilter("id", "in", allAdjustBillId), new QFilter("isadjust", "=", Boolean.TRUE)});
        // When no source is an adjusting bill, the target bills are left unchanged.
        if (EmptyUtils.isEmpty(allAdjustBill)) {
            return;
        }

        // key: adjustment bill id
        Map<Long, DynamicObject> allAdjustBillMap = new HashMap<>(64);
        // key: adjustment bill entry id
        Map<Long, DynamicObject> busBillRowMap = new HashMap<>(64);
        for (DynamicObject busBill : allAdjustBill) {
            allAdjustBillMap.put(busBill.getLong("id"), busBill);
            DynamicObjectCollection entry = busBill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                busBillRowMap.put(row.getLong("id"), row);
            }
        }

        for (ExtendedDataEntity entity : entities) {
            DynamicObject writeOffBill = entity.getDataEntity();
            DynamicObject srcAdjustBill = allAdjustBillMap.get(writeOffBill.getLong("sourcebillid"));
            if (EmptyUtils.isEmpty(srcAdjustBill)) {
                continue;
            }
            // Points past the adjusting bill to its own source. For example, in a chain where bill
            // A is adjusted by bill B and B is written off by bill C, C records A.
            writeOffBill.set("mostsrcbusbillid", srcAdjustBill.getLong("sourcebillid"));

            DynamicObjectCollection entry = writeOffBill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                // Rows are matched through e_srcentryid. Rows with no adjusting source row keep
                // their converted most-source ids.
                DynamicObject srcAdjustRow = busBillRowMap.get(row.getLong("e_srcentryid"));
                if (srcAdjustRow != null){
                    row.set("e_mostsrcbusentryid" , srcAdjustRow.get("e_srcentryid"));
                    row.set("e_mostsrcbusbillid" , srcAdjustRow.get("e_srcbillid"));
                }
            }
        }
    }
}
