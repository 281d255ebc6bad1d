/*
 * Builds and saves test payable business bills ("ap_busbill") for a supplier, using the standard
 * purchase bill type. The shorter overloads fill in defaults and pass a BusApBillDataVO down to
 * buildByPriceAndQuantity. The defaults are the CNY currency id, an exchange rate of 1, an empty
 * bill number and a null org. buildByPriceAndQuantity deletes any stored bill with the same
 * non-empty number, takes a header from buildHeader, and adds one entry row per detail. It then
 * writes the summed row amounts onto the header and saves. loadData and loadSingle read saved
 * bills back by id.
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
import kd.fi.arapcommon.unittest.framework.entity.BusApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.BusApBillDataVO;

public class BusApBillTestDataProvider {

    // 辅助方法，构造ap_busbill的dy数据且保存
    // 默认本位币为人民币，交易币为人民币，汇率为1
    // 只传价税合计时，entry单据体只有一行，数量为1，单价为该价税合计

    public static DynamicObject buildByHeadPriceTaxTotal(BigDecimal pricetaxTotal) {
        // An empty bill number skips the delete step, and buildHeader then generates a "BUSAP-"
        // number.
        return buildByHeadPriceTaxTotal("", pricetaxTotal);
    }

    public static DynamicObject buildByHeadPriceTaxTotal(String billno, BigDecimal pricetaxTotal) {
        // A null org makes buildHeader fall back to BaseDataTestProvider.getDetailInitOrg() for
        // both org and payorg.
        return buildByHeadPriceTaxTotal(billno, null, pricetaxTotal);
    }

    public static DynamicObject buildByHeadPriceTaxTotal(String billno, DynamicObject org, BigDecimal pricetaxTotal) {
        BusApBillDataVO billInfo = new BusApBillDataVO();
        // With a rate of 1, every local amount equals its transaction amount, so a total of 100.00
        // also gives localamt 100.00.
        billInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setExchangerate(BigDecimal.valueOf(1))
                .setPricetaxTotal(pricetaxTotal)
                .setBillNo(billno)
                .setOrg(org);
        return buildByHeadPriceTaxTotal(billInfo);
    }

    /**
     * Turns the head total into one row with quantity 1 at that price, so the row and header
     * totals both equal it after rounding to two places (10.005 becomes 10.01). The VO's
     * pricetaxTotal must be set, because it is multiplied as the row price.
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
        // Delegates with an empty bill number, so no earlier bill is deleted and a fresh number is
        // generated.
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

    public static DynamicObject buildByPriceAndQuantity(BusApBillDataVO billInfo, List<BusApBillDataDetailVO> entryInfoList) {
        // Removing bills with the same number before saving keeps a fixed test bill number tied to
        // a single stored bill across repeated runs.
        if (StringUtils.isNotEmpty(billInfo.getBillNo())) {
            // 最外层先删除前面可能已经保存过了
            DeleteServiceHelper.delete("ap_busbill", new QFilter[]{new QFilter("billno", "=", billInfo.getBillNo())});
        }

        DynamicObject busBill = buildHeader(billInfo);

        DynamicObjectType entityType = busBill.getDataEntityType();
        // The row type is read from the "entry" property so that each new row fits the entry
        // collection it is added to.
        DynamicObjectType detailEntryType = ((EntryProp) entityType.getProperty("entry")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection busBillEntries = busBill.getDynamicObjectCollection("entry");

        BigDecimal pricetaxTotal = BigDecimal.ZERO;
        BigDecimal localAmt = BigDecimal.ZERO;

        int seq = 0;
        for (BusApBillDataDetailVO entryInfo : entryInfoList) {
            DynamicObject busBillEntry = new DynamicObject(detailEntryType);
            // The row amount is price × quantity, rounded HALF_UP to 2 places, and the local
            // amount is that result × the VO's own exchange rate, rounded again. For example,
            // 3.333 × 3 = 9.999 → 10.00, and at rate 6.5 that gives 65.00. The rate comes from
            // billInfo rather than buildHeader's default of 1, so a VO passed in directly needs
            // its rate set.
            BigDecimal curPricetaxTotal = entryInfo.getPrice().multiply(entryInfo.getQuantity()).setScale(2, RoundingMode.HALF_UP);
            BigDecimal curLocalAmt = curPricetaxTotal.multiply(billInfo.getExchangerate()).setScale(2, RoundingMode.HALF_UP);

            // A seq of 0 counts as unset and takes the running counter, so three unset rows get 0,
            // 1, 2. The counter advances even when an explicit seq is used.
            busBillEntry.set("seq", entryInfo.getSeq() == 0 ? seq : entryInfo.getSeq());
            seq++;
            // Both the base unit and the measure unit take the material's base unit id, so
            // quantity and base quantity stay equal.
            DynamicObject material = BaseDataTestProvider.getMaterial();
            busBillEntry.set("e_material", material);
            long baseUnitId = material.getLong("baseunit.id");
            busBillEntry.set("e_baseunit", baseUnitId);
            busBillEntry.set("e_measureunit", baseUnitId);
            busBillEntry.set("e_baseunitqty", entryInfo.getQuantity());
            busBillEntry.set("e_quantity", entryInfo.getQuantity());

            // All four unit prices get the same value, so no tax is split out of the price.
            busBillEntry.set("e_unitprice", entryInfo.getPrice());
            busBillEntry.set("e_taxunitprice",  entryInfo.getPrice());
            busBillEntry.set("e_actunitprice", entryInfo.getPrice());
            busBillEntry.set("e_acttaxunitprice", entryInfo.getPrice());

            busBillEntry.set("e_pricetaxtotal", curPricetaxTotal);
            busBillEntry.set("e_pricetaxtotalbase", curLocalAmt);
            busBillEntry.set("e_amount", curPricetaxTotal);
            busBillEntry.set("e_localamt", curLocalAmt);

            // The no-tax, unsettled and uninvoiced balances all start at the full row amount and
            // quantity, so each row begins fully open.
            busBillEntry.set("e_unwoffnotaxamt", curPricetaxTotal);
            busBillEntry.set("e_unwoffnotaxlocamt", curLocalAmt);

            busBillEntry.set("e_uninvnotaxamt", curPricetaxTotal);
            busBillEntry.set("e_uninvnotaxlocalamt", curLocalAmt);


            busBillEntry.set("e_uninvoicedamt", curPricetaxTotal);
            busBillEntry.set("e_uninvoicedlocamt", curLocalAmt);

            busBillEntry.set("e_unwoffamt", curPricetaxTotal);
            busBillEntry.set("e_unwofflocamt", curLocalAmt);

            busBillEntry.set("e_uninvoicedqty", entryInfo.getQuantity());
            busBillEntry.set("e_unwoffqty", entryInfo.getQuantity());

            busBillEntry.set("e_discountmode", "NULL");
            // Core bill links are copied as given, so they stay empty when the detail leaves them
            // unset.
            busBillEntry.set("e_corebilltype", entryInfo.getCorebilltype());
            busBillEntry.set("e_corebillno", entryInfo.getCorebillno());
            busBillEntry.set("corebillid", entryInfo.getCorebillid());
            busBillEntry.set("e_corebillentryseq", entryInfo.getCorebillentryseq());
            busBillEntry.set("corebillentryid", entryInfo.getCorebillentryid());
            busBillEntry.set("groupnumber", entryInfo.getGroupnumber());
            busBillEntry.set("groupseq", entryInfo.getGroupseq());

            busBillEntries.add(busBillEntry);
            // Header totals are sums of already rounded row amounts, so rows of 10.00 and 65.00
            // give 75.00. An empty list leaves every header amount at zero.
            pricetaxTotal = pricetaxTotal.add(curPricetaxTotal);
            localAmt = localAmt.add(curLocalAmt);
        }
        busBill.set("pricetaxtotal", pricetaxTotal);
        busBill.set("pricetaxtotalbase", localAmt);
        busBill.set("amount", pricetaxTotal);
        busBill.set("localamt", localAmt);
        busBill.set("unwoffamt", pricetaxTotal);
        busBill.set("unwofflocamt", localAmt);

        busBill.set("uninvoicedamt", pricetaxTotal);
        busBill.set("uninvoicedlocamt", localAmt);

        busBill.set("unwoffnotaxamt", pricetaxTotal);
        busBill.set("unwoffnotaxlocamt", localAmt);

        // The object passed to save is the one returned.
        SaveServiceHelper.save(new DynamicObject[]{busBill});
        return busBill;
    }

    /**
     * Builds the unsaved header, with each unset VO field replaced by a default. The base currency
     * is always CNY, whatever currency is chosen.
     */
    private static DynamicObject buildHeader(BusApBillDataVO billInfo) {
        DynamicObject busBill = BusinessDataServiceHelper.newDynamicObject("ap_busbill");

        DynamicObject org = billInfo.getOrg() == null ? BaseDataTestProvider.getDetailInitOrg() : billInfo.getOrg();
        busBill.set("org", org);
        busBill.set("payorg", org);
        // A generated number is "BUSAP-" followed by a global long id from DBServiceHelper.
        String billNo = StringUtils.isEmpty(billInfo.getBillNo()) ? "BUSAP-" + DBServiceHelper.genGlobalLongId() : billInfo.getBillNo();
        busBill.set("billno", billNo);
        // The business, due, booking and exchange-rate dates all take the current time.
        busBill.set("bizdate", new Date());
        busBill.set("duedate", new Date());
        busBill.set("bookdate", new Date());
        busBill.set("exratedate", new Date());

        busBill.set("asstacttype", "bd_supplier");
        busBill.set("asstact", BaseDataTestProvider.getSupplier());
        busBill.set("purmode", "CASH");

        DynamicObject payproperty = billInfo.getPayProperty() == null ? BaseDataTestProvider.getPayProperty() : billInfo.getPayProperty();
        busBill.set("payproperty", payproperty);

        long currency = billInfo.getCurrency() == null ? BaseDataTestProvider.getCurrencyCNY().getLong("id") : billInfo.getCurrency();
        busBill.set("currency", currency);
        busBill.set("basecurrency", BaseDataTestProvider.getCurrencyCNY());
        busBill.set("exratetable", BaseDataTestProvider.getExtrateTable());

        BigDecimal exchangerate = billInfo.getExchangerate() == null ? BigDecimal.valueOf(1) : billInfo.getExchangerate();
        busBill.set("exchangerate", exchangerate);

        // When the VO gives no status, "C" is used.
        String billstatus = billInfo.getBillStatus() == null ? "C" : billInfo.getBillStatus();
        busBill.set("billstatus", billstatus);

        busBill.set("creator", 1L);
        busBill.set("billtype", BillTypeConsts.APBUS_STADPUR);
        return busBill;
    }

    public static DynamicObject[] loadData(Long[] ids){
        // The field set to load comes from the type of a freshly created "ap_busbill" object.
        return BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject("ap_busbill").getDynamicObjectType());
    }

    public static DynamicObject loadSingle(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, "ap_busbill");
    }

}
