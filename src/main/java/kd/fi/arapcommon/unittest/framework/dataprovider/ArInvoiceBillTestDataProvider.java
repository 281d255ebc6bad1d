/*
 * Builds and saves an ar_invoice in RMB for tests from detail objects that give price, quantity
 * and tax rate. buildByPriceAndQuantity deletes any saved invoice with the same number, takes a
 * header from buildHeader, works out each row's amounts, adds them into the header totals and
 * saves once at the end. Every row uses the same material from BaseDataTestProvider. Local amounts
 * equal the transaction amounts because the header fixes the exchange rate at 1 in CNY.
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
import kd.fi.arapcommon.unittest.framework.entity.ArInvoiceBillDataDetailVO;

/**
 * 开票单（应收发票）数据提供类【单据构建和保存】
 */
public class ArInvoiceBillTestDataProvider {

    private static final String ENTITY_NAME = "ar_invoice";

    /**
     * 按数量、单价、税率构建人民币开票单并保存（暂存状态）。
     * Each row: amount = price × quantity, tax = amount × tax rate, receivable = amount + tax,
     * all rounded half-up to 2 places; the header totals are the sums of the rows. A saved invoice
     * with the same number is deleted first.
     *
     * @param billNo 单据编号，为空则生成
     * @param org 开票组织，为空则取物料行结算组织
     * @param entryInfoList 分录信息
     * @return 保存后的开票单
     */
    public static DynamicObject buildByPriceAndQuantity(String billNo, DynamicObject org, List<ArInvoiceBillDataDetailVO> entryInfoList) {
        // Deletes only when a number is given; a generated number is new, so nothing can clash
        // with it.
        if (StringUtils.isNotEmpty(billNo)) {
            DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("billno", "=", billNo)});
        }
        DynamicObject invoice = buildHeader(billNo, org);

        DynamicObjectType entityType = invoice.getDataEntityType();
        // The row type comes from the entity metadata so that rows can be created detached and
        // added to the collection.
        DynamicObjectType entryType = ((EntryProp) entityType.getProperty("entry")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection entries = invoice.getDynamicObjectCollection("entry");
        // One material lookup is shared by all rows.
        DynamicObject material = BaseDataTestProvider.getMaterial();

        BigDecimal headAmount = BigDecimal.ZERO;
        BigDecimal headTax = BigDecimal.ZERO;
        BigDecimal headRecAmount = BigDecimal.ZERO;
        for (ArInvoiceBillDataDetailVO entryInfo : entryInfoList) {
            // A null tax rate counts as zero: the tax is 0, the receivable equals the amount and
            // the tax unit price equals the price.
            BigDecimal taxRate = entryInfo.getE_taxrate() == null ? BigDecimal.ZERO : entryInfo.getE_taxrate();
            // Example: price 12.345 × quantity 3 = 37.035, rounded to 37.04; at rate 0.13 the tax
            // is 4.8152, rounded to 4.82, and the receivable is 41.86. Price and quantity must be
            // non-null.
            BigDecimal amount = entryInfo.getPrice().multiply(entryInfo.getQuantity()).setScale(2, RoundingMode.HALF_UP);
            BigDecimal tax = amount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
            BigDecimal recAmount = amount.add(tax);
            // Not rounded: 12.345 × 1.13 gives 13.94985.
            BigDecimal taxUnitPrice = entryInfo.getPrice().multiply(BigDecimal.ONE.add(taxRate));

            DynamicObject row = new DynamicObject(entryType);
            // seq is taken as given and not renumbered, so duplicates or gaps in the input reach
            // the saved rows.
            row.set("seq", entryInfo.getSeq());
            row.set("e_material", material);
            // The measure unit and the base unit are both the material's base unit, which is why
            // the base quantity below equals the quantity.
            row.set("e_measureunit", material.getDynamicObject("baseunit"));
            row.set("e_baseunit", material.getDynamicObject("baseunit"));
            row.set("e_quantity", entryInfo.getQuantity());
            row.set("e_baseunitqty", entryInfo.getQuantity());
            row.set("e_unitprice", entryInfo.getPrice());
            row.set("e_actunitprice", entryInfo.getPrice());
            row.set("e_taxunitprice", taxUnitPrice);
            row.set("e_acttaxunitprice", taxUnitPrice);
            row.set("taxrateid", entryInfo.getTaxrateid());
            row.set("e_taxrate", taxRate);
            row.set("e_discountmode", "NULL");
            row.set("e_amount", amount);
            // The local amount equals the amount, matching the exchange rate of 1 set on the
            // header.
            row.set("e_localamt", amount);
            row.set("e_tax", tax);
            row.set("e_recamount", recAmount);
            row.set("e_reclocalamt", recAmount);
            // Nothing is reversed yet: the whole receivable amount can still be written off.
            row.set("e_unverifiedwriteoffamt", recAmount);
            row.set("e_unverifiedwriteoffqty", entryInfo.getQuantity());
            entries.add(row);

            // The header totals are sums of already rounded row values, so they equal the row sums
            // exactly with no further rounding.
            headAmount = headAmount.add(amount);
            headTax = headTax.add(tax);
            headRecAmount = headRecAmount.add(recAmount);
        }
        invoice.set("amount", headAmount);
        invoice.set("localamt", headAmount);
        invoice.set("tax", headTax);
        invoice.set("recamount", headRecAmount);
        invoice.set("reclocalamt", headRecAmount);

        // A single save covers the header and all rows; the returned object is the one passed to
        // save.
        SaveServiceHelper.save(new DynamicObject[]{invoice});
        return invoice;
    }

    private static DynamicObject buildHeader(String billNo, DynamicObject org) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        // A null org falls back to the default detail org from BaseDataTestProvider.
        DynamicObject invoiceOrg = org == null ? BaseDataTestProvider.getDetailInitOrg() : org;
        invoice.set("org", invoiceOrg);
        // Without a number, "KP-" plus a global long id gives a unique bill number.
        invoice.set("billno", StringUtils.isEmpty(billNo) ? "KP-" + DBServiceHelper.genGlobalLongId() : billNo);
        invoice.set("billstatus", "A");
        invoice.set("bizdate", new Date());
        invoice.set("asstacttype", "bd_customer");
        invoice.set("asstact", BaseDataTestProvider.getCustomer());
        invoice.set("currency", BaseDataTestProvider.getCurrencyCNY());
        invoice.set("basecurrency", BaseDataTestProvider.getCurrencyCNY());
        invoice.set("exratetable", BaseDataTestProvider.getExtrateTable());
        invoice.set("exratedate", new Date());
        invoice.set("exchangerate", BigDecimal.ONE);
        // Not tax-inclusive: the row amounts start from the tax-excluded price and the tax is
        // added on top.
        invoice.set("isincludetax", Boolean.FALSE);
        invoice.set("creator", 1L);
        return invoice;
    }
}
