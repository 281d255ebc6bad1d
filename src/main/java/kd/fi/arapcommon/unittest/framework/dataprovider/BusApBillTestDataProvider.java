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
import kd.fi.arapcommon.unittest.framework.entity.BusApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.BusApBillDataVO;

public class BusApBillTestDataProvider {

    // 辅助方法，构造ap_busbill的dy数据且保存
    // 默认本位币为人民币，交易币为人民币，汇率为1
    // 只传价税合计时，entry单据体只有一行，数量为1，单价为该价税合计

    public static DynamicObject buildByHeadPriceTaxTotal(BigDecimal pricetaxTotal) {
        return buildByHeadPriceTaxTotal("", pricetaxTotal);
    }

    public static DynamicObject buildByHeadPriceTaxTotal(String billno, BigDecimal pricetaxTotal) {
        return buildByHeadPriceTaxTotal(billno, null, pricetaxTotal);
    }

    public static DynamicObject buildByHeadPriceTaxTotal(String billno, DynamicObject org, BigDecimal pricetaxTotal) {
        BusApBillDataVO billInfo = new BusApBillDataVO();
        billInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setExchangerate(BigDecimal.valueOf(1))
                .setPricetaxTotal(pricetaxTotal)
                .setBillNo(billno)
                .setOrg(org);
        return buildByHeadPriceTaxTotal(billInfo);
    }

    /**
     * Wraps the head total as one line with quantity 1 and unit price equal to the total, so the
     * saved totals equal the input rounded to 2 places.
     */
    public static DynamicObject buildByHeadPriceTaxTotal(BusApBillDataVO billInfo) {
        List<BusApBillDataDetailVO> entryInfoList = new ArrayList<>(1);

        BusApBillDataDetailVO detailInfo = new BusApBillDataDetailVO();
        detailInfo.setPrice(billInfo.getPricetaxTotal())
                .setQuantity(BigDecimal.valueOf(1));
        entryInfoList.add(detailInfo);

        return buildByPriceAndQuantity(billInfo, entryInfoList);
    }

    public static DynamicObject buildByPriceAndQuantity(List<BusApBillDataDetailVO> entryInfoList) {
        return buildByPriceAndQuantity("", entryInfoList);
    }

    public static DynamicObject buildByPriceAndQuantity(String billNo,List<BusApBillDataDetailVO> entryInfoList) {
        return buildByPriceAndQuantity(billNo, null, entryInfoList);
    }

    public static DynamicObject buildByPriceAndQuantity(String billNo, DynamicObject org, List<BusApBillDataDetailVO> entryInfoList) {
        BusApBillDataVO billInfo = new BusApBillDataVO();
        billInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setExchangerate(BigDecimal.valueOf(1))
                .setBillNo(billNo)
                .setOrg(org);
        return buildByPriceAndQuantity(billInfo, entryInfoList);
    }

