/*
 * Computes the deductible input tax, its rate and the resulting cost amount for each entry row of
 * payable bills, with separate handling for farm-product rows. setFinDecuAmt and setBusDecuAmt
 * walk bill rows and hand each one to setEntryFarmFileds. That method packs row and bill fields
 * into a parameter map, calls setDecuAmt, and writes the three returned values back onto the row.
 * setDecuAmt settles the zero cases and farm rows itself and otherwise delegates to getBusFarmMap
 * or getFinFarmMap, which fill the map passed in. setWoffLastDeduAmt works apart from these: on
 * adjusting bills it moves any leftover difference between a written-off source row and its
 * downstream rows into one adjusting row.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.InvoiceBizTypeEnum;
import kd.fi.arapcommon.util.StringUtils;

public class ApFarmTaxAmtHelper {

    /**
     * Returns a map with the keys deductiblerate, curdeductibleamt and intercostamt, all holding
     * BigDecimal values; the caller's parameter map is only read. Non-farm rows go to
     * getBusFarmMap when isBus is set and to getFinFarmMap otherwise.
     */
    public static Map setDecuAmt(
            Map<String, Object> interCostAmtParamMap, boolean isBus) {

        Map<String, BigDecimal> costAmtMap = new HashMap<>(8);
        // These casts unbox, so e_farmproducts and invoicebiztype must be present in the map; the
        // checks below treat an invoice type of 0 as a case of its own.
        boolean isFarm = (boolean) interCostAmtParamMap.get("e_farmproducts");
        String taxPayerType = (String) interCostAmtParamMap.get("taxpayertype");
        long invoiceBizTypeId = (long) interCostAmtParamMap.get("invoicebiztype");
        // Non-farm rows get all three values zero here, before either the business or the
        // financial rules run. This covers an empty taxpayer type with invoice type 0, taxpayer
        // type "1" with invoice type 0, and an empty taxpayer type with invoice type SP00002_S.
        if (!isFarm && ((StringUtils.isEmpty(taxPayerType) && invoiceBizTypeId == 0)
                || ("1".equals(taxPayerType) && invoiceBizTypeId == 0)
                || (StringUtils.isEmpty(taxPayerType) && invoiceBizTypeId == InvoiceBizTypeEnum.SP00002_S.getValue()))) {
            costAmtMap.put("deductiblerate", BigDecimal.ZERO);
            costAmtMap.put("curdeductibleamt", BigDecimal.ZERO);
            costAmtMap.put("intercostamt", BigDecimal.ZERO);
            return costAmtMap;
        }
        // These are read for every remaining row, while deductiblerate and baseamtprecision are
        // needed only by the farm path below.
        BigDecimal priceTaxotalBase = (BigDecimal) interCostAmtParamMap.get("pricetaxtotalbase");
        BigDecimal locAmt = (BigDecimal) interCostAmtParamMap.get("amtbase");
        BigDecimal deducRate = (BigDecimal) interCostAmtParamMap.get("deductiblerate");
        // Farm rows take this path for both business and financial payables, and their rate comes
        // from the row's own deductiblerate rather than from the tax rate.
        if (isFarm) {
            int localPrecision = (int) interCostAmtParamMap.get("baseamtprecision");
            // The rate is a percentage. Rate 9 on amtbase 1000.00 with precision 2 gives 9 ×
            // 1000.00 / 100 = 90.00, and with pricetaxtotalbase 1000.00 the cost becomes 910.00.
            BigDecimal deducAmt = deducRate.multiply(locAmt).divide(
                    BigDecimal.valueOf(100), localPrecision, RoundingMode.HALF_UP);
            costAmtMap.put("deductiblerate", deducRate);
            costAmtMap.put("curdeductibleamt", deducAmt);
            costAmtMap.put("intercostamt", priceTaxotalBase.subtract(deducAmt));
            return costAmtMap;
        }
        if (isBus) {
            getBusFarmMap(interCostAmtParamMap, costAmtMap);
        } else {
            getFinFarmMap(interCostAmtParamMap, costAmtMap);
        }
        return costAmtMap;
    }

    /**
     * The first matching rule wins, so a row that meets several conditions gets the earlier
     * result. For example, taxpayer type "2" with invoice type SP00002_S fails the first test and
     * lands in the second branch.
     */
    private static void getBusFarmMap(Map<String, Object> interCostAmtParamMap,
                                      Map<String, BigDecimal> costAmtMap) {
        String taxPayerType = (String) interCostAmtParamMap.get("taxpayertype");
        long invoiceBizTypeId = (long) interCostAmtParamMap.get("invoicebiztype");
        BigDecimal priceTaxotalBase = (BigDecimal) interCostAmtParamMap.get("pricetaxtotalbase");
        BigDecimal locAmt = (BigDecimal) interCostAmtParamMap.get("amtbase");
        BigDecimal taxRate = (BigDecimal) interCostAmtParamMap.get("taxrate");
        // Here the full tax is deducted: pricetaxtotalbase 1130 and amtbase 1000 give rate =
        // taxrate, deductible 130 and cost 1000.
        if ("1".equals(taxPayerType) && (InvoiceBizTypeEnum.SP00002_S.getValue() == invoiceBizTypeId
                || InvoiceBizTypeEnum.SP00004_S.getValue() == invoiceBizTypeId)) {
            costAmtMap.put("deductiblerate", taxRate);
            costAmtMap.put("curdeductibleamt", priceTaxotalBase.subtract(locAmt));
            costAmtMap.put("intercostamt", locAmt);
        } else if (InvoiceBizTypeEnum.SP00001_S.getValue() == invoiceBizTypeId
                || "2".equals(taxPayerType)
                || (InvoiceBizTypeEnum.SP00003_S.getValue() == invoiceBizTypeId
                && StringUtils.isEmpty(taxPayerType))) {
            // No deduction is taken, so the whole tax-inclusive amount becomes cost.
            costAmtMap.put("deductiblerate", BigDecimal.ZERO);
            costAmtMap.put("curdeductibleamt", BigDecimal.ZERO);
            costAmtMap.put("intercostamt", priceTaxotalBase);
        } else if ("1".equals(taxPayerType) && invoiceBizTypeId == 0
                || (InvoiceBizTypeEnum.SP00002_S.getValue() == invoiceBizTypeId
                && StringUtils.isEmpty(taxPayerType))) {
            // This branch zeroes the cost as well as the deduction.
            costAmtMap.put("deductiblerate", BigDecimal.ZERO);
            costAmtMap.put("curdeductibleamt", BigDecimal.ZERO);
            costAmtMap.put("intercostamt", BigDecimal.ZERO);
        } else {
            // Every other combination is treated like the no-deduction branch, such as an empty
            // taxpayer type with invoice type SP00004_S.
            costAmtMap.put("deductiblerate", BigDecimal.ZERO);
            costAmtMap.put("curdeductibleamt", BigDecimal.ZERO);
            costAmtMap.put("intercostamt", priceTaxotalBase);
        }
    }

    /**
     * Financial payables decide only on the bill's istaxdeduction flag and taxpayer type; the
     * invoice type plays no part.
     */
    private static void getFinFarmMap(Map<String, Object> interCostAmtParamMap,
                                      Map<String, BigDecimal> costAmtMap) {
        // This unboxing cast relies on setEntryFarmFileds, which puts istaxdeduction for financial
        // bills, the only ones routed here.
        boolean isTaxDeduction = (boolean) interCostAmtParamMap.get("istaxdeduction");
        String taxPayerType = (String) interCostAmtParamMap.get("taxpayertype");
        BigDecimal priceTaxotalBase = (BigDecimal) interCostAmtParamMap.get("pricetaxtotalbase");
        BigDecimal locAmt = (BigDecimal) interCostAmtParamMap.get("amtbase");
        BigDecimal taxRate = (BigDecimal) interCostAmtParamMap.get("taxrate");
        // A deduction needs both the deduction flag and taxpayer type "1"; otherwise the full
        // tax-inclusive amount becomes cost.
        if (isTaxDeduction && "1".equals(taxPayerType)) {
            costAmtMap.put("deductiblerate", taxRate);
            costAmtMap.put("curdeductibleamt", priceTaxotalBase.subtract(locAmt));
            costAmtMap.put("intercostamt", locAmt);
        } else {
            costAmtMap.put("deductiblerate", BigDecimal.ZERO);
            costAmtMap.put("curdeductibleamt", BigDecimal.ZERO);
            costAmtMap.put("intercostamt", priceTaxotalBase);
        }
    }

    /**
     * Bills flagged iswrittenoff, ispremium or istanspay are left untouched, and every detailentry
     * row of the remaining bills is recomputed with the financial rules.
     */
    public static void setFinDecuAmt(DynamicObject[] datas) {
        List<DynamicObject> farmTaxBill = new ArrayList<>(datas.length);
        for (DynamicObject data : datas) {
            if (!(data.getBoolean("iswrittenoff")) && !(data.getBoolean("ispremium"))
                    && !(data.getBoolean("istanspay"))) {
                farmTaxBill.add(data);
            }
        }
        if (farmTaxBill.size() > 0) {
            for (DynamicObject bill : farmTaxBill) {
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("detailentry");
                for (DynamicObject entry : entrys) {
                    setEntryFarmFileds(bill, entry, false);
                }
            }
        }
    }

    /**
     * Every row of the entry collection is recomputed with the business rules; unlike the
     * financial variant, no bill is filtered out.
     */
    public static void setBusDecuAmt(DynamicObject[] datas) {
        if (datas.length > 0) {
            for (DynamicObject bill : datas) {
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entrys) {
                    setEntryFarmFileds(bill, entry, true);
                }
            }
        }
    }

    /**
     * 给农产品进项税的表体进行赋值
     * @param bill 对应单据
     * @param entry 对应单据分录
     * @param isBus 是否业务应付单
     */
    private static void setEntryFarmFileds(DynamicObject bill,
                                           DynamicObject entry, boolean isBus) {
        // Business and financial bills store the local amount and tax rate under different row
        // field names, so the field names are chosen by bill kind.
        String locAmtName = isBus ? "e_localamt" : "e_amountbase";
        String taxRateName = isBus ? "e_taxrate" : "taxrate";
        Map<String, Object> interCostAmtParamMap = new HashMap<>(1);
        interCostAmtParamMap.put("e_farmproducts", entry.getBoolean("e_farmproducts"));
        interCostAmtParamMap.put("pricetaxtotalbase", entry.getBigDecimal("e_pricetaxtotalbase"));
        interCostAmtParamMap.put("amtbase", entry.getBigDecimal(locAmtName));
        interCostAmtParamMap.put("deductiblerate", entry.getBigDecimal("deductiblerate"));
        // The amount precision comes from the bill's base currency and is used only when rounding
        // the farm-product deduction.
        interCostAmtParamMap.put("baseamtprecision", bill.getInt("basecurrency.amtprecision"));
        interCostAmtParamMap.put("taxrate", entry.getBigDecimal(taxRateName));
        // Only the financial path reads istaxdeduction, and it unboxes the value, so the flag must
        // be put for every financial row.
        if (!isBus) {
            interCostAmtParamMap.put("istaxdeduction", bill.getBoolean("istaxdeduction"));
        }
        // The taxpayer type comes from the bill's organisation and the invoice type id from the
        // bill, so all rows of one bill share them.
        interCostAmtParamMap.put("taxpayertype", bill.getString("org.taxpayertype"));
        interCostAmtParamMap.put("invoicebiztype", bill.getLong("invoicebiztype.id"));

        // All three results overwrite the row's existing values, including deductiblerate, which
        // was itself read from the row above.
        Map<String, BigDecimal> costAmtMap = setDecuAmt(interCostAmtParamMap, isBus);
        entry.set("deductiblerate", costAmtMap.get("deductiblerate"));
        entry.set("curdeductibleamt", costAmtMap.get("curdeductibleamt"));
        entry.set("intercostamt", costAmtMap.get("intercostamt"));
    }

    /**
     * Only bills with isadjust set are processed, and within them only entries whose source entry
     * is marked written off. For each such source entry, the leftover is the source deductible
     * amount plus the summed deductible amounts of its downstream entries. A nonzero leftover is
     * subtracted from one adjusting row's deductible amount and added to its cost, so that row's
     * deductible amount plus cost is unchanged.
     */
    public static void setWoffLastDeduAmt(DynamicObject[] busBills) {

        // Maps each adjusting entry id to its source entry id; the source ids feed the query
        // below.
        Map<Long, Long> srcBillsMap = new HashMap<>(8);
        List<DynamicObject> woffBills = new ArrayList<>(10);
        for (DynamicObject busBill : busBills) {
            boolean isAdjust = busBill.getBoolean("isadjust");
            if (isAdjust) {
                woffBills.add(busBill);
                DynamicObjectCollection entrys = busBill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entrys) {
                    srcBillsMap.put(entry.getLong("id"), entry.getLong("e_srcentryid"));
                }
            }
        }
        // Returning early skips both database queries when none of the bills is an adjusting one.
        if (woffBills.size() == 0) {
            return;
        }
        Set<Long> woffIds = new HashSet<>(10);
        Map<Long, BigDecimal> srcRowDecAmtMap = new HashMap<>(8);
        // Source rows not marked e_iswriteoff are dropped here, so their downstream rows are never
        // queried and their adjusting rows stay unchanged.
        DynamicObjectCollection srcBusBills = QueryServiceHelper.query("ap_busbill",
                "entry.id,entry.intercostamt,entry.curdeductibleamt,entry.e_unwoffqty,entry.e_iswriteoff",
                new QFilter[]{new QFilter("entry.id", "in", srcBillsMap.values())});
        for (DynamicObject srcBusBill : srcBusBills) {
            boolean isWoff = srcBusBill.getBoolean("entry.e_iswriteoff");
            if (isWoff) {
                woffIds.add(srcBusBill.getLong("entry.id"));
                srcRowDecAmtMap.put(srcBusBill.getLong("entry.id"),
                    srcBusBill.getBigDecimal("entry.curdeductibleamt"));
            }
        }
        // This loads every stored ap_busbill entry that points at a written-off source row, not
        // only the entries of the bills passed in.
        DynamicObjectCollection tarBusBills = QueryServiceHelper.query("ap_busbill",
                "entry.e_srcentryid,entry.intercostamt,entry.curdeductibleamt,entry.e_unwoffqty,entry.e_iswriteoff",
                new QFilter[]{new QFilter("entry.e_srcentryid", "in", woffIds)});
        Map<Long, BigDecimal> tarRowTotalDecAmtMap = new HashMap<>(8);
        // Sums the deductible amounts of all downstream rows per source entry, including the
        // adjusting rows being saved, as far as they are already stored. A source row with none
        // stored yet takes the adjusting row's own amount as its total.
        for (DynamicObject tarBusBiLL : tarBusBills) {
            BigDecimal tarDeDucAmt = tarBusBiLL.getBigDecimal("entry.curdeductibleamt");
            Long srcEntryId = tarBusBiLL.getLong("entry.e_srcentryid");
            if (tarRowTotalDecAmtMap.get(srcEntryId) != null) {
                BigDecimal totalDeAmt =
                        tarRowTotalDecAmtMap.get(srcEntryId).add(tarDeDucAmt);
                tarRowTotalDecAmtMap.put(srcEntryId, totalDeAmt);
                continue;
            }
            tarRowTotalDecAmtMap.put(srcEntryId, tarDeDucAmt);
        }
        //源行可抵扣税额与下游合计不平时，将差额调整到对应分录
        Map<Long, BigDecimal> balanceAmtMap = new HashMap<>(8);
        for (DynamicObject woffBill : woffBills) {
            DynamicObjectCollection entrys = woffBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                Long entrSrcId = entry.getLong("e_srcentryid");
                // The balanceAmtMap check lets only the first adjusting row of a source entry
                // absorb a nonzero difference. Example: a source deductible of 130 and a
                // downstream total of -120 leave 10, so a row with deductible -120 and cost -1000
                // becomes -130 and -990.
                if (srcRowDecAmtMap.get(entrSrcId) != null && balanceAmtMap.get(entrSrcId) == null) {
                    BigDecimal srcDeDucAmt = srcRowDecAmtMap.get(entrSrcId);
                    BigDecimal tarDeDucTotalAmt = tarRowTotalDecAmtMap.getOrDefault(entrSrcId, entry.getBigDecimal("curdeductibleamt"));
                    BigDecimal balanceAmt = srcDeDucAmt.add(tarDeDucTotalAmt);
                    // A zero difference records nothing in balanceAmtMap, so a later row with the
                    // same source entry is checked again.
                    if (balanceAmt.compareTo(BigDecimal.ZERO) != 0) {
                        balanceAmtMap.put(entrSrcId, balanceAmt);
                        BigDecimal deducAmt = entry.getBigDecimal("curdeductibleamt");
                        BigDecimal intercostAmt = entry.getBigDecimal("intercostamt");
                        entry.set("curdeductibleamt", deducAmt.subtract(balanceAmt));
                        entry.set("intercostamt", intercostAmt.add(balanceAmt));
                    }
                }
            }
        }
    }

}
