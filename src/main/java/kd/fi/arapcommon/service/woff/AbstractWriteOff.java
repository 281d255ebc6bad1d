/*
 * Turns a financial bill's business entries into pushed write-off business bills and carries
 * bookkeeping between calls through three caller-owned lists that are mutated in place.
 * genWoffBill drops entries already marked written off and pushes the rest through BOTP. It then
 * loads the earlier non-write-off bills pushed from the same sources and lets WoffHelper.calculate
 * weigh them against write-offs generated so far. The result feeds buildWoffBill, which stamps
 * headers, rewrites entry amounts, rebuilds header totals and the payment plan, and sets the book
 * date. Subclasses supply the business entries, the source entries and the self-write-off flag.
 */
package kd.fi.arapcommon.service.woff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.service.woff.info.BusEntryInfo;
import kd.fi.arapcommon.util.AllocationUtils;
import kd.fi.arapcommon.util.CollectionUtils;

@Deprecated
public abstract class AbstractWriteOff implements IWriteOff {
    private static final Log logger = LogFactory.getLog(AbstractWriteOff.class);
    protected String busEntityKey;
    protected boolean isAr;
    /**
     * Passed on to WoffHelper.calculate and WoffHelper.setTrgEntry; the two-argument constructor
     * leaves it false.
     */
    protected boolean isAmt;
    /**
     * Entry field for the tax-inclusive amount; together with recLocAmtKey it is chosen by side
     * and used both to read generated entries and to total the header.
     */
    protected String recAmountKey;
    protected String recLocAmtKey;

    public AbstractWriteOff(String busEntityKey, boolean isAr) {
        this.busEntityKey = busEntityKey;
        this.isAr = isAr;
        this.recAmountKey = isAr ? "e_recamount" : "e_pricetaxtotal";
        this.recLocAmtKey = isAr ? "e_reclocalamt" : "e_pricetaxtotalbase";
    }

    public AbstractWriteOff(String busEntityKey, boolean isAr, boolean isAmt) {
        this.busEntityKey = busEntityKey;
        this.isAr = isAr;
        this.isAmt = isAmt;
        this.recAmountKey = isAr ? "e_recamount" : "e_pricetaxtotal";
        this.recLocAmtKey = isAr ? "e_reclocalamt" : "e_pricetaxtotalbase";
    }

    /**
     * The order of steps matters: filter, push, gather pre-write-offs, calculate, record into
     * lastBusBills, then build. Returns the pushed bills, or null when nothing is left to push,
     * paired with the filtered busList.
     */
    @Override
    public Tuple<List<DynamicObject>, List<BusEntryInfo>> genWoffBill(DynamicObject finBill, List<BusEntryInfo> lastBusBills, List<BusEntryInfo> lastPreWoffs, List<BusEntryInfo> lastGenWoffs) {
        List<DynamicObject> woffBills = null;
        List<BusEntryInfo> busList = getBusBills(finBill);
        // Example: a previous entry with pk 10, entry pk 7 and isWoff true yields key "10&7", so
        // the current entry 10/7 is removed and not pushed again.
        List<String> woffList = new ArrayList(64);
        for (BusEntryInfo busEntry : lastBusBills) {
            if (busEntry.isWoff()) {
                woffList.add(busEntry.getPk() + "&" + busEntry.getEntryPk());
            }
        }
        if (!ObjectUtils.isEmpty(busList)) {
            busList.removeIf(bus -> woffList.contains(bus.getPk() + "&" + bus.getEntryPk()));
        }
        if (!ObjectUtils.isEmpty(busList)) {
            // Groups entry pks under their bill pk so that only the listed entries are converted.
            Map<Long, List<Long>> busMap = convertMap(busList);
            // Conversion rule id chosen by side; source and target entity are both busEntityKey,
            // converted on the "entry" entity.
            String cardType = isAr ? "697561685841434624" : "712748085842822144";
            woffBills = BOTPHelper.push4Result(busEntityKey, "entry", busEntityKey, cardType, busMap);
            if (!ObjectUtils.isEmpty(woffBills)) {
                // On the first call every matching pre-write-off bill is loaded; on later calls
                // only business entries returned by getIncrement are looked up.
                if (lastBusBills.isEmpty()) {
                    List<BusEntryInfo> preWoffBills = getPreWoffBills(busMap);
                    if (!ObjectUtils.isEmpty(preWoffBills)) {
                        lastPreWoffs.addAll(preWoffBills);
                    }
                } else {
                    List<BusEntryInfo> increment = getIncrement(busList, lastPreWoffs);
                    if (!ObjectUtils.isEmpty(increment)) {
                        List<BusEntryInfo> incrWoffs = getPreWoffBills(convertMap(increment));
                        if (!ObjectUtils.isEmpty(incrWoffs)) {
                            // add returns a new list, so this rebinds only the local parameter;
                            // from here on the caller's lastPreWoffs list is no longer the one
                            // being read.
                            lastPreWoffs = add(incrWoffs, lastPreWoffs);
                        }
                    }
                }
                logger.info("---lastPreWoffs.distinct---");
                // Drops later items whose getEntryPk repeats (via CollectionUtils.distinctByKey),
                // removing the copies that add and getIncrement can append.
                lastPreWoffs = (List) lastPreWoffs.stream().filter(CollectionUtils.distinctByKey(BusEntryInfo::getEntryPk)).collect(Collectors.toList());
                List<BusEntryInfo> busBills = WoffHelper.calculate(busList, lastPreWoffs, lastGenWoffs, this.isAmt);
                busBills = getSrcBusEntries(finBill, busBills);
                // Recorded before building so the next call sees the updated isWoff flags and
                // amounts when filtering at the top.
                setLastBusBills(lastBusBills, busBills);
                // The bill pk is cast to Long and unboxed, so the financial bill must already have
                // a pk.
                List<BusEntryInfo> genWoffs = buildWoffBill(woffBills, busBills, (Long) finBill.getPkValue(), finBill.getDate("bizdate"));
                lastGenWoffs.addAll(genWoffs);
            }
        }
        return Tuple.create(woffBills, busList);
    }

