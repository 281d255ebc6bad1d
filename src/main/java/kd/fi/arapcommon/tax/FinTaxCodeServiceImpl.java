/*
 * Recalculates the tax and amount fields of receivable or payable finance bills (AR or AP) from
 * tax codes returned by TaxHelper. For each bill, setTax first writes tax codes and per-line tax
 * sub-entries and recalculates line and header amounts. It then writes tax-platform amounts and
 * offset adjustments and recalculates amounts a second time. Each amount pass ends by rebuilding
 * the payment plan rows so that they add up to the header total. The field keys are instance
 * state, and AR or AP names are picked once per call from the inherited isAr flag.
 */
package kd.fi.arapcommon.tax;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.taxc.vo.TaxAmountLineVo;
import kd.bos.ext.taxc.vo.TaxAmountMaterialLineVo;
import kd.bos.ext.taxc.vo.TaxLineVo;
import kd.bos.ext.taxc.vo.TaxMaterialLineVo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.business.price.FXPriceLocalCalculator;
import kd.fi.arapcommon.business.price.FxCalculator;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.helper.TaxHelper;
import kd.fi.arapcommon.service.plan.FinPlanRowService;
import kd.fi.arapcommon.service.plan.PlanRow;
import kd.fi.arapcommon.tax.base.TaxCodeService;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 应收应付税码计算操作
 **/
public class FinTaxCodeServiceImpl extends TaxCodeService {
    private static final Log LOG = LogFactory.getLog(FinTaxCodeServiceImpl.class);
    /**
     * Default keys use the AR line field names; dealFieldKey swaps them for AP names, and nothing
     * here switches them back on the same instance.
     */
    private String quantityKey = "e_quantity";
    private String discountModeKey = "e_discountmode";
    private String discountRateKey = "e_discountrate";
    private String discountAmtKey = "e_discountamount";
    private String unitPriceKey = "e_unitprice";
    private String taxUnitPriceKey = "e_taxunitprice";
    /**
     * Line price-tax total: e_recamount on AR bills, e_pricetaxtotal on AP bills.
     */
    private String recAmountKey = "e_recamount";//报价含税总价/应收合计
    @Override
    public void setTax(DynamicObject[] billList) {
        //初始化全局变量
        initGlobalVariable(billList[0]);

        //处理变量
        this.dealFieldKey();

        for (DynamicObject bill : billList) {
            //业务平台税码计算
            List<TaxMaterialLineVo> taxCodeList = TaxHelper.listTaxCode(bill);
            // Bills with no tax codes are skipped entirely, and their amounts and plans are left
            // as they were.
            if (!EmptyUtils.isEmpty(taxCodeList)) {
                //预处理,写入税码信息
                this.updateDetailEntryTaxCode(bill, taxCodeList);
                //更新金额
                this.updateBillAmt(bill);

                //税务平台税额计算
                this.updateTaxDetailEntry(bill);

                //更新金额
                this.updateBillAmt(bill);
            }
        }
    }

    private void updateTaxDetailEntry(DynamicObject entity) {
        String entryName = TaxHelper.getBillDetailEntryName(entity.getDataEntityType().getName());
        DynamicObjectCollection detailEntryCollection = entity.getDynamicObjectCollection(entryName);
        detailEntryCollection.forEach(rowEntry ->
                LOG.info("row e_amount:" + rowEntry.getBigDecimal("e_amount"))
        );
        String bizType = entity.getDataEntityType().getName();
        List<TaxAmountMaterialLineVo> taxLineList = TaxHelper.listAllTaxLine(entity);
        LOG.info("TaxCodeConvertPlugin 税额查询信息:" + taxLineList);
        // With no tax lines, adjust amounts are still recomputed from whatever s_tax values the
        // sub-entries already hold.
        if (EmptyUtils.isEmpty(taxLineList)) {
            detailEntryCollection.forEach(detailEntryRow -> setDetailEntryRowAdjustAmt(entity, detailEntryRow));
            return;
        }
        // Tax lines pair with detail rows by position; detailEntryCollection.get(i) throws if
        // there are fewer rows than tax lines. Rows beyond the list keep their previous adjust
        // amounts.
        for (int i = 0; i < taxLineList.size(); i++) {
            DynamicObject detailEntryRow = detailEntryCollection.get(i);
            this.setTaxDetailEntryTaxAmt(detailEntryRow, taxLineList.get(i).getTaxAmountLineVo());
            this.setDetailEntryRowAdjustAmt(entity, detailEntryRow);
        }
    }

