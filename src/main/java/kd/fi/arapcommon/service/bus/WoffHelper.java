/*
 * Links finance (AR or AP) bill lines to the business bill entries they reverse, and shifts
 * invoiced and uninvoiced figures on those business bills. Callers build WoffDetailInfo lists
 * keyed by a source id or by a core-bill key. fillSrcBusInfo or fillSrcBusInfoByCoreBill then
 * queries audited business bills and writes the matched bill id, entry id and row into each info.
 * getWoffInfoMap totals what adjustment bills already reversed per source entry, retifyImBusData
 * moves a finance line's amounts between invoiced and uninvoiced fields, and splitList breaks an
 * id list into duplicate-free groups.
 */
package kd.fi.arapcommon.service.bus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.service.woff.info.BusEntryInfo;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;

public class WoffHelper {
    private static final Log logger = LogFactory.getLog(WoffHelper.class);

    /**
     * Select list for AR finance bills, whose lines sit under entry and carry receivable amounts
     * in e_recamount and e_reclocalamt.
     */
    public static final String finArSelectFields = "id,billno,org.id,org.name,payproperty.isbasedonamt,bizdate,billtype,sourcebilltype,istransfer,iswrittenoff," +
            "entry.id,entry.e_srcid,entry.e_srcentryid,entry.e_isallverify,entry.e_quantity,entry.e_recamount,entry.e_reclocalamt,entry.linetype";
    /**
     * Select list for AP finance bills, whose lines sit under detailentry with price-tax totals in
     * e_pricetaxtotal and e_pricetaxtotalbase, so the list must match the side being read.
     */
    public static final String finApSelectFields = "id,billno,org.id,org.name,payproperty.isbasedonamt,bizdate,billtypeid,sourcebilltype," +
            "istanspay,ispremium,iswrittenoff,detailentry.id,detailentry.e_sourcebillid,detailentry.e_sourcebillentryid,detailentry.e_isallverify,detailentry.quantity,detailentry.e_pricetaxtotal,detailentry.e_pricetaxtotalbase,detailentry.linetype";
    /**
     * Business bill header and entry fields; the two fill methods query the same list inline and
     * append the side-specific price-tax total fields.
     */
    public static final String busSelectFields = "id,quotation,exchangerate,currency.amtprecision,basecurrency.amtprecision,isincludetax," +
            "entry.id,entry.e_srcentryid,entry.e_ispresent,entry.e_unitprice,entry.e_taxunitprice,entry.e_taxrate,entry.e_discountmode,entry.e_discountrate,entry.e_discountamount,entry.e_quantity,entry.e_amount,entry.e_localamt,entry.e_tax,entry.e_taxlocalamt," +
            "entry.e_corebilltype,entry.e_corebillno,entry.e_corebillentryseq,entry.linetype,billtype.number,entry.e_expenseitem";
    /**
     * Fields of a source business bill that hold the invoiced and uninvoiced amounts and
     * quantities that retifyImBusData updates.
     */
    public static final String srcBusSelectFields = "billno,invoicedamt,uninvoicedamt,invoicedlocamt,uninvoicedlocamt,payproperty.isbasedonamt," +
            "entry.id,entry.e_ispresent,entry.e_invoicedqty,entry.e_uninvoicedqty,entry.e_quantity,entry.e_invoicedamt,entry.e_uninvoicedamt,entry.e_invoicedlocamt,entry.e_uninvoicedlocamt,e_invoicednotaxamt,e_invnotaxlocalamt,e_uninvnotaxamt,e_uninvnotaxlocalamt," +
            "entry.linetype";

    /**
     * Returns the newWoffService setting as a string, falling back to "false" when it is empty, so
     * callers get a value to compare against.
     */
    public static String newWoffService (){
        String newWoffService = StdConfig.get("newWoffService");
        if (EmptyUtils.isEmpty(newWoffService)) {
            newWoffService = "false";
        }
        return newWoffService;
    }