    /**
     * Returns a new list starting with lastPreWoffs. Each increment is appended once for every
     * existing entry whose source differs, so it can appear several times; the distinct filter in
     * genWoffBill removes the repeats. With no existing entries every increment is taken once.
     */
    private List<BusEntryInfo> add(List<BusEntryInfo> incrWoffs, List<BusEntryInfo> lastPreWoffs) {
        List<BusEntryInfo> merge = new ArrayList(lastPreWoffs);
        if (lastPreWoffs.isEmpty()) {
            merge.addAll(incrWoffs);
        }
        for (BusEntryInfo incWoff : incrWoffs) {
            Long busPk = incWoff.getSrcPk();
            Long busEntryPk = incWoff.getSrcEntryPk();
            for (BusEntryInfo woff : lastPreWoffs) {
                if (busPk.equals(woff.getSrcPk()) && busEntryPk.equals(woff.getSrcEntryPk())) continue;
                merge.add(incWoff);
            }
        }
        return merge;
    }

    /**
     * With no pre-write-offs it returns busBills itself, not a copy. Otherwise a business entry is
     * appended once for each pre-write-off whose source pk/entry pk differ from it. Example: with
     * pre-write-offs for 1/1 and 2/2, entry 1/1 is appended once and entry 3/3 twice.
     */
    private List<BusEntryInfo> getIncrement(List<BusEntryInfo> busBills, List<BusEntryInfo> lastPreWoffs) {
        List<BusEntryInfo> increment = new ArrayList();
        if (ObjectUtils.isEmpty(lastPreWoffs) || lastPreWoffs.size() <= 0) {
            increment = busBills;
        } else {
            for (BusEntryInfo beInfo : busBills) {
                Long busPk = beInfo.getPk();
                Long busEntryPk = beInfo.getEntryPk();
                for (BusEntryInfo woff : lastPreWoffs) {
                    if (busPk.equals(woff.getSrcPk()) && busEntryPk.equals(woff.getSrcEntryPk())) continue;
                    increment.add(beInfo);
                }
            }
        }
        return increment;
    }

