package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.util.QueryUtil;
import kd.fi.arapcommon.util.StdConfig;

/**
 * Static helper with no fields; the repair routines change the passed DynamicObjects in place, and
 * only the three query helpers return values.
 */
public class ArApDataRepairHelper {

    /**
     * 是否需要执行数据修复
     */
    public static boolean isExecuteRepairData() {
        // 配置isNotExecuteRepairData为true时，不执行数据修复
        return !"true".equals(StdConfig.get("isNotExecuteRepairData"));
    }

    /**
     * 单据是否已存在于数据库
     *
     * @param datas 单据
     */
    public static boolean isInBaseData(DynamicObject[] datas) {
        // Empty input is reported as not stored.
        if (ObjectUtils.isEmpty(datas)) {
            return false;
        }
        // Only the first bill is checked, so its entity name and primary key decide the answer for
        // the whole array; a batch that mixes new and stored bills follows the status of its first
        // element.
        String entityName = datas[0].getDataEntityType().getName();
        return QueryServiceHelper.exists(entityName, datas[0].getPkValue());
    }

    /**
     * 财务应付单数据修复
     */
    public static void repairFinApBillDatas(DynamicObject[] dataEntities) {
        // There are three early exits: nothing to repair, repair switched off by config, or a
        // batch that is already persisted. Only new bills get rewritten.
        if (ObjectUtils.isEmpty(dataEntities) || !ArApDataRepairHelper.isExecuteRepairData() || isInBaseData(dataEntities)) {
            return;
        }
        // 修复金额精度
        ArApDataRepairHelper.repairAmtPrecision(dataEntities);
        // Precision repair has already run at this point, so the header pricetaxtotal and amount
        // read below are the rounded totals. Org ids go into a set, so the init table is queried
        // once per call, not once per bill.
        Set<Long> orgIds = Arrays.stream(dataEntities).map(bill -> bill.getLong("org.id")).collect(Collectors.toSet());
        // orgid，本位币id
        Map<Long, Long> orgCurrencyMap = ArApDataRepairHelper.getOrgBaseCurrency(orgIds, false);
        // 修复基本单位数量，一个实例多个单据共享分录数据，减少查询
        QueryUtil queryUtil = new QueryUtil();
        // Bills that are transferred, written off or adjusted keep their balances; all the others
        // are reset as if freshly created.
        for (DynamicObject bill : dataEntities) {
            // 仅修复非转付、非核销、非调整的单据
            boolean isPaywriteOff = !bill.getBoolean("istanspay") && !bill.getBoolean("iswrittenoff") && !bill.getBoolean("isadjust");
            if (isPaywriteOff) {
                // Nothing is settled yet, so the unsettled amount is the full price-tax total.
                BigDecimal priceTaxTotal = bill.getBigDecimal("pricetaxtotal");// 价税合计
                bill.set("unsettleamount", priceTaxTotal);// 未结算金额
                bill.set("settleamount", BigDecimal.ZERO);// 已结算金额
                // The unverified balance follows the tax-exclusive amount, while the unsettled
                // balance follows the price-tax total. For example, amount 100.00 with total
                // 113.00 gives 100.00 unverified and 113.00 unsettled.
                bill.set("unverifyamount", bill.getBigDecimal("amount"));// 未核销金额：金额-0

                // Every detail row is reset to zero locked, settled and verified, and its open
                // fields take the row's own totals.
                DynamicObjectCollection detailEntry = bill.getDynamicObjectCollection("detailentry");
                for (DynamicObject detail : detailEntry) {
                    // 修复基本单位数量
                    long materialId = detail.getLong("material.id");
                    long unitId = detail.getLong("measureunit.id");
                    DynamicObject baseUnit = detail.getDynamicObject("e_baseunit");
                    BigDecimal eQuantity = detail.getBigDecimal("quantity");
                    // This must run before e_unverifybaseqty is copied further down, because it
                    // may fill e_baseunitqty. When the entered unit is the base unit, it also sets
                    // e_unitconvertrate to 1.
                    processBaseQty(detail, materialId, unitId, baseUnit, eQuantity, "e_unitconvertrate", "e_baseunitqty", queryUtil);

                    BigDecimal ePriceTaxTotal = detail.getBigDecimal("e_pricetaxtotal");// 分录-价税合计
                    BigDecimal eAmount = detail.getBigDecimal("e_amount");// 分录金额

                    // Both locked fields, and both settled fields below, are zeroed together so
                    // each pair agrees. The unlocked and unsettled amounts equal the row's
                    // price-tax total.
                    detail.set("lockedamt", BigDecimal.ZERO);// 已锁定金额
                    detail.set("e_fixlockedamt", BigDecimal.ZERO);// 已锁定金额
                    detail.set("unlockamt", ePriceTaxTotal);// 未锁定金额

                    detail.set("settledamt", BigDecimal.ZERO);// 已结算金额
                    detail.set("e_fixsettleedamt", BigDecimal.ZERO);// 已结算金额
                    detail.set("unsettleamt", ePriceTaxTotal);// 未结算金额

                    // 已核销数量：0
                    detail.set("verifyquantity", BigDecimal.ZERO);

                    // 未核销数量：数量-0
                    detail.set("unverifyquantity", detail.getBigDecimal("quantity"));

                    // 已核销基本单位数量：0
                    detail.set("e_verifybaseqty", BigDecimal.ZERO);

                    // 未核销基本单位数量；基本单位数量-0
                    detail.set("e_unverifybaseqty", detail.getBigDecimal("e_baseunitqty"));

                    // 已核销金额：0
                    detail.set("verifyamount", BigDecimal.ZERO);

                    // 未核销金额：金额-0
                    detail.set("e_unverifyamount", eAmount);
                }

                // Nothing is arranged yet on the payment plan. With a planpricetax of 500.00, a
                // row gets 0 arranged and 0 arranged-settled, and 500.00 for both the unarranged
                // and unsettled plan amounts.
                DynamicObjectCollection planEntity = bill.getDynamicObjectCollection("planentity");// 付款计划
                for (DynamicObject plan : planEntity) {
                    BigDecimal planPriceTax = plan.getBigDecimal("planpricetax");// 安排价税
                    plan.set("planlockedamt", BigDecimal.ZERO);// 已安排金额
                    plan.set("unplanlockamt", planPriceTax);// 未安排金额
                    plan.set("plansettledamt", BigDecimal.ZERO);// 已安排结算金额
                    plan.set("unplansettleamt", planPriceTax);// 未安排结算金额
                }
                // 修复本位币：由于基础资料的同步多组织本位币可能和原账簿本位币不一致，所以通过财务组织获取新的本位币进行修复
                long initBaseCurrencyId = orgCurrencyMap.getOrDefault(bill.getLong("org.id"), 0L);
                // An org with no ap_init row maps to 0 through getOrDefault. The check below then
                // leaves the stored currency unchanged.
                long baseCurrencyId = bill.getLong("basecurrency.id");
                // The org's configured standard currency, when one is found, wins over the currency
                // stored on the bill whenever they differ.
                if (initBaseCurrencyId != 0L && initBaseCurrencyId != baseCurrencyId) {
                    bill.set("basecurrency_id", initBaseCurrencyId);
                }
            }
        }
    }

