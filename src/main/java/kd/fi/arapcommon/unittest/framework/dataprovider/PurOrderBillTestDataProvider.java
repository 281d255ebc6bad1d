/*
 * Creates and saves a test purchase order of entity pm_purorderbill with two detail rows and two
 * prepayment rows, following the same steps as OmOrderBillTestDataProvider but with a different
 * material source. The createPurOrderBill overloads map flags to a head VO and two detail VOs.
 * buildByDetailAndHead deletes any bill with the same number, builds the header via buildHeader,
 * finds a material that has both purchase and inventory info, fills rows and totals, and saves.
 * The material lookup asserts through KDAssert, so a test stops early with a message when the base
 * data lacks a suitable material.
 */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.unittest.framework.entity.PurOrderBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.PurOrderBillDataVO;

/**
 * 采购订单单据测试数据提供类
 */
public class PurOrderBillTestDataProvider {

    /**
     * 创建采购订单
     *
     * @param billNo
     * 单据编号,为空则默认生成
     * @param isPlan
     * 是否为计划组织,true为计划组织
     * @param isFirstCreat
     * 是否初始化单据,true初始化
     * @param isDiffCurrency
     * 是否多币种,true多币种
     */
    public static DynamicObject createPurOrderBill(String billNo , boolean isPlan, boolean isFirstCreat, boolean isDiffCurrency) {
        // isStorage false leaves the detail line type at its VO default.
        return createPurOrderBill(billNo, isPlan, isFirstCreat, isDiffCurrency, false);
    }

    public static DynamicObject createPurOrderBill(String billNo , boolean isPlan, boolean isFirstCreat, boolean isDiffCurrency, boolean isStorage) {
        // The head starts as CNY at rate 1; isPlan sets the plan init org, isDiffCurrency switches
        // to USD at 6.045, and without isPlan buildHeader falls back to the detail init org.
        PurOrderBillDataVO headVO = PurOrderBillDataVO.New()
                .setBillNo(billNo)
                .setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setExchangeRate(BigDecimal.ONE);
        if (isPlan) {
            headVO.setOrg(BaseDataTestProvider.getPlanInitOrg());
        }
        if(isDiffCurrency){
            headVO.setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id"))
                    .setExchangeRate(BigDecimal.valueOf(6.045));
        }

        // Each row has quantity 1, so prices 70 and 30, or 60 and 40 with isFirstCreat, sum to a
        // head total of 100.00 either way.
        PurOrderBillDataDetailVO detailOneVO =
                new PurOrderBillDataDetailVO().setSeq(1).setQuantity(BigDecimal.ONE).setPrice(BigDecimal.valueOf(70));
        PurOrderBillDataDetailVO detailTwoVO =
                new PurOrderBillDataDetailVO().setSeq(2).setQuantity(BigDecimal.ONE).setPrice(BigDecimal.valueOf(30));
        if (isFirstCreat) {
            detailOneVO.setPrice(BigDecimal.valueOf(60));
            detailTwoVO.setPrice(BigDecimal.valueOf(40));
        }
        if(isStorage){
            //存货
            detailOneVO.setLineTypeId(1194150915045641216L);
            detailTwoVO.setLineTypeId(1194150915045641216L);
        }
        return PurOrderBillTestDataProvider.buildByDetailAndHead(headVO, Arrays.asList(detailOneVO, detailTwoVO));
    }