    /**
     * The first call copies everything. Later calls group the earlier entries by "pk-entryPk".
     * Unseen entries are appended, and matching earlier entries take the new amounts and isWoff
     * flag in place, so objects already held elsewhere see the change.
     */
    private void setLastBusBills(List<BusEntryInfo> lastBusBills, List<BusEntryInfo> busBills) {
        if (lastBusBills.isEmpty()) {
            lastBusBills.addAll(busBills);
        } else {
            List<BusEntryInfo> lastBusBillsSnapshot = new ArrayList(lastBusBills);
            Map<String, List<BusEntryInfo>> pkStrGroup = (Map) lastBusBillsSnapshot.stream().collect(Collectors.groupingBy(lastInfo -> {
                return lastInfo.getPk() + "-" + lastInfo.getEntryPk();
            }));
            for (BusEntryInfo beInfo : busBills) {
                String key = beInfo.getPk() + "-" + beInfo.getEntryPk();
                List<BusEntryInfo> findList = (List) pkStrGroup.get(key);
                if (ObjectUtils.isEmpty(findList)) {
                    lastBusBills.add(beInfo);
                    continue;
                }
                Iterator lastIter = findList.iterator();
                while (lastIter.hasNext()) {
                    BusEntryInfo lastInfo = (BusEntryInfo) lastIter.next();
                    lastInfo.setQuantity(beInfo.getQuantity());
                    lastInfo.setTax(beInfo.getTax());
                    lastInfo.setTaxLocAmt(beInfo.getTaxLocAmt());
                    lastInfo.setAmount(beInfo.getAmount());
                    lastInfo.setLocalAmt(beInfo.getLocalAmt());
                    lastInfo.setRecAmount(beInfo.getRecAmount());
                    lastInfo.setRecLocAmt(beInfo.getRecLocAmt());
                    lastInfo.setIsWoff(beInfo.isWoff());
                }
            }
        }
    }

    /**
     * Example: entries (5,1), (5,2), (6,3) give {5:[1,2], 6:[3]}. A repeated entry repeats its
     * entry pk in the list, and a null pk fails on unboxing.
     */
    private Map<Long, List<Long>> convertMap(List<BusEntryInfo> busList) {
        Map<Long, List<Long>> busMap = new HashMap(64);
        for (BusEntryInfo beInfo : busList) {
            long key = beInfo.getPk();
            List<Long> lst = (List) busMap.get(key);
            if (lst == null) {
                lst = new ArrayList();
            }
            ((List) lst).add(beInfo.getEntryPk());
            busMap.put(key, lst);
        }
        return busMap;
    }

    /**
     * Finds bills of the same entity whose entries came from one of the business bills and whose
     * writeoffbusiness flag is false. It collects their distinct source bill ids, gathers every
     * entry pk the busMap holds for those bills, and loads the details through
     * WoffHelper.getPreWoffBills. Returns null when no such bill exists.
     */
    protected List<BusEntryInfo> getPreWoffBills(Map<Long, List<Long>> busMap) {
        List<BusEntryInfo> preWoffBills = null;
        List<Long> pushPks = null;
        QFilter qf = new QFilter("entry.e_srcbillid", "in", busMap.keySet());
        qf.and(new QFilter("writeoffbusiness", "=", Boolean.FALSE));
        DynamicObjectCollection preWoffs = QueryServiceHelper.query(this.busEntityKey, "entry.e_srcbillid", new QFilter[]{qf});
        if (!ObjectUtils.isEmpty(preWoffs)) {
            pushPks = new ArrayList<>();
            Iterator preWoffIter = preWoffs.iterator();
            while (preWoffIter.hasNext()) {
                DynamicObject preWoff = (DynamicObject) preWoffIter.next();
                long e_srcId = preWoff.getLong("entry.e_srcbillid");
                if (!pushPks.contains(e_srcId)) {
                    pushPks.add(e_srcId);
                }
            }
        }
        if (!ObjectUtils.isEmpty(pushPks)) {
            List<Long> pushEntryPks = new ArrayList();
            Iterator busIter = busMap.entrySet().iterator();
            while (busIter.hasNext()) {
                Map.Entry<Long, List<Long>> busPk = (Map.Entry) busIter.next();
                if (pushPks.contains(busPk.getKey())) {
                    List<Long> entryPks = (List) busMap.get(busPk.getKey());
                    Iterator it = entryPks.iterator();
                    while (it.hasNext()) {
                        pushEntryPks.add((Long) it.next());
                    }
                }
            }
            // Entry pks of all matched source bills go into one flat list, not a list per bill.
            preWoffBills = WoffHelper.getPreWoffBills(this.busEntityKey, pushPks, pushEntryPks);
        }
        return preWoffBills;
    }

