package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.unittest.framework.entity.BusArBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.BusArBillDataVO;

/**
 * Builds and saves ar_busbill test data, mirroring the payable provider with a customer as the
 * counterparty and receivable fields in place of payable ones.
 */
public class BusArBillTestDataProvider {

    public static DynamicObject buildByHeadPriceTaxTotal(BigDecimal pricetaxTotal) {
        return buildByHeadPriceTaxTotal("", pricetaxTotal);
    }

    public static DynamicObject buildByHeadPriceTaxTotal(String billno, BigDecimal pricetaxTotal) {
        return buildByHeadPriceTaxTotal(billno, null, pricetaxTotal);
    }

    public static DynamicObject buildByHeadPriceTaxTotal(String billno, DynamicObject org, BigDecimal pricetaxTotal) {
        BusArBillDataVO billInfo = new BusArBillDataVO();
        billInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setExchangerate(BigDecimal.valueOf(1))
                .setPricetaxTotal(pricetaxTotal)
                .setBillNo(billno)
                .setOrg(org);
        return buildByHeadPriceTaxTotal(billInfo);
    }

    /**
     * Turns a head total into a single line with quantity 1 and unit price equal to the total, so
     * the saved amounts are the input rounded to 2 places.
     */
    public static DynamicObject buildByHeadPriceTaxTotal(BusArBillDataVO billInfo) {
        List<BusArBillDataDetailVO> entryInfoList = new ArrayList<>(1);

        BusArBillDataDetailVO detailInfo = new BusArBillDataDetailVO();
        detailInfo.setPrice(billInfo.getPricetaxTotal())
                .setQuantity(BigDecimal.valueOf(1));
        entryInfoList.add(detailInfo);

        return buildByPriceAndQuantity(billInfo, entryInfoList);
    }

    public static DynamicObject buildByPriceAndQuantity(List<BusArBillDataDetailVO> entryInfoList) {
        return buildByPriceAndQuantity("", entryInfoList);
    }

    public static DynamicObject buildByPriceAndQuantity(String billNo,List<BusArBillDataDetailVO> entryInfoList) {
        return buildByPriceAndQuantity(billNo, null, entryInfoList);
    }

    public static DynamicObject buildByPriceAndQuantity(String billNo, DynamicObject org, List<BusArBillDataDetailVO> entryInfoList) {
        BusArBillDataVO billInfo = new BusArBillDataVO();
        billInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setExchangerate(BigDecimal.valueOf(1))
                .setBillNo(billNo)
                .setOrg(org);

        return buildByPriceAndQuantity(billInfo, entryInfoList);
    }

