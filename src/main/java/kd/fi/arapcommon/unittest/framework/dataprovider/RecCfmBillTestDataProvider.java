/*
 * Builds and saves receivable confirmation test bills of entity ar_revcfmbill from a header VO and
 * a list of line VOs, and loads them back by id. The short buildByPriceAndQuantity overload fills
 * a header VO with the CNY currency id, rate 1, the given number and org, then hands off to the
 * full overload. The full overload deletes any bill with that number, gets a header from
 * buildHeader, adds one entry per line VO, sums the line amounts onto the header and saves.
 * loadData and loadSingle only read, so they find a bill only after it has been saved.
 */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.fi.arapcommon.unittest.framework.entity.RecCfmBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.RecCfmBillDataVO;
import kd.fi.arapcommon.util.EntityMetadataUtils;

public class RecCfmBillTestDataProvider {


    /**
     * The currency goes in as the CNY record's id, and the full overload later reloads that record
     * to find the amount precision.
     */
    public static DynamicObject buildByPriceAndQuantity(String billNo, DynamicObject org, List<RecCfmBillDataDetailVO> entryInfoList) {

        RecCfmBillDataVO billInfo = RecCfmBillDataVO.New().setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setExchangerate(BigDecimal.ONE).setBillNo(billNo).setOrg(org);

        return buildByPriceAndQuantity(billInfo, entryInfoList);

    }

