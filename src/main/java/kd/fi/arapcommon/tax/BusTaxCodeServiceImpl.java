/*
 * Assigns tax codes, tax rates and tax detail sub-rows to each detail row of a bill, then
 * recomputes line and header amounts from the new rates. setTax runs three steps per bill in fixed
 * order. First it copies tax code data onto each row and rebuilds its sub-rows. Next it recomputes
 * amounts from e_taxrate, which the first step may have changed. Last it writes per-tax amounts
 * into the sub-rows. The helpers read the inherited entityName and isAr, and setTax calls
 * initGlobalVariable before any of them run. Detail rows, tax lookup results and sub-rows are
 * matched by list position, not by key.
 */
package kd.fi.arapcommon.tax;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.taxc.vo.TaxAmountLineVo;
import kd.bos.ext.taxc.vo.TaxAmountMaterialLineVo;
import kd.bos.ext.taxc.vo.TaxLineVo;
import kd.bos.ext.taxc.vo.TaxMaterialLineVo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.helper.TaxHelper;
import kd.fi.arapcommon.tax.base.TaxCodeService;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 设置单据明细分录行税码服务
 */
public class BusTaxCodeServiceImpl extends TaxCodeService {

    /**
     * Shared logger for row amounts, tax query results and the chosen default tax line.
     */
    private static final Log LOG = LogFactory.getLog(BusTaxCodeServiceImpl.class);

    /**
     * initGlobalVariable is called only with the first bill, so all bills in one call share
     * whatever inherited state it sets; an empty array fails at billList[0] with an
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public void setTax(DynamicObject[] billList) {
        //初始基础变量
        initGlobalVariable(billList[0]);

        for (DynamicObject bill : billList) {
            //查询每行的税码信息
            List<TaxMaterialLineVo> taxCodeList = TaxHelper.listTaxCode(bill);
            // A bill whose tax code lookup returns nothing is skipped completely, so its tax
            // fields and amounts keep their previous values.
            if (!EmptyUtils.isEmpty(taxCodeList)) {
                //更新单据明细分录税码相关字段
                updateDetailEntryTaxCode(bill, taxCodeList);
                //根据单据税率，重新计算明细分录原币含税金额、不含税金额、税额
                updateBillAmtByTaxRate(bill);
                //跟新行税金明细信息
                updateTaxDetailEntryAmt(bill);
            }
        }
    }

    /**
     * 更新单据行税金明细信息
     *
     * @param e 表单对象
     */
    private void updateTaxDetailEntryAmt(DynamicObject e) {
        // Here the entry name comes from the bill's own entity type, while the other helpers use
        // the inherited entityName.
        String entryName = TaxHelper.getBillDetailEntryName(e.getDataEntityType().getName());

        DynamicObjectCollection detailEntryCollection = e.getDynamicObjectCollection(entryName);
        //记录各行金额日志
        detailEntryCollection.forEach(rowEntry -> LOG.info("row e_amount:" + rowEntry.getBigDecimal("e_amount")));

        // This runs after updateBillAmtByTaxRate, so the e_amount values logged above are already
        // the recomputed ones.
        List<TaxAmountMaterialLineVo> taxLineList = TaxHelper.listAllTaxLine(e);
        LOG.info("TaxCodeConvertPlugin 税额查询信息:" + taxLineList);
        if (EmptyUtils.isEmpty(taxLineList)) {
            return;
        }
        // Tax amount lines are paired with detail rows by index, and the loop runs over the tax
        // lines, so there must be at least as many detail rows as tax lines.
        for (int i = 0; i < taxLineList.size(); i++) {
            DynamicObject detailEntryRow = detailEntryCollection.get(i);
            //行记录税金 明细
            setTaxDetailEntryTaxAmt(detailEntryRow, taxLineList.get(i).getTaxAmountLineVo());
        }
    }

    /**
     * 更新明细分录行中的税金明细
     *
     * @param detailEntryRow      明细分录行
     * @param taxAmountLineVoList 分录行税金信息
     */
    private void setTaxDetailEntryTaxAmt(DynamicObject detailEntryRow, List<TaxAmountLineVo> taxAmountLineVoList) {
        // The sub-rows were rebuilt by setDetailEntryTax, one per non-empty TaxLineVo in list
        // order, and are matched to amounts here again by position.
        DynamicObjectCollection taxDetailEntryCollection = detailEntryRow.getDynamicObjectCollection("subentryentity");
        for (int i = 0; i < taxAmountLineVoList.size(); i++) {
            DynamicObject taxDetailEntryRow = taxDetailEntryCollection.get(i);

            // An empty amount entry leaves that sub-row's s_tax unchanged but still advances the
            // index, so later amounts go to their own positions.
            if (!EmptyUtils.isEmpty(taxAmountLineVoList.get(i))) {
                //只更新税额
                taxDetailEntryRow.set("s_tax", taxAmountLineVoList.get(i).getTaxAmount());
            }

        }
    }