    /**
     * Builds, totals and saves an ap_busbill, then returns the same object that was passed to
     * save. Every open amount (unwritten-off, uninvoiced) starts equal to the full line or bill
     * amount, so the bill behaves as untouched; a null price, quantity or exchange rate fails at
     * the multiply.
     */
    public static DynamicObject buildByPriceAndQuantity(BusApBillDataVO billInfo, List<BusApBillDataDetailVO> entryInfoList) {
        // Deleting any saved ap_busbill with the same bill number first lets a test rerun with a
        // fixed number; with an empty number nothing is deleted and a fresh number is generated in
        // buildHeader.
        if (StringUtils.isNotEmpty(billInfo.getBillNo())) {
            // 最外层先删除前面可能已经保存过了
            DeleteServiceHelper.delete("ap_busbill", new QFilter[]{new QFilter("billno", "=", billInfo.getBillNo())});
        }

        DynamicObject finBill = buildHeader(billInfo);

        DynamicObjectType entityType = finBill.getDataEntityType();
        DynamicObjectType detailEntryType = ((EntryProp) entityType.getProperty("entry")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection finBillEntries = finBill.getDynamicObjectCollection("entry");

        BigDecimal pricetaxTotal = BigDecimal.ZERO;
        BigDecimal localAmt = BigDecimal.ZERO;

        int seq = 0;
        // An empty list saves a bill with no entry rows and all header totals zero.
        for (BusApBillDataDetailVO entryInfo : entryInfoList) {
            DynamicObject finBillEntry = new DynamicObject(detailEntryType);
            // Each line total is price times quantity rounded half-up to 2 places, e.g. 3.335 x 2
            // = 6.670 stays 6.67, and 0.125 x 1 becomes 0.13; header totals are sums of these
            // rounded values, not a rounding of the raw sum.
            BigDecimal curPricetaxTotal = entryInfo.getPrice().multiply(entryInfo.getQuantity()).setScale(2, RoundingMode.HALF_UP);
            // Local amount is rounded again after applying the exchange rate, so with rate 6.5 a
            // line of 1.11 gives 7.215, stored as 7.22.
            BigDecimal curLocalAmt = curPricetaxTotal.multiply(billInfo.getExchangerate()).setScale(2, RoundingMode.HALF_UP);

            // A detail seq of 0 means unset and falls back to the loop counter, which starts at 0
            // and advances for every line, including lines that carry their own seq, so explicit
            // and implicit values can collide.
            finBillEntry.set("seq", entryInfo.getSeq() == 0 ? seq : entryInfo.getSeq());
            seq++;
            // Every row uses the same material, and both unit fields take its base unit, so base
            // quantity always equals quantity.
            DynamicObject material = BaseDataTestProvider.getMaterial();
            finBillEntry.set("e_material", material);
            long baseUnitId = material.getLong("baseunit.id");
            finBillEntry.set("e_baseunit", baseUnitId);
            finBillEntry.set("e_measureunit", baseUnitId);
            finBillEntry.set("e_baseunitqty", entryInfo.getQuantity());
            finBillEntry.set("e_quantity", entryInfo.getQuantity());

            // Tax-inclusive and tax-exclusive unit prices are all set to the one price, so amounts
            // carry no tax split.
            finBillEntry.set("e_unitprice", entryInfo.getPrice());
            finBillEntry.set("e_taxunitprice",  entryInfo.getPrice());
            finBillEntry.set("e_actunitprice", entryInfo.getPrice());
            finBillEntry.set("e_acttaxunitprice", entryInfo.getPrice());

            finBillEntry.set("e_pricetaxtotal", curPricetaxTotal);
            finBillEntry.set("e_pricetaxtotalbase", curLocalAmt);
            finBillEntry.set("e_amount", curPricetaxTotal);
            finBillEntry.set("e_localamt", curLocalAmt);

            finBillEntry.set("e_unwoffnotaxamt", curPricetaxTotal);
            finBillEntry.set("e_unwoffnotaxlocamt", curLocalAmt);

            finBillEntry.set("e_uninvnotaxamt", curPricetaxTotal);
            finBillEntry.set("e_uninvnotaxlocalamt", curLocalAmt);


            finBillEntry.set("e_uninvoicedamt", curPricetaxTotal);
            finBillEntry.set("e_uninvoicedlocamt", curLocalAmt);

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
        // Header fields repeat the summed line values so header and entries stay consistent.
        finBill.set("pricetaxtotal", pricetaxTotal);
        finBill.set("pricetaxtotalbase", localAmt);
        finBill.set("amount", pricetaxTotal);
        finBill.set("localamt", localAmt);
        finBill.set("unwoffamt", pricetaxTotal);
        finBill.set("unwofflocamt", localAmt);

        finBill.set("uninvoicedamt", pricetaxTotal);
        finBill.set("uninvoicedlocamt", localAmt);

        finBill.set("unwoffnotaxamt", pricetaxTotal);
        finBill.set("unwoffnotaxlocamt", localAmt);

        SaveServiceHelper.save(new DynamicObject[]{finBill});
        return finBill;
    }

    private static DynamicObject buildHeader(BusApBillDataVO billInfo) {
        DynamicObject finBill = BusinessDataServiceHelper.newDynamicObject("ap_busbill");

        // A null org falls back to the default detail org, which is also used as the paying org.
        DynamicObject org = billInfo.getOrg() == null ? BaseDataTestProvider.getDetailInitOrg() : billInfo.getOrg();
        finBill.set("org", org);
        finBill.set("payorg", org);
        // Generated numbers use a global long id, so repeated calls without a number never clash.
        String billNo = StringUtils.isEmpty(billInfo.getBillNo()) ? "BUSAP-" + DBServiceHelper.genGlobalLongId() : billInfo.getBillNo();
        finBill.set("billno", billNo);
        finBill.set("bizdate", new Date());
        finBill.set("duedate", new Date());
        finBill.set("bookdate", new Date());
        finBill.set("exratedate", new Date());

        finBill.set("asstacttype", "bd_supplier");
        finBill.set("asstact", BaseDataTestProvider.getSupplier());
        finBill.set("purmode", "CASH");

        DynamicObject payproperty = billInfo.getPayProperty() == null ? BaseDataTestProvider.getPayProperty() : billInfo.getPayProperty();
        finBill.set("payproperty", payproperty);

        // The currency can be overridden, but the base currency is always CNY, so local amounts
        // are in CNY.
        long currency = billInfo.getCurrency() == null ? BaseDataTestProvider.getCurrencyCNY().getLong("id") : billInfo.getCurrency();
        finBill.set("currency", currency);
        finBill.set("basecurrency", BaseDataTestProvider.getCurrencyCNY());
        finBill.set("exratetable", BaseDataTestProvider.getExtrateTable());

        BigDecimal exchangerate = billInfo.getExchangerate() == null ? BigDecimal.valueOf(1) : billInfo.getExchangerate();
        finBill.set("exchangerate", exchangerate);

        // A null status defaults to "C".
        String billstatus = billInfo.getBillStatus() == null ? "C" : billInfo.getBillStatus();
        finBill.set("billstatus", billstatus);

        finBill.set("creator", 1L);
        finBill.set("billtype", BillTypeConsts.APBUS_STADPUR);
        return finBill;
    }

    public static DynamicObject[] loadData(Long[] ids){
        // Loads full ap_busbill objects by using the type of a freshly made empty bill.
        return BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject("ap_busbill").getDynamicObjectType());
    }

    public static DynamicObject loadSingle(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, "ap_busbill");
    }

}