    private void setTaxDetailEntryTaxAmt(DynamicObject detailEntryRow, List<TaxAmountLineVo> taxAmountLineVo) {
        DynamicObjectCollection taxDetailEntryCollection = detailEntryRow.getDynamicObjectCollection("subentryentity");
        // Tax amounts pair with sub-entries by position, in the order setDetailEntryTax created
        // them. An empty element leaves that sub-entry's s_tax unchanged.
        for (int i = 0; i < taxAmountLineVo.size(); i++) {
            DynamicObject taxDetailEntryRow = taxDetailEntryCollection.get(i);
            if (!EmptyUtils.isEmpty(taxAmountLineVo.get(i))) {
                taxDetailEntryRow.set("s_tax", taxAmountLineVo.get(i).getTaxAmount());
            }
        }
    }

    /**
     * Only sub-entries flagged s_isoffset count. Their tax is summed and written negated as the
     * line adjustment. For example, offset taxes 6 and 3 with an exchange rate of 7 give
     * e_adjustamount -9 and e_adjustlocalamt -63, and the local value is not rounded here.
     */
    private void setDetailEntryRowAdjustAmt(DynamicObject entity, DynamicObject detailEntryRow) {
        List<DynamicObject> taxDetailEntryCollection = detailEntryRow.getDynamicObjectCollection("subentryentity").stream().filter(entryRow -> entryRow.getBoolean("s_isoffset")).collect(Collectors.toList());
        BigDecimal offSetAmt = taxDetailEntryCollection.stream().map(entryRow -> entryRow.getBigDecimal("s_tax")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal exchangeRate = entity.getBigDecimal("exchangerate");
        detailEntryRow.set("e_adjustamount", offSetAmt.negate());
        detailEntryRow.set("e_adjustlocalamt", offSetAmt.negate().multiply(exchangeRate));
    }

    /**
     * 更新单据行上税码等信息
     *
     * @param entity
     * @param taxCodeList
     */
    private void updateDetailEntryTaxCode(DynamicObject entity, List<TaxMaterialLineVo> taxCodeList) {
        // Uses the inherited entityName rather than the bill's own type name, unlike
        // updateTaxDetailEntry.
        String entryName = TaxHelper.getBillDetailEntryName(entityName);
        DynamicObjectCollection detailEntryCollection = entity.getDynamicObjectCollection(entryName);
        // The id-to-object maps turn the ids in each TaxLineVo into reference objects for the line
        // and sub-entry fields.
        Map<Long, DynamicObject> taxCodeIdMap = TaxHelper.getTaxCodeIdMap(taxCodeList);
        Map<Long, DynamicObject> taxCategoryIdMap = TaxHelper.getTaxCategoryIdMap(taxCodeList);
        Map<Long, DynamicObject> taxRateIdMap = TaxHelper.getTaxRateIdMap(taxCodeList);
        //执行设置税行
        for (int i = 0; i < detailEntryCollection.size(); i++) {
            DynamicObject entry = detailEntryCollection.get(i);
            // taxCodeList.get(i) requires at least one tax-code entry per detail row, in row
            // order.
            setDetailEntryTax(i, entry, taxCodeList.get(i).getTaxLineVos(), taxCodeIdMap, taxCategoryIdMap, taxRateIdMap);
        }
    }

    /**
     * Maps the AR line field names to their AP counterparts; a few other AR/AP names are chosen
     * inline with !isAr in the methods below.
     */
    private void dealFieldKey(){
        if(!isAr){
            this.quantityKey = "quantity";
            this.discountModeKey = "discountmode";
            this.discountRateKey = "discountrate";
            this.discountAmtKey = "discountamount";
            this.unitPriceKey = "price";
            this.taxUnitPriceKey = "pricetax";
            this.recAmountKey = "e_pricetaxtotal";
        }
    }

    /**
     * 更新单据行金额
     *
     * @param entity
     */
    private void updateBillAmt(DynamicObject entity) {
        // Header totals accumulated over all detail rows and written to the bill after the loop.
        BigDecimal priceTaxTotal = BigDecimal.ZERO;
        BigDecimal priceTaxTotalBase = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal localAmt = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxLocalAmt = BigDecimal.ZERO;
        BigDecimal adjustAmt = BigDecimal.ZERO;
        BigDecimal adjustAmtLocal = BigDecimal.ZERO;
        BigDecimal unInvoiceAmt = BigDecimal.ZERO;
        String entryName = TaxHelper.getBillDetailEntryName(entityName);
        DynamicObjectCollection detailEntryCollection = entity.getDynamicObjectCollection(entryName);
        boolean isIncludeTax = entity.getBoolean("isincludetax");
        BigDecimal exchangeRate = entity.getBigDecimal("exchangerate");
        // The currency precision rounds document-currency amounts, and the base-currency precision
        // rounds local amounts.
        int precision = entity.getInt("currency.amtprecision");
        int basePrecision = entity.getInt("basecurrency.amtprecision");
        boolean isBasedOnAmt = entity.getBoolean("payproperty.isbasedonamt");

        for (int i = 0; i < detailEntryCollection.size(); i++) {
            DynamicObject entry = detailEntryCollection.get(i);
            BigDecimal taxRate = entry.getBigDecimal(!isAr? "taxrate" :"e_taxrate");
            BigDecimal qty = entry.getBigDecimal(quantityKey);
            String discountMode = entry.getString(discountModeKey);
            BigDecimal discountRate = entry.getBigDecimal(discountRateKey);
            BigDecimal entryAdjustAmount = entry.getBigDecimal("e_adjustamount");
            BigDecimal entryAdjustLocalAmt = entry.getBigDecimal("e_adjustlocalamt");

            IPriceCalculate calculator;
            String sourceBillType = entity.getString("sourcebilltype");
            // && binds tighter than ||, so the price-tax-total branch needs isBasedOnAmt plus
            // either an AR finance bill sourced from an AR business bill or an AP finance bill
            // sourced from an AP business bill. That branch keeps the line total fixed and derives
            // prices from it; the else branch derives everything from a unit price.
            if(isBasedOnAmt && ("ar_finarbill".equals(entityName) && "ar_busbill".equals(sourceBillType)
                    || "ap_finapbill".equals(entityName)&& "ap_busbill".equals(sourceBillType))) {
                //单位折扣额转换为折扣率:折扣额*100/单价
                if ("PERUNIT".equals(discountMode)) {
                    // A per-unit discount becomes a percentage, which is written back to the line
                    // so that later passes see PERCENT.
                    discountMode = "PERCENT";
                    entry.set(discountModeKey, discountMode);
                    if(isIncludeTax){
                        // Example: a per-unit discount of 5 on a tax-inclusive unit price of 20
                        // gives 5*100/20 = 25.0000 percent. A zero price makes divide throw
                        // ArithmeticException.
                        discountRate = discountRate.multiply(new BigDecimal(100)).divide(entry.getBigDecimal(taxUnitPriceKey), 4, RoundingMode.HALF_UP);
                    }else {
                        discountRate = discountRate.multiply(new BigDecimal(100)).divide(entry.getBigDecimal(unitPriceKey), 4, RoundingMode.HALF_UP);
                    }
                    entry.set(discountRateKey, discountRate);
                }
                BigDecimal entryPriceTaxTotal = entry.getBigDecimal(recAmountKey);
                calculator = new PriceTaxTotalCalculator(qty, entryPriceTaxTotal, taxRate, discountMode, discountRate, precision, entryAdjustAmount);
            } else {
                //根据含税单价或不含税单价计算
                if(isIncludeTax) {
                    BigDecimal taxUnitPrice = entry.getBigDecimal(taxUnitPriceKey);
                    // Tax-inclusive bills start from the tax-inclusive unit price, and other bills
                    // from the net unit price. Both use the line tax rate written by
                    // setDetailEntryTax.
                    calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision);
                } else {
                    BigDecimal unitPrice = entry.getBigDecimal(unitPriceKey);
                    calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision);
                }
            }

            //设置原币
            PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, exchangeRate, basePrecision);
            // calculate() must run before any getter below reads the derived amounts.
            localCalculator.calculate();

