/*
 * Builds and computes the sub-tax rows of a bill line without a form model. getAllTaxEntry turns
 * the rates of a tax group, fetched through TaxService, into unpriced rows keyed by tax class.
 * calculateTaxEntry then prices the rows in two passes: first the rows whose simple code is 1,
 * then every other row, whose base may include the first-pass total. Each row is priced by
 * calculateTaxRow through an InterTaxService and written back, and the sums can be copied onto the
 * line.
 */
package kd.fi.arapcommon.intertax;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 国际税计算服务：不经过界面模型，直接按单据分录计算其子税分录（subentryentity）的税额
 */
public class InterTaxServiceHelper {

    private InterTaxServiceHelper() {
    }

    /**
     * 按税组查询税务云，生成该税组应有的全部子税行
     *
     * @param subEntryType 子税分录类型
     * @param groupId 税组id
     * @return key：税种id，value：子税行（未计算税额）
     */
    public static Map<Long, DynamicObject> getAllTaxEntry(DynamicObjectType subEntryType, Long groupId) {
        // The LinkedHashMap keeps the rows in the order the rate service returned them.
        Map<Long, DynamicObject> taxRowMap = new LinkedHashMap<>(8);
        // No group means no rows; the empty map is still mutable.
        if (groupId == null) {
            return taxRowMap;
        }
        List<Map<String, Object>> rates = TaxService.query("rategroup", groupId);
        for (Map<String, Object> rate : rates) {
            DynamicObject taxRow = new DynamicObject(subEntryType);
            taxRow.set("s_taxrateid", rate.get("id"));
            taxRow.set("s_taxcategory", rate.get("taxclassid"));
            // The simple code and the calculation type both come from taxcalsstype. Later, rows
            // coded 1 form the first pass, and rows coded 2 are negated.
            taxRow.set("s_simplecode", rate.get("taxcalsstype"));
            taxRow.set("s_taxcalsstype", rate.get("taxcalsstype"));
            taxRow.set("s_isinpricetax", rate.get("includetax"));
            taxRow.set("s_taxrate", rate.get("taxrate"));
            taxRow.set("s_taxtime", rate.get("dkssd"));
            taxRow.set("s_includevat", rate.get("includingvat"));
            taxRow.set("s_taxbasetype", rate.get("taxbasetype"));
            taxRow.set("s_candeductible", rate.get("allowdeduct"));
            taxRow.set("s_deduct", rate.get("ductrattype"));
            taxRow.set("s_deductionrate", rate.get("deductrate"));
            Object taxClassId = rate.get("taxclassid");
            if (taxClassId != null) {
                // Rates without a tax class are dropped. If two rates share a class, only the
                // later row is kept, at the earlier row's position. A class id that is not integer
                // text throws NumberFormatException.
                taxRowMap.put(Long.valueOf(String.valueOf(taxClassId)), taxRow);
            }
        }
        return taxRowMap;
    }

    /**
     * 计算一个分录的全部子税：先算正向（增值税）子税，再以其合计作为含增值税子税的计税依据算其他子税
     *
     * @param entityId 单据标识
     * @param taxroundrule 税额是否按币别精度四舍五入
     * @param scale 金额精度
     * @param detail 单据分录
     * @param updateDetail 是否把税额合计更新到分录
     * @param taxRows 子税行
     */
    public static void calculateTaxEntry(String entityId, boolean taxroundrule, int scale, DynamicObject detail, boolean updateDetail,
        Collection<DynamicObject> taxRows) {
        // The financial payable bill and entities ending in ap_finchange use unprefixed quantity,
        // price and discount fields; all others use the e_ prefixed ones. entityId must not be
        // null.
        boolean isApFin = "ap_finapbill".equals(entityId) || entityId.endsWith("ap_finchange");
        BigDecimal quantity = detail.getBigDecimal(isApFin ? "quantity" : "e_quantity");
        BigDecimal price = detail.getBigDecimal(isApFin ? "price" : "e_unitprice");
        String discountmode = detail.getString(isApFin ? "discountmode" : "e_discountmode");
        BigDecimal discountrate = detail.getBigDecimal(isApFin ? "discountrate" : "e_discountrate");
        // Only those payable entities supply a premium rate; elsewhere the tail rate stays zero.
        BigDecimal premiumrate = isApFin ? detail.getBigDecimal("e_premiumrate") : BigDecimal.ZERO;

        BigDecimal vatTax = BigDecimal.ZERO;
        BigDecimal payTax = BigDecimal.ZERO;
        for (DynamicObject taxRow : taxRows) {
            // The first pass takes only rows with simple code 1 and prices them with zero VAT, so
            // no such row's base includes VAT.
            if (!"1".equals(taxRow.getString("s_simplecode"))) {
                continue;
            }
            BigDecimal tax = calculateTaxRow(taxRow, quantity, price, premiumrate, discountmode, discountrate, BigDecimal.ZERO, taxroundrule,
                scale);
            vatTax = vatTax.add(tax);
            // Rows whose tax time is 2 also add to payTax, which becomes the line's paytax or
            // rectax.
            if ("2".equals(taxRow.getString("s_taxtime"))) {
                payTax = payTax.add(tax);
            }
        }
        BigDecimal totalTax = vatTax;
        for (DynamicObject taxRow : taxRows) {
            // The second pass covers every row not coded 1, including rows with no code, and
            // passes vatTax for rows that include VAT.
            if ("1".equals(taxRow.getString("s_simplecode"))) {
                continue;
            }
            BigDecimal tax = calculateTaxRow(taxRow, quantity, price, premiumrate, discountmode, discountrate, vatTax, taxroundrule, scale);
            if ("2".equals(taxRow.getString("s_taxtime"))) {
                payTax = payTax.add(tax);
            }
            totalTax = totalTax.add(tax);
        }
        // Totals are rounded HALF_DOWN to the given scale. The gross amount adds the unrounded
        // totalTax to e_amount: 1000 plus 130 gives 1130.
        if (updateDetail) {
            detail.set("e_vattax", vatTax.setScale(scale, RoundingMode.HALF_DOWN));
            detail.set("e_tax", totalTax.setScale(scale, RoundingMode.HALF_DOWN));
            // Receivable business and financial bills write rectax and recamount; every other
            // entity writes paytax and pricetaxtotal.
            if (entityId.contains("ar_busbill") || entityId.contains("ar_finarbill")) {
                detail.set("e_rectax", payTax.setScale(scale, RoundingMode.HALF_DOWN));
                detail.set("e_recamount", totalTax.add(detail.getBigDecimal("e_amount")));
            } else {
                detail.set("e_paytax", payTax.setScale(scale, RoundingMode.HALF_DOWN));
                detail.set("e_pricetaxtotal", totalTax.add(detail.getBigDecimal("e_amount")));
            }
        }
    }

