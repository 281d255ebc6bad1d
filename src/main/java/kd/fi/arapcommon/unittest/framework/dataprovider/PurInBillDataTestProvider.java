/*
 * Builds purchase inbound bills ("im_purinbill") for tests from per-row price and quantity.
 * buildByEntryPriceAndQty calls buildHead for the header, looks up shared base data once, and adds
 * one row per value object. Each row's amount is price times quantity, and its local amount is
 * that times the exchange rate, without rounding. The header and the rows each default the rate to
 * 1 in the same way. createPurInBill supplies two fixed rows, saves the result with status "C" and
 * returns it.
 */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;
import java.util.Arrays;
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.unittest.framework.entity.PurInBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.PurInBillDataVO;
import kd.fi.arapcommon.util.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 根据明细的数量、单价构建采购入库单数据
 *
 */
public class PurInBillDataTestProvider {

    /**
     * Entity key used to create the bill, delete old bills by number, and look up the default bill
     * type.
     */
    private static final String ENTITY_NAME = "im_purinbill";

    /**
     * Builds a purchase inbound bill ("im_purinbill") with one row per detail VO and returns it
     * unsaved: the caller saves it (and runs its operations). A saved bill with the same number is
     * deleted first.
     */
    public static DynamicObject buildByEntryPriceAndQty(PurInBillDataVO billInfo, List<PurInBillDataDetailVO> entryInfoList) {

        if (StringUtils.isNotEmpty(billInfo.getBillNo())) {
            DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("billno", "=", billInfo.getBillNo())});
        }

        // The same supplier is set as provider and invoice supplier on every row. buildHead
        // fetches it again for the header.
        DynamicObject supplier = BaseDataTestProvider.getSupplier();
        // The default org settles, owns and keeps every row, as on the header.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        // The header is built only after the delete, so a supplied number cannot match a stale
        // saved bill.
        DynamicObject purInBill = buildHead(billInfo);

        DynamicObjectType dataEntityType = purInBill.getDataEntityType();
        // Rows are created from the item type of the "billentry" collection, so they fit the
        // bill's metadata.
        DynamicObjectType entryType = ((EntryProp) dataEntityType.getProperty("billentry")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection entry = purInBill.getDynamicObjectCollection("billentry");

        // The line type, warehouse, material, inventory type and status are looked up once and
        // shared by all rows, with the same rules as the sales outbound provider.
        DynamicObject lineType = QueryServiceHelper.queryOne("bd_linetype", "id", new QFilter[]{new QFilter("number", "=", "010")});
        // If any of these lookups finds nothing, the first row fails when it reads an id from the
        // null result.
        DynamicObject warehouse = QueryServiceHelper.queryOne("bd_warehouse", "id", new QFilter[]{new QFilter("isopenlocation", "=", Boolean.FALSE)});
        QFilter materialFilter = new QFilter("masterid.configproperties", "!=", "2");
        materialFilter.and(new QFilter("masterid.ctrlstrategy", "=", "5"));
        materialFilter.and(new QFilter("ctrlstrategy", "=", "5"));
        materialFilter.and(new QFilter("enablelot", "=", Boolean.FALSE));
        DynamicObject materialInv = BusinessDataServiceHelper.loadSingleFromCache("bd_materialinventoryinfo", new QFilter[]{materialFilter});
        DynamicObject invType = QueryServiceHelper.queryOne("bd_invtype", "id", new QFilter[]{new QFilter("number", "=", "110")});
        DynamicObject invStatus = QueryServiceHelper.queryOne("bd_invstatus", "id", new QFilter[]{new QFilter("number", "=", "110")});

        // ObjectUtils.isEmpty treats null as empty, so a missing rate becomes 1, matching the
        // header.
        BigDecimal exchangeRate = ObjectUtils.isEmpty(billInfo.getExchangeRate()) ? BigDecimal.ONE : billInfo.getExchangeRate();
        int rowIndex = 0;
        for (PurInBillDataDetailVO entryInfo : entryInfoList) {
            DynamicObject row = new DynamicObject(entryType);

            BigDecimal price = entryInfo.getPrice();
            BigDecimal quantity = entryInfo.getQuantity();
            // A return bill carries negative quantities, so its amounts come out negative too.
            BigDecimal amount = price.multiply(quantity);
            // For example, price 60 and quantity 1 at rate 6.045 gives amount 60 and local amount
            // 362.700. The scale comes from the multiply because nothing rounds it.
            BigDecimal curAmount = amount.multiply(exchangeRate);

            // A seq of 0 means unset and falls back to the row position, starting at 1.
            rowIndex++;
            row.set("seq", entryInfo.getSeq() == 0 ? rowIndex : entryInfo.getSeq());
            row.set("linetype", lineType.getLong("id"));
            row.set("material", materialInv);
            // Unit and base unit are both the inventory unit, and qty equals baseqty, so no unit
            // conversion is involved.
            row.set("unit", materialInv.getLong("inventoryunit.id"));
            row.set("baseunit", materialInv.getLong("inventoryunit.id"));
            row.set("qty", quantity);
            row.set("baseqty", quantity);
            row.set("warehouse", warehouse.getLong("id"));
            row.set("entrysettleorg", org);
            // All four prices are the same value, and amount equals amount with tax. This matches
            // the header's istax of false.
            row.set("price", price);
            row.set("priceandtax", price);
            row.set("actualprice", price);
            row.set("actualtaxprice", price);
            row.set("amount", amount);
            row.set("curamount", curAmount);
            row.set("amountandtax", amount);
            row.set("curamountandtax", curAmount);
            // The discount type is the literal string "NULL", not a Java null.
            row.set("discounttype", "NULL");
            // Remaining-return, remaining-join-price and unverified quantities all start at the
            // full row quantity.
            row.set("remainreturnqty", quantity);
            row.set("remainreturnbaseqty", quantity);
            row.set("remainjoinpriceqty", quantity);
            row.set("remainjoinpricebaseqty", quantity);
            row.set("unverifyqty", quantity);
            row.set("unverifybaseqty", quantity);
            row.set("invtype", invType.getLong("id"));
            row.set("invstatus", invStatus.getLong("id"));
            // Owner and keeper are both the default org, typed as "bos_org".
            row.set("ownertype", "bos_org");
            row.set("owner", org);
            row.set("keepertype", "bos_org");
            row.set("keeper", org);
            row.set("providersupplier", supplier);
            row.set("invoicesupplier", supplier);

            entry.add(row);
        }
        // Returned without saving. Duplicate row seqs are not checked.
        return purInBill;
    }

    /**
     * Fills header fields only. Rows are added by buildByEntryPriceAndQty.
     */
    private static DynamicObject buildHead(PurInBillDataVO billInfo) {
        DynamicObject purInBill = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);

        // The same org is set as both "org" and "bizorg".
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        purInBill.set("org", org);

        // Without a bill number a unique "CGRK-" number is generated from a global id.
        String billNo = StringUtils.isEmpty(billInfo.getBillNo()) ? "CGRK-" + DBServiceHelper.genGlobalLongId() : billInfo.getBillNo();
        purInBill.set("billno", billNo);
        // The default bill type of the entity, when one is registered.
        DynamicObject billType = QueryServiceHelper.queryOne("bos_billtype", "id",
                new QFilter[]{new QFilter("billformid", "=", ENTITY_NAME), new QFilter("isdefault", "=", "1")});
        // When no default bill type is found, the field is simply left unset.
        if (billType != null) {
            purInBill.set("billtype", billType.getLong("id"));
        }

        // Business type and inventory scheme default to number "110" (standard purchase); a
        // return uses "1101". The matching record must exist or getLong fails.
        String bizTypeNumber = ObjectUtils.isEmpty(billInfo.getBizTypeNumber()) ? "110" : billInfo.getBizTypeNumber();
        DynamicObject bizType = QueryServiceHelper.queryOne("bd_biztype", "id",
                new QFilter[]{new QFilter("number", "=", bizTypeNumber)});
        purInBill.set("biztype", bizType.getLong("id"));

        // A missing scheme number defaults to "110". The record with that number must exist, or
        // getLong fails on null.
        String invSchemeNumber = ObjectUtils.isEmpty(billInfo.getInvSchemeNumber()) ? "110" : billInfo.getInvSchemeNumber();
        DynamicObject invscheme = QueryServiceHelper.queryOne("im_invscheme", "id",
                new QFilter[]{new QFilter("number", "=", invSchemeNumber)});
        purInBill.set("invscheme", invscheme.getLong("id"));

        // Business time, book date and rate date share one formatted date.
        Date createDate = DateUtils.getDataFormat(new Date(), true);
        purInBill.set("biztime", createDate);
        purInBill.set("bookdate", createDate);

        // An empty status defaults to "A". createPurInBill overwrites it with "C" before saving.
        String billstatus = ObjectUtils.isEmpty(billInfo.getBillStatus()) ? "A" : billInfo.getBillStatus();
        purInBill.set("billstatus", billstatus);

        purInBill.set("bizorg", org);
        purInBill.set("supplier", BaseDataTestProvider.getSupplier());

        // The bill currency is always CNY. Only the settlement currency can be changed through the
        // value object.
        DynamicObject currencyCNY = BaseDataTestProvider.getCurrencyCNY();
        purInBill.set("currency", currencyCNY);
        DynamicObject settleCurrency = ObjectUtils.isEmpty(billInfo.getSettleCurrency()) ? currencyCNY : billInfo.getSettleCurrency();
        purInBill.set("settlecurrency", settleCurrency);
        purInBill.set("exratetable", BaseDataTestProvider.getExtrateTable());
        purInBill.set("exratedate", createDate);
        // This default must stay the same as the one in buildByEntryPriceAndQty, or header and row
        // local amounts would disagree.
        BigDecimal exchangeRate = ObjectUtils.isEmpty(billInfo.getExchangeRate()) ? BigDecimal.ONE : billInfo.getExchangeRate();
        purInBill.set("exchangerate", exchangeRate);

        // Fixed header flags: credit payment mode, not a virtual bill, and not tax-inclusive.
        purInBill.set("paymode", "CREDIT");
        purInBill.set("isvirtualbill", Boolean.FALSE);
        purInBill.set("istax", Boolean.FALSE);
        return purInBill;
    }

    /**
     * 创建采购入库单（两行，数量各为 1）
     *
     * @param isFirstCreate 是否首次创建：是则单价为 60、40，否则为 70、30
     * @param isDiffCurrency 是否币种不同：是则结算币为美元，汇率 6.045
     * @param billNo 单据编号
     * @return 已保存、状态为已审核的采购入库单
     */
    public static DynamicObject createPurInBill(boolean isFirstCreate, boolean isDiffCurrency, String billNo) {
        // Without isDiffCurrency, the rate stays null, and both the header and the rows fall back
        // to 1 with CNY settlement.
        PurInBillDataVO purInBillDataVO = new PurInBillDataVO();
        purInBillDataVO.setBillNo(billNo);
        if (isDiffCurrency) {
            purInBillDataVO.setSettleCurrency(BaseDataTestProvider.getCurrencyUSD());
            // With rows of 60 and 40, this rate gives local amounts of 362.700 and 241.800.
            purInBillDataVO.setExchangeRate(BigDecimal.valueOf(6.045));
        }

        PurInBillDataDetailVO dataDetailVO1 = new PurInBillDataDetailVO();
        dataDetailVO1.setSeq(1);
        dataDetailVO1.setQuantity(BigDecimal.ONE);
        dataDetailVO1.setPrice(isFirstCreate ? BigDecimal.valueOf(60) : BigDecimal.valueOf(70));

        PurInBillDataDetailVO dataDetailVO2 = new PurInBillDataDetailVO();
        dataDetailVO2.setSeq(2);
        dataDetailVO2.setQuantity(BigDecimal.ONE);
        dataDetailVO2.setPrice(isFirstCreate ? BigDecimal.valueOf(40) : BigDecimal.valueOf(30));

        DynamicObject purInBill = buildByEntryPriceAndQty(purInBillDataVO, Arrays.asList(dataDetailVO1, dataDetailVO2));
        // Saved directly in the audited state, as the sales outbound provider does.
        purInBill.set("billstatus", "C");
        // No submit or audit operation runs, and the built object itself is returned rather than a
        // reloaded copy.
        SaveServiceHelper.save(new DynamicObject[]{purInBill});
        return purInBill;
    }
}
