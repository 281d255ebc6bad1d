/*
 * Creates and saves a test order bill of entity pm_om_purorderbill with two detail rows and two
 * prepayment rows. The createOmOrderBill overloads turn a few flags into a head VO and two detail
 * VOs. buildByDetailAndHead deletes any bill with the same number, builds the header through
 * buildHeader, adds detail and payment rows with totals, and saves. buildHeader calls
 * getTransactOut, which reuses a transaction-out record or saves a new one first, so a run against
 * a store without one also writes that record. Organizations, supplier, currencies, material and
 * payment term come from BaseDataTestProvider.
 */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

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
import kd.fi.arapcommon.unittest.framework.entity.PurOrderBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.PurOrderBillDataVO;

public class OmOrderBillTestDataProvider {

    /**
     * Same as the five-argument overload with isStorage false, so the detail line type keeps
     * whatever PurOrderBillDataDetailVO holds by default.
     */
    public static DynamicObject createOmOrderBill(String billNo , boolean isPlan, boolean isFirstCreat, boolean isDiffCurrency) {
        return createOmOrderBill(billNo, isPlan, isFirstCreat, isDiffCurrency, false);
    }

    public static DynamicObject createOmOrderBill(String billNo , boolean isPlan, boolean isFirstCreat, boolean isDiffCurrency,boolean isStorage) {
        // The head starts as CNY at rate 1, and the flags below only overwrite fields, so
        // isDiffCurrency always ends with USD at 6.045 whatever else is set.
        PurOrderBillDataVO headVO = PurOrderBillDataVO.New()
                .setBillNo(billNo)
                .setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setExchangeRate(BigDecimal.ONE);
        // Without isPlan the org stays unset, and both buildByDetailAndHead and buildHeader fall
        // back to the detail init org.
        if (isPlan) {
            headVO.setOrg(BaseDataTestProvider.getPlanInitOrg());
        }
        if(isDiffCurrency){
            headVO.setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id"))
                    .setExchangeRate(BigDecimal.valueOf(6.045));
        }

        // Both rows have quantity 1, so each row total equals its price: 70 + 30 by default and 60
        // + 40 with isFirstCreat, a head total of 100.00 either way.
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
        // The bill returned here is already saved by buildByDetailAndHead.
        return OmOrderBillTestDataProvider.buildByDetailAndHead(headVO, Arrays.asList(detailOneVO, detailTwoVO));
    }