    /**
     * 更新单据明细分录税码相关字段
     *
     * @param entity      表单对象
     * @param taxCodeList 每行的税码信息
     */
    private void updateDetailEntryTaxCode(DynamicObject entity, List<TaxMaterialLineVo> taxCodeList) {
        //把接口查询的信息转换为map，方便查询
        Map<Long, DynamicObject> taxCodeIdMap = TaxHelper.getTaxCodeIdMap(taxCodeList);
        // Together with the tax code map, these lookups turn ids carried by the TaxLineVo objects
        // into reference objects; an id not in a map yields null.
        Map<Long, DynamicObject> taxCategoryIdMap = TaxHelper.getTaxCategoryIdMap(taxCodeList);
        Map<Long, DynamicObject> taxRateIdMap = TaxHelper.getTaxRateIdMap(taxCodeList);

        String entryName = TaxHelper.getBillDetailEntryName(entityName);
        DynamicObjectCollection detailEntryCollection = entity.getDynamicObjectCollection(entryName);
        //设置当前行默认的税码
        for (int i = 0; i < detailEntryCollection.size(); i++) {
            // taxCodeList.get(i) requires the lookup result to be in detail-row order and at least
            // as long as the detail collection.
            DynamicObject entry = detailEntryCollection.get(i);
            //设置当前行的税码、税码类型、税率、税金明细
            setDetailEntryTax(i, entry, taxCodeList.get(i).getTaxLineVos(),
                    taxCodeIdMap, taxCategoryIdMap, taxRateIdMap);
        }
    }

    /**
     * 更新单据原币含税金额、原币不含税金额字段
     * 更新单据金额、税额合计及收款计划行
     *
     * @param entity 表单对象
     */
    private void updateBillAmtByTaxRate(DynamicObject entity) {

        //价税合计
        BigDecimal priceTaxTotal = BigDecimal.ZERO;
        // Header totals start from zero and are rebuilt only from the detail rows, with
        // foreign-currency and base-currency figures summed separately.
        BigDecimal priceTaxTotalBase = BigDecimal.ZERO;

        //单据金额、税额合计
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal localAmt = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxLocalAmt = BigDecimal.ZERO;

        String entryName = TaxHelper.getBillDetailEntryName(entityName);
        DynamicObjectCollection detailEntryCollection = entity.getDynamicObjectCollection(entryName);
        //单据含税
        boolean isIncludeTax = entity.getBoolean("isincludetax");
        //单据汇率
        BigDecimal exchangeRate = entity.getBigDecimal("exchangerate");
        //单据精度 本位币精度
        int precision = entity.getInt("currency.amtprecision");
        int basePrecision = entity.getInt("basecurrency.amtprecision");

        // Worked example: two rows with price-tax totals 113 and 226 give priceTaxTotal 339. That
        // value becomes recamount on a receivable bill (isAr) or pricetaxtotal otherwise. It also
        // becomes uninvoicedamt, unwoffamt and the planpricetax of the single plan row.
        for (int i = 0; i < detailEntryCollection.size(); i++) {
            DynamicObject entry = detailEntryCollection.get(i);
            //分录税率
            BigDecimal taxRate = entry.getBigDecimal("e_taxrate");
            //分录数量
            BigDecimal qty = entry.getBigDecimal("e_quantity");
            //折扣方式、折扣率
            String discountMode = entry.getString("e_discountmode");
            BigDecimal discountRate = entry.getBigDecimal("e_discountrate");
            //根据分录行计算各个金额
            IPriceCalculate calculator;
            // isincludetax picks the input price: a tax-inclusive bill starts from e_taxunitprice,
            // otherwise e_unitprice is used; both calculators receive the same quantity, rate,
            // discount and currency precision.
            if (isIncludeTax) {
                //获取分录含税单价
                BigDecimal taxUnitPrice = entry.getBigDecimal("e_taxunitprice");
                calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate,
                        discountMode, discountRate, precision);
            } else {
                BigDecimal unitPrice = entry.getBigDecimal("e_unitprice");
                calculator = new UnitPriceCalculator(qty, unitPrice, taxRate,
                        discountMode, discountRate, precision);
            }
            //计算本位币金额
            PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, exchangeRate, basePrecision);
            // PriceLocalCalculator wraps the row calculator and converts with the bill exchange
            // rate at base-currency precision; its getters below are read only after calculate().
            localCalculator.calculate();