    /**
     * Stamps each pushed bill with the financial bill's pk, the subclass's self-write-off flag and
     * its business date before recalculating its amounts. The book date is then set for all bills
     * in one call. The flag is false when the first bill's entity name starts with "ap" and true
     * otherwise, so the first bill decides for every bill.
     */
    protected List<BusEntryInfo> buildWoffBill(List<DynamicObject> trgBills, List<BusEntryInfo> busBills, long finPk, Date bizdate) {
        List<BusEntryInfo> genWoffs = new ArrayList();
        Iterator trgIter = trgBills.iterator();
        while (trgIter.hasNext()) {
            DynamicObject trgBusBill = (DynamicObject) trgIter.next();
            trgBusBill.set("srcfinbillid", finPk);
            trgBusBill.set("isselfwoff", this.setIsSelfwoff());
            trgBusBill.set("bizdate", bizdate);
            this.reCalculateAmt(trgBusBill, busBills, genWoffs);
        }
        if (!ObjectUtils.isEmpty(trgBills)) {
            String billType = trgBills.get(0).getDataEntityType().getName();
            if (billType.startsWith("ap")) {
                BookDateHelper.setBookDate(trgBills.toArray(new DynamicObject[0]), false);
            } else {
                BookDateHelper.setBookDate(trgBills.toArray(new DynamicObject[0]), true);
            }
        }
        return genWoffs;
    }

    /**
     * Looks up amount precision for the bill currency and, if different, the base currency from
     * the cache. Each entry is matched to business entries by e_srcentryid equal to getEntryPk.
     * Each match rewrites the entry through WoffHelper.setTrgEntry and records a BusEntryInfo that
     * holds the source pks and the rewritten amounts. Entries with no match are left out of
     * entryList and so are removed by reCalcHeadAmt; an entry matched twice is kept twice.
     */
    private void reCalculateAmt(DynamicObject trgBusBill, List<BusEntryInfo> busBills, List<BusEntryInfo> genWoffs) {
        BigDecimal rate = trgBusBill.getBigDecimal("exchangerate");
        String quotation = trgBusBill.getString("quotation");
        boolean includetax = trgBusBill.getBoolean("isincludetax");
        DynamicObject currency = trgBusBill.getDynamicObject("currency");
        currency = BusinessDataServiceHelper.loadSingleFromCache(currency.getPkValue(), "bd_currency", "id,amtprecision,priceprecision");
        int precision = currency.getInt("amtprecision");
        //基本货币只要取精度位数
        DynamicObject basecurrency = trgBusBill.getDynamicObject("basecurrency");
        if (!currency.getPkValue().equals(basecurrency.getPkValue())) {
            basecurrency = BusinessDataServiceHelper.loadSingleFromCache(basecurrency.getPkValue(), "bd_currency", "id,amtprecision,priceprecision");
        } else {
            basecurrency = currency;
        }
        int localprecision = basecurrency.getInt("amtprecision");
        List<DynamicObject> entryList = new ArrayList();
        DynamicObjectCollection entries = trgBusBill.getDynamicObjectCollection("entry");
        Iterator entryIter = entries.iterator();
        while (entryIter.hasNext()) {
            DynamicObject entry = (DynamicObject) entryIter.next();
            Iterator busIter = busBills.iterator();
            while (busIter.hasNext()) {
                BusEntryInfo srcBusEntry = (BusEntryInfo) busIter.next();
                if (entry.getLong("e_srcentryid") == srcBusEntry.getEntryPk()) {
                    WoffHelper.setTrgEntry(entry, srcBusEntry, quotation, rate, includetax, precision, localprecision, this.isAr, this.isAmt, false);
                    BusEntryInfo woffInfo = new BusEntryInfo();
                    woffInfo.setSrcPk(srcBusEntry.getPk());
                    woffInfo.setSrcEntryPk(srcBusEntry.getEntryPk());
                    woffInfo.setQuantity(entry.getBigDecimal("e_quantity"));
                    woffInfo.setTax(entry.getBigDecimal("e_tax"));
                    woffInfo.setTaxLocAmt(entry.getBigDecimal("e_taxlocalamt"));
                    woffInfo.setAmount(entry.getBigDecimal("e_amount"));
                    woffInfo.setLocalAmt(entry.getBigDecimal("e_localamt"));
                    woffInfo.setRecAmount(entry.getBigDecimal(this.recAmountKey));
                    woffInfo.setRecLocAmt(entry.getBigDecimal(this.recLocAmtKey));
                    genWoffs.add(woffInfo);
                    entryList.add(entry);
                }
            }
        }
        this.reCalcHeadAmt(trgBusBill, entries, entryList);
        // The allocation check runs only for the payable side.
        if (!isAr) {
            this.checkAndRecalulateAllocationAmt(trgBusBill);
        }
    }