            BigDecimal entryTax = localCalculator.getTax();
            BigDecimal entryTaxLocalAmt = localCalculator.getTaxlocal();
            BigDecimal entryAmount = localCalculator.getAmount();
            BigDecimal entryLocalAmt = localCalculator.getAmountlocal();
            BigDecimal entryPriceTaxTotal = localCalculator.getPricetaxtotal();

            //根据金额字段设置本币
            FxCalculator fxCalculator = new FxCalculator(entryTax, entryAmount, entryPriceTaxTotal, entryAdjustAmount, false, false, false, false, false, true);
            FXPriceLocalCalculator fxPriceLocalCalculator = new FXPriceLocalCalculator(fxCalculator, exchangeRate, basePrecision);
            fxPriceLocalCalculator.calculate();

            entryPriceTaxTotal = fxPriceLocalCalculator.getPricetaxtotal();
            BigDecimal entryPriceTaxTotalBase = fxPriceLocalCalculator.getPriceTaxTotalLocal();

            // Prices, amounts and discounts are written back with the line-level AR or AP field
            // names.
            entry.set(unitPriceKey, localCalculator.getUnitprice());
            entry.set(taxUnitPriceKey, localCalculator.getTaxunitprice());
            entry.set(!isAr ? "actprice" : "e_actunitprice", localCalculator.getActunitprice());
            entry.set(!isAr ? "actpricetax" : "e_acttaxunitprice", localCalculator.getActtaxunitprice());
            entry.set("e_amount", entryAmount);
            entry.set(!isAr ? "e_amountbase" : "e_localamt", localCalculator.getAmountlocal());
            entry.set("e_tax", localCalculator.getTax());
            entry.set(discountAmtKey, localCalculator.getDiscountamount());
            entry.set(!isAr ? "discountlocalamt" : "e_discountlocalamt", localCalculator.getDiscountamountlocal());
            entry.set(recAmountKey, entryPriceTaxTotal);
            entry.set(!isAr ? "e_pricetaxtotalbase" : "e_reclocalamt", entryPriceTaxTotalBase);
            // Open balances (unverified, unlocked, unsettled, uninvoiced) are reset to the full
            // line values. Any earlier partial processing recorded in them is overwritten.
            entry.set(!isAr ? "unverifyquantity" : "e_unverifyqty", qty);
            entry.set(!isAr ? "e_unverifyamount" : "e_unverifyamt", entryAmount);
            entry.set(!isAr ? "unlockamt" : "e_unlockamt", entryPriceTaxTotal);
            entry.set(!isAr ? "unsettleamt" : "e_unsettleamt", entryPriceTaxTotal);
            entry.set(!isAr ? "unsettleamtbase" : "e_unsettlelocalamt", entryPriceTaxTotalBase);
            entry.set("e_uninvoicedamt", entryPriceTaxTotal);

