/*
 * Builds and saves sales outbound test bills of entity im_saloutbill and loads them back by id.
 * buildHead fills the header defaults from a SalOutBillDataVO. buildByEntryPriceAndQty deletes any
 * bill with the same number, adds one billentry row per line VO using reference records looked up
 * once, and saves. createSalOutBill calls that builder with two fixed lines, optionally in a
 * second settlement currency, then changes the status and saves again. The line type, warehouse,
 * material, inventory type and status, business type and inventory scheme are all read from
 * existing base data, so they must already exist.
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
import kd.fi.arapcommon.unittest.framework.entity.SalOutBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.SalOutBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.SalOutBillTestHelper;
import kd.fi.arapcommon.util.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 根据明细的价税合计构建销售出库单数据
 *
 */
public class SalOutBillDataTestProvider {

    /**
     * No header totals are written here and no amount is rounded; each row stores price times
     * quantity as computed.
     */
    public static DynamicObject buildByEntryPriceAndQty(SalOutBillDataVO billInfo, List<SalOutBillDataDetailVO> entryInfoList) {

        if (StringUtils.isNotEmpty(billInfo.getBillNo())) {
            DeleteServiceHelper.delete("im_saloutbill", new QFilter[]{new QFilter("billno", "=", billInfo.getBillNo())});
        }

        // Rows use this customer for paying, receiving and settlement, while the header customer
        // comes from SalOutBillTestHelper.getCustomer.
        DynamicObject customer = BaseDataTestProvider.getCustomer();

        // Uses the same org fallback as buildHead, repeated here so rows can use the org as
        // settlement org, owner and keeper.
        DynamicObject org = billInfo.getOrg() == null ? BaseDataTestProvider.getDetailInitOrg() : billInfo.getOrg();
        DynamicObject salOutBill = SalOutBillDataTestProvider.buildHead(billInfo);

        DynamicObjectType dataEntityType = salOutBill.getDataEntityType();
        DynamicObjectType entryType = ((EntryProp) dataEntityType.getProperty("billentry")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection entry = salOutBill.getDynamicObjectCollection("billentry");

        // Reference records are fetched once, before the loop, and shared by every row. queryOne
        // returns null when nothing matches, and the getLong calls in the loop would then throw a
        // NullPointerException, so these records must exist.
        DynamicObject lineType = QueryServiceHelper.queryOne("bd_linetype", "id", new QFilter[]{new QFilter("number", "=", "010")});
        DynamicObject warehouse = QueryServiceHelper.queryOne("bd_warehouse", "id", new QFilter[]{new QFilter("isopenlocation", "=", Boolean.FALSE)});
        // The material is the first cached inventory info whose masterid.configproperties is not
        // 2, whose masterid.ctrlstrategy and ctrlstrategy both equal 5 and whose enablelot is
        // false; every row uses it.
        QFilter materialFilter = new QFilter("masterid.configproperties", "!=", "2");
        materialFilter.and(new QFilter("masterid.ctrlstrategy", "=", "5"));
        materialFilter.and(new QFilter("ctrlstrategy", "=", "5"));
        materialFilter.and(new QFilter("enablelot", "=", Boolean.FALSE));
        DynamicObject materialInv = BusinessDataServiceHelper.loadSingleFromCache("bd_materialinventoryinfo", new QFilter[]{materialFilter});
        DynamicObject invType = QueryServiceHelper.queryOne("bd_invtype", "id", new QFilter[]{new QFilter("number", "=", "110")});
        DynamicObject invStatus = QueryServiceHelper.queryOne("bd_invstatus", "id", new QFilter[]{new QFilter("number", "=", "110")});

        int rowIndex = 0;
        for (SalOutBillDataDetailVO entryInfo : entryInfoList) {
            DynamicObject row = new DynamicObject(entryType);

            // Price and quantity must be non-null. amount is price times quantity, and curAmount
            // is that times the header rate, which defaults to 1 when the VO has none. For
            // example, price 70, quantity 1 and rate 6.045 give amount 70 and curAmount 423.150,
            // with the scale taken from the operands.
            BigDecimal price = entryInfo.getPrice();
            BigDecimal quantity = entryInfo.getQuantity();
            BigDecimal amount = price.multiply(quantity);
            BigDecimal exchangeRate = ObjectUtils.isEmpty(billInfo.getExchangeRate()) ? BigDecimal.ONE : billInfo.getExchangeRate();
            BigDecimal curAmount = price.multiply(quantity).multiply(exchangeRate);

            // Row seq comes from this counter, which starts at 0, not from the line VO's seq.
            row.set("seq", rowIndex);
            rowIndex++;
            row.set("linetype", lineType.getLong("id"));
            row.set("material", materialInv);
            row.set("ispresent", entryInfo.isPresent());
            // Unit and base unit are both the material's inventory unit, so qty and baseqty are
            // equal.
            row.set("unit", materialInv.getLong("inventoryunit.id"));
            row.set("baseunit", materialInv.getLong("inventoryunit.id"));
            row.set("qty", quantity);
            row.set("baseqty", quantity);
            row.set("warehouse", warehouse.getLong("id"));
            row.set("entrysettleorg", org);
            row.set("price", price);
            // The tax-inclusive price and amount fields get the same values as the plain ones, so
            // the two sets never differ.
            row.set("priceandtax", price);
            row.set("actualprice", price);
            row.set("actualtaxprice", price);
            row.set("amount", amount);
            row.set("curamount", curAmount);
            row.set("amountandtax", amount);
            row.set("curamountandtax", curAmount);
            row.set("payingcustomer", customer);
            row.set("reccustomer", customer);
            row.set("discounttype", "NULL");
            // The remaining-return, remaining-price-join and unverified quantities all start at
            // the full row quantity.
            row.set("remainreturnqty", quantity);
            row.set("remainreturnbaseqty", quantity);
            row.set("remainjoinpriceqty", quantity);
            row.set("remainjoinpricebaseqty", quantity);
            row.set("unverifyqty", quantity);
            row.set("unverifybaseqty", quantity);
            row.set("invtype", invType.getLong("id"));
            row.set("invstatus", invStatus.getLong("id"));
            row.set("ownertype", "bos_org");
            row.set("owner", org);
            row.set("keepertype", "bos_org");
            row.set("keeper", org);
            row.set("settlecustomer", customer);
            // The core-bill link fields are copied unchanged from the line VO; this builder
            // neither checks nor resolves them.
            row.set("mainbillentity", entryInfo.getCorebilltype());
            row.set("mainbillnumber", entryInfo.getCorebillno());
            row.set("mainbillid", entryInfo.getCorebillid());
            row.set("mainbillentryseq", entryInfo.getCorebillentryseq());
            row.set("mainbillentryid", entryInfo.getCorebillentryid());
            row.set("groupnumber", entryInfo.getGroupnumber());
            row.set("groupseq", entryInfo.getGroupseq());

            entry.add(row);

        }

        // The bill is saved once with whatever status buildHead set; a caller that needs another
        // status changes it and saves again, as createSalOutBill does.
        SaveServiceHelper.save(new DynamicObject[]{salOutBill});
        return salOutBill;
    }

    /**
     * Fills header defaults. The org falls back to the detail init org and also fills bizorg, and
     * a missing number becomes XSCK- plus a global long id. Business type and inventory scheme are
     * looked up by number, each defaulting to 210, and must exist or getLong throws. Status
     * defaults to A.
     */
    private static DynamicObject buildHead(SalOutBillDataVO billInfo) {
        DynamicObject salOutBill = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");

        DynamicObject org = billInfo.getOrg() == null ? BaseDataTestProvider.getDetailInitOrg() : billInfo.getOrg();

        salOutBill.set("org", org);

        String billNo = StringUtils.isEmpty(billInfo.getBillNo()) ? "XSCK-" + DBServiceHelper.genGlobalLongId() : billInfo.getBillNo();
        salOutBill.set("billno", billNo);
        salOutBill.set("billtype", 452682831861140480L);


        String bizTypeNumber = ObjectUtils.isEmpty(billInfo.getBizTypeNumber()) ? "210" : billInfo.getBizTypeNumber();
        DynamicObject bizType = QueryServiceHelper.queryOne("bd_biztype", "id"
                , new QFilter[]{new QFilter("number","=",bizTypeNumber)});
        salOutBill.set("biztype", bizType.getLong("id"));


        String invSchemeNumber = ObjectUtils.isEmpty(billInfo.getInvSchemeNumber()) ? "210" : billInfo.getInvSchemeNumber();
        DynamicObject invscheme = QueryServiceHelper.queryOne("im_invscheme", "id"
                , new QFilter[]{new QFilter("number","=",invSchemeNumber)});
        salOutBill.set("invscheme",  invscheme.getLong("id"));

        // One computed date feeds biztime, bookdate and exratedate so that they agree.
        Date createDate = DateUtils.getDataFormat(new Date(), true);

        salOutBill.set("biztime", createDate);
        salOutBill.set("bookdate", createDate);

        String billstatus = ObjectUtils.isEmpty(billInfo.getBillStatus()) ? "A" : billInfo.getBillStatus();
        salOutBill.set("billstatus", billstatus);

        salOutBill.set("bizorg", org);

        DynamicObject customer = SalOutBillTestHelper.getCustomer();
        salOutBill.set("customer", customer);



        // The bill currency is always CNY; only the settlement currency and the rate come from the
        // VO.
        DynamicObject currencyCNY = BaseDataTestProvider.getCurrencyCNY();
        salOutBill.set("currency",currencyCNY);

        DynamicObject settleCurrency = ObjectUtils.isEmpty(billInfo.getSettleCurrency()) ? currencyCNY : billInfo.getSettleCurrency();
        salOutBill.set("settlecurrency", settleCurrency);

        DynamicObject extrateTable = BaseDataTestProvider.getExtrateTable();
        salOutBill.set("exratetable", extrateTable);

        salOutBill.set("exratedate", createDate);
        // This rate of 1 is overwritten below by the VO rate, which itself defaults to 1, so the
        // stored value is the VO rate whenever one is set.
        salOutBill.set("exchangerate", BigDecimal.ONE);

        salOutBill.set("paymode", "CREDIT");



        salOutBill.set("isvirtualbill", Boolean.FALSE);
        salOutBill.set("istax",Boolean.FALSE);

        BigDecimal exchangeRate = ObjectUtils.isEmpty(billInfo.getExchangeRate()) ? BigDecimal.ONE : billInfo.getExchangeRate();
        salOutBill.set("exchangerate",exchangeRate);

        return salOutBill;
    }


    /**
     * The entity type for the batch load is taken from a new, unsaved bill.
     */
    public static DynamicObject[] loadData(Long[] ids) {
        return BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject("im_saloutbill").getDynamicObjectType());
    }
    public static DynamicObject loadSingle(Long id) {
        return BusinessDataServiceHelper.loadSingle(id,"im_saloutbill");
    }