            BigDecimal entryTax = localCalculator.getTax();
            BigDecimal entryTaxLocalAmt = localCalculator.getTaxlocal();
            BigDecimal entryAmount = localCalculator.getAmount();
            BigDecimal entryLocalAmt = localCalculator.getAmountlocal();
            BigDecimal entryPriceTaxTotal = localCalculator.getPricetaxtotal();
            BigDecimal entryPriceTaxTotalBase = localCalculator.getPricetaxtotallocal();

            // Both unit prices are written back, so the price that was not the input is replaced
            // by the calculator's value.
            entry.set("e_unitprice", localCalculator.getUnitprice());
            entry.set("e_taxunitprice", localCalculator.getTaxunitprice());
            entry.set("e_actunitprice", localCalculator.getActunitprice());
            entry.set("e_acttaxunitprice", localCalculator.getActtaxunitprice());
            entry.set("e_amount", entryAmount);
            entry.set("e_localamt", localCalculator.getAmountlocal());
            entry.set("e_tax", localCalculator.getTax());
            entry.set("e_taxlocalamt", localCalculator.getTaxlocal());
            entry.set("e_discountamount", localCalculator.getDiscountamount());
            entry.set("e_discountlocalamt", localCalculator.getDiscountamountlocal());

            //应收设置应收金额，否则设置价税合计
            entry.set(isAr ? "e_recamount" : "e_pricetaxtotal", entryPriceTaxTotal);
            entry.set(isAr ? "e_reclocalamt" : "e_pricetaxtotalbase", entryPriceTaxTotalBase);
            // e_unconfirmamt receives entryAmount, the value written to e_amount, rather than the
            // price-tax total.
            if (isAr) {//应收单专属
                //未确认收入金额
                entry.set("e_unconfirmamt", entryAmount);
            }
            //未开票单据数量、金额
            entry.set("e_uninvoicedqty", qty);
            // Uninvoiced and unwritten-off quantity and amounts are reset to the full line values,
            // so each recalculated line counts as wholly open.
            entry.set("e_uninvoicedamt", entryPriceTaxTotal);
            entry.set("e_uninvoicedlocamt", entryPriceTaxTotalBase);

            //未核销数量、金额
            entry.set("e_unwoffqty", qty);
            entry.set("e_unwoffamt", entryPriceTaxTotal);
            entry.set("e_unwofflocamt", entryPriceTaxTotalBase);

            //累计价税合计及本位币
            priceTaxTotal = priceTaxTotal.add(entryPriceTaxTotal);
            // Each row's figures are added only after all of its fields are set, so the header
            // totals equal the sum of the stored row values.
            priceTaxTotalBase = priceTaxTotalBase.add(entryPriceTaxTotalBase);