            // Only AR finance bills carry unconfirmed amount and uninvoiced quantity.
            if ("ar_finarbill".equals(entityName)) {
                entry.set("e_unconfirmamt", entryAmount);
                entry.set("e_uninvoicedqty", qty);
            }

            priceTaxTotal = priceTaxTotal.add(entryPriceTaxTotal);
            priceTaxTotalBase = priceTaxTotalBase.add(entryPriceTaxTotalBase);
            amount = amount.add(entryAmount);
            localAmt = localAmt.add(entryLocalAmt);
            tax = tax.add(entryTax);
            taxLocalAmt = taxLocalAmt.add(entryTaxLocalAmt);
            adjustAmt = adjustAmt.add(entryAdjustAmount);
            adjustAmtLocal = adjustAmtLocal.add(entryAdjustLocalAmt);
            // The uninvoiced total is accumulated from the same per-line value as priceTaxTotal,
            // so the two header totals always match.
            unInvoiceAmt = unInvoiceAmt.add(entryPriceTaxTotal);
        }
        // Header totals must be set before the plan rebuild, because updateFinBillPlanEntity
        // reconciles the last plan row against them.
        entity.set(!isAr ? "pricetaxtotal" : "recamount", priceTaxTotal);
        entity.set(!isAr ? "pricetaxtotalbase" : "reclocalamt", priceTaxTotalBase);
        entity.set("amount", amount);
        entity.set(!isAr ? "amountbase" : "localamt", localAmt);
        entity.set("tax", tax);
        entity.set("unverifyamount", amount);
        entity.set("unsettleamount", priceTaxTotal);
        entity.set(!isAr ? "unsettleamountbase" : "unsettlelocalamt", priceTaxTotalBase);
        entity.set("adjustamount", adjustAmt);
        entity.set("adjustlocalamt", adjustAmtLocal);
        entity.set("uninvoicedamt", unInvoiceAmt);

        //更新计划
        FinPlanRowService planRowService = new FinPlanRowService();
        List<PlanRow> planList = planRowService.calculatePlanRows(entity);
        // Plan rows are computed from the bill after its totals are updated, then written as fresh
        // plan entries.
        this.updateFinBillPlanEntity(planList, entity, basePrecision, precision);
    }

    private void setDetailEntryTax(int rowIndex, DynamicObject entryRowEntity, List<TaxLineVo> taxLineList, Map<Long, DynamicObject> taxCodeIdMap, Map<Long, DynamicObject> taxCategoryIdMap, Map<Long, DynamicObject> taxRateIdMap) {

        // A line whose default flag equals 1 supplies the row's tax code and rate; if several
        // lines qualify, findAny returns one of them.
        Optional<TaxLineVo> defaultTaxLine = taxLineList.stream().filter(line -> line.getDefaultTaxCode().compareTo(Integer.valueOf(1)) == 0).findAny();
        // Zero stands for "no default line". e_taxcode is then set to whatever taxCodeIdMap holds
        // for 0.
        Long taxcodeid = 0L;
        Long taxrateid = 0L;
        if (defaultTaxLine.isPresent()) {
            taxcodeid = defaultTaxLine.get().getTaxCode();
            taxrateid = defaultTaxLine.get().getTaxRate();
            LOG.info("FinBatchCalculateTaxOp:当前行税码信息" + defaultTaxLine.get());
        }

        if (taxcodeid == 0L) {
            LOG.info("FinBatchCalculateTaxOp:税码接口返回为0");
        }
        entryRowEntity.set("e_taxcode", taxCodeIdMap.get(taxcodeid));
        // Only a nonzero rate id updates the rate. The bd_taxrate record is loaded once per row to
        // copy its numeric rate into the line field that updateBillAmt reads.
        if (taxrateid != 0L) {
            entryRowEntity.set("taxrateid", taxRateIdMap.get(taxrateid));
            DynamicObject taxRate = BusinessDataServiceHelper.loadSingle(taxrateid, "bd_taxrate");
            if (EmptyUtils.isNotEmpty(taxRate)) {
                BigDecimal taxrate = taxRate.getBigDecimal("taxrate");
                entryRowEntity.set(!isAr ? "taxrate" : "e_taxrate", taxrate);
            }

        }

        DynamicObjectCollection taxDetailEntryCollection = entryRowEntity.getDynamicObjectCollection("subentryentity");
        // Sub-entries are cleared and rebuilt in tax-line order, and empty tax lines are skipped.
        taxDetailEntryCollection.clear();
        for (TaxLineVo taxLine : taxLineList) {
            if (EmptyUtils.isEmpty(taxLine)) {
                continue;
            }
            DynamicObject taxDetailEntryRow = taxDetailEntryCollection.addNew();
            taxDetailEntryRow.set("s_taxcode", taxCodeIdMap.get(taxLine.getTaxCode()));
            taxDetailEntryRow.set("s_taxcategory", taxCategoryIdMap.get(taxLine.getTaxType()));
            taxDetailEntryRow.set("s_taxrateid", taxRateIdMap.get(taxLine.getTaxRate()));
            taxDetailEntryRow.set("s_taxrate", taxLine.getTaxRatePercent());
            taxDetailEntryRow.set("s_isoffset", Boolean.valueOf(taxLine.getOffsetLogo()));
            taxDetailEntryRow.set("s_priority", taxLine.getOrder());
        }


    }

    /**
     * Rebuilds the plan entries from the calculated PlanRow list. It rounds each row and makes the
     * last row absorb rounding differences so that plan totals equal the header totals.
     */
    private void updateFinBillPlanEntity(List<PlanRow> planRows, DynamicObject finBill, int basePrecision, int amtPrecision) {
        Date planMaxDueDate = null;
        DynamicObject settlementType = finBill.getDynamicObject("settlementtype");
        BigDecimal amt = BigDecimal.ZERO;
        BigDecimal amtLoc = BigDecimal.ZERO;
        BigDecimal rate = finBill.getBigDecimal("exchangerate");
        DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
        // Existing plan entries are discarded, and new ones are built from the metadata item type
        // of planentity.
        planEntries.clear();
        EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType(entityName).findProperty("planentity");
        DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();

        for (int i = 0; i < planRows.size(); i++) {
            DynamicObject planEntry = new DynamicObject(dt);
            PlanRow planRow = planRows.get(i);
            Date planDueDate = planRow.getDueDate();
            BigDecimal planAmt = planRow.getPlanAmt().setScale(amtPrecision, RoundingMode.HALF_UP);
            // The local plan amount is the already rounded plan amount times the exchange rate,
            // rounded to the base precision.
            BigDecimal planAmtLoc = planAmt.multiply(rate).setScale(basePrecision, RoundingMode.HALF_UP);

            // Mode 4 is BigDecimal.ROUND_HALF_UP, and both values are already at that scale.
            amt = amt.add(planAmt.setScale(amtPrecision, 4));
            amtLoc = amtLoc.add(planAmtLoc.setScale(basePrecision, 4));
            BigDecimal price;
            // Only the last row is adjusted. Example: a header total of 100.00 split into three
            // rows of 33.33 sums to 99.99, so the last row gets +0.01 and becomes 33.34. The local
            // amount is handled the same way against the header local total.
            if (i == planRows.size() - 1) {
                BigDecimal priceTaxTotal = finBill.getBigDecimal(!isAr ? "pricetaxtotal" : "recamount");
                BigDecimal planPriceTaxLoc = finBill.getBigDecimal(!isAr ? "pricetaxtotalbase" : "reclocalamt");
                if (amt.compareTo(priceTaxTotal) > 0) {
                    price = amt.subtract(priceTaxTotal);
                    planAmt = planAmt.subtract(price);
                } else if (amt.compareTo(priceTaxTotal) < 0) {
                    price = priceTaxTotal.subtract(amt);
                    planAmt = planAmt.add(price);
                }
                if (amtLoc.compareTo(planPriceTaxLoc) > 0) {
                    price = amtLoc.subtract(planPriceTaxLoc);
                    planAmtLoc = planAmtLoc.subtract(price);
                } else if (amtLoc.compareTo(planPriceTaxLoc) < 0) {
                    price = planPriceTaxLoc.subtract(amtLoc);
                    planAmtLoc = planAmtLoc.add(price);
                }
            }
            planEntry.set("seq", i + 1);
            planEntry.set("planpricetax", planAmt);
            planEntry.set("unplanlockamt", planAmt);
            planEntry.set("unplansettleamt", planAmt);
            planEntry.set("planpricetaxloc", planAmtLoc);
            planEntry.set("unplansettlelocamt", planAmtLoc);
            planEntry.set("planduedate", planDueDate);
            planEntry.set("plansettletype", settlementType);
            // Each new plan entry is marked as push-changed.
            planEntry.getDataEntityState().setPushChanged(true);

            // The latest non-null due date is kept; null due dates never replace a date already
            // found.
            if (planMaxDueDate == null) {
                planMaxDueDate = planDueDate;
            } else if (planDueDate != null) {
                planMaxDueDate = planDueDate.after(planMaxDueDate) ? planDueDate : planMaxDueDate;
            }
            planEntries.add(planEntry);
        }

        // The header due date is filled from the plan only when it is empty.
        if (planMaxDueDate != null && finBill.getDate("duedate") == null) {
            finBill.set("duedate", planMaxDueDate);
        }

    }

}