    /**
     * 修复金额精度
     */
    private static void repairAmtPrecision(DynamicObject[] dataEntities) {
        // This step is opt-in and runs only when isRepairAmtPrecision is exactly "true". Any other
        // value, including an absent key, leaves amounts as entered.
        String isRepairAmtPrecision = StdConfig.get("isRepairAmtPrecision");
        if (!"true".equals(isRepairAmtPrecision)) {
            return;
        }

        // For each bill it reads the currency precision and checks whether any entry is off-scale.
        // If one is, it rounds the entries, rebuilds the header totals and, for finance bills,
        // rebalances the plan rows.
        for (DynamicObject bill : dataEntities) {
            // The entity key is taken from the first element on every pass, so every bill in the
            // array is read through the same BillModel field names.
            String billEntityKey = dataEntities[0].getDataEntityType().getExtendName();
            BillModel billModel = BillModelFactory.getModel(billEntityKey);
            DynamicObject currency = bill.getDynamicObject(billModel.HEAD_CURRENCY);
            // amtprecision is used as the target BigDecimal scale for every rounded amount below.
            int precision = currency.getInt("amtprecision");

            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            BigDecimal pricetaxtotal = BigDecimal.ZERO;
            // 判断是否存在分录不规则的精度位数小数
            boolean needRepair = false;
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection(billModel.ENTRY);
            for (DynamicObject entry : entrys) {
                // This compares scale, not value. An amount of 10.5 stored at scale 1 under
                // precision 2 triggers a repair even though it only gains a trailing zero. A
                // mismatch in any one of the three fields of any entry is enough.
                if (entry.getBigDecimal(billModel.E_AMOUNT).scale() != precision || entry.getBigDecimal(billModel.E_TAX).scale() != precision
                        || entry.getBigDecimal(billModel.E_PRICETAXTOTAL).scale() != precision) {
                    needRepair = true;
                    break;
                }
            }
            // When every entry already matches the precision, the bill's header totals and plan
            // rows stay exactly as stored.
            if (!needRepair) {
                continue;
            }

            // Amount and price-tax total are rounded HALF_UP, and tax is derived as their
            // difference, so each entry keeps amount + tax = total. With precision 2, amount
            // 10.005 becomes 10.01, total 11.3049 becomes 11.30, and tax becomes 1.29 whatever
            // value it held before.
            for (DynamicObject entry : entrys) {
                BigDecimal e_amount = entry.getBigDecimal(billModel.E_AMOUNT).setScale(precision, RoundingMode.HALF_UP);// 分录金额
                BigDecimal e_pricetaxtotal = entry.getBigDecimal(billModel.E_PRICETAXTOTAL).setScale(precision, RoundingMode.HALF_UP);// 分录价税合计
                BigDecimal e_tax = e_pricetaxtotal.subtract(e_amount);// 分录税额

                entry.set(billModel.E_AMOUNT, e_amount);
                entry.set(billModel.E_TAX, e_tax);
                entry.set(billModel.E_PRICETAXTOTAL, e_pricetaxtotal);
                // Running sums of the rounded entry values replace the stored header amount, tax
                // and total, so the header always equals the sum of its entries after a repair.
                amount = amount.add(e_amount);
                tax = tax.add(e_tax);
                pricetaxtotal = pricetaxtotal.add(e_pricetaxtotal);
            }
            bill.set(billModel.HEAD_AMOUNT, amount);
            bill.set(billModel.HEAD_TAX, tax);
            bill.set(billModel.HEAD_PRICETAXTOTAL, pricetaxtotal);

            // 应收单&应付单
            if ("ap_finapbill".equals(billEntityKey) || "ar_finarbill".equals(billEntityKey)) {
                // 最后一条计划行数据=合计价税-前几条的和；其余行按精度四舍五入
                DynamicObjectCollection planEntrys = bill.getDynamicObjectCollection(billModel.P_ENTRY);
                // The last plan row absorbs the rounding difference, so the plan rows add up
                // exactly to the new header total. With a total of 100.00 and rows of 33.335,
                // 33.335 and 33.33, the first two round to 33.34 each (66.68 together) and the
                // last is set to 33.32. An empty plan collection is left as is.
                int planEntrySize = planEntrys.size();
                BigDecimal p_planpricetaxTatol = BigDecimal.ZERO;
                for (int i = 0; i < planEntrySize; i++) {
                    DynamicObject planEntry = planEntrys.get(i);
                    // A single plan row simply takes the whole rounded total, and its stored value
                    // is ignored.
                    if (planEntrySize == 1) {
                        planEntry.set(billModel.P_PLANPRICETAX, pricetaxtotal);
                    } else if (i == planEntrySize - 1) {
                        planEntry.set(billModel.P_PLANPRICETAX, pricetaxtotal.subtract(p_planpricetaxTatol));
                    } else {
                        BigDecimal p_planpricetax = planEntry.getBigDecimal(billModel.P_PLANPRICETAX).setScale(precision, RoundingMode.HALF_UP);// 安排金额
                        planEntry.set(billModel.P_PLANPRICETAX, p_planpricetax);
                        p_planpricetaxTatol = p_planpricetaxTatol.add(p_planpricetax);
                    }
                }
            }
        }
    }