    public static DynamicObject buildByDetailAndHead(PurOrderBillDataVO billInfo, List<PurOrderBillDataDetailVO> entryInfoList) {
        // A non-empty bill number first removes any saved bill with that number, so reruns with a
        // fixed number leave no duplicate; an empty number skips the delete and buildHeader
        // generates one.
        if (StringUtils.isNotEmpty(billInfo.getBillNo())) {
            DeleteServiceHelper.delete("pm_om_purorderbill", new QFilter[]{new QFilter("billno", "=", billInfo.getBillNo())});
        }

        DynamicObject omOrderBill = buildHeader(billInfo);
        // Same fallback as in buildHeader; this org fills every entry-level org and dept field
        // below.
        DynamicObject org = billInfo.getOrg() == null ? BaseDataTestProvider.getDetailInitOrg() : billInfo.getOrg();

        DynamicObjectType dataEntityType = omOrderBill.getDataEntityType();
        DynamicObjectType billEntryType = ((EntryProp)dataEntityType.getProperty("billentry")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection billEntries = omOrderBill.getDynamicObjectCollection("billentry");
        BigDecimal priceTaxTotalHeader = BigDecimal.ZERO;

        // Amounts round to the amount precision of the header currency, which buildHeader always
        // sets to CNY rather than the VO currency; 2 is used only when that currency is empty.
        int localPrecision = 2;
        DynamicObject currency = omOrderBill.getDynamicObject("currency");
        if (!ObjectUtils.isEmpty(currency)) {
            localPrecision = currency.getInt("amtprecision");
        }
        // Every detail row uses this one material, and its base unit fills both unit fields.
        DynamicObject material = BaseDataTestProvider.getMaterial();
        for (PurOrderBillDataDetailVO entryInfo : entryInfoList) {
            BigDecimal price = entryInfo.getPrice();
            // The row total is price times quantity rounded half-up; the local amount multiplies
            // that rounded total by the head rate and rounds again, e.g. 70.00 × 6.045 = 423.15
            // and 30.00 × 6.045 = 181.35 at precision 2.
            BigDecimal priceTaxTotal = price.multiply(entryInfo.getQuantity()).setScale(localPrecision, RoundingMode.HALF_UP);
            BigDecimal localAmount = priceTaxTotal.multiply(billInfo.getExchangeRate()).setScale(localPrecision, RoundingMode.HALF_UP);
            DynamicObject detailEntry = new DynamicObject(billEntryType);
            detailEntry.set("seq", entryInfo.getSeq());
            detailEntry.set("linetype",entryInfo.getLineTypeId());
            detailEntry.set("material", material.getLong("id"));
            detailEntry.set("unit", material.getDynamicObject("baseunit"));
            detailEntry.set("baseunit",  material.getDynamicObject("baseunit"));
            // All six quantity fields carry the row quantity unchanged.
            detailEntry.set("qty", entryInfo.getQuantity());
            detailEntry.set("baseqty", entryInfo.getQuantity());
            detailEntry.set("receiveqtydown", entryInfo.getQuantity());
            detailEntry.set("receivebaseqtydown", entryInfo.getQuantity());
            detailEntry.set("receiveqtyup", entryInfo.getQuantity());
            detailEntry.set("receivebaseqtyup", entryInfo.getQuantity());
            // Price equals price with tax and amount equals amount with tax, so the rows carry no
            // tax.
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
            // The head total sums the rounded transaction-currency totals, not the local amounts.
            priceTaxTotalHeader = priceTaxTotalHeader.add(priceTaxTotal);
        }

        // Two prepayment rows at 10 and 30 percent follow; payamount multiplies the head total
        // without rounding, so 100.00 × 0.1 gives 10.000 and 100.00 × 0.3 gives 30.000.
        DynamicObjectType payEntryType = ((EntryProp)dataEntityType.getProperty("purbillentry_pay")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection payEntries = omOrderBill.getDynamicObjectCollection("purbillentry_pay");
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
        // Both head totals get the same transaction-currency sum.
        omOrderBill.set("totalamount", priceTaxTotalHeader);
        omOrderBill.set("totalallamount", priceTaxTotalHeader);

        // Saving here means callers always receive a persisted bill.
        SaveServiceHelper.save(new DynamicObject[]{omOrderBill});
        return omOrderBill;
    }


    /**
     * Builds an unsaved header whose bill type, business type, status, payment mode and settlement
     * type are fixed; only bill number, org, settlement currency and exchange rate come from
     * billInfo.
     */
    private static DynamicObject buildHeader(PurOrderBillDataVO billInfo) {
        DynamicObject omOrderBill = BusinessDataServiceHelper.newDynamicObject("pm_om_purorderbill");
        // An empty number yields om- followed by a new global long id, so each generated number
        // differs per call.
        String billNo = StringUtils.isEmpty(billInfo.getBillNo()) ? "om-" + DBServiceHelper.genGlobalLongId() : billInfo.getBillNo();
        omOrderBill.set("billno", billNo);
        omOrderBill.set("billtype", 970978758402036736L);
        omOrderBill.set("biztype", 422857170485263360L);
        //委外加工事务类型
        DynamicObject transactOut = getTransactOut();
        // The one transaction-out record supplies both the name stored in transouttypeid and the
        // id stored in transactiontype.
        omOrderBill.set("transouttypeid", transactOut.getString("name"));
        omOrderBill.set("transactiontype", transactOut.getLong("id"));

        omOrderBill.set("biztime", new Date());
        omOrderBill.set("billstatus", "C");

        DynamicObject org = billInfo.getOrg() == null ? BaseDataTestProvider.getDetailInitOrg() : billInfo.getOrg();
        omOrderBill.set("org", org);
        omOrderBill.set("dept", org);
        omOrderBill.set("supplier", BaseDataTestProvider.getSupplier());
        omOrderBill.set("invoicesupplier", BaseDataTestProvider.getSupplier());
        omOrderBill.set("receivesupplier", BaseDataTestProvider.getSupplier());
        // The header currency is always CNY; the VO currency, CNY or USD, goes to settlecurrency,
        // and exchangerate holds the VO rate.
        omOrderBill.set("currency", BaseDataTestProvider.getCurrencyCNY());
        omOrderBill.set("settlecurrency", billInfo.getCurrency());
        omOrderBill.set("exratetable", BaseDataTestProvider.getExtrateTable());
        omOrderBill.set("exratedate", new Date());
        omOrderBill.set("exchangerate", billInfo.getExchangeRate());
        omOrderBill.set("paymode", "CREDIT");
        omOrderBill.set("settletype", 900001L);
        omOrderBill.set("changestatus", "A");
        omOrderBill.set("ispayrate", Boolean.TRUE);
        omOrderBill.set("closestatus", "A");
        return omOrderBill;
    }


    /**
     * Looks up the transaction-out record whose transaction type equals the biztype value
     * buildHeader sets, reading only id and name; when none matches it fills and saves a new one
     * with a fixed number and name and returns it, so later lookups find that saved record.
     */
    private static DynamicObject getTransactOut() {
        DynamicObject transactOut = QueryServiceHelper.queryOne("mpdm_transactout","id,name",
                new QFilter[]{new QFilter("transactiontype.id", "=", 422857170485263360L)});
        // queryOne gives null when nothing matches, and only that case writes a record.
        if(transactOut==null) {
            transactOut = BusinessDataServiceHelper.newDynamicObject("mpdm_transactout");
            transactOut.set("createorg", 100000L);
            transactOut.set("number", "UNITTESTTRANSACTOUT001");
            transactOut.set("name", "简单委外事务类型（应收应付单元测试专用）");
            transactOut.set("transactiontype", 422857170485263360L);
            transactOut.set("status", Boolean.TRUE);
            transactOut.set("enable", Boolean.TRUE);
            transactOut.set("ctrlstrategy", "5");
            transactOut.set("feedtype", "A");
            transactOut.set("materialsource", "A");
            transactOut.set("deduction", "A");
            transactOut.set("backflushtime", "A");
            transactOut.set("warehouscontrol", "A");
            transactOut.set("warehousrang", "A");
            transactOut.set("controlscope", "A");
            transactOut.set("returncontrol", "A");
            SaveServiceHelper.save(new DynamicObject[]{transactOut});
        }
        return transactOut;
    }
}
