/*
 * Builds accounts-payable finance bills of entity "ap_finapbill" for unit tests, saves them, and
 * can optionally audit them. The public overloads fill a FinApBillDataVO header and a list of
 * FinApBillDataDetailVO lines, then funnel into buildByPriceAndQuantity or
 * buildBySaleFeePriceAndQuantity. Those methods delete any bill with the same number, take default
 * header fields from buildHeader, and add one detail row per line. They add payment-plan rows,
 * roll the line amounts up into the header totals, and save. A VO status of "C" makes them audit
 * the saved bill, reload it and run the finance-journal check. buildTailData builds a fixed
 * foreign-currency bill whose plan rows must absorb a rounding remainder, and the structure*
 * helpers produce the canned header and line VOs that the createFinApBill variants use.
 */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataVO;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * AP單據測試數據提供器
 */
public class FinApBillTestDataProvider {

    /**
     * 構建數據AP單商品行數量為1單價為含稅總價
     *
     * @param priceTaxTotal 含稅總價
     */
    public static DynamicObject buildByHeadPriceTaxTotal(BigDecimal priceTaxTotal) {

        // An empty bill number skips the delete step and lets buildHeader generate a number.
        return buildByHeadPriceTaxTotal("", priceTaxTotal);
    }

    public static DynamicObject buildByHeadPriceTaxTotal(String billNo, BigDecimal priceTaxTotal) {

        // A null org makes buildHeader fall back to the detail-init organization.
        return buildByHeadPriceTaxTotal(billNo, null, priceTaxTotal);
    }

    public static DynamicObject buildByHeadPriceTaxTotal(String billNo, DynamicObject org, BigDecimal priceTaxTotal) {

        FinApBillDataVO billInfo = new FinApBillDataVO();
        // Header is fixed to CNY at rate 1, so local amounts equal transaction amounts.
        billInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setExchangerate(BigDecimal.ONE)
                .setPricetaxTotal(priceTaxTotal)
                .setBillNo(billNo)
                .setOrg(org);

        return buildByHeadPriceTaxTotal(billInfo);
    }

    public static DynamicObject buildByHeadPriceTaxTotal(FinApBillDataVO billInfo) {

        List<FinApBillDataDetailVO> entryInfoList = new ArrayList<>(1);
        FinApBillDataDetailVO detailInfo = new FinApBillDataDetailVO();
        // The whole tax-inclusive total becomes the price of one line with quantity 1, so for
        // 123.45 the line total is 123.45 × 1 = 123.45.
        detailInfo.setPrice(billInfo.getPricetaxTotal()).setQuantity(BigDecimal.ONE);
        entryInfoList.add(detailInfo);

        return buildByPriceAndQuantity(billInfo, entryInfoList);
    }

    public static DynamicObject buildByPriceAndQuantity(List<FinApBillDataDetailVO> entryInfoList) {

        // An empty number behaves as in the head-total overloads: nothing is deleted and a number
        // is generated.
        return buildByPriceAndQuantity("", entryInfoList);
    }

    public static DynamicObject buildByPriceAndQuantity(String billNo, List<FinApBillDataDetailVO> entryInfoList) {

        return buildByPriceAndQuantity(billNo, null, entryInfoList);
    }

    public static DynamicObject buildByPriceAndQuantity(String billNo, DynamicObject org, List<FinApBillDataDetailVO> entryInfoList) {

        // Same CNY, rate-1 header as the head-total path, but the lines carry their own prices and
        // quantities.
        FinApBillDataVO billInfo = new FinApBillDataVO();
        billInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setExchangerate(BigDecimal.ONE)
                .setBillNo(billNo)
                .setOrg(org);

        return buildByPriceAndQuantity(billInfo, entryInfoList);
    }

    public static DynamicObject buildNewByPriceAndQuantity(String billNo, DynamicObject org, List<FinApBillDataDetailVO> entryInfoList) {

        // Same as the three-argument overload except that the settle version "1" is also written
        // to the header.
        return buildByPriceAndQuantity(billNo, org, "1",entryInfoList);
    }

    /**
     * 指定結算版本
     */
    public static DynamicObject buildByPriceAndQuantity(String billNo, DynamicObject org, String settleVersion, List<FinApBillDataDetailVO> entryInfoList) {

        FinApBillDataVO billInfo = new FinApBillDataVO();
        billInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setExchangerate(BigDecimal.ONE)
                .setBillNo(billNo)
                .setOrg(org)
                .setSettleVersion(settleVersion);

        return buildByPriceAndQuantity(billInfo, entryInfoList);
    }