    /**
     * 业务应付单数据修复
     */
    public static void repairBusApDatas(DynamicObject[] dataEntities) {
        // The guards are the same as on the finance payable path: empty input, repair disabled, or
        // a first bill that is already stored.
        if (ObjectUtils.isEmpty(dataEntities) || !ArApDataRepairHelper.isExecuteRepairData() || isInBaseData(dataEntities)) {
            return;
        }
        // 修复金额精度
        ArApDataRepairHelper.repairAmtPrecision(dataEntities);
        // Apart from precision rounding, this path only re-aligns the base currency with the org's
        // ap_init standard currency; no balance fields are reset.
        Set<Long> orgIds = Arrays.stream(dataEntities).map(bill -> bill.getLong("org.id")).collect(Collectors.toSet());
        // orgid，本位币id
        Map<Long, Long> orgCurrencyMap = ArApDataRepairHelper.getOrgBaseCurrency(orgIds, false);
        for (DynamicObject busAp : dataEntities) {
            long initBaseCurrencyId = orgCurrencyMap.getOrDefault(busAp.getLong("org.id"), 0L);
            long baseCurrencyId = busAp.getLong("basecurrency.id");
            if (initBaseCurrencyId != baseCurrencyId) {
                busAp.set("basecurrency_id", initBaseCurrencyId);
            }
        }
    }

    /**
     * 应付发票数据修复
     */
    public static void repairApInvoiceDatas(DynamicObject[] dataEntities) {
        // The guards are the same as on the other repair paths.
        if (ObjectUtils.isEmpty(dataEntities) || !ArApDataRepairHelper.isExecuteRepairData() || isInBaseData(dataEntities)) {
            return;
        }
        // 修复金额精度
        ArApDataRepairHelper.repairAmtPrecision(dataEntities);
        Set<Long> orgIds = Arrays.stream(dataEntities).map(bill -> bill.getLong("org.id")).collect(Collectors.toSet());
        // orgid，本位币id
        Map<Long, Long> orgCurrencyMap = ArApDataRepairHelper.getOrgBaseCurrency(orgIds, false);
        for (DynamicObject inv : dataEntities) {
            // The rate is tested with compareTo, so 1, 1.0 and 1.000000 all count as one.
            // BigDecimal.equals would reject the values that differ in scale.
            BigDecimal exchangeRate = inv.getBigDecimal("exchangerate");

            // 若汇率为1，可以把原币字段拷贝到对应本位币字段
            boolean isNeedRepairLocalAmt = exchangeRate.compareTo(BigDecimal.ONE) == 0;
            // This is read after the precision repair, so the rounded header total feeds both the
            // local total and the unrelated amount.
            BigDecimal priceTaxTotal = inv.getBigDecimal("pricetaxtotal");
            if (isNeedRepairLocalAmt) {
                // 发票
                inv.set("pricetaxtotalbase", priceTaxTotal);
                inv.set("amountbase", inv.getBigDecimal("amount"));
            }

            // Regardless of the rate, the whole price-tax total starts as unrelated, since nothing
            // has been related to this invoice yet.
            inv.set("unrelatedamt", priceTaxTotal);

            // 分录
            DynamicObjectCollection entry = inv.getDynamicObjectCollection("entry");
            // Each row starts with nothing related. At rate 1 its local amount, local discount and
            // local total also mirror the original-currency values; at any other rate they stay as
            // entered.
            for (DynamicObject detailRow : entry) {
                BigDecimal ePriceTaxTotal = detailRow.getBigDecimal("e_pricetaxtotal");

                // 已关联金额=0，未关联金额=价税合计
                detailRow.set("e_relatedamt", BigDecimal.ZERO);
                detailRow.set("e_unrelatedamt", ePriceTaxTotal);
                // 若汇率为1
                if (isNeedRepairLocalAmt) {
                    detailRow.set("e_amountbase", detailRow.getBigDecimal("e_amount"));
                    detailRow.set("discountlocalamt", detailRow.getBigDecimal("discountamt"));
                    detailRow.set("e_pricetaxtotalbase", ePriceTaxTotal);
                }
            }
            // 修复本位币：由于基础资料的同步多组织本位币可能和原账簿本位币不一致，所以通过财务组织获取新的本位币进行修复
            long initBaseCurrencyId = orgCurrencyMap.getOrDefault(inv.getLong("org.id"), 0L);
            long baseCurrencyId = inv.getLong("basecurrency.id");
            if (initBaseCurrencyId != baseCurrencyId) {
                inv.set("basecurrency_id", initBaseCurrencyId);
            }
        }
    }