    /**
     * Every line VO needs a non-null price and quantity, since both are multiplied without checks.
     * An empty list gives a saved bill with no entries and header totals of zero.
     */
    public static DynamicObject buildByPriceAndQuantity(RecCfmBillDataVO billInfo, List<RecCfmBillDataDetailVO> entryInfoList) {

        // Any bill with the same number is deleted first, so a rerun with a fixed number replaces
        // the earlier test bill instead of adding a second one. With an empty number nothing is
        // deleted, and buildHeader generates a number.
        if (StringUtils.isNotEmpty(billInfo.getBillNo()))
            DeleteServiceHelper.delete("ar_revcfmbill", new QFilter[]{new QFilter("billno", "=", billInfo.getBillNo())});

        DynamicObject finBill = buildHeader(billInfo);

        DynamicObjectType dataEntityType = finBill.getDataEntityType();
        // The entry row type is read from the bill's own metadata, so new rows match the 'entry'
        // collection they are added to.
        DynamicObjectType detailEntryType = ((EntryProp) dataEntityType.getProperty("entry")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
        BigDecimal pricetaxTotalHeader = BigDecimal.ZERO;
        BigDecimal localAmtHeader = BigDecimal.ZERO;

        // Amount precision comes from the bill's currency, which must exist as bd_currency; every
        // line amount is rounded to it.
        DynamicObject currency = BusinessDataServiceHelper.loadSingle(finBill.getLong("currency"), "bd_currency");
        int precision = currency.getInt("amtprecision");

        for (RecCfmBillDataDetailVO entryInfo : entryInfoList) {
            DynamicObject detailEntry = new DynamicObject(detailEntryType);
            // The line total is price times quantity, rounded half-up to the currency precision.
            // For example, price 10.005 and quantity 3 give 30.015, stored as 30.02 at precision
            // 2. The local amount is that rounded total times the header rate, rounded again, so
            // 30.02 at rate 1 stays 30.02.
            BigDecimal pricetaxTotal = entryInfo.getPrice().multiply(entryInfo.getQuantity()).setScale(precision, RoundingMode.HALF_UP);
            BigDecimal localAmount = pricetaxTotal.multiply(billInfo.getExchangerate()).setScale(precision, RoundingMode.HALF_UP);
            detailEntry.set("seq", entryInfo.getSeq());
            // Every line uses the same test material, and both unit fields take its base unit;
            // this is why the unit coefficient is fixed at 1 and the base quantity equals the
            // quantity.
            detailEntry.set("e_material", BaseDataTestProvider.getMaterial());
            detailEntry.set("e_measureunit", BaseDataTestProvider.getMaterial().getDynamicObject("baseunit"));
            detailEntry.set("e_baseunitid", BaseDataTestProvider.getMaterial().getDynamicObject("baseunit"));
            detailEntry.set("e_quantity", entryInfo.getQuantity());
            detailEntry.set("e_baseunitqty", entryInfo.getQuantity());
            detailEntry.set("e_unitprice", entryInfo.getPrice());
            detailEntry.set("e_actunitprice", entryInfo.getPrice());
            detailEntry.set("e_unitcoefficient", BigDecimal.valueOf(1));
            detailEntry.set("e_ispresent", entryInfo.isPresent());
            detailEntry.set("e_amount", pricetaxTotal);

            // The entry local amount takes the rate-applied localAmount, matching the header local
            // totals.
            detailEntry.set("e_localamt", localAmount);

            // The unverified, confirmed and unreceived fields are all filled with the full line
            // quantity and total rather than zero.
            detailEntry.set("e_unverifyqty", entryInfo.getQuantity());
            detailEntry.set("e_unverifybaseqty", entryInfo.getQuantity());
            detailEntry.set("e_unverifyamt", pricetaxTotal);
            detailEntry.set("e_confirmqty", entryInfo.getQuantity());
            detailEntry.set("e_confirmbaseqty", entryInfo.getQuantity());
            detailEntry.set("e_confirmamt", pricetaxTotal);
            detailEntry.set("e_unrecamt", pricetaxTotal);
            detailEntry.set("e_unrecqty", entryInfo.getQuantity());
            detailEntry.set("e_unrecbaseqty", entryInfo.getQuantity());
            detailEntry.set("e_discountmode", "NULL");
            detailEntry.set("e_corebilltype", entryInfo.getCorebilltype());
            detailEntry.set("e_corebillno", entryInfo.getCorebillno());
            detailEntry.set("e_corebillentryseq", entryInfo.getCorebillentryseq());
            detailEntry.set("groupnumber", entryInfo.getGroupnumber());
            detailEntry.set("groupseq", entryInfo.getGroupseq());
            detailEntry.set("e_isallverify", entryInfo.getIsallverify());

            detailEntries.add(detailEntry);

            // Header totals are sums of the already rounded line values, so they equal the sum of
            // the entries exactly and are not rounded again.
            pricetaxTotalHeader = pricetaxTotalHeader.add(pricetaxTotal);
            localAmtHeader = localAmtHeader.add(localAmount);
        }

        // Totals in the transaction currency go to amount, confirmamt and unverifyamt; the local
        // totals go to localamt and confirmlocamt.
        finBill.set("amount", pricetaxTotalHeader);

        finBill.set("localamt", localAmtHeader);
        finBill.set("confirmamt", pricetaxTotalHeader);

        finBill.set("confirmlocamt", localAmtHeader);
        finBill.set("unverifyamt", pricetaxTotalHeader);

        // The bill is saved once, after all entries and totals are set, and the object passed to
        // save is the one returned.
        SaveServiceHelper.save(new DynamicObject[]{finBill});

        return finBill;
    }

    /**
     * Fills header defaults. The org falls back to the detail init test org and fills both org and
     * recorg. A missing bill number becomes RECFM- plus a global long id, and the business, book
     * and rate dates are all the current time. quotation is set only when the entity metadata has
     * that field, so the builder works whether or not the field exists.
     */
    private static DynamicObject buildHeader(RecCfmBillDataVO billInfo) {
        DynamicObject finBill = BusinessDataServiceHelper.newDynamicObject("ar_revcfmbill");

        DynamicObject org = billInfo.getOrg() == null ? BaseDataTestProvider.getDetailInitOrg() : billInfo.getOrg();

        finBill.set("org", org);
        finBill.set("recorg", org);

        String billNo = StringUtils.isEmpty(billInfo.getBillNo()) ? "RECFM-" + DBServiceHelper.genGlobalLongId() : billInfo.getBillNo();
        finBill.set("billno", billNo);
        finBill.set("bizdate", new Date());
        finBill.set("bookdate", new Date());
        finBill.set("asstacttype", "bd_customer");
        finBill.set("asstact", BaseDataTestProvider.getCustomer());
        finBill.set("payproperty", billInfo.getPayproperty() != null ? billInfo.getPayproperty() : BaseDataTestProvider.getRecProperty());
        finBill.set("currency", billInfo.getCurrency());
        finBill.set("basecurrency", BaseDataTestProvider.getCurrencyCNY());
        finBill.set("exratetable", BaseDataTestProvider.getExtrateTable());
        finBill.set("exchangerate", billInfo.getExchangerate());
        finBill.set("billstatus", billInfo.getBillStatus());
        finBill.set("verifystatus", "unverify");
        finBill.set("creator", 1L);
        finBill.set("billtype", 732351444413344768L);
        finBill.set("exratedate", new Date());
        if (EntityMetadataUtils.isExistProperty(finBill, "quotation")) {
            finBill.set("quotation", "0");
        }
        // The header records rate-based confirmation at 100, while the builder above writes the
        // full line totals into the confirmed amounts.
        finBill.set("confirmway", "RATE");
        finBill.set("confirmrate", BigDecimal.valueOf(100.0));


        return finBill;
    }


    /**
     * The entity type for the batch load is taken from a new, unsaved bill, so loaded objects
     * carry the full ar_revcfmbill type.
     */
    public static DynamicObject[] loadData(Long[] ids) {
        return BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject("ar_revcfmbill").getDynamicObjectType());
    }
    public static DynamicObject loadSingle(Long id) {
        return BusinessDataServiceHelper.loadSingle(id,"ar_revcfmbill");
    }
}