    /**
     * Builds, totals and saves an ar_busbill, then returns the same object that was passed to
     * save. Open amounts (unconfirmed, unrelated to invoice, uninvoiced, unwritten-off) all start
     * equal to the full amount, as on a fresh bill.
     */
    public static DynamicObject buildByPriceAndQuantity(BusArBillDataVO billInfo, List<BusArBillDataDetailVO> entryInfoList) {
        // 如果前面已经保存过了，那么先删除
        if (StringUtils.isNotEmpty(billInfo.getBillNo())) {
            // Removing an earlier bill with this number lets a test with a fixed number be rerun;
            // when the number is empty, buildHeader generates a new one instead.
            DeleteServiceHelper.delete("ar_busbill", new QFilter[]{new QFilter("billno", "=", billInfo.getBillNo())});
        }

        DynamicObject finBill = buildHeader(billInfo);
        DynamicObjectType entityType = finBill.getDataEntityType();
        DynamicObjectType detailEntryType = ((EntryProp) entityType.getProperty("entry")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection finBillEntries = finBill.getDynamicObjectCollection("entry");

        BigDecimal pricetaxTotal = BigDecimal.ZERO;
        BigDecimal localAmt = BigDecimal.ZERO;

        int seq = 0;
        for (BusArBillDataDetailVO entryInfo : entryInfoList) {
            DynamicObject finBillEntry = new DynamicObject(detailEntryType);
            // Line totals are rounded half-up to 2 places before summing, e.g. 0.125 x 1 gives
            // 0.13, so header totals are sums of rounded lines.
            BigDecimal curPricetaxTotal = entryInfo.getPrice().multiply(entryInfo.getQuantity()).
                    setScale(2, RoundingMode.HALF_UP);
            // The local amount is rounded separately after the rate, e.g. 1.11 x 6.5 = 7.215 gives
            // 7.22.
            BigDecimal curLocalAmt = curPricetaxTotal.multiply(billInfo.getExchangerate()).setScale(2, RoundingMode.HALF_UP);

            // A seq of 0 falls back to the running counter from 0, which increases on every row
            // whether or not the row sets its own seq.
            finBillEntry.set("seq", entryInfo.getSeq() == 0 ? seq : entryInfo.getSeq());
            seq++;
            // All rows share one material, and quantity doubles as base quantity because both
            // units are its base unit.
            DynamicObject material = BaseDataTestProvider.getMaterial();
            finBillEntry.set("e_material", material);
            long baseunitId = material.getLong("baseunit.id");
            finBillEntry.set("e_baseunit", baseunitId);
            finBillEntry.set("e_measureunit", baseunitId);
            finBillEntry.set("e_baseunitqty", entryInfo.getQuantity());
            finBillEntry.set("e_quantity", entryInfo.getQuantity());

            // The quantity not yet linked to invoices starts as the full quantity.
            finBillEntry.set("e_unrelateinvqty", entryInfo.getQuantity());

            finBillEntry.set("e_unitprice", entryInfo.getPrice());
            finBillEntry.set("e_taxunitprice",  entryInfo.getPrice());
            finBillEntry.set("e_actunitprice", entryInfo.getPrice());
            finBillEntry.set("e_acttaxunitprice", entryInfo.getPrice());

            finBillEntry.set("e_recamount", curPricetaxTotal);
            finBillEntry.set("e_unrelateinvamt", curPricetaxTotal);
            finBillEntry.set("e_reclocalamt", curLocalAmt);
            finBillEntry.set("e_unrelateinvlocamt", curLocalAmt);

            finBillEntry.set("e_amount", curPricetaxTotal);
            finBillEntry.set("e_unwoffnotaxamt", curPricetaxTotal);
            finBillEntry.set("e_localamt", curLocalAmt);
            finBillEntry.set("e_unwoffnotaxlocamt", curLocalAmt);


            finBillEntry.set("e_unconfirmamt", curPricetaxTotal);

            finBillEntry.set("e_uninvoicedamt", curPricetaxTotal);
            finBillEntry.set("e_uninvoicedlocamt", curLocalAmt);


            finBillEntry.set("e_uninvnotaxamt", curPricetaxTotal);
            finBillEntry.set("e_uninvnotaxlocalamt", curLocalAmt);


            finBillEntry.set("e_uninvnotaxamt", curPricetaxTotal);
            finBillEntry.set("e_uninvnotaxlocalamt", curLocalAmt);

            finBillEntry.set("e_unwoffamt", curPricetaxTotal);
            finBillEntry.set("e_unwofflocamt", curLocalAmt);


            finBillEntry.set("e_uninvoicedqty", entryInfo.getQuantity());
            finBillEntry.set("e_unwoffqty", entryInfo.getQuantity());

            finBillEntry.set("e_discountmode", "NULL");
            finBillEntry.set("e_corebilltype", entryInfo.getCorebilltype());
            finBillEntry.set("e_corebillno", entryInfo.getCorebillno());
            finBillEntry.set("corebillid", entryInfo.getCorebillid());
            finBillEntry.set("e_corebillentryseq", entryInfo.getCorebillentryseq());
            finBillEntry.set("corebillentryid", entryInfo.getCorebillentryid());
            finBillEntry.set("groupnumber", entryInfo.getGroupnumber());
            finBillEntry.set("groupseq", entryInfo.getGroupseq());

            finBillEntries.add(finBillEntry);
            pricetaxTotal = pricetaxTotal.add(curPricetaxTotal);
            localAmt = localAmt.add(curLocalAmt);
        }
        // Header amounts are the sums of the line values, keeping header and entries in agreement.
        finBill.set("recamount", pricetaxTotal);
        finBill.set("reclocalamt", localAmt);
        finBill.set("amount", pricetaxTotal);
        finBill.set("localamt", localAmt);
        finBill.set("unwoffnotaxamt", pricetaxTotal);
        finBill.set("unwoffnotaxlocamt", localAmt);

        finBill.set("unwoffamt", pricetaxTotal);
        finBill.set("unwofflocamt", localAmt);
        finBill.set("uninvoicedamt", pricetaxTotal);
        finBill.set("uninvoicedlocamt", localAmt);

        finBill.set("unrelateinvamt", pricetaxTotal);
        finBill.set("unrelateinvlocamt", localAmt);

        SaveServiceHelper.save(new DynamicObject[]{finBill});
        return finBill;
    }

    private static DynamicObject buildHeader(BusArBillDataVO billInfo) {
        DynamicObject finBill = BusinessDataServiceHelper.newDynamicObject("ar_busbill");

        // A null org falls back to the default detail org, which also fills the receiving org.
        DynamicObject org = billInfo.getOrg() == null ? BaseDataTestProvider.getDetailInitOrg() : billInfo.getOrg();
        finBill.set("org", org);
        finBill.set("recorg", org);
        String billNo = StringUtils.isEmpty(billInfo.getBillNo()) ? "BUSAR-" + DBServiceHelper.genGlobalLongId() : billInfo.getBillNo();
        finBill.set("billno", billNo);
        finBill.set("bizdate", new Date());
        finBill.set("duedate", new Date());
        finBill.set("bookdate", new Date());
        finBill.set("exratedate", new Date());

        finBill.set("asstacttype", "bd_customer");
        finBill.set("asstact", BaseDataTestProvider.getCustomer());
        finBill.set("paymode", "CASH");

        // A null value falls back to the default receivable property.
        DynamicObject payproperty = billInfo.getPayProperty() == null ? BaseDataTestProvider.getRecProperty() : billInfo.getPayProperty();
        finBill.set("payproperty", payproperty);

        // Currency can be overridden, but base currency stays CNY, so the exchange rate converts
        // into CNY.
        long currency = billInfo.getCurrency() == null ? BaseDataTestProvider.getCurrencyCNY().getLong("id") : billInfo.getCurrency();
        finBill.set("currency", currency);
        finBill.set("basecurrency", BaseDataTestProvider.getCurrencyCNY());
        finBill.set("exratetable", BaseDataTestProvider.getExtrateTable());

        // A null rate defaults to 1, so local amounts then equal transaction amounts.
        BigDecimal exchangerate = billInfo.getExchangerate() == null ? BigDecimal.valueOf(1) : billInfo.getExchangerate();
        finBill.set("exchangerate", exchangerate);

        String billstatus = billInfo.getBillStatus() == null ? "C" : billInfo.getBillStatus();
        finBill.set("billstatus", billstatus);

        finBill.set("creator", 1L);
        finBill.set("billtype", BillTypeConsts.ARBUS_STANDARD);
        return finBill;
    }

    public static DynamicObject[] loadData(Long[] ids){
        return BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject("ar_busbill").getDynamicObjectType());
    }

    public static DynamicObject loadSingle(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, "ar_busbill");
    }


}