    /**
     * 付款申请单数据修复
     */
    public static void repairPayApplyDatas(DynamicObject[] dataEntities) {
        // This path has no precision repair and no currency lookup; it only aligns local amounts.
        if (ObjectUtils.isEmpty(dataEntities) || !ArApDataRepairHelper.isExecuteRepairData() || isInBaseData(dataEntities)) {
            return;
        }
        // 汇率为1时，把原币字段拷贝到对应本位币字段
        for (DynamicObject bill : dataEntities) {
            // Bills at any rate other than 1 keep their local amounts as entered, because no
            // conversion is done here.
            BigDecimal rate = bill.getBigDecimal("exchangerate");// 汇率
            // 若汇率为1
            if (rate.compareTo(BigDecimal.ONE) == 0) {
                bill.set("appseleamount", bill.getBigDecimal("applyamount"));// 本位币申请金额
                bill.set("aprseleamount", bill.getBigDecimal("approvalamount"));// 本位币审批金额

                // Every entry row mirrors its applied and approved amounts into the matching local
                // fields.
                for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                    entry.set("e_appseleamount", entry.getBigDecimal("e_applyamount"));// 分录本位币申请金额
                    entry.set("e_approvedseleamt", entry.getBigDecimal("e_approvedamt"));// 分录本位币审批金额
                }
            }
        }
    }

    /**
     * 财务应收单数据修复
     */
    public static void repaireFinArAmtField(DynamicObject[] dataEntities) {
        if (ObjectUtils.isEmpty(dataEntities) || !ArApDataRepairHelper.isExecuteRepairData() || isInBaseData(dataEntities)) {
            return;
        }
        // 修复金额精度
        ArApDataRepairHelper.repairAmtPrecision(dataEntities);

        // 查询所有财务组织的基准币
        Set<Long> orgIds = Arrays.stream(dataEntities).map(bill -> bill.getLong("org.id")).collect(Collectors.toSet());
        // orgid，本位币id
        Map<Long, Long> orgCurrencyMap = ArApDataRepairHelper.getOrgBaseCurrency(orgIds, true);

        // 修复基本单位数量，一个实例多个单据共享分录数据，减少查询
        QueryUtil queryUtil = new QueryUtil();

        // Currencies here come from ar_init, because isAr is true. Each bill is reset only if it
        // is not transferred, not written off and not an adjustment bill.
        for (DynamicObject bill : dataEntities) {
            // 是否收付转化
            boolean istransfer = bill.getBoolean("istransfer");
            // 是否已核销
            boolean iswrittenoff = bill.getBoolean("iswrittenoff");
            // 是否周期单
            boolean isPeriod = bill.getBoolean("isperiod");
            // A bill with no bill type is never treated as an adjustment. Otherwise the type
            // number arfin_borrowar_BT_S alone marks it as one.
            DynamicObject billType = bill.getDynamicObject("billtype");
            boolean isadjust = false;
            if (!ObjectUtils.isEmpty(billType)) {
                // 是否调账单
                isadjust = "arfin_borrowar_BT_S".equals(billType.getString("number"));
            }

            boolean isPaywriteOff = !istransfer && !iswrittenoff && !isadjust;
            if (isPaywriteOff) {
                // Settled amounts in both currencies go to zero, unsettled becomes recamount, and
                // unverified becomes the tax-exclusive amount.
                bill.set("settleamount", BigDecimal.ZERO);// 已结算金额
                bill.set("settlelocalamt", BigDecimal.ZERO);// 已结算本位币
                BigDecimal recamount = bill.getBigDecimal("recamount");
                bill.set("unsettleamount", recamount);// 未结算金额
                BigDecimal amount = bill.getBigDecimal("amount");// 原币金额
                bill.set("unverifyamount", amount);// 未核销金额
                // Any nonzero invoiced amount leaves uninvoicedamt as stored, so partly invoiced
                // bills keep their open invoice balance.
                if (bill.getBigDecimal("invoicedamt").compareTo(BigDecimal.ZERO) == 0) {
                    bill.set("uninvoicedamt", recamount);// 已开票金额为0，则未开票金额=价税合计
                }

                DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("entry");
                for (DynamicObject entryInfo : entryCol) {
                    // 修复基本单位数量
                    long materialId = entryInfo.getLong("e_material.id");
                    long unitId = entryInfo.getLong("e_measureunit.id");
                    DynamicObject baseUnit = entryInfo.getDynamicObject("e_baseunit");
                    BigDecimal eQuantity = entryInfo.getBigDecimal("e_quantity");
                    // The receivable rate field is e_unitcoefficient. The base quantity this may
                    // fill is read back after the zeroing block below.
                    processBaseQty(entryInfo, materialId, unitId, baseUnit, eQuantity, "e_unitcoefficient", "e_baseunitqty", queryUtil);

                    entryInfo.set("e_lockedamt", BigDecimal.ZERO);// 已锁定金额
                    entryInfo.set("e_fixlockedamt", BigDecimal.ZERO);// 已锁定金额
                    entryInfo.set("e_fixsettleedamt", BigDecimal.ZERO);// 已结算金额
                    entryInfo.set("e_settledamt", BigDecimal.ZERO);// 已结算金额
                    entryInfo.set("e_verifiedqty", BigDecimal.ZERO);// 已核销数量
                    entryInfo.set("e_verifybaseqty", BigDecimal.ZERO);// 已核销基本单位数量
                    entryInfo.set("e_verifiedamt", BigDecimal.ZERO);// 已核销金额
                    entryInfo.set("e_settledlocalamt", BigDecimal.ZERO);// 已结算本位币

                    // This is read after processBaseQty, so a freshly computed base quantity feeds
                    // the unverified and unconfirmed base quantities.
                    BigDecimal eBaseUnitQty = entryInfo.getBigDecimal("e_baseunitqty");
                    BigDecimal eAmount = entryInfo.getBigDecimal("e_amount");
                    BigDecimal e_recAmount = entryInfo.getBigDecimal("e_recamount");
                    entryInfo.set("e_unlockamt", e_recAmount);// 未锁定金额
                    entryInfo.set("e_unsettleamt", e_recAmount);// 未结算金额
                    entryInfo.set("e_unverifyqty", eQuantity);// 未核销数量
                    entryInfo.set("e_unverifybaseqty", eBaseUnitQty);// 未核销基本单位数量
                    entryInfo.set("e_unverifyamt", eAmount);// 未核销金额

                    // 周期单据按已确认值计算未确认值，非周期单据清零已确认值
                    if (isPeriod) {
                        // Period bills keep their confirmed values and only recompute what is
                        // open. For example, amount 1000 with 400 confirmed leaves 600
                        // unconfirmed, and quantity 10 with 4 confirmed leaves 6.
                        BigDecimal confirmedAmt = entryInfo.getBigDecimal("e_confirmedamt");// 已确认金额
                        BigDecimal confirmedQty = entryInfo.getBigDecimal("e_confirmedqty");// 已确认数量
                        BigDecimal confirmedBaseQty = entryInfo.getBigDecimal("e_confirmedbaseqty");// 已确认基本单位数量
                        entryInfo.set("e_unconfirmamt", eAmount.subtract(confirmedAmt));
                        entryInfo.set("e_unconfirmqty", eQuantity.subtract(confirmedQty));
                        entryInfo.set("e_unconfirmbaseqty", eBaseUnitQty.subtract(confirmedBaseQty));
                    } else {
                        // Non-period bills start with nothing confirmed, so the unconfirmed
                        // quantity, base quantity and amount equal the full row values.
                        entryInfo.set("e_confirmedqty", BigDecimal.ZERO);
                        entryInfo.set("e_confirmedbaseqty", BigDecimal.ZERO);
                        entryInfo.set("e_confirmedamt", BigDecimal.ZERO);
                        entryInfo.set("e_unconfirmqty", eQuantity);
                        entryInfo.set("e_unconfirmbaseqty", eBaseUnitQty);
                        entryInfo.set("e_unconfirmamt", eAmount);
                    }

                    // 已开票金额为0时，未开票金额等于价税合计
                    if (entryInfo.getBigDecimal("e_invoicedamt").compareTo(BigDecimal.ZERO) == 0) {
                        entryInfo.set("e_uninvoicedamt", e_recAmount);
                    }
                }

                // Each collection plan row starts with nothing arranged or settled, and its
                // unarranged and unsettled amounts equal planpricetax.
                DynamicObjectCollection planEntry = bill.getDynamicObjectCollection("planentity");
                // 收款计划
                for (DynamicObject plan : planEntry) {
                    // 已安排金额、已安排结算金额、已安排结算本位币，赋0.
                    plan.set("planlockedamt", BigDecimal.ZERO);
                    plan.set("plansettledamt", BigDecimal.ZERO);
                    plan.set("plansettledlocamt", BigDecimal.ZERO);
                    // 未安排金额，未安排结算金额=安排价税。
                    BigDecimal planPriceTax = plan.getBigDecimal("planpricetax");
                    plan.set("unplanlockamt", planPriceTax);
                    plan.set("unplansettleamt", planPriceTax);
                }

                // 修复本位币：由于基础资料的同步多组织本位币可能和原账簿本位币不一致，所以通过财务组织获取新的本位币进行修复
                long initBaseCurrencyId = orgCurrencyMap.getOrDefault(bill.getLong("org.id"), 0L);
                long baseCurrencyId = bill.getLong("basecurrency.id");
                if (initBaseCurrencyId != baseCurrencyId) {
                    bill.set("basecurrency_id", initBaseCurrencyId);
                }
            }
        }
        // This runs after the loop for every bill, including transferred, written-off and adjusted
        // ones. Local fields are therefore copied from the original-currency values as they stand
        // after the reset above.
        FinArlocAmountFieldCorrection(dataEntities);
    }

    /**
     * 修复本位币字段对应原币字段的值
     */
    private static void FinArlocAmountFieldCorrection(DynamicObject[] entities){
        // 若汇率等于1，则本位币字段=原币字段，否则保持不变
        for(DynamicObject bill : entities){
            // The rate is compared with compareTo, so its scale does not matter. Any other rate
            // leaves every local field unchanged.
            BigDecimal rate = bill.getBigDecimal("exchangerate");// 汇率
            // 若汇率为1
            if (rate.compareTo(BigDecimal.ONE) == 0) {
                // At rate 1 the local value equals the original value. The header copies amount,
                // tax, total, settled, unsettled, adjusted, invoiced and uninvoiced amounts one to
                // one.
                bill.set("localamt", bill.getBigDecimal("amount"));
                bill.set("taxlocamt", bill.getBigDecimal("tax"));
                bill.set("reclocalamt", bill.getBigDecimal("recamount"));
                bill.set("settlelocalamt", bill.getBigDecimal("settleamount"));
                bill.set("unsettlelocalamt", bill.getBigDecimal("unsettleamount"));
                bill.set("adjustlocalamt", bill.getBigDecimal("adjustamount"));
                bill.set("invoicedlocalamt", bill.getBigDecimal("invoicedamt"));
                bill.set("uninvoicedlocalamt", bill.getBigDecimal("uninvoicedamt"));

                // Entry rows mirror tax, discount, amount, total, settled, unsettled, invoiced,
                // uninvoiced and adjusted amounts.
                for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                    entry.set("e_taxlocalamt", entry.getBigDecimal("e_tax"));
                    entry.set("e_discountlocalamt", entry.getBigDecimal("e_discountamount"));
                    entry.set("e_localamt", entry.getBigDecimal("e_amount"));
                    entry.set("e_reclocalamt", entry.getBigDecimal("e_recamount"));
                    entry.set("e_settledlocalamt", entry.getBigDecimal("e_settledamt"));
                    entry.set("e_unsettlelocalamt", entry.getBigDecimal("e_unsettleamt"));
                    entry.set("e_invoicedlocalamt", entry.getBigDecimal("e_invoicedamt"));
                    entry.set("e_uninvoicedlocalamt", entry.getBigDecimal("e_uninvoicedamt"));
                    entry.set("e_adjustlocalamt", entry.getBigDecimal("e_adjustamount"));
                }

                // Plan rows mirror the planned total, the settled amount and the unsettled amount.
                for(DynamicObject entry : bill.getDynamicObjectCollection("planentity")){
                    entry.set("planpricetaxloc", entry.getBigDecimal("planpricetax"));
                    entry.set("plansettledlocamt", entry.getBigDecimal("plansettledamt"));
                    entry.set("unplansettlelocamt", entry.getBigDecimal("unplansettleamt"));
                }
            }
        }
    }

    /**
     * 业务应收单数据修复
     */
    public static void repairBusArAmtField(DynamicObject[] dataEntities) {
        // The guards are the same as on the other repair paths.
        if (ObjectUtils.isEmpty(dataEntities) || !ArApDataRepairHelper.isExecuteRepairData() || isInBaseData(dataEntities)) {
            return;
        }
        // 修复金额精度
        ArApDataRepairHelper.repairAmtPrecision(dataEntities);

        // 查询所有财务组织的基准币
        Set<Long> orgIds = Arrays.stream(dataEntities).map(bill -> bill.getLong("org.id")).collect(Collectors.toSet());
        // orgid，本位币id
        Map<Long, Long> orgCurrencyMap = ArApDataRepairHelper.getOrgBaseCurrency(orgIds, true);

        // Every bill is reset here, with no transfer or write-off filter. Invoiced and
        // invoice-related header amounts go to zero, and their open counterparts take recamount.
        for (DynamicObject bill : dataEntities) {
            bill.set("invoicedamt", BigDecimal.ZERO);// 已开票金额
            bill.set("relateinvamt", BigDecimal.ZERO);// 已关联发票金额
            bill.set("invamt", BigDecimal.ZERO);// 已关联发票价税合计

            // 未开票金额、未关联发票金额取价税合计
            BigDecimal recamount = bill.getBigDecimal("recamount");
            bill.set("uninvoicedamt", recamount);// 未开票金额
            bill.set("unrelateinvamt", recamount);// 未关联发票金额

            DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("entry");
            // Entry rows zero every invoiced, confirmed and invoice-related quantity and amount
            // before the open values are filled from the row totals.
            for (DynamicObject entryInfo : entryCol) {
                entryInfo.set("e_invoicedqty", BigDecimal.ZERO);// 已开票数量
                entryInfo.set("e_invoicedamt", BigDecimal.ZERO);// 已开票金额
                entryInfo.set("e_invoicednotaxamt", BigDecimal.ZERO);// 已开票不含税金额
                entryInfo.set("e_confirmedamt", BigDecimal.ZERO);// 已确认金额
                entryInfo.set("e_confirmedqty", BigDecimal.ZERO);// 已确认数量
                entryInfo.set("e_relateinvqty", BigDecimal.ZERO);// 已关联发票数量
                entryInfo.set("e_relateinvamt", BigDecimal.ZERO);// 已关联发票含税金额
                entryInfo.set("e_invqty", BigDecimal.ZERO);// 已关联发票数量
                entryInfo.set("e_invnotaxamt", BigDecimal.ZERO);// 已关联发票不含税金额
                entryInfo.set("e_invamt", BigDecimal.ZERO);// 已关联发票含税金额
                // These values are read after the precision repair. For example, quantity 5,
                // amount 100.00 and recamount 113.00 give 5 uninvoiced and unrelated units, 113.00
                // uninvoiced and unrelated tax-inclusive amounts, and 100.00 untaxed uninvoiced
                // and unconfirmed amounts.
                BigDecimal eQuantity = entryInfo.getBigDecimal("e_quantity");
                BigDecimal eAmount = entryInfo.getBigDecimal("e_amount");
                BigDecimal eRecamount = entryInfo.getBigDecimal("e_recamount");
                entryInfo.set("e_uninvoicedqty", eQuantity);// 未开票数量

                entryInfo.set("e_uninvoicedamt", eRecamount);// 未开票含税金额
                entryInfo.set("e_uninvnotaxamt", eAmount);// 未开票不含税金额
                entryInfo.set("e_unconfirmamt", eAmount);// 未确认金额
                entryInfo.set("e_unconfirmqty", eQuantity);// 未确认数量

                entryInfo.set("e_unrelateinvqty", eQuantity);// 未关联发票数量
                entryInfo.set("e_unrelateinvamt", eRecamount);// 未关联发票含税金额
            }

            // 修复本位币：由于基础资料的同步多组织本位币可能和原账簿本位币不一致，所以通过财务组织获取新的本位币进行修复
            long initBaseCurrencyId = orgCurrencyMap.getOrDefault(bill.getLong("org.id"), 0L);
            long baseCurrencyId = bill.getLong("basecurrency.id");
            if (initBaseCurrencyId != baseCurrencyId) {
                bill.set("basecurrency_id", initBaseCurrencyId);
            }
        }
        // Called after the loop, so at rate 1 the local fields mirror the reset values.
        BusArlocAmountFieldCorrection(dataEntities);
    }

    /**
     * 修复本位币字段对应原币字段的值
     */
    private static void BusArlocAmountFieldCorrection(DynamicObject[] entities){
        // 若汇率等于1，则本位币字段=原币字段，否则保持不变
        for(DynamicObject bill : entities){
            // Only a rate equal to 1 by compareTo copies values; other bills keep their local
            // amounts.
            BigDecimal rate = bill.getBigDecimal("exchangerate");// 汇率
            // 若汇率为1
            if(rate.compareTo(BigDecimal.ONE) == 0){
                bill.set("localamt", bill.getBigDecimal("amount"));
                bill.set("taxlocamt", bill.getBigDecimal("tax"));
                bill.set("reclocalamt", bill.getBigDecimal("recamount"));
                // unwoffamt is not reset by the business receivable repair, so its local mirror
                // takes whatever original amount is stored.
                bill.set("unwofflocamt", bill.getBigDecimal("unwoffamt"));
                bill.set("invoicedlocamt", bill.getBigDecimal("invoicedamt"));
                bill.set("uninvoicedlocamt", bill.getBigDecimal("uninvoicedamt"));
                bill.set("relateinvlocamt", bill.getBigDecimal("relateinvamt"));
                bill.set("unrelateinvlocamt", bill.getBigDecimal("unrelateinvamt"));
                bill.set("invlocamt", bill.getBigDecimal("invamt"));
                // Each entry copies tax, discount, amount, total and the write-off, invoiced and
                // invoice-related amounts into their local fields.
                for(DynamicObject entry : bill.getDynamicObjectCollection("entry")){
                    entry.set("e_taxlocalamt", entry.getBigDecimal("e_tax"));
                    entry.set("e_discountlocalamt", entry.getBigDecimal("e_discountamount"));
                    entry.set("e_localamt", entry.getBigDecimal("e_amount"));
                    entry.set("e_reclocalamt", entry.getBigDecimal("e_recamount"));
                    entry.set("e_unwofflocamt", entry.getBigDecimal("e_unwoffamt"));

                    entry.set("e_invoicedlocamt", entry.getBigDecimal("e_invoicedamt"));
                    entry.set("e_invnotaxlocalamt", entry.getBigDecimal("e_invoicednotaxamt"));
                    entry.set("e_uninvoicedlocamt", entry.getBigDecimal("e_uninvoicedamt"));
                    entry.set("e_uninvnotaxlocalamt", entry.getBigDecimal("e_uninvnotaxamt"));

                    entry.set("e_unrelateinvlocamt", entry.getBigDecimal("e_unrelateinvamt"));
                    entry.set("e_relateinvlocamt", entry.getBigDecimal("e_relateinvamt"));
                    entry.set("e_invnotaxlocamt", entry.getBigDecimal("e_invnotaxamt"));
                    entry.set("e_invlocamt", entry.getBigDecimal("e_invamt"));
                }

            }
        }
    }

    /**
     * 收入确认单数据修复
     */
    public static void repairRevCfmBillAmtField(DynamicObject[] dataEntities) {
        // This path has no precision repair; it only resets verification and receipt balances and
        // the base currency.
        if (ObjectUtils.isEmpty(dataEntities) || !ArApDataRepairHelper.isExecuteRepairData() || isInBaseData(dataEntities)) {
            return;
        }
        // 查询所有财务组织的基准币
        Set<Long> orgIds = Arrays.stream(dataEntities).map(bill -> bill.getLong("org.id")).collect(Collectors.toSet());
        // orgid，本位币id
        Map<Long, Long> orgCurrencyMap = ArApDataRepairHelper.getOrgBaseCurrency(orgIds, true);

        // The header unverified amount is reset to the confirmed amount before each entry is
        // processed.
        for (DynamicObject bill : dataEntities) {
            // The source bill type decides whether the confirmed values count as already received
            // or still to be received.
            String sourceBillType = bill.getString("sourcebilltype");
            // 未核销金额=确认金额
            bill.set("unverifyamt", bill.getBigDecimal("confirmamt"));

            DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("entry");
            // Each entry starts with nothing verified, so its unverified quantity, base quantity
            // and amount equal the confirmed values.
            for (DynamicObject entryInfo : entryCol) {
                BigDecimal eConfirmQty = entryInfo.getBigDecimal("e_confirmqty");
                BigDecimal eConfirmBaseQty = entryInfo.getBigDecimal("e_confirmbaseqty");
                BigDecimal eConfirmAmt = entryInfo.getBigDecimal("e_confirmamt");
                entryInfo.set("e_verifiedqty", BigDecimal.ZERO);// 已核销数量
                entryInfo.set("e_unverifyqty", eConfirmQty);// 未核销数量
                entryInfo.set("e_verifybaseqty", BigDecimal.ZERO);// 已核销基本单位数量
                entryInfo.set("e_unverifybaseqty", eConfirmBaseQty);// 未核销基本单位数量
                entryInfo.set("e_verifiedamt", BigDecimal.ZERO);// 已核销金额
                entryInfo.set("e_unverifyamt", eConfirmAmt);// 未核销金额
                // 来源为应收单时，已收=确认值、未收=0；否则未收=确认值、已收=0
                if ("ar_finarbill".equals(sourceBillType)) {
                    // When the bill comes from a finance receivable, the full confirmed quantity,
                    // base quantity and amount are treated as received.
                    entryInfo.set("e_unrecqty", BigDecimal.ZERO);// 未收数量
                    entryInfo.set("e_unrecbaseqty", BigDecimal.ZERO);// 未收基本单位数量
                    entryInfo.set("e_recqty", eConfirmQty);// 已收数量
                    entryInfo.set("e_recbaseqty", eConfirmBaseQty);// 已收基本数量
                    entryInfo.set("e_unrecamt", BigDecimal.ZERO);// 未收金额
                    entryInfo.set("e_recamt", eConfirmAmt);// 已收金额
                } else {
                    // Any other source, including an empty one, leaves the full confirmed values
                    // still to be received.
                    entryInfo.set("e_unrecqty", eConfirmQty);// 未收数量
                    entryInfo.set("e_unrecbaseqty", eConfirmBaseQty);// 未收基本单位数量
                    entryInfo.set("e_recqty", BigDecimal.ZERO);// 已收数量
                    entryInfo.set("e_recbaseqty", BigDecimal.ZERO);// 已收基本数量
                    entryInfo.set("e_unrecamt", eConfirmAmt);// 未收金额
                    entryInfo.set("e_recamt", BigDecimal.ZERO);// 已收金额
                }
            }

            // 修复本位币：由于基础资料的同步多组织本位币可能和原账簿本位币不一致，所以通过财务组织获取新的本位币进行修复
            long initBaseCurrencyId = orgCurrencyMap.getOrDefault(bill.getLong("org.id"), 0L);
            long baseCurrencyId = bill.getLong("basecurrency.id");
            if (initBaseCurrencyId != baseCurrencyId) {
                bill.set("basecurrency_id", initBaseCurrencyId);
            }
        }
        // Runs after all bills are reset, so at rate 1 the local amounts follow the stored
        // originals.
        RevcfmlocAmountFieldCorrection(dataEntities);
    }

    /**
     * 修复本位币字段对应原币字段的值
     */
    private static void RevcfmlocAmountFieldCorrection(DynamicObject[] entities){
        // 若汇率等于1，则本位币字段=原币字段，否则保持不变
        for(DynamicObject bill : entities){
            // Only amount, confirmamt and the entry amount get local mirrors, and only when the
            // rate compares equal to 1.
            BigDecimal rate = bill.getBigDecimal("exchangerate");// 汇率
            // 若汇率为1
            if(rate.compareTo(BigDecimal.ONE) == 0) {
                bill.set("localamt", bill.getBigDecimal("amount"));
                bill.set("confirmlocamt", bill.getBigDecimal("confirmamt"));
                for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                    entry.set("e_localamt", entry.getBigDecimal("e_amount"));
                }
            }
        }
    }

    /**
     * 应收发票数据修复
     */
    public static void repairArInvoiceAmtField(DynamicObject[] dataEntities) {
        // The guards are the same as on the other repair paths.
        if (ObjectUtils.isEmpty(dataEntities) || !ArApDataRepairHelper.isExecuteRepairData() || isInBaseData(dataEntities)) {
            return;
        }
        // 修复金额精度
        ArApDataRepairHelper.repairAmtPrecision(dataEntities);
        // 查询所有财务组织的基准币
        Set<Long> orgIds = Arrays.stream(dataEntities).map(bill -> bill.getLong("org.id")).collect(Collectors.toSet());
        // orgid，本位币id
        Map<Long, Long> orgCurrencyMap = ArApDataRepairHelper.getOrgBaseCurrency(orgIds, true);

        // Apart from precision rounding, only the base currency is aligned with ar_init here.
        for (DynamicObject bill : dataEntities) {
            // 修复本位币：由于基础资料的同步多组织本位币可能和原账簿本位币不一致，所以通过财务组织获取新的本位币进行修复
            long initBaseCurrencyId = orgCurrencyMap.getOrDefault(bill.getLong("org.id"), 0L);
            long baseCurrencyId = bill.getLong("basecurrency.id");
            if (initBaseCurrencyId != baseCurrencyId) {
                bill.set("basecurrency_id", initBaseCurrencyId);
            }
        }

    }

    /**
     * 查询所有财务组织的基准币
     *
     * @param orgIds 财务组织id
     * @param isAr   是否应收
     */
    public static Map<Long/*orgid*/, Long/*basecurr*/> getOrgBaseCurrency(Set<Long> orgIds, boolean isAr) {
        // Empty input returns an empty map without any query, so callers always get a usable map
        // to pass to getOrDefault.
        if (ObjectUtils.isEmpty(orgIds)) {
            return new HashMap<>(2);
        }

        // isAr picks the receivable or the payable init table; both are read through their org and
        // standardcurrency fields.
        String tableName = isAr ? "ar_init" : "ap_init";
        // A single query with an in-filter covers every org in the set.
        DynamicObjectCollection inits = QueryServiceHelper.query(tableName, "org,standardcurrency", new QFilter[]{new QFilter("org", "in", orgIds)});
        if (inits.isEmpty()) {
            return new HashMap<>(2);
        }
        Map<Long/*orgid*/, Long/*basecurr*/> result = new HashMap<>(8);
        // If an org has several init rows, the last one read wins, because put overwrites. Orgs
        // with no row are simply absent from the map.
        for (DynamicObject init : inits) {
            result.put(init.getLong("org"), init.getLong("standardcurrency"));
        }
        return result;
    }

    /**
     * 修复换算率和基本单位数量：计量单位即基本单位时换算率为1；否则仅在基本单位数量为0时按换算率重算
     */
    private static void processBaseQty(DynamicObject entryInfo, long materialId, long unitId, DynamicObject baseUnit, BigDecimal qty, String convertUnitKey, String baseUnitQtyKey, QueryUtil queryUtil) {
        // Entries without a material, unit or base unit are left unchanged.
        if (materialId == 0L || unitId == 0L || baseUnit == null) {
            return;
        }
        long baseUnitId = baseUnit.getLong("id");
        // Same unit: the rate is 1 and the base quantity equals the entered quantity, overwriting
        // any stored base quantity. For example, 12 pieces with a base unit of pieces gives rate 1
        // and base quantity 12.
        if (unitId == baseUnitId) {
            entryInfo.set(convertUnitKey, 1);
            entryInfo.set(baseUnitQtyKey, qty);
        } else {
            // Different unit: a nonzero stored base quantity is kept as is, and neither the rate
            // nor the quantity is recomputed.
            BigDecimal baseunitqty = entryInfo.getBigDecimal(baseUnitQtyKey);
            if (baseunitqty.compareTo(BigDecimal.ZERO) == 0) {
                // The rate comes from the QueryUtil that callers create once per call, so entries
                // across all bills of a call go through the same instance. UnitConvertHelper then
                // derives the base quantity from the quantity, that rate and the base unit.
                BigDecimal unitRateConv = queryUtil.getConvertRate(materialId, unitId, baseUnitId);
                entryInfo.set(convertUnitKey, unitRateConv);
                baseunitqty = UnitConvertHelper.getBaseunitqty(qty, unitRateConv, baseUnit);
                entryInfo.set(baseUnitQtyKey, baseunitqty);
            }
        }
    }
}
