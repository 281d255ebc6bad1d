/*
 * Builds and saves test receivable business bills ("ar_busbill") for a customer, using the
 * standard receivable bill type. The overloads narrow down step by step: head total, then bill
 * number, then org, then a filled BusArBillDataVO. The last builds entry rows from price and
 * quantity details. Before saving, buildByPriceAndQuantity clears any bill with the same given
 * number, builds the header through buildHeader, creates rows with rounded amounts and open
 * balances, and copies the sums to the header. loadData and loadSingle fetch stored "ar_busbill"
 * records by id.
 */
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

public class BusArBillTestDataProvider {

    public static DynamicObject buildByHeadPriceTaxTotal(BigDecimal pricetaxTotal) {
        // The empty number passed on here means a "BUSAR-" number is generated and nothing is
        // deleted first.
        return buildByHeadPriceTaxTotal("", pricetaxTotal);
    }

    public static DynamicObject buildByHeadPriceTaxTotal(String billno, BigDecimal pricetaxTotal) {
        // A null org leads buildHeader to use BaseDataTestProvider.getDetailInitOrg() as both org
        // and recorg.
        return buildByHeadPriceTaxTotal(billno, null, pricetaxTotal);
    }

    public static DynamicObject buildByHeadPriceTaxTotal(String billno, DynamicObject org, BigDecimal pricetaxTotal) {
        BusArBillDataVO billInfo = new BusArBillDataVO();
        // The currency is set to the CNY id and the rate to 1, so each local amount matches its
        // receivable amount.
        billInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setExchangerate(BigDecimal.valueOf(1))
                .setPricetaxTotal(pricetaxTotal)
                .setBillNo(billno)
                .setOrg(org);
        return buildByHeadPriceTaxTotal(billInfo);
    }