    /**
     * Matches business bill entries to finance details by the id held in propertyKey; the keys of
     * matchFinEntryIdMap are those ids and each list is filled in place. The AR side reads the
     * recamount fields, the AP side the pricetaxtotal fields. When several entry rows share a key,
     * each later row overwrites the assignment on the same info, so the last matching row wins.
     */
    public static void fillSrcBusInfo(String busEntityKey, Long orgId, String propertyKey, Map<Long, List<WoffDetailInfo>> matchFinEntryIdMap) {
        boolean isAr = ("ar_busbill".equals(busEntityKey));
        String e_priceTaxTotalKey = (isAr ? "entry.e_recamount" : "entry.e_pricetaxtotal");
        String e_priceTaxTotalLocalKey = (isAr ? "entry.e_reclocalamt" : "entry.e_pricetaxtotalbase");
        Set<Long> srcBusFilterIds = matchFinEntryIdMap.keySet();
        logger.info("WoffService-fillSrcBusInfo propertyKey: " +propertyKey + ", Ids: " + srcBusFilterIds);
        // Only audited bills (status C) whose entry still has a nonzero e_unwoffqty are
        // candidates; a null orgId drops the org condition and searches every org.
        QFilter filter = new QFilter(propertyKey, QCP.in, srcBusFilterIds).and("billstatus", QCP.equals, "C").and("entry.e_unwoffqty", "<>", BigDecimal.ZERO);
        if (orgId != null) {
            filter = filter.and("org", QCP.equals, orgId);
        }
        DynamicObjectCollection srcBusEntrys = QueryServiceHelper.query(busEntityKey,
                "id,quotation,exchangerate,currency.amtprecision,basecurrency.amtprecision,isincludetax," +
                        "entry.id,entry.e_srcentryid,entry.e_ispresent,entry.e_unitprice,entry.e_taxunitprice,entry.e_taxrate,entry.e_discountmode,entry.e_discountrate,entry.e_discountamount,entry.e_quantity,entry.e_amount,entry.e_localamt,entry.e_tax,entry.e_taxlocalamt," +
                        "entry.e_corebilltype,entry.e_corebillno,entry.e_corebillentryseq,entry.linetype,billtype.number,entry.e_expenseitem," + e_priceTaxTotalKey + "," + e_priceTaxTotalLocalKey,
                new QFilter[] {filter});
        for (DynamicObject srcBusEntry : srcBusEntrys) {
            // The query returns one row per entry, so a bill with several entries yields several
            // rows with the same propertyKey value.
            List<WoffDetailInfo> infos = matchFinEntryIdMap.get(srcBusEntry.getLong(propertyKey));
            String billTypeNum = srcBusEntry.getString("billtype.number");
            Long finLineTypeId = srcBusEntry.getLong("entry.linetype");
            Long finexpenseItemId = srcBusEntry.getLong("entry.e_expenseitem");
            for (WoffDetailInfo info : infos) {
                // For the two fee bill types a detail only takes this entry when both its line
                // type and expense item equal the entry's, e.g. an entry with line type 10 and
                // expense item 7 goes only to details holding 10 and 7; for any other bill type
                // every detail under the key takes it.
                if ("ap_busbill_salefee_BT_S".equals(billTypeNum) || "ap_busbill_purfee_BT_S".equals(billTypeNum)) {
                    Long busLineTypeId = info.getLineType();
                    Long expenseItem = info.getExpenseItem();
                    if ((finLineTypeId.equals(busLineTypeId)) && expenseItem.equals(finexpenseItemId)) {
                        info.setSrcBusId(srcBusEntry.getLong("id"));
                        info.setSrcBusEntryId(srcBusEntry.getLong("entry.id"));
                        info.setSrcBusEntryInfo(srcBusEntry);
                    }
                } else {
                    info.setSrcBusId(srcBusEntry.getLong("id"));
                    info.setSrcBusEntryId(srcBusEntry.getLong("entry.id"));
                    info.setSrcBusEntryInfo(srcBusEntry);
                }
            }
        }
    }