            //累计单据金额、税额
            amount = amount.add(entryAmount);
            localAmt = localAmt.add(entryLocalAmt);
            tax = tax.add(entryTax);
            taxLocalAmt = taxLocalAmt.add(entryTaxLocalAmt);
        }

        //应收单设置应收金额，否则设置价税合计
        entity.set(isAr ? "recamount" : "pricetaxtotal", priceTaxTotal);
        // The header uses the same isAr choice as the rows, so a receivable bill fills recamount
        // and reclocalamt and leaves pricetaxtotal untouched.
        entity.set(isAr ? "reclocalamt" : "pricetaxtotalbase", priceTaxTotalBase);

        entity.set("amount", amount);
        entity.set("localamt", localAmt);
        entity.set("tax", tax);
        entity.set("taxlocamt", taxLocalAmt);
        // The header open amounts are likewise reset to the full price-tax totals.
        entity.set("uninvoicedamt", priceTaxTotal);
        entity.set("uninvoicedlocamt", priceTaxTotalBase);
        entity.set("unwoffamt", priceTaxTotal);
        entity.set("unwofflocamt", priceTaxTotalBase);
        //收款计划行数据
        updatePlanEntryAmt(entity, priceTaxTotal, priceTaxTotalBase);
    }

    /**
     * 设置单据明细分录税码相关字段
     *
     * @param entryRowEntity 每行分录 DynamicObject 对象
     * @param taxLineList    当前行的税码税种相关信息
     */
    private void setDetailEntryTax(int rowIndex, DynamicObject entryRowEntity, List<TaxLineVo> taxLineList,
                                   Map<Long, DynamicObject> taxCodeIdMap, Map<Long, DynamicObject> taxCategoryIdMap,
                                   Map<Long, DynamicObject> taxRateIdMap) {

        //查找默认税码记录
        Optional<TaxLineVo> defaultTaxLine = taxLineList.stream().filter(line -> line.getDefaultTaxCode().compareTo(1) == 0).findAny();
        // If no tax line has default flag 1, both ids stay 0, and e_taxcode is then set to
        // whatever taxCodeIdMap holds for 0, null when absent. If several lines are flagged,
        // findAny may return any of them.
        long taxCodeId = 0L;
        long taxRateId = 0L;
        if (defaultTaxLine.isPresent()) {
            taxCodeId = defaultTaxLine.get().getTaxCode();
            taxRateId = defaultTaxLine.get().getTaxRate();
            LOG.info("FinBatchCalculateTaxOp:当前行税码信息" + defaultTaxLine.get());
        }
        //设置当前行默认的税码,默认为0的时候，设置空
        entryRowEntity.set("e_taxcode", taxCodeIdMap.get(taxCodeId));
        //税率id大于0时才设置税率
        if (taxRateId > 0) {
            // A rate id of 0 leaves taxrateid and e_taxrate as they were, so the amount
            // recalculation uses the previous rate. An id missing from the map sets taxrateid to
            // null and e_taxrate to zero.
            DynamicObject taxRate = taxRateIdMap.get(taxRateId);
            entryRowEntity.set("taxrateid", taxRate);
            //设置taxrate为取出来的税率值，否则设置0
            entryRowEntity.set("e_taxrate", EmptyUtils.isEmpty(taxRate) ? BigDecimal.ZERO : taxRate.getBigDecimal("taxrate"));
        }

        //该行的税金明细分录
        DynamicObjectCollection taxDetailEntryCollection = entryRowEntity.getDynamicObjectCollection("subentryentity");
        //清空之前的税金明细
        taxDetailEntryCollection.clear();
        //设置该行的 税金明细数据
        for (TaxLineVo taxLine : taxLineList) {
            // Empty tax lines produce no sub-row, so the sub-row count can be smaller than the tax
            // line list.
            if (!EmptyUtils.isEmpty(taxLine)) {
                DynamicObject taxDetailEntryRow = taxDetailEntryCollection.addNew();
                taxDetailEntryRow.set("s_taxcode", taxCodeIdMap.get(taxLine.getTaxCode()));
                taxDetailEntryRow.set("s_taxcategory", taxCategoryIdMap.get(taxLine.getTaxType()));
                taxDetailEntryRow.set("s_taxrateid", taxRateIdMap.get(taxLine.getTaxRate()));
                // s_taxrate takes the percent value from the tax line, while the parent row's
                // e_taxrate comes from the taxrate field of the rate object.
                taxDetailEntryRow.set("s_taxrate", taxLine.getTaxRatePercent());
                taxDetailEntryRow.set("s_isoffset", Boolean.valueOf(taxLine.getOffsetLogo()));
                taxDetailEntryRow.set("s_priority", taxLine.getOrder());
            }
        }
    }

    /**
     * 更新收款计划行数据
     */
    private void updatePlanEntryAmt(DynamicObject entity, BigDecimal priceTaxTotal, BigDecimal priceTaxTotalLocal) {
        // Existing plan rows are cleared and replaced by a single new plan row. Its due date is
        // the current time.
        EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType(entityName).findProperty("planentity");
        // The new row's type is taken from the planentity property of the inherited entityName
        // metadata, so it must describe the same entity as the bill passed in.
        DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
        DynamicObject planEntry = new DynamicObject(dt);
        planEntry.set("planduedate", new Date());
        planEntry.set("planpricetax", priceTaxTotal);
        DynamicObject settlementType = entity.getDynamicObject("settlementtype");
        // The settlement type is copied only when the bill has one; otherwise plansettletype stays
        // unset on the new row.
        if (!ObjectUtils.isEmpty(settlementType)) {
            planEntry.set("plansettletype", settlementType);
        }
        planEntry.set("planpricetaxloc", priceTaxTotalLocal);
        planEntry.set("p_uninvoicedamt", priceTaxTotal);
        planEntry.set("p_uninvoicedlocamt", priceTaxTotalLocal);
        //添加计划行新的计划行分录
        entity.getDynamicObjectCollection("planentity").clear();
        entity.getDynamicObjectCollection("planentity").add(planEntry);

    }
}
