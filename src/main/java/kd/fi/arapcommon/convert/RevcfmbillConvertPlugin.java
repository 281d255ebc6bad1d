/*
 * Plugs into bill conversion to finish the target bills (called receipt confirmation bills in the
 * code's comments) after fields are mapped. initVariable caches the target entity name, which the
 * later hooks read. afterBuildQueryParemeter adds the source bill number to the source query.
 * afterFieldMapping copies that number onto the target only for the ar_finarbill source and only
 * for orgs whose ar_005 parameter is true. afterConvert groups bills by org for InitConvertHelper,
 * then recomputes each bill's row amounts, quantities, confirmed values and confirm rates, rolls
 * them into header totals, and finally sets book dates on the bills.
 */
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.fi.arapcommon.business.price.FXPriceLocalCalculator;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.QueryUtil;

public class RevcfmbillConvertPlugin extends AbstractConvertPlugIn {

    protected DynamicObject init = null;

    // 目标实体标识
    private String targetEntityNumber;
    /**
     * Looks up the conversion rate from a row's measure unit to its material's base unit in
     * afterConvert.
     */
    private final QueryUtil queryUtil = new QueryUtil();

    // 财务应收单下推时按参数带入源单单据号
    private static final String FIELD_BILLNO = "billno";

    /**
     * Caches the target entity name. The other hooks use it to find the target bills in the data
     * entity set, so this must run before them.
     */
    @Override
    public void initVariable(InitVariableEventArgs e) {
        // 记录目标单实体编码，后续多处使用到这个值
        targetEntityNumber = this.getTgtMainType().getName();
    }
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e){
        // Adds billno to the source query so that afterFieldMapping can read it from the source
        // rows.
        e.addSrcField(FIELD_BILLNO);
    }
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e){
        BillEntityType srcMainType = this.getSrcMainType();//源单主实体类型
        String srcMainTypeName = srcMainType.getExtendName();
        // Copying the source bill number applies only when the source is the ar_finarbill entity.
        if(!"ar_finarbill".equals(srcMainTypeName)){
            return;
        }
        ExtendedDataEntity[] bills = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        // Collects the distinct org ids so the ar_005 parameter is fetched in one batch call
        // instead of once per bill.
        Set<Long> orgIds = Arrays.stream(bills).map(bill -> bill.getDataEntity().getLong("org.id")).collect(Collectors.toSet());
        Map<Long, Object> ar005Map = SystemParameterHelper.batchGetAppParameter(Boolean.TRUE, new ArrayList<>(orgIds), "ar_005");
        String targetEntityNumber = this.getTgtMainType().getName();  //目标单据标识
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for(ExtendedDataEntity billDataEntity : billDataEntitys){
            DynamicObject bill = billDataEntity.getDataEntity();
            Long orgId = bill.getLong("org.id");
            // Bills without an org, or whose org has ar_005 absent or false, keep the mapped bill
            // number.
            if(ObjectUtils.isEmpty(orgId)){continue;}
            if(ObjectUtils.isEmpty(ar005Map.get(orgId)) || !(Boolean) ar005Map.get(orgId)){continue;}
            List<DynamicObject> srcRows = (List<DynamicObject>)billDataEntity.getValue("ConvertSource");//全部源单行
            // The bill number is taken from the first source row linked to this target bill.
            DynamicObject srcRow = srcRows.get(0);
            String billno = (String)e.getFldProperties().get(FIELD_BILLNO).getValue(srcRow);//取源单的字段值
            billDataEntity.setValue(FIELD_BILLNO, billno);
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        BillEntityType srcMainType = this.getSrcMainType();//源单主实体类型
        String srcMainTypeName = srcMainType.getExtendName();
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey(targetEntityNumber);
        // 按组织分组的收货确认单
        Map<Long, List<DynamicObject>> revcfmBillByOrgId = new HashMap<>(4);
        for(ExtendedDataEntity entity : entities) {
            DynamicObject bill = entity.getDataEntity();
            Long orgId = bill.getLong("org.id");
            if (ObjectUtils.isEmpty(orgId)) {
                continue;
            }
            List<DynamicObject> revcfmBills = revcfmBillByOrgId.computeIfAbsent(orgId, a -> new ArrayList<>(64));
            revcfmBills.add(bill);
        }
        // 根据组织ID获取各组织配置的初始化单
        new InitConvertHelper("ar_init", getRule(), revcfmBillByOrgId);
        // 统计所有的收货确认单
        Set<DynamicObject> revcfmBills = new HashSet<>(entities.length);
        // Second pass over the same bills. Bills without an org are skipped here as in the
        // grouping loop, so they get no recalculation and no book date.
        for (ExtendedDataEntity entity : entities) {
            DynamicObject bill = entity.getDataEntity();
            Long orgId = bill.getLong("org.id");
            if (ObjectUtils.isEmpty(orgId)) {
                continue;
            }
            revcfmBills.add(bill);
            // 金额精度
            int precision = bill.getInt("currency.amtprecision");
            int basePrecision = bill.getInt("basecurrency.amtprecision");

            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
            BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
            // A zero rate is replaced by 1 and written back. getLocalAmt divides by the rate when
            // quotation is "1", and a zero divisor would throw.
            if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                exchangeRate = BigDecimal.ONE;
                bill.set("exchangerate", exchangeRate);
            }
            String quotation = bill.getString("quotation");
            boolean includeTax = bill.getBoolean("isincludetax");
            DynamicObject payproperty = bill.getDynamicObject("payproperty");
            // When the payment property is missing, the bill is treated as quantity-based for both
            // the tax branch and the confirm rate.
            boolean isBaseonAmt = payproperty != null && payproperty.getBoolean("isbasedonamt");
            // 以下为主表金额
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            BigDecimal pricetaxtotal = BigDecimal.ZERO;
            BigDecimal localamt = BigDecimal.ZERO;
            BigDecimal taxlocalamt = BigDecimal.ZERO;
            BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
            BigDecimal confirmamt = BigDecimal.ZERO;
            BigDecimal confirmlocamt = BigDecimal.ZERO;
            BigDecimal quantity = BigDecimal.ZERO;
            BigDecimal confirmQty = BigDecimal.ZERO;
            // 遍历分录 计算分录金额、主表金额
            for (DynamicObject entry : entries) {
                BigDecimal e_amount = entry.getBigDecimal("e_amount");
                amount = amount.add(e_amount);
                BigDecimal e_tax = entry.getBigDecimal("e_tax");
                tax = tax.add(e_tax);
                BigDecimal e_pricetaxtotal = entry.getBigDecimal("e_pricetaxtotal");
                pricetaxtotal = pricetaxtotal.add(e_pricetaxtotal);

                // 本位币金额的计算
                BigDecimal discountAmt = entry.getBigDecimal("e_discountamount");
                // Derives the row's local amount, local tax and local price-tax total from its
                // amount, tax, discount, rate and quotation at base precision. The results are
                // written to the row and summed into the header.
                FXPriceLocalCalculator localCalculator = new FXPriceLocalCalculator(includeTax, e_tax, e_amount, discountAmt, exchangeRate, basePrecision, BigDecimal.ZERO, quotation);
                localCalculator.calculate();
                BigDecimal e_localamt = localCalculator.getAmountLocal();
                localamt = localamt.add(e_localamt);
                entry.set("e_localamt", e_localamt);
                BigDecimal e_taxlocalamt = localCalculator.getTaxLocal();
                taxlocalamt = taxlocalamt.add(e_taxlocalamt);
                entry.set("e_taxlocalamt", e_taxlocalamt);
                BigDecimal e_pricetaxtotalbase = localCalculator.getPriceTaxTotalLocal();
                pricetaxtotalbase = pricetaxtotalbase.add(e_pricetaxtotalbase);
                entry.set("e_pricetaxtotalbase", e_pricetaxtotalbase);
                BigDecimal e_quantity = entry.getBigDecimal("e_quantity");
                // A missing quantity counts as zero, so the sum and the later confirm-rate
                // comparisons do not fail on null.
                if (e_quantity == null) {
                    e_quantity = BigDecimal.ZERO;
                }
                quantity = quantity.add(e_quantity);
                BigDecimal e_confirmQty = entry.getBigDecimal("e_confirmqty");
                confirmQty = confirmQty.add(e_confirmQty);
                // The unverified quantity starts equal to the full confirmed quantity.
                entry.set("e_unverifyqty", e_confirmQty);
                // 分录基本单位确认数的计算
                BigDecimal covertRate = BigDecimal.ONE;
                DynamicObject material = entry.getDynamicObject("e_material");
                DynamicObject measureUnit = entry.getDynamicObject("e_measureunit");
                DynamicObject baseUnit = null;
                // With a material, its base unit is stored on the row, and a missing measure unit
                // falls back to that base unit, so the rate is 1-to-base. Without a material, the
                // rate stays 1 and the base unit is null.
                if (!ObjectUtils.isEmpty(material)) {
                    baseUnit = material.getDynamicObject("baseunit");//基本单位Unit字段
                    entry.set("e_baseunitid", baseUnit);
                    if (measureUnit == null) {
                        measureUnit = baseUnit;
                    }
                    covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                }
                entry.set("e_unitcoefficient", covertRate);

                // Base quantities are only filled when empty, so values already mapped from the
                // source are kept.
                if (EmptyUtils.isEmpty(entry.getBigDecimal("e_baseunitqty"))) {
                    entry.set("e_baseunitqty", UnitConvertHelper.getBaseunitqty(e_quantity, covertRate, baseUnit));
                }
                if (EmptyUtils.isEmpty(entry.getBigDecimal("e_confirmBaseQty"))) {
                    entry.set("e_confirmBaseQty", UnitConvertHelper.getBaseunitqty(e_confirmQty, covertRate, baseUnit));
                }
                BigDecimal e_confirmBaseQty = entry.getBigDecimal("e_confirmbaseqty");
                // The unverified base quantity starts equal to the confirmed base quantity.
                entry.set("e_unverifybaseqty", e_confirmBaseQty);
                // 计算分录确认金额
                BigDecimal e_confirmAmt = entry.getBigDecimal("e_confirmamt");
                // The row tax rate is a percentage, converted to a fraction: 13 becomes 0.13.
                BigDecimal taxrate = entry.getBigDecimal("e_taxrate").divide(new BigDecimal("100"));
                BigDecimal e_confirmTax;//分录确认税额
                BigDecimal e_confirmPriceTaxTotal;//分录含税确认金额
                BigDecimal e_confirmLocAmt;//分录确认金额（本位币）
                BigDecimal e_confirmLocTax;//分录确认税额（本位币）
                BigDecimal e_confirmLocPriceTaxTotal;//分录含税确认金额（本位币）

                // 金额没有被冲减的场景，直接取金额、税额、价税合计即可
                if (e_confirmAmt.compareTo(e_amount) == 0) {
                    e_confirmAmt = e_amount;
                    e_confirmTax = e_tax;
                    e_confirmPriceTaxTotal = e_pricetaxtotal;
                    e_confirmLocAmt = e_localamt;
                    e_confirmLocTax = e_taxlocalamt;
                    e_confirmLocPriceTaxTotal = e_pricetaxtotalbase;
                } else {
                    e_confirmPriceTaxTotal = entry.getBigDecimal("e_cfmpricetax");
                    e_confirmAmt = entry.getBigDecimal("e_confirmamt");
                    // With tax-inclusive, quantity-based bills, the confirmed price-tax total is
                    // the starting point. Tax is total minus amount. The local amount is local
                    // total minus local tax, so the local parts always add up to the local total.
                    if (includeTax && !isBaseonAmt) {
                        e_confirmTax = e_confirmPriceTaxTotal.subtract(e_confirmAmt);
                        e_confirmLocPriceTaxTotal = getLocalAmt(e_confirmPriceTaxTotal, quotation, exchangeRate, basePrecision);
                        e_confirmLocTax = getLocalAmt(e_confirmTax, quotation, exchangeRate, basePrecision);
                        e_confirmLocAmt = e_confirmLocPriceTaxTotal.subtract(e_confirmLocTax);
                    } else {
                        // Otherwise tax is derived from the confirmed amount: amount 100 at rate
                        // 0.13 gives tax 13.00 and total 113.00. Then each part is converted to
                        // local currency separately and added.
                        e_confirmTax = e_confirmAmt.multiply(taxrate).setScale(precision, RoundingMode.HALF_UP);
                        e_confirmPriceTaxTotal = e_confirmAmt.add(e_confirmTax);
                        e_confirmLocAmt = getLocalAmt(e_confirmAmt, quotation, exchangeRate, basePrecision);
                        e_confirmLocTax = getLocalAmt(e_confirmTax, quotation, exchangeRate, basePrecision);
                        e_confirmLocPriceTaxTotal = e_confirmLocAmt.add(e_confirmLocTax);
                    }
                }
                entry.set("e_confirmamt", e_confirmAmt);
                confirmamt = confirmamt.add(e_confirmAmt);
                entry.set("e_confirmlocamt", e_confirmLocAmt);
                confirmlocamt = confirmlocamt.add(e_confirmLocAmt);
                entry.set("e_confirmtax", e_confirmTax);
                entry.set("e_confirmloctax", e_confirmLocTax);
                entry.set("e_cfmpricetax", e_confirmPriceTaxTotal);
                entry.set("e_cfmpricetaxbase", e_confirmLocPriceTaxTotal);
                // 立账标识
                if ("ar_finarbill".equals(srcMainTypeName)) {
                    entry.set("e_unrecqty", BigDecimal.ZERO);
                    entry.set("e_unrecbaseqty", BigDecimal.ZERO);
                    entry.set("e_recqty", e_confirmQty);
                    entry.set("e_recbaseqty", e_confirmBaseQty);
                    entry.set("e_unrecamt", BigDecimal.ZERO);
                    entry.set("e_recamt", e_confirmAmt);
                } else {
                    entry.set("e_unrecqty", e_confirmQty);
                    entry.set("e_unrecbaseqty", e_confirmBaseQty);
                    entry.set("e_recqty", BigDecimal.ZERO);
                    entry.set("e_recbaseqty", BigDecimal.ZERO);
                    entry.set("e_unrecamt", e_confirmAmt);
                    entry.set("e_recamt", BigDecimal.ZERO);
                }
                BigDecimal e_confirmRate = new BigDecimal(100);
                // 计算分录确认率 判断分母是否为0 如果为0则确认率为100%
                if (e_amount.compareTo(BigDecimal.ZERO) != 0 || e_quantity.compareTo(BigDecimal.ZERO) != 0) {
                    if (isBaseonAmt) {
                        if (e_amount.compareTo(BigDecimal.ZERO) != 0) {
                            e_confirmRate = e_confirmAmt.multiply(BigDecimal.valueOf(100)).divide(e_amount, 2, 4);
                        } else {
                            e_confirmRate = e_confirmQty.multiply(BigDecimal.valueOf(100)).divide(e_quantity, 2, 4);
                        }
                    } else {
                        if (e_quantity.compareTo(BigDecimal.ZERO) != 0) {
                            e_confirmRate = e_confirmQty.multiply(BigDecimal.valueOf(100)).divide(e_quantity, 2, 4);
                        } else {
                            e_confirmRate = e_confirmAmt.multiply(BigDecimal.valueOf(100)).divide(e_amount, 2, 4);
                        }
                    }
                }
                entry.set("e_confirmrate", e_confirmRate);
            }
            // Header totals are the sums of the row values computed above and replace whatever was
            // mapped onto the header.
            bill.set("amount", amount);
            bill.set("localamt", localamt);
            bill.set("tax", tax);
            bill.set("taxlocamt", taxlocalamt);
            bill.set("pricetaxtotal", pricetaxtotal);
            bill.set("pricetaxtotalbase", pricetaxtotalbase);
            bill.set("confirmamt", confirmamt);
            bill.set("confirmlocamt", confirmlocamt);

            // The unverified header amount starts equal to the total confirmed amount.
            bill.set("unverifyamt", confirmamt);
            BigDecimal confirmRate = new BigDecimal(100);
            // 计算确认率 判断分母是否为0 如果为0则确认率为100%
            if (amount.compareTo(BigDecimal.ZERO) != 0 || quantity.compareTo(BigDecimal.ZERO) != 0) {
                if (isBaseonAmt) {
                    if (amount.compareTo(BigDecimal.ZERO) != 0) {
                        confirmRate = confirmamt.multiply(BigDecimal.valueOf(100)).divide(amount, 2, 4);
                    } else {
                        confirmRate = confirmQty.multiply(BigDecimal.valueOf(100)).divide(quantity, 2, 4);
                    }
                } else {
                    if (quantity.compareTo(BigDecimal.ZERO) != 0) {
                        confirmRate = confirmQty.multiply(BigDecimal.valueOf(100)).divide(quantity, 2, 4);
                    } else {
                        confirmRate = confirmamt.multiply(BigDecimal.valueOf(100)).divide(amount, 2, 4);
                    }
                }
            }
            bill.set("confirmrate", confirmRate);
        }
        // Sets book dates on every recalculated bill in one call. Bills without an org are not
        // included.
        BookDateHelper.setBookDate(revcfmBills.toArray(new DynamicObject[0]), true);
    }

    // 依据汇率类型将原币转换为本位币
    private BigDecimal getLocalAmt(BigDecimal amount, String quotation, BigDecimal exchange, int precision) {
        // Quotation "1" divides by the rate, and any other value multiplies by it, rounding
        // half-up to the given precision. For 113 at rate 6.5 and precision 2, dividing gives
        // 17.38 and multiplying gives 734.50.
        if ("1".equals(quotation)) {
            return amount.divide(exchange, precision, RoundingMode.HALF_UP);
        } else {
            return amount.multiply(exchange).setScale(precision, RoundingMode.HALF_UP);
        }
    }


}