    /**
     * Matches business bill entries to finance details by core bill type, number and entry
     * sequence; coreBillMap is keyed by type_number_seq and its lists are filled in place, while
     * the three sets only narrow the query.
     */
    public static void fillSrcBusInfoByCoreBill(String busEntityKey, Long orgId, Set<String> coreBillTypes, Set<String> coreBillNos,
                                                Set<Integer> coreBillEntrySeqs, Map<String, List<WoffDetailInfo>> coreBillMap){
        boolean isAr = ("ar_busbill".equals(busEntityKey));
        String e_priceTaxTotalKey = (isAr ? "entry.e_recamount" : "entry.e_pricetaxtotal");
        String e_priceTaxTotalLocalKey = (isAr ? "entry.e_reclocalamt" : "entry.e_pricetaxtotalbase");

        // The three IN conditions are independent, so rows can come back for cross combinations,
        // such as a type paired with a number that was only requested with another type; the
        // composite key lookup below gives those rows no details.
        QFilter filter = new QFilter("entry.e_corebilltype", QCP.in, coreBillTypes);
        filter.and(new QFilter("entry.e_corebillno", QCP.in, coreBillNos));
        filter.and(new QFilter("entry.e_corebillentryseq", QCP.in, coreBillEntrySeqs));
        filter.and(new QFilter("isadjust", QCP.equals, Boolean.FALSE));
        filter.and(new QFilter("billstatus", QCP.equals, "C"));
        if (orgId != null) {
            filter = filter.and("org", QCP.equals, orgId);
        }
        DynamicObjectCollection srcBusEntrys = QueryServiceHelper.query(busEntityKey,
                "id,quotation,exchangerate,currency.amtprecision,basecurrency.amtprecision,isincludetax," +
                        "entry.id,entry.e_srcentryid,entry.e_ispresent,entry.e_unitprice,entry.e_taxunitprice,entry.e_taxrate,entry.e_discountmode,entry.e_discountrate,entry.e_discountamount,entry.e_quantity,entry.e_amount,entry.e_localamt,entry.e_tax,entry.e_taxlocalamt," +
                        "entry.e_corebilltype,entry.e_corebillno,entry.e_corebillentryseq,entry.linetype,billtype.number,entry.e_expenseitem," + e_priceTaxTotalKey + "," + e_priceTaxTotalLocalKey,
                new QFilter[] {filter});
        for (DynamicObject srcBusEntry : srcBusEntrys) {
            String coreBillType = srcBusEntry.getString("entry.e_corebilltype");
            String coreBillNo = srcBusEntry.getString("entry.e_corebillno");
            int coreBillEntrySeq = srcBusEntry.getInt("entry.e_corebillentryseq");
            // Builds the same key the caller uses: type SO, number 001 and sequence 2 give
            // SO_001_2.
            String key = coreBillType + "_" + coreBillNo + "_" + coreBillEntrySeq;
            // Rows whose key has no detail list get an empty list and so assign nothing.
            List<WoffDetailInfo> infos = coreBillMap.getOrDefault(key, new ArrayList<>(2));
            for (WoffDetailInfo info : infos) {
                BigDecimal busQuantity = srcBusEntry.getBigDecimal("entry.e_quantity");
                BigDecimal finQuantity = info.getFinQuantity();
                // Assigns only when both quantities are nonzero and share a sign: business 5 with
                // finance 3 gives 15 and matches, 5 with -3 gives -15 and is skipped, and a zero
                // on either side gives 0 and is skipped.
                if (busQuantity.multiply(finQuantity).compareTo(BigDecimal.ZERO) > 0) {
                    info.setSrcBusId(srcBusEntry.getLong("id"));
                    info.setSrcBusEntryId(srcBusEntry.getLong("entry.id"));
                    info.setSrcBusEntryInfo(srcBusEntry);
                }
            }
        }
    }