    /**
     * 创建采购订单
     * 保存后返回该单据
     *
     * @param billInfo  单据头信息,billNo为空时，默认生成
     * @param entryInfoList 单据明细信息,集合类型
     */
    public static DynamicObject buildByDetailAndHead(PurOrderBillDataVO billInfo, List<PurOrderBillDataDetailVO> entryInfoList) {
        // A non-empty number first deletes any saved bill with that number so reruns do not
        // collide; an empty number skips this and buildHeader generates a pur- number.
        if (StringUtils.isNotEmpty(billInfo.getBillNo())) {
            DeleteServiceHelper.delete("pm_purorderbill", new QFilter[]{new QFilter("billno", "=", billInfo.getBillNo())});
        }

        DynamicObject purOrderBill = buildHeader(billInfo);
        // Same fallback as buildHeader; this org fills every entry-level org and dept field.
        DynamicObject org = billInfo.getOrg() == null ? BaseDataTestProvider.getDetailInitOrg() : billInfo.getOrg();

        DynamicObjectType dataEntityType = purOrderBill.getDataEntityType();
        DynamicObjectType billEntryType = ((EntryProp)dataEntityType.getProperty("billentry")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection billEntries = purOrderBill.getDynamicObjectCollection("billentry");
        BigDecimal priceTaxTotalHeader = BigDecimal.ZERO;

        // Precision comes from the header currency, always CNY, with 2 used only if that currency
        // is empty.
        int localPrecision = 2;
        DynamicObject currency = purOrderBill.getDynamicObject("currency");
        if (!ObjectUtils.isEmpty(currency)) {
            localPrecision = currency.getInt("amtprecision");
        }

        //查找根组织创建的非配置件物料
        QFilter qFilter = new QFilter("masterid.configproperties", "!=", "2");
        // The filter adds createorg 100000 and ctrlstrategy 5 to the configproperties condition;
        // the query reads at most 128 rows ordered by id and keeps only their master ids.
        qFilter.and(new QFilter("createorg", "=", 100000L));
        qFilter.and(new QFilter("ctrlstrategy", "=", "5"));
        DynamicObjectCollection materialpurchaseinfos =
                QueryServiceHelper.query("bd_materialpurchaseinfo", "id,masterid.id", new QFilter[]{qFilter}, "id",
                        128);
        // The set drops duplicate master ids, and an empty set fails the assertion with its
        // message before any row is built.
        Set<Long> allMaterialId =
                materialpurchaseinfos.stream().map(t -> t.getLong("masterid.id")).collect(Collectors.toSet());
        KDAssert.assertEquals("请维护物料采购信息，需要根组织创建的非配置件物料。", true, allMaterialId.size() > 0);

        // The inventory info must belong to one of those masters, be enabled and have status C;
        // loadSingleFromCache yields one such row, and an empty result fails the next assertion.
        QFilter inventoryInfoFilter = new QFilter("masterid.id", "in", allMaterialId);
        inventoryInfoFilter.and(new QFilter("enable", "=", Boolean.TRUE));
        inventoryInfoFilter.and(new QFilter("status", "=", "C"));

        DynamicObject materialinventoryinfo = BusinessDataServiceHelper.loadSingleFromCache("bd_materialinventoryinfo",
                new QFilter[]{inventoryInfoFilter});
        KDAssert.assertEquals("请维护物料库存信息，需要根组织创建的非配置件物料有对应物料采购信息。", false, ObjectUtils.isEmpty(materialinventoryinfo));

        for (PurOrderBillDataDetailVO entryInfo : entryInfoList) {
            BigDecimal price = entryInfo.getPrice();
            // Amounts round half-up twice as in the outsourced provider; with USD, 60.00 × 6.045 =
            // 362.70 and 40.00 × 6.045 = 241.80.
            BigDecimal priceTaxTotal = price.multiply(entryInfo.getQuantity()).setScale(localPrecision, RoundingMode.HALF_UP);
            BigDecimal localAmount = priceTaxTotal.multiply(billInfo.getExchangeRate()).setScale(localPrecision, RoundingMode.HALF_UP);
            DynamicObject detailEntry = new DynamicObject(billEntryType);
            detailEntry.set("seq", entryInfo.getSeq());
            detailEntry.set("linetype",entryInfo.getLineTypeId());
            // Every row gets the same expense item and material; material takes the id of the
            // inventory info row itself, while both unit fields take the base unit of its master.
            detailEntry.set("expenseitem", BaseDataTestProvider.getExpenseItem());
            detailEntry.set("material", materialinventoryinfo.getLong("id"));
            long unitId = materialinventoryinfo.getLong("masterid.baseunit.id");
            detailEntry.set("unit", unitId);
            detailEntry.set("baseunit", unitId);
            // All six quantity fields carry the row quantity unchanged.
            detailEntry.set("qty", entryInfo.getQuantity());
            detailEntry.set("baseqty", entryInfo.getQuantity());
            detailEntry.set("receiveqtydown", entryInfo.getQuantity());
            detailEntry.set("receivebaseqtydown", entryInfo.getQuantity());
            detailEntry.set("receiveqtyup", entryInfo.getQuantity());
            detailEntry.set("receivebaseqtyup", entryInfo.getQuantity());
            // Price equals price with tax and amount equals amount with tax, so no tax is applied.
            detailEntry.set("price", price);
            detailEntry.set("priceandtax", price);
            detailEntry.set("discounttype", "NULL");
            detailEntry.set("amount", priceTaxTotal);
            detailEntry.set("curamount", localAmount);
            detailEntry.set("amountandtax", priceTaxTotal);
            detailEntry.set("curamountandtax", localAmount);
            detailEntry.set("entryreqorg", org);
            detailEntry.set("entryreqdept", org);
            detailEntry.set("entryrecorg", org);
            detailEntry.set("entryrecdept", org);
            detailEntry.set("entrysettleorg", org);
            detailEntry.set("entrysettledept", org);
            detailEntry.set("entrypayorg", org);
            detailEntry.set("deliverdate", new Date());

            billEntries.add(detailEntry);
            // The head total sums rounded transaction-currency totals, not local amounts.
            priceTaxTotalHeader = priceTaxTotalHeader.add(priceTaxTotal);
        }

        // Prepayment rows at 10 and 30 percent multiply the head total unrounded, e.g. 100.00 ×
        // 0.1 = 10.000 and 100.00 × 0.3 = 30.000.
        DynamicObjectType payEntryType = ((EntryProp)dataEntityType.getProperty("purbillentry_pay")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection payEntries = purOrderBill.getDynamicObjectCollection("purbillentry_pay");
        DynamicObject payEntryOne = new DynamicObject(payEntryType);
        payEntryOne.set("seq", 1);
        payEntryOne.set("payname", BaseDataTestProvider.getPayProperty());
        payEntryOne.set("paydate", new Date());
        payEntryOne.set("payrate", BigDecimal.valueOf(10));
        payEntryOne.set("payamount", priceTaxTotalHeader.multiply(BigDecimal.valueOf(0.1)));
        payEntryOne.set("isprepay", Boolean.TRUE);
        payEntries.add(payEntryOne);
        DynamicObject payEntryTwo = new DynamicObject(payEntryType);
        payEntryTwo.set("seq", 2);
        payEntryTwo.set("payname", BaseDataTestProvider.getPayProperty());
        payEntryTwo.set("paydate", new Date());
        payEntryTwo.set("payrate", BigDecimal.valueOf(30));
        payEntryTwo.set("payamount", priceTaxTotalHeader.multiply(BigDecimal.valueOf(0.3)));
        payEntryTwo.set("isprepay", Boolean.TRUE);
        payEntries.add(payEntryTwo);
        // Both head totals receive the same transaction-currency sum.
        purOrderBill.set("totalamount", priceTaxTotalHeader);
        purOrderBill.set("totalallamount", priceTaxTotalHeader);

        // The bill is saved before it is returned, so callers get a persisted record.
        SaveServiceHelper.save(new DynamicObject[]{purOrderBill});
        return purOrderBill;
    }

    /**
     * Unlike the outsourced header, this one sets no transaction type; bill number, org,
     * settlement currency and exchange rate come from billInfo, the rest is fixed.
     */
    private static DynamicObject buildHeader(PurOrderBillDataVO billInfo) {
        DynamicObject purOrderBill = BusinessDataServiceHelper.newDynamicObject("pm_purorderbill");
        // An empty number becomes pur- plus a new global long id, distinct per call.
        String billNo = StringUtils.isEmpty(billInfo.getBillNo()) ? "pur-" + DBServiceHelper.genGlobalLongId() : billInfo.getBillNo();
        purOrderBill.set("billno", billNo);
        purOrderBill.set("billtype", 539008795674673152L);
        purOrderBill.set("biztype", 422857170485263360L);
        purOrderBill.set("biztime", new Date());
        purOrderBill.set("billstatus", "C");

        DynamicObject org = billInfo.getOrg() == null ? BaseDataTestProvider.getDetailInitOrg() : billInfo.getOrg();
        purOrderBill.set("org", org);
        purOrderBill.set("dept", org);
        purOrderBill.set("supplier", BaseDataTestProvider.getSupplier());
        purOrderBill.set("invoicesupplier", BaseDataTestProvider.getSupplier());
        purOrderBill.set("receivesupplier", BaseDataTestProvider.getSupplier());
        // The header currency is always CNY; the VO currency goes to settlecurrency and the VO
        // rate to exchangerate.
        purOrderBill.set("currency", BaseDataTestProvider.getCurrencyCNY());
        purOrderBill.set("settlecurrency", billInfo.getCurrency());
        purOrderBill.set("exratetable", BaseDataTestProvider.getExtrateTable());
        purOrderBill.set("exratedate", new Date());
        purOrderBill.set("exchangerate", billInfo.getExchangeRate());
        purOrderBill.set("paymode", "CREDIT");
        purOrderBill.set("settletype", 900001L);
        purOrderBill.set("changestatus", "A");
        purOrderBill.set("ispayrate", Boolean.TRUE);
        purOrderBill.set("closestatus", "A");
        return purOrderBill;
    }
}
