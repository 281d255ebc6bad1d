package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.arapcommon.unittest.framework.entity.OmInBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.OmInBillDataVO;
import kd.fi.arapcommon.util.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 根据明细的数量、单价构建委外入库单（委外完工入库单或委外入库单）数据
 *
 */
public class OmInBillDataTestDataProvider {

    /**
     * Builds an outsourcing inbound bill of the entity the header names (im_mdc_omcmplinbill or
     * im_mdc_ominbill) with one row per detail VO and returns it unsaved: the caller saves it. A
     * saved bill of that entity with the same number is deleted first.
     */
    public static DynamicObject buildByEntryPriceAndQty(OmInBillDataVO billInfo, List<OmInBillDataDetailVO> entryInfoList) {

        String entityName = billInfo.getBillEntity();
        if (StringUtils.isNotEmpty(billInfo.getBillNo())) {
            // The delete targets only the entity the VO names, so a bill with the same number in
            // the other entity is kept.
            DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter("billno", "=", billInfo.getBillNo())});
        }

        // The supplier is fetched once here for the rows and again in buildHead for the header.
        DynamicObject supplier = BaseDataTestProvider.getSupplier();
        // The default org settles, owns and keeps every row, as on the header.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        DynamicObject omInBill = buildHead(billInfo);

        DynamicObjectType dataEntityType = omInBill.getDataEntityType();
        DynamicObjectType entryType = ((EntryProp) dataEntityType.getProperty("billentry")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection entry = omInBill.getDynamicObjectCollection("billentry");

        // The line type, warehouse, material, inventory type and status are looked up once and
        // shared by all rows, with the same rules as the sales outbound provider.
        DynamicObject lineType = QueryServiceHelper.queryOne("bd_linetype", "id", new QFilter[]{new QFilter("number", "=", "010")});
        DynamicObject warehouse = QueryServiceHelper.queryOne("bd_warehouse", "id", new QFilter[]{new QFilter("isopenlocation", "=", Boolean.FALSE)});
        QFilter materialFilter = new QFilter("masterid.configproperties", "!=", "2");
        materialFilter.and(new QFilter("masterid.ctrlstrategy", "=", "5"));
        materialFilter.and(new QFilter("ctrlstrategy", "=", "5"));
        materialFilter.and(new QFilter("enablelot", "=", Boolean.FALSE));
        // One cached inventory info record serves every row, and its inventory unit is used as
        // both unit and base unit. If no record matches, getLong below throws.
        DynamicObject materialInv = BusinessDataServiceHelper.loadSingleFromCache("bd_materialinventoryinfo", new QFilter[]{materialFilter});
        // These lookups, like those above, are used without a null check, so a missing line type,
        // warehouse, inventory type or status makes getLong throw.
        DynamicObject invType = QueryServiceHelper.queryOne("bd_invtype", "id", new QFilter[]{new QFilter("number", "=", "110")});
        DynamicObject invStatus = QueryServiceHelper.queryOne("bd_invstatus", "id", new QFilter[]{new QFilter("number", "=", "110")});

        // This is the same default as the header, so rows and header use one rate. A null or empty
        // rate means 1.
        BigDecimal exchangeRate = ObjectUtils.isEmpty(billInfo.getExchangeRate()) ? BigDecimal.ONE : billInfo.getExchangeRate();
        int rowIndex = 0;
        for (OmInBillDataDetailVO entryInfo : entryInfoList) {
            DynamicObject row = new DynamicObject(entryType);

            // Price and quantity must both be set, because a null either throws at the multiply.
            BigDecimal price = entryInfo.getPrice();
            BigDecimal quantity = entryInfo.getQuantity();
            // A return bill carries negative quantities, so its amounts come out negative too.
            BigDecimal amount = price.multiply(quantity);
            // No rounding: price 2.5, quantity -4 and rate 7 give amount -10.0 and curamount
            // -70.0.
            BigDecimal curAmount = amount.multiply(exchangeRate);

            // A seq of 0 means unset and falls back to the row position, starting at 1.
            rowIndex++;
            row.set("seq", entryInfo.getSeq() == 0 ? rowIndex : entryInfo.getSeq());
            row.set("linetype", lineType.getLong("id"));
            row.set("material", materialInv);
            row.set("unit", materialInv.getLong("inventoryunit.id"));
            row.set("baseunit", materialInv.getLong("inventoryunit.id"));
            row.set("qty", quantity);
            // Quantity doubles as base quantity because unit and base unit are the same.
            row.set("baseqty", quantity);
            row.set("warehouse", warehouse.getLong("id"));
            row.set("entrysettleorg", org);
            row.set("price", price);
            // The bill is built tax-free (istax false), so tax-inclusive prices and amounts equal
            // the plain ones.
            row.set("priceandtax", price);
            row.set("actualprice", price);
            row.set("actualtaxprice", price);
            row.set("amount", amount);
            row.set("curamount", curAmount);
            row.set("amountandtax", amount);
            row.set("curamountandtax", curAmount);
            row.set("discounttype", "NULL");
            // Remaining return, join-price and unverified quantities start at the full quantity,
            // so nothing is consumed yet.
            row.set("remainreturnqty", quantity);
            row.set("remainreturnbaseqty", quantity);
            row.set("remainjoinpriceqty", quantity);
            row.set("remainjoinpricebaseqty", quantity);
            row.set("unverifyqty", quantity);
            row.set("unverifybaseqty", quantity);
            row.set("invtype", invType.getLong("id"));
            row.set("invstatus", invStatus.getLong("id"));
            row.set("ownertype", "bos_org");
            // Owner and keeper are organisations, matching ownertype and keepertype "bos_org".
            row.set("owner", org);
            row.set("keepertype", "bos_org");
            row.set("keeper", org);
            row.set("providersupplier", supplier);
            row.set("invoicesupplier", supplier);

            entry.add(row);
        }
        // Returned unsaved, with one row per VO. An empty list gives a bill with no rows.
        return omInBill;
    }

    private static DynamicObject buildHead(OmInBillDataVO billInfo) {
        DynamicObject omInBill = BusinessDataServiceHelper.newDynamicObject(billInfo.getBillEntity());

        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        omInBill.set("org", org);

        // Without a bill number a unique "WWRK-" number is generated from a global id.
        String billNo = StringUtils.isEmpty(billInfo.getBillNo()) ? "WWRK-" + DBServiceHelper.genGlobalLongId() : billInfo.getBillNo();
        omInBill.set("billno", billNo);
        // The default bill type of the entity, when one is registered.
        DynamicObject billType = QueryServiceHelper.queryOne("bos_billtype", "id",
                new QFilter[]{new QFilter("billformid", "=", billInfo.getBillEntity()), new QFilter("isdefault", "=", "1")});
        // Without a default bill type the field stays unset rather than failing.
        if (billType != null) {
            omInBill.set("billtype", billType.getLong("id"));
        }

        // Business type and inventory scheme default to "WX110" and "601" (outsourcing inbound); a
        // return uses "WX1101" and "601-1". The matching record must exist or getLong fails.
        String bizTypeNumber = ObjectUtils.isEmpty(billInfo.getBizTypeNumber()) ? "WX110" : billInfo.getBizTypeNumber();
        DynamicObject bizType = QueryServiceHelper.queryOne("bd_biztype", "id",
                new QFilter[]{new QFilter("number", "=", bizTypeNumber)});
        omInBill.set("biztype", bizType.getLong("id"));

        String invSchemeNumber = ObjectUtils.isEmpty(billInfo.getInvSchemeNumber()) ? "601" : billInfo.getInvSchemeNumber();
        DynamicObject invscheme = QueryServiceHelper.queryOne("im_invscheme", "id",
                new QFilter[]{new QFilter("number", "=", invSchemeNumber)});
        omInBill.set("invscheme", invscheme.getLong("id"));

        // Business time, book date and rate date share one formatted date.
        Date createDate = DateUtils.getDataFormat(new Date(), true);
        omInBill.set("biztime", createDate);
        omInBill.set("bookdate", createDate);

        // The bill status defaults to "A" unless one is supplied.
        String billstatus = ObjectUtils.isEmpty(billInfo.getBillStatus()) ? "A" : billInfo.getBillStatus();
        omInBill.set("billstatus", billstatus);

        omInBill.set("bizorg", org);
        omInBill.set("supplier", BaseDataTestProvider.getSupplier());

        // Currency is always CNY. Only the settlement currency and the rate follow the VO.
        DynamicObject currencyCNY = BaseDataTestProvider.getCurrencyCNY();
        omInBill.set("currency", currencyCNY);
        DynamicObject settleCurrency = ObjectUtils.isEmpty(billInfo.getSettleCurrency()) ? currencyCNY : billInfo.getSettleCurrency();
        omInBill.set("settlecurrency", settleCurrency);
        omInBill.set("exratetable", BaseDataTestProvider.getExtrateTable());
        omInBill.set("exratedate", createDate);
        BigDecimal exchangeRate = ObjectUtils.isEmpty(billInfo.getExchangeRate()) ? BigDecimal.ONE : billInfo.getExchangeRate();
        omInBill.set("exchangerate", exchangeRate);

        omInBill.set("paymode", "CREDIT");
        omInBill.set("isvirtualbill", Boolean.FALSE);
        omInBill.set("istax", Boolean.FALSE);
        return omInBill;
    }
}