    /**
     * Totals what adjustment bills have already reversed against each source entry, returning a
     * map from e_srcentryid to a BusEntryInfo with summed quantity, tax, amounts and side-specific
     * price-tax totals. Source entries without such rows are absent, so a lookup for them returns
     * null.
     */
    public static Map<Long, BusEntryInfo> getWoffInfoMap(String busEntityKey, Long orgId, Set<Long> srcBusEntryIds) {
        Map<Long, BusEntryInfo> woffMap = new HashMap<>(64);
        // Only audited adjustment bills of the given org whose writeoffbusiness flag is false
        // count; orgId is applied as passed, unlike the fill methods which skip the org condition
        // when it is null.
        QFilter filter = new QFilter("org", QCP.equals, orgId)
                .and("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue())
                .and("isadjust", QCP.equals, "1")
                .and("writeoffbusiness", QCP.equals, Boolean.FALSE)
                .and("entry.e_srcentryid", QCP.in, srcBusEntryIds);
        boolean isAr = ("ar_busbill".equals(busEntityKey));
        String recAmountKey = (isAr ? "entry.e_recamount" : "entry.e_pricetaxtotal");
        String recLocAmtKey = (isAr ? "entry.e_reclocalamt" : "entry.e_pricetaxtotalbase");
        DataSet ds = null;
        try {
            ds = QueryServiceHelper.queryDataSet("woff.getWoffInfoMap",
                    busEntityKey,
                    "entry.e_srcbillid, entry.e_srcentryid, entry.e_quantity, entry.e_tax, entry.e_taxlocalamt, entry.e_amount, entry.e_localamt, " + recAmountKey + "," + recLocAmtKey,
                    new QFilter[]{filter}, null);
            // Grouping by source entry id collapses every adjustment line of one source entry into
            // a single row, e.g. lines with quantities -2 and -3 on the same entry give fqty -5.
            ds = ds.groupBy(new String[]{"entry.e_srcentryid", "entry.e_srcentryid"})
                    .sum("entry.e_quantity", "fqty")
                    .sum("entry.e_tax", "ftax")
                    .sum("entry.e_taxlocalamt", "ftaxlocamt")
                    .sum("entry.e_amount", "famt")
                    .sum("entry.e_localamt", "flocamt")
                    .sum(recAmountKey, "frecamt")
                    .sum(recLocAmtKey, "freclocamt")
                    .finish();
            Iterator<Row> iterator = ds.iterator();
            while (iterator.hasNext()) {
                Row entry = iterator.next();
                BusEntryInfo weInfo = new BusEntryInfo();
                Long srcEntryId = entry.getLong("entry.e_srcentryid");
                weInfo.setSrcEntryPk(srcEntryId);
                weInfo.setQuantity(entry.getBigDecimal("fqty"));
                weInfo.setTax(entry.getBigDecimal("ftax"));
                weInfo.setTaxLocAmt(entry.getBigDecimal("ftaxlocamt"));
                weInfo.setAmount(entry.getBigDecimal("famt"));
                weInfo.setLocalAmt(entry.getBigDecimal("flocamt"));
                weInfo.setRecAmount(entry.getBigDecimal("frecamt"));
                weInfo.setRecLocAmt(entry.getBigDecimal("freclocamt"));
                woffMap.put(srcEntryId, weInfo);
            }
        } finally {
            // Closing in finally releases the dataset even when the query or grouping throws.
            if (ds != null) {
                ds.close();
            }
        }
        return woffMap;
    }

    /**
     * 核销单据冲回计算开票未开票金额
     */
    public static void retifyImBusData(DynamicObject srcBill, DynamicObject srcEntry, BigDecimal finPriceTaxTotal,
                                       BigDecimal finPriceTaxTotalLocal,BigDecimal finQuantity,BigDecimal finAmount,BigDecimal finLocalAmt, boolean isAllWoff){
        // The payment property's isbasedonamt flag selects which quantity branch runs below.
        boolean isAmt = srcBill.getBoolean("payproperty.isbasedonamt");
        // A zero price-tax total leaves all amount fields alone; otherwise the finance amounts
        // move from uninvoiced to invoiced, and negative finance amounts move them back. E.g.
        // e_invoicedamt 100 and e_uninvoicedamt 400 with a total of 50 become 150 and 350. The
        // tax-inclusive totals change on both entry and header, the no-tax amounts only on the
        // entry.
        if (BigDecimal.ZERO.compareTo(finPriceTaxTotal) != 0) {
            srcEntry.set("e_invoicedamt", srcEntry.getBigDecimal("e_invoicedamt").add(finPriceTaxTotal));
            srcEntry.set("e_uninvoicedamt", srcEntry.getBigDecimal("e_uninvoicedamt").subtract(finPriceTaxTotal));
            srcEntry.set("e_invoicedlocamt", srcEntry.getBigDecimal("e_invoicedlocamt").add(finPriceTaxTotalLocal));
            srcEntry.set("e_uninvoicedlocamt", srcEntry.getBigDecimal("e_uninvoicedlocamt").subtract(finPriceTaxTotalLocal));
            srcEntry.set("e_invoicednotaxamt", srcEntry.getBigDecimal("e_invoicednotaxamt").add(finAmount));
            srcEntry.set("e_invnotaxlocalamt", srcEntry.getBigDecimal("e_invnotaxlocalamt").add(finLocalAmt));
            srcEntry.set("e_uninvnotaxamt", srcEntry.getBigDecimal("e_uninvnotaxamt").subtract(finAmount));
            srcEntry.set("e_uninvnotaxlocalamt", srcEntry.getBigDecimal("e_uninvnotaxlocalamt").subtract(finLocalAmt));
            srcBill.set("invoicedamt", srcBill.getBigDecimal("invoicedamt").add(finPriceTaxTotal));
            srcBill.set("uninvoicedamt", srcBill.getBigDecimal("uninvoicedamt").subtract(finPriceTaxTotal));
            srcBill.set("invoicedlocamt", srcBill.getBigDecimal("invoicedlocamt").add(finPriceTaxTotalLocal));
            srcBill.set("uninvoicedlocamt", srcBill.getBigDecimal("uninvoicedlocamt").subtract(finPriceTaxTotalLocal));
        }
        // Quantities change only when the finance quantity is nonzero.
        if (BigDecimal.ZERO.compareTo(finQuantity) != 0) {
            boolean isPresent = srcEntry.getBoolean("e_ispresent");
            // For amount-based bills on a non-present entry the quantities are set outright rather
            // than accumulated: a full write-off marks the whole e_quantity invoiced, anything
            // else marks it all uninvoiced.
            if (Objects.nonNull(isAmt) && isAmt && !isPresent) {
                if (isAllWoff) {
                    srcEntry.set("e_invoicedqty", srcEntry.getBigDecimal("e_quantity"));
                    srcEntry.set("e_uninvoicedqty", 0);
                } else {
                    srcEntry.set("e_invoicedqty", 0);
                    srcEntry.set("e_uninvoicedqty", srcEntry.getBigDecimal("e_quantity"));
                }
            } else if (Objects.nonNull(isAmt) && isAmt && isPresent) {
                // For amount-based present entries the quantities act as sign markers, not counts;
                // BigDecimal.compareTo yields only -1, 0 or 1, so the switch covers every case. A
                // zero uninvoiced quantity becomes uninvoiced 1 if invoiced was positive and -1
                // otherwise; a negative or positive one becomes invoiced -1 or 1.
                int compareTo = srcEntry.getBigDecimal("e_uninvoicedqty").compareTo(BigDecimal.ZERO);
                switch (compareTo) {
                    case 0:
                        if (srcEntry.getBigDecimal("e_invoicedqty").compareTo(BigDecimal.ZERO) > 0) {
                            srcEntry.set("e_invoicedqty", 0);
                            srcEntry.set("e_uninvoicedqty", 1);
                        } else {
                            srcEntry.set("e_invoicedqty", 0);
                            srcEntry.set("e_uninvoicedqty", -1);
                        }
                        break;
                    case -1:
                        srcEntry.set("e_invoicedqty", -1);
                        srcEntry.set("e_uninvoicedqty", 0);
                        break;
                    case 1:
                        srcEntry.set("e_invoicedqty", 1);
                        srcEntry.set("e_uninvoicedqty", 0);
                        break;
                }
            } else {
                // Other entries accumulate: invoiced 2 and uninvoiced 8 with a finance quantity of
                // 3 become 5 and 5.
                srcEntry.set("e_invoicedqty", srcEntry.getBigDecimal("e_invoicedqty").add(finQuantity));
                srcEntry.set("e_uninvoicedqty", srcEntry.getBigDecimal("e_uninvoicedqty").subtract(finQuantity));
            }

        }
    }

    /**
     * Splits ids into duplicate-free sets: each pass takes the first occurrence of every value,
     * removes it from list and recurses on the rest, leaving the caller's list empty. Tracing
     * [1,2,1,3,1] gives [{1,2,3},{1},{1}], so a value that appears n times lands in n sets. An
     * empty list returns one empty set.
     */
    public static List<Set<Long>> splitList(List<Long> list) {
        List<Set<Long>> groupList = new ArrayList<>();

        // 新建一个存放数据的集合
        Set<Long> set = new HashSet<>(64);

        for (int i = 0; i < list.size(); i++) {
            // 判断Set集合是否可以添加数据（判断Set集合中是否有存在的值，如果有则不添加）
            Long aLong = list.get(i);
            //以下的判断是去重的关键，true则表明set集合中暂无刚要存入的数值
            if (set.add(aLong)){
                //每添加一个元素就在list集合中删除该元素
                list.remove(i);
                // Removal shifts later elements left, so the index steps back to revisit the same
                // position.
                i--;
            }
        }
        groupList.add(set);
        // What is left are only repeats of values already taken, so each recursion yields another
        // set and the list shrinks until empty; the depth equals the highest repeat count of any
        // value.
        if (list.size() > 0 ){
            //因为set集合中的数据是去重的，改变不了源list集合中的元素，所以采用把剩余的元素在重新递归一次
            groupList.addAll(splitList(list));
        }
        return groupList;
    }

}