    /**
     * 创建产品销售出库单
     *
     * @param isFirstCreate 是否首次创建
     * @param isDiffCurrency    是否币种不同
     * @param billNo    单据编号
     * @return  产品销售出库单
     */
    public static DynamicObject createSalOutBill(boolean isFirstCreate, boolean isDiffCurrency,String billNo)
    {
        // Deleting by number here, and again inside the builder, leaves no earlier bill with this
        // number; an empty number skips the delete, and the builder generates a number instead.
        if (StringUtils.isNotEmpty(billNo)) {
            DeleteServiceHelper.delete("im_saloutbill", new QFilter[]{new QFilter("billno", "=", billNo)});
        }

        SalOutBillDataVO salOutBillDataVO = new SalOutBillDataVO();
        salOutBillDataVO.setBillNo(billNo);
        salOutBillDataVO.setOrg(BaseDataTestProvider.getDetailInitOrg());
        // With a different currency, the header currency stays CNY and the settlement currency
        // changes. Each row's curamount becomes price times quantity times 6.045, so the 70 line
        // gives 423.150.
        if (isDiffCurrency) {
            // 销售出库单设置为美金， 汇率为6.045
            salOutBillDataVO.setSettleCurrency(BaseDataTestProvider.getCurrencyUSD());
            salOutBillDataVO.setExchangeRate(BigDecimal.valueOf(6.045));
        }

        // 销售出库单明细1
        SalOutBillDataDetailVO dataDetailVO1 = new SalOutBillDataDetailVO();
        dataDetailVO1.setSeq(1);
        dataDetailVO1.setQuantity(BigDecimal.ONE);
        dataDetailVO1.setPrice(BigDecimal.valueOf(70));

        // 销售出库单明细2
        SalOutBillDataDetailVO dataDetailVO2 = new SalOutBillDataDetailVO();
        dataDetailVO2.setSeq(2);
        dataDetailVO2.setQuantity(BigDecimal.ONE);
        dataDetailVO2.setPrice(BigDecimal.valueOf(30));

        // Both variants total 100: 70 + 30 by default, and 60 + 40 when isFirstCreate is true.
        if (isFirstCreate) {
            dataDetailVO1.setPrice(BigDecimal.valueOf(60));

            dataDetailVO2.setPrice(BigDecimal.valueOf(40));

        }
        // The builder first saves the bill with the VO's empty status, which buildHead turns into
        // A. The status is then set to C and the same object is saved again, so the stored and
        // returned bill has status C.
        DynamicObject salOutBill = buildByEntryPriceAndQty(salOutBillDataVO, Arrays.asList(dataDetailVO1, dataDetailVO2));
        // 提交审核
        salOutBill.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{salOutBill});
        return salOutBill;
    }

}