    /**
     * Re-runs the allocation split against the new header amount only when AllocationUtils reports
     * that it no longer fits.
     */
    private void checkAndRecalulateAllocationAmt(DynamicObject trgBusBill) {
        BigDecimal headAmt = trgBusBill.getBigDecimal("amount");
        boolean needRecalculate = AllocationUtils.isNeedRecalculate(headAmt, trgBusBill);
        if (!needRecalculate) return;
        AllocationUtils.executeCalculation(headAmt, trgBusBill);
    }

    /**
     * The collection is cleared before re-adding, and entryList holds the kept entry objects so
     * they survive the clear. If entries was empty, every total stays zero. Example: kept entries
     * with amounts 100 and 50 and tax 13 and 6.5 give amount 150, tax 19.5 and unwoffnotaxamt 150.
     */
    private void reCalcHeadAmt(DynamicObject trgBusBill, DynamicObjectCollection entries, List<DynamicObject> entryList) {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
        BigDecimal localamt = BigDecimal.ZERO;
        BigDecimal pricetaxtotal = BigDecimal.ZERO;
        BigDecimal taxlocamt = BigDecimal.ZERO;
        if (!ObjectUtils.isEmpty(entries)) {
            entries.clear();
            Iterator entryIter = entryList.iterator();
            while (entryIter.hasNext()) {
                DynamicObject entry = (DynamicObject) entryIter.next();
                amount = amount.add(entry.getBigDecimal("e_amount"));
                tax = tax.add(entry.getBigDecimal("e_tax"));
                entries.add(entry);
                localamt = localamt.add(entry.getBigDecimal("e_localamt"));
                taxlocamt = taxlocamt.add(entry.getBigDecimal("e_taxlocalamt"));
                pricetaxtotalbase = pricetaxtotalbase.add(entry.getBigDecimal(this.recLocAmtKey));
                pricetaxtotal = pricetaxtotal.add(entry.getBigDecimal(this.recAmountKey));
            }
        }
        trgBusBill.set("amount", amount);
        trgBusBill.set("tax", tax);
        trgBusBill.set("localamt", localamt);
        trgBusBill.set("taxlocamt", taxlocamt);
        trgBusBill.set(this.isAr ? "recamount" : "pricetaxtotal", pricetaxtotal);
        trgBusBill.set(this.isAr ? "reclocalamt" : "pricetaxtotalbase", pricetaxtotalbase);
        // Uninvoiced and unwritten-off amounts start equal to the full totals, as nothing has been
        // invoiced or written off on the new bill yet.
        trgBusBill.set("uninvoicedamt", pricetaxtotal);
        trgBusBill.set("uninvoicedlocamt", pricetaxtotalbase);
        trgBusBill.set("unwoffamt", pricetaxtotal);
        trgBusBill.set("unwofflocamt", pricetaxtotalbase);
        trgBusBill.set("unwoffnotaxamt", amount);
        trgBusBill.set("unwoffnotaxlocamt", localamt);
        trgBusBill.set("unwofftax", tax);
        trgBusBill.set("unwofftaxlocal", taxlocamt);
        // The payment plan is replaced by a single row carrying the whole tax-inclusive total,
        // with due date and settlement type copied from the header.
        DynamicObjectCollection planEntrys = trgBusBill.getDynamicObjectCollection("planentity");
        planEntrys.clear();
        DynamicObject planentry = new DynamicObject(planEntrys.getDynamicObjectType());
        planEntrys.add(planentry);
        planentry.set("seq", 1);
        planentry.set("planduedate", trgBusBill.get("duedate"));
        planentry.set("plansettletype", trgBusBill.get("settlementtype"));
        planentry.set("planpricetax", pricetaxtotal);
        planentry.set("planpricetaxloc", pricetaxtotalbase);
        planentry.set("p_uninvoicedamt", pricetaxtotal);
        planentry.set("p_uninvoicedlocamt", pricetaxtotalbase);
    }

    /**
     * The returned list is later filtered with removeIf, so it must be modifiable.
     */
    public abstract List<BusEntryInfo> getBusBills(DynamicObject finBill);

    /**
     * Value stored in isselfwoff on every generated bill.
     */
    public abstract boolean setIsSelfwoff();

    /**
     * Receives the list returned by WoffHelper.calculate; its result is recorded into lastBusBills
     * and used to match and resize the pushed entries.
     */
    public abstract List<BusEntryInfo> getSrcBusEntries(DynamicObject finBill, List<BusEntryInfo> busBills);
}