    public static DynamicObject buildByPriceAndQuantity(FinApBillDataVO billInfo, List<FinApBillDataDetailVO> entryInfoList) {

        // Removing any existing bill with this number first means a test with a fixed number can
        // be rerun without clashing with the bill left by an earlier run.
        if (StringUtils.isNotEmpty(billInfo.getBillNo())) {
            DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "=", billInfo.getBillNo())});
        }
        // buildHeader only builds the object in memory; nothing is persisted until the save below.
        DynamicObject finBill = buildHeader(billInfo);
        DynamicObjectType dataEntityType = finBill.getDataEntityType();
        // 設置明細內容
        DynamicObjectType detailEntryType = ((EntryProp) dataEntityType.getProperty("detailentry")).getDynamicCollectionItemPropertyType();
        // Rows are added to the bill's live collections, so they are saved together with the
        // header.
        DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("detailentry");

        // 設置收款計劃內容
        DynamicObjectType planEntryType = ((EntryProp) dataEntityType.getProperty("planentity")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");

        BigDecimal pricetaxTotalHeader = BigDecimal.ZERO;
        BigDecimal localAmtHeader = BigDecimal.ZERO;

        // Only the emptiness of this set is used. A single negative quantity switches plan
        // generation from one row per line to one summary row after the loop.
        Set<FinApBillDataDetailVO> negativeQuantity = entryInfoList.stream()
                .filter(entryInfo -> entryInfo.getQuantity().compareTo(BigDecimal.ZERO) < 0).collect(Collectors.toSet());

        for (FinApBillDataDetailVO entryInfo : entryInfoList) {
            DynamicObject detailEntry = new DynamicObject(detailEntryType);
            // 計算含稅金額
            BigDecimal pricetaxTotal = entryInfo.getPrice().multiply(entryInfo.getQuantity()).setScale(2, RoundingMode.HALF_UP);
            // 計算本幣金額
            BigDecimal localAmount = pricetaxTotal.multiply(billInfo.getExchangerate()).setScale(2, RoundingMode.HALF_UP);
            // The detail seq comes straight from the VO; the per-line plan row below reuses the
            // same seq.
            detailEntry.set("seq", entryInfo.getSeq());
            // 商品
            DynamicObject material = entryInfo.getMaterial() == null ? BaseDataTestProvider.getMaterial() : entryInfo.getMaterial();
            detailEntry.set("material", material);
            // 商品計量單位和基本計量單位
            long unitId = material.getLong("baseunit.id");
            // Both units are set to the material's base unit, which is why the conversion rate on
            // the next lines is 1 and the base-unit quantity equals the quantity.
            detailEntry.set("measureunit", unitId);
            detailEntry.set("e_baseunit", unitId);
            detailEntry.set("e_unitconvertrate", BigDecimal.ONE);
            // 是否非折扣
            detailEntry.set("ispresent", entryInfo.isPresent());
            detailEntry.set("quantity", entryInfo.getQuantity());
            // 數量（基本單位）
            detailEntry.set("e_baseunitqty", entryInfo.getQuantity());
            // Price, actual price and actual tax-inclusive price all take the same value, so the
            // line's total equals price × quantity.
            detailEntry.set("price", entryInfo.getPrice());
            detailEntry.set("actprice", entryInfo.getPrice());
            detailEntry.set("actpricetax", entryInfo.getPrice());
            // 含稅總價
            detailEntry.set("e_pricetaxtotal", pricetaxTotal);
            // 本位幣含稅總價
            detailEntry.set("e_pricetaxtotalbase", localAmount);
            // 不含稅金額
            detailEntry.set("e_amount", pricetaxTotal);
            // Because the pre-tax amount is set to the tax-inclusive total, the line carries no
            // tax difference in either currency.
            detailEntry.set("e_amountbase", localAmount);
            // All open balances (lock, settle, verify, invoice) start equal to the full line
            // amount, as for a bill that has not yet been touched.
            detailEntry.set("unlockamt", pricetaxTotal);
            detailEntry.set("unsettleamt", pricetaxTotal);
            detailEntry.set("unverifyquantity", entryInfo.getQuantity());
            detailEntry.set("e_unverifyamount", pricetaxTotal);
            detailEntry.set("e_uninvoicedamt", pricetaxTotal);
            detailEntry.set("unsettleamtbase", localAmount);
            // 折扣方式
            detailEntry.set("discountmode", "NULL");
            // 協同支出單及分錄信息
            detailEntry.set("corebilltype", entryInfo.getCorebilltype());
            detailEntry.set("corebillno", entryInfo.getCorebillno());
            detailEntry.set("corebillid", entryInfo.getCorebillid());
            detailEntry.set("corebillentryseq", entryInfo.getCorebillentryseq());
            detailEntry.set("e_conbillnumber", entryInfo.getConbillno());
            detailEntry.set("e_conbillrownum", entryInfo.getConbillentryseq());
            detailEntry.set("corebillentryid", entryInfo.getCorebillentryid());
            detailEntry.set("groupnumber", entryInfo.getGroupnumber());
            detailEntry.set("groupseq", entryInfo.getGroupseq());
            // 將該行添加到單據體中
            detailEntries.add(detailEntry);

            // With only non-negative quantities each line gets its own plan row. For the 70/30
            // lines that gives two rows, of 70.00 and 30.00.
            if (EmptyUtils.isEmpty(negativeQuantity)) {
                // 生成收款計劃
                DynamicObject planEntry = new DynamicObject(planEntryType);
                // Plan due date is the current time, as are the header dates in buildHeader.
                planEntry.set("seq", entryInfo.getSeq());
                planEntry.set("planduedate", new Date());
                planEntry.set("planpricetax", pricetaxTotal);
                planEntry.set("planpricetaxloc", localAmount);
                planEntry.set("unplanlockamt", pricetaxTotal);
                planEntry.set("unplansettleamt", pricetaxTotal);
                planEntry.set("unplansettlelocamt", localAmount);
                // 凍結狀態
                planEntry.set("e_freezestate", "unfreeze");
                // 將該行添加到單據體中
                planEntries.add(planEntry);
            }

            // Header totals are sums of the already-rounded line amounts, so they match the sum of
            // the detail rows exactly.
            pricetaxTotalHeader = pricetaxTotalHeader.add(pricetaxTotal);
            localAmtHeader = localAmtHeader.add(localAmount);
        }

        if (EmptyUtils.isNotEmpty(negativeQuantity)) {
            // 生成收款計劃
            DynamicObject planEntry = new DynamicObject(planEntryType);
            planEntry.set("planduedate", new Date());
            planEntry.set("planpricetax", pricetaxTotalHeader);
            planEntry.set("planpricetaxloc", localAmtHeader);
            planEntry.set("unplanlockamt", pricetaxTotalHeader);
            planEntry.set("unplansettleamt", pricetaxTotalHeader);
            planEntry.set("unplansettlelocamt", localAmtHeader);
            // 凍結狀態
            planEntry.set("e_freezestate", "unfreeze");
            // 將該行添加到單據體中
            planEntries.add(planEntry);
        }

        // Header amount and every open balance take the tax-inclusive total; the *base fields take
        // the local-currency total.
        finBill.set("pricetaxtotal", pricetaxTotalHeader);
        finBill.set("amount", pricetaxTotalHeader);
        finBill.set("unsettleamount", pricetaxTotalHeader);
        finBill.set("unverifyamount", pricetaxTotalHeader);
        finBill.set("uninvoicedamt", pricetaxTotalHeader);
        finBill.set("pricetaxtotalbase", localAmtHeader);
        finBill.set("unsettleamountbase", localAmtHeader);
        finBill.set("amountbase", localAmtHeader);

        // The save assigns the bill's id, which the audit and reload below rely on.
        SaveServiceHelper.save(new DynamicObject[]{finBill});
        // A VO status of "C" was written as "B" by buildHeader, and reaching the audited state is
        // left to the audit operation here.
        if ("C".equals(billInfo.getBillStatus())) {
            OperationServiceHelper.executeOperate("audit", "ap_finapbill", new Long[]{finBill.getLong("id")}, OperateOption.create());
            // The bill is reloaded after the audit so that the returned object and the journal
            // check see the stored, audited state rather than the pre-audit copy.
            finBill = BusinessDataServiceHelper.loadSingle(finBill.getLong("id"), "ap_finapbill");

            // 財務日誌校驗
            FinApBillTestChecker.validateApFinJournalData(finBill);
            return finBill;
        }
        return finBill;
    }

    public static DynamicObject buildTailData() {

        return buildTailData("");
    }

    public static DynamicObject buildTailData(String billNo) {

        return buildTailData(billNo, null);
    }

    public static DynamicObject buildTailData(String billNo, DynamicObject org) {

        // This path deletes by number itself because it builds the header directly instead of
        // going through buildByPriceAndQuantity.
        if (StringUtils.isNotEmpty(billNo)) {
            DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "=", billNo)});
        }
        FinApBillDataVO billInfo = new FinApBillDataVO();
        // USD at 3.333333333 makes local amounts round. The line total 3.00 × 1.00 = 3.00 gives
        // 3.00 × 3.333333333 = 9.999999999, which rounds to 10.00.
        billInfo.setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id"))
                .setExchangerate(new BigDecimal("3.333333333"))
                .setOrg(org)
                .setBillNo(billNo);

        // The header VO sets no status, so whatever FinApBillDataVO supplies by default decides
        // the audit branch at the end.
        DynamicObject finBill = buildHeader(billInfo);
        DynamicObjectType dataEntityType = finBill.getDataEntityType();
        // 設置明細內容
        DynamicObjectType detailEntryType = ((EntryProp) dataEntityType.getProperty("detailentry")).getDynamicCollectionItemPropertyType();
        DynamicObject detailEntry = new DynamicObject(detailEntryType);
        FinApBillDataDetailVO entryInfo = new FinApBillDataDetailVO();
        // A single fixed line of price 3.00 and quantity 1.00, with the default test material.
        entryInfo.setPrice(new BigDecimal("3.00"));
        entryInfo.setQuantity(new BigDecimal("1.00"));
        // 計算含稅金額
        BigDecimal pricetaxTotal = entryInfo.getPrice().multiply(entryInfo.getQuantity()).setScale(2, RoundingMode.HALF_UP);
        // 計算本幣金額
        BigDecimal localAmount = pricetaxTotal.multiply(billInfo.getExchangerate()).setScale(2, RoundingMode.HALF_UP);
        // 商品
        detailEntry.set("material", BaseDataTestProvider.getMaterial());
        detailEntry.set("quantity", entryInfo.getQuantity());
        detailEntry.set("price", entryInfo.getPrice());
        detailEntry.set("e_pricetaxtotal", pricetaxTotal);
        detailEntry.set("e_pricetaxtotalbase", localAmount);
        detailEntry.set("e_amount", pricetaxTotal);
        detailEntry.set("unlockamt", pricetaxTotal);
        detailEntry.set("unsettleamt", pricetaxTotal);
        detailEntry.set("unverifyquantity", entryInfo.getQuantity());
        detailEntry.set("e_unverifyamount", pricetaxTotal);
        detailEntry.set("e_uninvoicedamt", pricetaxTotal);
        detailEntry.set("unsettleamtbase", localAmount);
        // 折扣方式
        detailEntry.set("discountmode", "NULL");
        // 核心業務單據
        detailEntry.set("corebilltype", entryInfo.getCorebilltype());
        detailEntry.set("corebillno", entryInfo.getCorebillno());
        detailEntry.set("corebillid", entryInfo.getCorebillid());
        detailEntry.set("corebillentryseq", entryInfo.getCorebillentryseq());
        detailEntry.set("corebillentryid", entryInfo.getCorebillentryid());
        DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("detailentry");
        detailEntries.add(detailEntry);

        // Header totals come from the single line: 3.00 in USD and 10.00 locally.
        finBill.set("pricetaxtotal", pricetaxTotal);
        finBill.set("amount", pricetaxTotal);
        finBill.set("unsettleamount", pricetaxTotal);
        finBill.set("unverifyamount", pricetaxTotal);
        finBill.set("uninvoicedamt", pricetaxTotal);
        finBill.set("pricetaxtotalbase", localAmount);
        finBill.set("unsettleamountbase", localAmount);
        finBill.set("amountbase", localAmount);

        // Two plan rows split the 3.00 line into 1.00 and 2.00.
        DynamicObjectType planEntityType = ((EntryProp) dataEntityType.getProperty("planentity")).getDynamicCollectionItemPropertyType();
        // 收款計劃行1
        DynamicObject planEntryRow1 = new DynamicObject(planEntityType);
        BigDecimal planAmount = new BigDecimal("1.00");
        // Row 1 local amount is 1.00 × 3.333333333 = 3.333333333, which rounds to 3.33.
        BigDecimal planLocalAmount = planAmount.multiply(billInfo.getExchangerate()).setScale(2, RoundingMode.HALF_UP);
        planEntryRow1.set("planduedate", new Date());
        planEntryRow1.set("planpricetax", planAmount);
        planEntryRow1.set("planpricetaxloc", planLocalAmount);
        planEntryRow1.set("unplanlockamt", planAmount);
        planEntryRow1.set("unplansettleamt", planAmount);
        planEntryRow1.set("unplansettlelocamt", planLocalAmount);
        // 收款計劃行2
        DynamicObject planEntryRow2 = new DynamicObject(planEntityType);
        BigDecimal planAmount2 = new BigDecimal("2.00");
        // Row 2 takes the local remainder, 10.00 − 3.33 = 6.67, rather than converting 2.00
        // separately, so the two plan rows always add up to the header's 10.00.
        BigDecimal planLocalAmount2 = localAmount.subtract(planLocalAmount).setScale(2, RoundingMode.HALF_UP);
        planEntryRow2.set("planduedate", new Date());
        planEntryRow2.set("planpricetax", planAmount2);
        planEntryRow2.set("planpricetaxloc", planLocalAmount2);
        planEntryRow2.set("unplanlockamt", planAmount2);
        planEntryRow2.set("unplansettleamt", planAmount2);
        planEntryRow2.set("unplansettlelocamt", planLocalAmount2);
        DynamicObjectCollection planEntry = finBill.getDynamicObjectCollection("planentity");
        planEntry.add(planEntryRow1);
        planEntry.add(planEntryRow2);
        // Detail rows, header and plan rows are all saved in one call.
        SaveServiceHelper.save(new DynamicObject[]{finBill});
        if ("C".equals(billInfo.getBillStatus())) {
            OperationServiceHelper.executeOperate("audit", "ap_finapbill",
                    new Long[]{finBill.getLong("id")}, OperateOption.create());
            // The audited bill is reloaded and returned without the finance-journal check used by
            // the other builders.
            return BusinessDataServiceHelper.loadSingle(finBill.getLong("id"), "ap_finapbill");
        }
        return finBill;
    }

    public static DynamicObject[] loadData(Long[] ids) {

        // An empty new "ap_finapbill" object is created only to obtain the entity type that load
        // needs.
        return BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject("ap_finapbill").getDynamicObjectType());
    }

    public static DynamicObject loadSingle(Long id) {

        return BusinessDataServiceHelper.loadSingle(id, "ap_finapbill");
    }

    private static DynamicObject buildHeader(FinApBillDataVO billInfo) {

        // Creates an unsaved bill object; the callers add entries and save it.
        DynamicObject finBill = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
        // 財務組織
        DynamicObject org = billInfo.getOrg() == null ? BaseDataTestProvider.getDetailInitOrg() : billInfo.getOrg();
        // The same organization is used as both the bill org and the paying org.
        finBill.set("org", org);
        finBill.set("payorg", org);
        // 單據編號
        String billNo = StringUtils.isEmpty(billInfo.getBillNo()) ? "AP-" + DBServiceHelper.genGlobalLongId() : billInfo.getBillNo();
        // Without a bill number the number is "AP-" followed by a globally unique long id, so
        // generated bills do not collide.
        finBill.set("billno", billNo);
        // 業務日期
        finBill.set("bizdate", new Date());
        // 匯率日期
        finBill.set("exratedate", new Date());
        // 到期日期
        finBill.set("duedate", new Date());
        // 入賬日期
        finBill.set("bookdate", new Date());
        finBill.set("asstacttype", "bd_supplier");
        // The supplier fills both the counterparty and the receiving supplier; if none is given,
        // the default test supplier is used.
        DynamicObject supplier = billInfo.getSupplier() == null ? BaseDataTestProvider.getSupplier() : billInfo.getSupplier();
        finBill.set("asstact", supplier);
        finBill.set("receivingsupplierid", supplier);
        // 業務類型（賒購）
        finBill.set("purmode", "CREDIT");
        // 結算方式
        finBill.set("settlementtype", 900001L);
        // 報價單位
        finBill.set("quotation", billInfo.getQuotation());
        // 付款條件
        finBill.set("payproperty", billInfo.getPayproperty() == null ? BaseDataTestProvider.getPayProperty() : billInfo.getPayproperty());
        // 幣別
        finBill.set("currency", billInfo.getCurrency());
        // 本位幣
        finBill.set("basecurrency", BaseDataTestProvider.getCurrencyCNY());
        // 匯率類型
        finBill.set("exratetable", BaseDataTestProvider.getExtrateTable());
        // 匯率
        finBill.set("exchangerate", billInfo.getExchangerate());
        // getBillStatus() is dereferenced here, so the VO must carry a status. "C" is stored as
        // "B", and any other value is stored unchanged.
        finBill.set("billstatus", billInfo.getBillStatus().equals("C") ? "B" : billInfo.getBillStatus());
        finBill.set("settlestatus", "unsettle");
        finBill.set("verifystatus", "10");
        finBill.set("freezestate", "unfreeze");
        finBill.set("creator", 1L);
        // Purchase bill type by default; the sale-fee builder overwrites it after this call.
        finBill.set("billtypeid", BillTypeConsts.APFIN_PUR);
        // The settle version is copied as is, including when null.
        finBill.set("settleversion", billInfo.getSettleVersion());
        return finBill;
    }

    public static DynamicObject buildBySaleFeePriceAndQuantity(FinApBillDataVO billInfo, List<FinApBillDataDetailVO> entryInfoList) {

        // Same delete-then-build sequence as buildByPriceAndQuantity; this variant differs in bill
        // type, expense item, the prepaid flag and the extra submit step.
        if (StringUtils.isNotEmpty(billInfo.getBillNo())) {
            DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "=", billInfo.getBillNo())});
        }

        DynamicObject finBill = buildHeader(billInfo);
        // Replaces the purchase bill type that buildHeader set.
        finBill.set("billtypeid", BillTypeConsts.APFIN_SALEFEE);
        DynamicObjectType dataEntityType = finBill.getDataEntityType();
        // 設置明細內容
        DynamicObjectType detailEntryType = ((EntryProp) dataEntityType.getProperty("detailentry")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("detailentry");

        // 設置收款計劃內容
        DynamicObjectType planEntryType = ((EntryProp) dataEntityType.getProperty("planentity")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");

        BigDecimal pricetaxTotalHeader = BigDecimal.ZERO;
        BigDecimal localAmtHeader = BigDecimal.ZERO;

        Set<FinApBillDataDetailVO> negativeQuantity = entryInfoList.stream()
                .filter(entryInfo -> entryInfo.getQuantity().compareTo(BigDecimal.ZERO) < 0).collect(Collectors.toSet());

        for (FinApBillDataDetailVO entryInfo : entryInfoList) {
            DynamicObject detailEntry = new DynamicObject(detailEntryType);
            // 計算含稅金額
            BigDecimal pricetaxTotal = entryInfo.getPrice().multiply(entryInfo.getQuantity()).setScale(2, RoundingMode.HALF_UP);
            // 計算本幣金額
            BigDecimal localAmount = pricetaxTotal.multiply(billInfo.getExchangerate()).setScale(2, RoundingMode.HALF_UP);
            detailEntry.set("seq", entryInfo.getSeq());
            // 商品
            DynamicObject material = entryInfo.getMaterial() == null ? BaseDataTestProvider.getMaterial() : entryInfo.getMaterial();
            detailEntry.set("material", material);
            // 商品計量單位和基本計量單位
            long unitId = material.getLong("baseunit.id");
            detailEntry.set("measureunit", unitId);
            detailEntry.set("e_baseunit", unitId);

            // Each line gets a leaf expense item (isleaf = true) loaded with only its id field.
            // The lookup is repeated for every line.
            detailEntry.set("expenseitem", BusinessDataServiceHelper.loadSingle("er_expenseitemedit", "id", new QFilter[]{new QFilter("isleaf", "=", true)}));
            detailEntry.set("e_unitconvertrate", BigDecimal.ONE);
            // 是否非折扣
            detailEntry.set("ispresent", entryInfo.isPresent());
            detailEntry.set("quantity", entryInfo.getQuantity());
            // 數量（基本單位）
            detailEntry.set("e_baseunitqty", entryInfo.getQuantity());
            detailEntry.set("price", entryInfo.getPrice());
            detailEntry.set("actprice", entryInfo.getPrice());
            detailEntry.set("actpricetax", entryInfo.getPrice());
            // 含稅總價
            detailEntry.set("e_pricetaxtotal", pricetaxTotal);
            // 本位幣含稅總價
            detailEntry.set("e_pricetaxtotalbase", localAmount);
            // 不含稅金額
            detailEntry.set("e_amount", pricetaxTotal);
            detailEntry.set("e_amountbase", localAmount);
            detailEntry.set("unlockamt", pricetaxTotal);
            detailEntry.set("unsettleamt", pricetaxTotal);
            detailEntry.set("unverifyquantity", entryInfo.getQuantity());
            detailEntry.set("e_unverifyamount", pricetaxTotal);
            detailEntry.set("e_uninvoicedamt", pricetaxTotal);
            detailEntry.set("unsettleamtbase", localAmount);
            // 折扣方式
            detailEntry.set("discountmode", "NULL");
            // 協同支出單及分錄信息
            detailEntry.set("corebilltype", entryInfo.getCorebilltype());
            detailEntry.set("corebillno", entryInfo.getCorebillno());
            detailEntry.set("corebillid", entryInfo.getCorebillid());
            detailEntry.set("corebillentryseq", entryInfo.getCorebillentryseq());
            detailEntry.set("corebillentryid", entryInfo.getCorebillentryid());

            // Every line of this bill type is marked prepaid.
            detailEntry.set("e_prepaid", Boolean.TRUE);
            // 將該行添加到單據體中
            detailEntries.add(detailEntry);

            // Plan rows follow the same rule as buildByPriceAndQuantity: one per line unless any
            // quantity is negative.
            if (EmptyUtils.isEmpty(negativeQuantity)) {
                // 生成收款計劃
                DynamicObject planEntry = new DynamicObject(planEntryType);
                planEntry.set("seq", entryInfo.getSeq());
                planEntry.set("planduedate", new Date());
                planEntry.set("planpricetax", pricetaxTotal);
                planEntry.set("planpricetaxloc", localAmount);
                planEntry.set("unplanlockamt", pricetaxTotal);
                planEntry.set("unplansettleamt", pricetaxTotal);
                planEntry.set("unplansettlelocamt", localAmount);
                // 凍結狀態
                planEntry.set("e_freezestate", "unfreeze");
                // 將該行添加到單據體中
                planEntries.add(planEntry);
            }

            pricetaxTotalHeader = pricetaxTotalHeader.add(pricetaxTotal);
            localAmtHeader = localAmtHeader.add(localAmount);
        }

        // One summary plan row for the net total when any line is negative.
        if (EmptyUtils.isNotEmpty(negativeQuantity)) {
            // 生成收款計劃
            DynamicObject planEntry = new DynamicObject(planEntryType);
            planEntry.set("planduedate", new Date());
            planEntry.set("planpricetax", pricetaxTotalHeader);
            planEntry.set("planpricetaxloc", localAmtHeader);
            planEntry.set("unplanlockamt", pricetaxTotalHeader);
            planEntry.set("unplansettleamt", pricetaxTotalHeader);
            planEntry.set("unplansettlelocamt", localAmtHeader);
            // 凍結狀態
            planEntry.set("e_freezestate", "unfreeze");
            // 將該行添加到單據體中
            planEntries.add(planEntry);
        }

        finBill.set("pricetaxtotal", pricetaxTotalHeader);
        finBill.set("amount", pricetaxTotalHeader);
        finBill.set("unsettleamount", pricetaxTotalHeader);
        finBill.set("unverifyamount", pricetaxTotalHeader);
        finBill.set("uninvoicedamt", pricetaxTotalHeader);
        finBill.set("pricetaxtotalbase", localAmtHeader);
        finBill.set("unsettleamountbase", localAmtHeader);
        finBill.set("amountbase", localAmtHeader);

        // Saved first so that the submit and audit operations have an id to work on.
        SaveServiceHelper.save(new DynamicObject[]{finBill});
        if ("C".equals(billInfo.getBillStatus())) {
            // This bill type is submitted before it is audited, whereas the purchase path audits
            // directly after saving.
            OperationServiceHelper.executeOperate("submit", "ap_finapbill",new Long[]{finBill.getLong("id")}, OperateOption.create());
            OperationServiceHelper.executeOperate("audit", "ap_finapbill", new Long[]{finBill.getLong("id")}, OperateOption.create());
            // Reloads the audited state before running the journal check.
            finBill = BusinessDataServiceHelper.loadSingle(finBill.getLong("id"), "ap_finapbill");

            // 財務日誌校驗
            FinApBillTestChecker.validateApFinJournalData(finBill);
            return finBill;
        }
        return finBill;
    }

    // 基礎數據準備類

    /**
     * 生成含負數數量明細行的AP單
     */
    public static DynamicObject createFinApBill(String billno, boolean isAudit, boolean isDiffCurrency, boolean isPlan) {
        // The header is built with status "B" when isAudit is false; with isAudit true it keeps
        // the VO's default status.
        FinApBillDataVO headVO = structureFinApHeadVo(billno, isPlan, isAudit, isDiffCurrency);
        // The negative line set gives lines of 60.00 and −40.00, a net 20.00, and a single summary
        // plan row.
        List<FinApBillDataDetailVO> finApBillDataDetailVOS = structureFinApDataDetailVO(false, true);
        return buildByPriceAndQuantity(headVO, finApBillDataDetailVOS);
    }

    /**
     * 生成AP單實例方法
     *
     * @param isPlanOrg 是否使用計劃初始化組織
     */
    public static DynamicObject createFinApBill(boolean isPlanOrg, boolean isFirstCreate, boolean isDiffCurrency, boolean isAudit, String billno) {
        // The argument order differs from the four-argument overload. Here the plan-org flag comes
        // first and the bill number last.
        FinApBillDataVO headVO = structureFinApHeadVo(billno, isPlanOrg, isAudit, isDiffCurrency);
        // isFirstCreate picks the 70/30 lines and false picks the 60/40 lines; both total 100.00.
        List<FinApBillDataDetailVO> finApBillDataDetailVOS = structureFinApDataDetailVO(isFirstCreate, false);
        return buildByPriceAndQuantity(headVO, finApBillDataDetailVOS);
    }

    /**
     * 生成AP單-狀態為已審核
     */
    public static DynamicObject createFinApBill(boolean isPlanOrg, boolean isDiffCurrency, String billno) {
        // isAudit is passed as true, so no "B" status is set and the audit branch depends on the
        // VO's default status.
        FinApBillDataVO headVO = structureFinApHeadVo(billno, isPlanOrg, true, isDiffCurrency);
        // A single line of 100 × 1, so the header total is 100.00 (local 100.00 in CNY, 604.50 in
        // USD at 6.0450).
        FinApBillDataDetailVO detailVOOne = FinApBillDataDetailVO.New();
        detailVOOne.setSeq(1).setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.ONE);
        return buildByPriceAndQuantity(headVO, Collections.singletonList(detailVOOne));
    }

    /**
     * AP溢調單
     */
    public static DynamicObject createFinApPremiumBill(String billNo, boolean isComplexData, boolean isPlan) {
        DynamicObject finBill = null;
        if (isComplexData) {
            // Unaudited USD bill with the negative line set: net 20.00 in the transaction
            // currency.
            finBill = FinApBillTestDataProvider.createFinApBill(billNo, false, true, isPlan);
            // A 20 percent rate on the 20.00 net total gives the premium amount 4.
            finBill.set("premiumrate", BigDecimal.valueOf(20));
            finBill.set("premiumamt", BigDecimal.valueOf(4));
        } else {
            // Unaudited CNY bill with the 70/30 lines, for a total of 100.00.
            finBill = FinApBillTestDataProvider.createFinApBill(isPlan, true, false, false, billNo);
            // A 20 percent rate on 100.00 gives the premium amount 20.
            finBill.set("premiumrate", BigDecimal.valueOf(20));
            finBill.set("premiumamt", BigDecimal.valueOf(20));
        }
        // Both branches build the bill with status "B", so it is saved unaudited; this second save
        // stores the premium fields before the audit.
        SaveServiceHelper.save(new DynamicObject[]{finBill});

        // Audit always runs here, whatever the builders did.
        OperationServiceHelper.executeOperate("audit", "ap_finapbill",
                new Long[]{finBill.getLong("id")}, OperateOption.create());
        // Reloaded so that the journal check sees the audited data.
        finBill = BusinessDataServiceHelper.loadSingle(finBill.getLong("id"), "ap_finapbill");

        // 財務日誌校驗
        FinApBillTestChecker.validateApFinJournalData(finBill);
        return finBill;
    }

    public static FinApBillDataVO structureFinApHeadVo(String billNo, boolean isPlanOrg, boolean isAudit, boolean isDiffCurrency) {
        // Defaults are the detail-init organization, CNY and rate 1; the flags below override
        // them.
        FinApBillDataVO headVO = FinApBillDataVO.New();
        headVO.setOrg(BaseDataTestProvider.getDetailInitOrg()).setBillNo(billNo)
                .setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setExchangerate(BigDecimal.ONE);
        // The plan-init organization replaces the detail-init one.
        if (isPlanOrg) {
            headVO.setOrg(BaseDataTestProvider.getPlanInitOrg());
        }
        // Only a non-audit request sets a status; for isAudit true the status stays as
        // FinApBillDataVO.New() set it.
        if (!isAudit) {
            headVO.setBillStatus("B");
        }
        // Switches to USD at 6.0450, so a line of 60.00 has a local amount of 362.70.
        if (isDiffCurrency) {
            headVO.setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id"))
                    .setExchangerate(BigDecimal.valueOf(6.0450));
        }
        return headVO;
    }

    public static FinApBillDataVO structureFinApCoordinationHeadVo(String billNo, boolean isAudit, boolean isDiffCurrency) {
        // Always uses the plan-init organization; only the supplier differs from the plain head
        // VO.
        FinApBillDataVO headVO = structureFinApHeadVo(billNo, true, isAudit, isDiffCurrency);
        headVO.setSupplier(BaseDataTestProvider.getCoordinationSupplier());
        return headVO;
    }

    public static List<FinApBillDataDetailVO> structureFinApDataDetailVO(boolean isFirstCreate, boolean isNegative) {
        // Two lines with seq 1 and 2 and quantity ±1, so each line total equals its price.
        FinApBillDataDetailVO detailVOOne = FinApBillDataDetailVO.New();
        FinApBillDataDetailVO detailVOTwo = FinApBillDataDetailVO.New();
        // Negative takes precedence over isFirstCreate: line two gets quantity −1, which triggers
        // the single summary plan row.
        if (isNegative) {
            detailVOOne.setSeq(1).setPrice(BigDecimal.valueOf(60)).setQuantity(BigDecimal.ONE);
            detailVOTwo.setSeq(2).setPrice(BigDecimal.valueOf(40)).setQuantity(BigDecimal.ONE.negate());
        } else if (isFirstCreate) {
            // First-create lines of 70 and 30 also total 100.00, but the split differs from the
            // default 60/40.
            detailVOOne.setSeq(1).setPrice(BigDecimal.valueOf(70)).setQuantity(BigDecimal.ONE);
            detailVOTwo.setSeq(2).setPrice(BigDecimal.valueOf(30)).setQuantity(BigDecimal.ONE);
        } else {
            detailVOOne.setSeq(1).setPrice(BigDecimal.valueOf(60)).setQuantity(BigDecimal.ONE);
            detailVOTwo.setSeq(2).setPrice(BigDecimal.valueOf(40)).setQuantity(BigDecimal.ONE);
        }
        // Arrays.asList gives a fixed-size list; the builders only iterate over it.
        return Arrays.asList(detailVOOne, detailVOTwo);
    }

}