    /**
     * 计算并回填一个子税行；计税基数被手工修改过的行保留原税额
     *
     * @return 计入分录合计的税额
     */
    private static BigDecimal calculateTaxRow(DynamicObject taxRow, BigDecimal quantity, BigDecimal price, BigDecimal premiumrate,
        String discountmode, BigDecimal discountrate, BigDecimal vatTax, boolean taxroundrule, int scale) {
        InterTaxService service = new InterTaxService(quantity, price, taxRow.getBigDecimal("s_taxrate"));
        service.setIncludediscount(taxRow.getBoolean("s_includediscount"));
        // The discount amount is always computed, but InterTaxService subtracts it only when
        // s_includediscount is set.
        service.calculateDiscountAmt(discountmode, discountrate);
        service.setIsnegate("2".equals(taxRow.getString("s_simplecode")));
        if (taxRow.getBoolean("s_includevat")) {
            service.setVatAmt(vatTax);
        }
        service.setDeductionrate(taxRow.getBigDecimal("s_deductionrate"));
        // The premium rate applies as the tail rate only to rows that do not already include the
        // tail.
        if (!taxRow.getBoolean("s_includetail")) {
            service.setTailRate(premiumrate);
        }
        service.setIsinpricetax(taxRow.getBoolean("s_isinpricetax"));
        service.setIstaxbaseAmt("1".equals(taxRow.getString("s_taxbasetype")));
        service.calculateTax();
        // A negative row with tax time 2 keeps its computed base, but its tax is forced to zero.
        if ("2".equals(taxRow.getString("s_simplecode")) && "2".equals(taxRow.getString("s_taxtime"))) {
            service.setTax(BigDecimal.ZERO);
        }

        BigDecimal oldTaxbase = taxRow.getBigDecimal("s_taxbase");
        BigDecimal oldTaxassessamt = taxRow.getBigDecimal("s_taxassessamt");
        BigDecimal tax = service.getTax();
        taxRow.set("s_taxbase", service.getTaxbase());
        // A nonzero assessed amount that differs from the stored base marks a manual edit. With
        // base 1000 and assessed 900, the old s_tax is kept and s_taxassessamt is left alone,
        // while s_taxbase is still refreshed.
        if (oldTaxassessamt.compareTo(BigDecimal.ZERO) != 0 && oldTaxassessamt.compareTo(oldTaxbase) != 0) {
            // 计税基数已被手工修改，保留原税额
            tax = taxRow.getBigDecimal("s_tax");
        } else {
            taxRow.set("s_taxassessamt", service.getTaxbase());
        }
        // Without the rounding rule, the tax keeps the ten-place scale from InterTaxService.
        if (taxroundrule) {
            tax = tax.setScale(scale, RoundingMode.HALF_DOWN);
        }
        taxRow.set("s_tax", tax);
        // Deductible is recomputed from the kept or new tax. Division by 100 always terminates, so
        // no scale is needed: tax 13 at rate 50 gives 6.5.
        BigDecimal deductible = tax.multiply(taxRow.getBigDecimal("s_deductionrate")).divide(new BigDecimal(100));
        taxRow.set("s_deductible", deductible);
        taxRow.set("s_nondeductible", tax.subtract(deductible));
        // The returned tax, after any rounding, is what the line totals sum.
        return tax;
    }
}