    /**
     * A single row with quantity 1 and price equal to the head total, so a total of 250.50 gives
     * one row of 250.50. The VO's pricetaxTotal must be non-null, since it becomes the multiplied
     * price.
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

    public static DynamicObject buildByPriceAndQuantity(BusArBillDataVO billInfo, List<BusArBillDataDetailVO> entryInfoList) {
        // 如果前面已经保存过了，那么先删除
        if (StringUtils.isNotEmpty(billInfo.getBillNo())) {
            DeleteServiceHelper.delete("ar_busbill", new QFilter[]{new QFilter("billno", "=", billInfo.getBillNo())});
        }

        DynamicObject busBill = buildHeader(billInfo);
        DynamicObjectType entityType = busBill.getDataEntityType();
        // The item type of the "entry" collection property is needed to construct rows that can be
        // added to that collection.
        DynamicObjectType detailEntryType = ((EntryProp) entityType.getProperty("entry")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection busBillEntries = busBill.getDynamicObjectCollection("entry");

        BigDecimal pricetaxTotal = BigDecimal.ZERO;
        BigDecimal localAmt = BigDecimal.ZERO;

        int seq = 0;
        for (BusArBillDataDetailVO entryInfo : entryInfoList) {
            DynamicObject busBillEntry = new DynamicObject(detailEntryType);
            // Row receivable amount = price × quantity, rounded HALF_UP to 2 places, and the local
            // amount multiplies it by billInfo's rate and rounds again. For example, 2.50 × 4 =
            // 10.00, and at rate 0.155 that gives 1.55. buildHeader's default rate of 1 does not
            // apply here.
            BigDecimal curPricetaxTotal = entryInfo.getPrice().multiply(entryInfo.getQuantity()).
                    setScale(2, RoundingMode.HALF_UP);
            BigDecimal curLocalAmt = curPricetaxTotal.multiply(billInfo.getExchangerate()).setScale(2, RoundingMode.HALF_UP);

            // A zero seq is replaced by the loop counter, which increments on every row, so unset
            // rows get 0, 1, 2 by their position in the list.
            busBillEntry.set("seq", entryInfo.getSeq() == 0 ? seq : entryInfo.getSeq());
            seq++;
            DynamicObject material = BaseDataTestProvider.getMaterial();
            busBillEntry.set("e_material", material);
            // The material's base unit id serves as both base and measure unit, matching the equal
            // quantities set below.
            long baseunitId = material.getLong("baseunit.id");
            busBillEntry.set("e_baseunit", baseunitId);
            busBillEntry.set("e_measureunit", baseunitId);
            busBillEntry.set("e_baseunitqty", entryInfo.getQuantity());
            busBillEntry.set("e_quantity", entryInfo.getQuantity());

            // Unrelated-invoice quantity starts at the full quantity, and the amounts below start
            // at the full row values, leaving each row fully unmatched.
            busBillEntry.set("e_unrelateinvqty", entryInfo.getQuantity());

            // All four unit prices get the same price, so tax-inclusive and tax-exclusive prices
            // do not differ.
            busBillEntry.set("e_unitprice", entryInfo.getPrice());
            busBillEntry.set("e_taxunitprice",  entryInfo.getPrice());
            busBillEntry.set("e_actunitprice", entryInfo.getPrice());
            busBillEntry.set("e_acttaxunitprice", entryInfo.getPrice());

            // The receivable, no-tax, unconfirmed, uninvoiced and unsettled amounts all start
            // equal to the row total or its local amount.
            busBillEntry.set("e_recamount", curPricetaxTotal);
            busBillEntry.set("e_unrelateinvamt", curPricetaxTotal);
            busBillEntry.set("e_reclocalamt", curLocalAmt);
            busBillEntry.set("e_unrelateinvlocamt", curLocalAmt);

            busBillEntry.set("e_amount", curPricetaxTotal);
            busBillEntry.set("e_unwoffnotaxamt", curPricetaxTotal);
            busBillEntry.set("e_localamt", curLocalAmt);
            busBillEntry.set("e_unwoffnotaxlocamt", curLocalAmt);


            busBillEntry.set("e_unconfirmamt", curPricetaxTotal);

            busBillEntry.set("e_uninvoicedamt", curPricetaxTotal);
            busBillEntry.set("e_uninvoicedlocamt", curLocalAmt);


            busBillEntry.set("e_uninvnotaxamt", curPricetaxTotal);
            busBillEntry.set("e_uninvnotaxlocalamt", curLocalAmt);


            busBillEntry.set("e_uninvnotaxamt", curPricetaxTotal);
            busBillEntry.set("e_uninvnotaxlocalamt", curLocalAmt);

            busBillEntry.set("e_unwoffamt", curPricetaxTotal);
            busBillEntry.set("e_unwofflocamt", curLocalAmt);


            busBillEntry.set("e_uninvoicedqty", entryInfo.getQuantity());
            busBillEntry.set("e_unwoffqty", entryInfo.getQuantity());

            busBillEntry.set("e_discountmode", "NULL");
            // Core bill references come straight from the detail and may be null.
            busBillEntry.set("e_corebilltype", entryInfo.getCorebilltype());
            busBillEntry.set("e_corebillno", entryInfo.getCorebillno());
            busBillEntry.set("corebillid", entryInfo.getCorebillid());
            busBillEntry.set("e_corebillentryseq", entryInfo.getCorebillentryseq());
            busBillEntry.set("corebillentryid", entryInfo.getCorebillentryid());
            busBillEntry.set("groupnumber", entryInfo.getGroupnumber());
            busBillEntry.set("groupseq", entryInfo.getGroupseq());

            busBillEntries.add(busBillEntry);
            // Sums of rounded row amounts feed every header total. With no details, the saved
            // header carries zero amounts.
            pricetaxTotal = pricetaxTotal.add(curPricetaxTotal);
            localAmt = localAmt.add(curLocalAmt);
        }
        busBill.set("recamount", pricetaxTotal);
        busBill.set("reclocalamt", localAmt);
        busBill.set("amount", pricetaxTotal);
        busBill.set("localamt", localAmt);
        busBill.set("unwoffnotaxamt", pricetaxTotal);
        busBill.set("unwoffnotaxlocamt", localAmt);

        busBill.set("unwoffamt", pricetaxTotal);
        busBill.set("unwofflocamt", localAmt);
        busBill.set("uninvoicedamt", pricetaxTotal);
        busBill.set("uninvoicedlocamt", localAmt);

        busBill.set("unrelateinvamt", pricetaxTotal);
        busBill.set("unrelateinvlocamt", localAmt);

        // The bill is saved before it is returned, so callers receive the saved instance.
        SaveServiceHelper.save(new DynamicObject[]{busBill});
        return busBill;
    }

    /**
     * Creates the unsaved receivable header and fills each VO field left null with a default,
     * while the base currency is always CNY.
     */
    private static DynamicObject buildHeader(BusArBillDataVO billInfo) {
        DynamicObject busBill = BusinessDataServiceHelper.newDynamicObject("ar_busbill");

        DynamicObject org = billInfo.getOrg() == null ? BaseDataTestProvider.getDetailInitOrg() : billInfo.getOrg();
        busBill.set("org", org);
        busBill.set("recorg", org);
        // When no number is given, "BUSAR-" plus a global long id keeps each generated bill number
        // distinct.
        String billNo = StringUtils.isEmpty(billInfo.getBillNo()) ? "BUSAR-" + DBServiceHelper.genGlobalLongId() : billInfo.getBillNo();
        busBill.set("billno", billNo);
        // The business, due, booking and exchange-rate dates are all set to the current time.
        busBill.set("bizdate", new Date());
        busBill.set("duedate", new Date());
        busBill.set("bookdate", new Date());
        busBill.set("exratedate", new Date());

        busBill.set("asstacttype", "bd_customer");
        busBill.set("asstact", BaseDataTestProvider.getCustomer());
        busBill.set("paymode", "CASH");

        // When the VO sets no payproperty, the receivable property from getRecProperty is used.
        DynamicObject payproperty = billInfo.getPayProperty() == null ? BaseDataTestProvider.getRecProperty() : billInfo.getPayProperty();
        busBill.set("payproperty", payproperty);

        long currency = billInfo.getCurrency() == null ? BaseDataTestProvider.getCurrencyCNY().getLong("id") : billInfo.getCurrency();
        busBill.set("currency", currency);
        busBill.set("basecurrency", BaseDataTestProvider.getCurrencyCNY());
        busBill.set("exratetable", BaseDataTestProvider.getExtrateTable());

        BigDecimal exchangerate = billInfo.getExchangerate() == null ? BigDecimal.valueOf(1) : billInfo.getExchangerate();
        busBill.set("exchangerate", exchangerate);

        // A null status defaults to "C".
        String billstatus = billInfo.getBillStatus() == null ? "C" : billInfo.getBillStatus();
        busBill.set("billstatus", billstatus);

        busBill.set("creator", 1L);
        busBill.set("billtype", BillTypeConsts.ARBUS_STANDARD);
        return busBill;
    }

    public static DynamicObject[] loadData(Long[] ids){
        // Loads the given ids using the dynamic type of a new "ar_busbill" object as the field
        // set.
        return BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject("ar_busbill").getDynamicObjectType());
    }

    public static DynamicObject loadSingle(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, "ar_busbill");
    }


}
