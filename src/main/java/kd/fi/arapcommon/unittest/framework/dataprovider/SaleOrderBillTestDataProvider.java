/*
 * Builds a sales order bill in memory from a head VO and a list of row VOs, computes its line and
 * total amounts, and saves it. buildByDetailEntry first deletes any stored bill with the requested
 * number, then calls buildHead, then buildDetailEntry, then saves once. buildDetailEntry reads the
 * currency precision, exchange rate, bill type and org that buildHead set, so the head must be
 * built first. createAR022SaleOrderBill turns parallel quantity and price arrays into row VOs and
 * hands them to buildByDetailEntry.
 */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.unittest.framework.entity.SaleOrderBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.SaleOrderBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.SaleOrderTestHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * <p>
 * #Description# 单据数据提供类【单据构建和保存】
 */
public class SaleOrderBillTestDataProvider {

    /**
     * Entity key used both to create the new bill and to delete earlier bills by number, so both
     * steps work on the same table.
     */
    private static final String ENTITY_NAME = "sm_salorder";

    /**
     * <pre>
     * 1.单据存在也删除
     * 2.构建【单据编号号、创建组织、币别、币别精度位、汇率】
     *
     * 3.单据分录循环，构建各行【数量、单价、含税单含税金额、折扣、折扣金额、组织维度字段】
     * 4.计算单据头各金额字段
     * 5.计算单据分录各金额字段
     *
     * 6.保存单据并返回
     * </pre>
     *
     * @param saleOrderBillHeadInfo
     * @param saleOrderBillEntryDetails
     * @return 单据动态对象
     */
    public static DynamicObject buildByDetailEntry(SaleOrderBillDataVO saleOrderBillHeadInfo, List<SaleOrderBillDataDetailVO> saleOrderBillEntryDetails) {

        // Deletion only happens when a number is supplied; a generated number is new and cannot
        // clash. Deleting first lets a test rerun with a fixed number without a duplicate bill
        // number on save.
        if (StringUtils.isNotEmpty(saleOrderBillHeadInfo.getBillNo())) {
            deleteHistoryBill(saleOrderBillHeadInfo.getBillNo());
        }

        // The head has to exist before the rows because the row code reads currency, exchangerate,
        // billtype and org from it.
        DynamicObject saleOrderBill = buildHead(saleOrderBillHeadInfo);

        // 1、计算金额精度
        // 2、根据精度计算各分录的单价、含税单价、表体含税金额、表体无税金额、税额
        // 3、设置表头含税金额、表头无税金额、整单含税金额、整单无税金额、整单税额
        buildDetailEntry(saleOrderBill, saleOrderBillEntryDetails);

        // Nothing is stored until this single save, so head, rows, receipt plan and totals go to
        // the database together. The same in-memory object is then returned to the caller.
        SaveServiceHelper.save(new DynamicObject[]{saleOrderBill});

        return saleOrderBill;
    }

    /**
     * 根据传入的分录数据对分录字段进行赋值，并根据精度进行金额的计算
     *
     * @param saleOrderBill
     * @param saleOrderBillEntryDetails
     */
    private static void buildDetailEntry(DynamicObject saleOrderBill, List<SaleOrderBillDataDetailVO> saleOrderBillEntryDetails) {

        // 1、预设销售订单单据的分录属性
        DynamicObjectType dataEntityType = saleOrderBill.getDataEntityType();
        // The row type comes from the bill's own metadata, so each new row object matches the
        // billentry collection it is added to.
        DynamicObjectType detailEntryType = ((EntryProp) dataEntityType.getProperty("billentry")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection detailEntries = saleOrderBill.getDynamicObjectCollection("billentry");
        int seq = 1;
        // 2、取当前业务币别的金额精度位
        int precision = saleOrderBill.getDynamicObject("currency").getInt("amtprecision");
        // Converts document-currency amounts to the cur* local amounts. It must be set on the
        // head, or the multiplications below have no rate to use.
        BigDecimal exchangeRate = saleOrderBill.getBigDecimal("exchangerate");

        // Running totals, each built by adding the already rounded row values. The header totals
        // therefore equal the sum of the rows exactly and are never recomputed from an unrounded
        // sum.
        BigDecimal headTaxAmount = BigDecimal.ZERO;
        BigDecimal headAmount = BigDecimal.ZERO;
        BigDecimal headLocalAmount = BigDecimal.ZERO;
        BigDecimal headRecAmount = BigDecimal.ZERO;
        BigDecimal headLocalRecAmount = BigDecimal.ZERO;

        // 3、循环单据分录
        for (SaleOrderBillDataDetailVO saleOrderBillEntryDetail : saleOrderBillEntryDetails) {
            // A fresh row object per input VO, numbered by seq from 1 in list order.
            DynamicObject detailEntry = new DynamicObject(detailEntryType);
            // 3.1、基于精度，对【单价*数量】得到的金额进行四舍五入
            BigDecimal amount = saleOrderBillEntryDetail.getPrice().multiply(saleOrderBillEntryDetail.getQuantity()).setScale(precision, RoundingMode.HALF_UP);
            // 3.2、设置分录的各字段值
            detailEntry.set("seq", seq++);

            // Default row line type. It is replaced only when the head was given the alternative
            // bill type id that buildHead sets for the "sm_SalesOrder_STD_BT_S" type string.
            long lineType = 1194153085623127040L;
            // 赠品
            long billType = saleOrderBill.getLong("billtype");
            if (billType == 587483350172726272L) {
                lineType = 1194150915045641216L;
            }
            detailEntry.set("linetype", lineType);
            detailEntry.set("producttype", "standard");
            // 查询控制策略为【5】且配置属性不为【2】的物料，取其中一条
            QFilter filter = new QFilter("masterid.ctrlstrategy", "=", "5");
            filter.and(new QFilter("masterid.configproperties", "!=", "2"));
            List<Object> allMaterialId = QueryServiceHelper.queryPrimaryKeys("bd_materialsalinfo", new QFilter[]{filter}, "id", 5000);
            DynamicObject materialInventoryInfo = BusinessDataServiceHelper
                    .loadSingleFromCache("bd_materialinventoryinfo", new QFilter[]{new QFilter("masterid.id", "in", allMaterialId)});
            // Only one matching inventory info record is loaded, and its master material feeds
            // every material field of the row. At least one match must exist, because the result
            // is used directly with no null check.
            DynamicObject material = materialInventoryInfo.getDynamicObject("masterid");

            detailEntry.set("materialmasterid", material);
            // 产品
            detailEntry.set("material", material.getLong("id"));
            // 产品名称
            detailEntry.set("materialname", material.getString("name"));
            // 规格型号
            detailEntry.set("materialversion", material.getLocaleString("modelnum"));
            // The same unit id is set as both business and base unit, which is why qty and baseqty
            // below both take the VO quantity unchanged.
            long unitId = material.getLong("baseunit.id");
            // 业务单位
            detailEntry.set("unit", unitId);
            // 业务数量
            detailEntry.set("qty", saleOrderBillEntryDetail.getQuantity());
            // 基本单位
            detailEntry.set("baseunit", unitId);
            // 基本数量
            detailEntry.set("baseqty", saleOrderBillEntryDetail.getQuantity());
            // 业务价格
            detailEntry.set("price", saleOrderBillEntryDetail.getPrice());
            // 税率id
            detailEntry.set("taxrateid", saleOrderBillEntryDetail.getTaxRate());
            // The rate value is copied only when a tax rate object was given. The tax formulas
            // below read the row's taxrate field either way.
            if (EmptyUtils.isNotEmpty(saleOrderBillEntryDetail.getTaxRate())) {
                // 税率
                detailEntry.set("taxrate", saleOrderBillEntryDetail.getTaxRate().getBigDecimal("taxrate"));
            }
            // 含税单价=单价*（1+税率）=税额+单价
            BigDecimal rowTax = detailEntry.getBigDecimal("price").multiply(
                    detailEntry.getBigDecimal("taxrate").divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP)
            ).setScale(precision, RoundingMode.HALF_UP);
            // This unit tax is worked out from the unit price and is used only for the
            // tax-inclusive price. Example: with price 10.00, rate 13 and precision 2, it is
            // 10.00 × 0.13 = 1.30.
            // The tax-inclusive price is the unit price plus the per-unit tax, for example 10.00 +
            // 1.30 = 11.30.
            detailEntry.set("priceandtax", detailEntry.getBigDecimal("price").add(rowTax));

            // 折扣类型
            detailEntry.set("discounttype", saleOrderBillEntryDetail.getDiscountType());
            // 折扣率
            detailEntry.set("discountrate", saleOrderBillEntryDetail.getDiscountRate());
            // Discount = rate × amount / 100, rounded to precision. Example: rate 5 and amount
            // 111.10 give 5.555, which rounds to 5.56.
            BigDecimal discountAmt = detailEntry.getBigDecimal("discountrate").multiply(amount).divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP).setScale(precision, RoundingMode.HALF_UP);
            detailEntry.set("discountamount", discountAmt);
            // The row amount is net of the discount. Example: 111.10 − 5.56 = 105.54. Tax and
            // every later amount are based on this net value, not on the gross amount.
            detailEntry.set("amount", amount.subtract(discountAmt));
            // The local amount is the rounded net amount times the rate, rounded again. Example:
            // 105.54 × 7 = 738.78.
            detailEntry.set("curamount", detailEntry.getBigDecimal("amount").multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP));
            // The row tax is worked out from the net line amount. Example: 111.10 × 0.13 = 14.443,
            // which rounds to 14.44.
            BigDecimal lineTax = detailEntry.getBigDecimal("amount").multiply(
                    detailEntry.getBigDecimal("taxrate").divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP)
            ).setScale(precision, RoundingMode.HALF_UP);
            detailEntry.set("taxamount", lineTax);
            // The local tax comes from the already rounded row tax, not from the local amount, so
            // local tax plus local amount can differ from curamountandtax by a rounding unit.
            detailEntry.set("curtaxamount", lineTax.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP));

            // The row total adds the row tax to the net amount. Example: 111.10 + 14.44 =
            // 125.54.
            detailEntry.set("amountandtax", detailEntry.getBigDecimal("amount").add(detailEntry.getBigDecimal("taxamount")));
            // Converted from the rounded document total, so it is rounded independently of
            // curamount and curtaxamount.
            detailEntry.set("curamountandtax", detailEntry.getBigDecimal("amountandtax").multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP));
            // 销售组织
            detailEntry.set("salesorg", saleOrderBill.getDynamicObject("org"));
            // 发货组织
            detailEntry.set("e_stockorg", saleOrderBill.getDynamicObject("org"));
            // 结算组织
            detailEntry.set("entrysettleorg", saleOrderBill.getDynamicObject("org"));
            // 结算部门
            detailEntry.set("settledept", saleOrderBill.getDynamicObject("org"));
            // 发货日期
            detailEntry.set("deliverydate", new Date());
            // 已发货无退货上限
            detailEntry.set("deliverqtyup", saleOrderBillEntryDetail.getQuantity());
            // 已发货无退货基本上限
            detailEntry.set("deliverbaseqtyup", saleOrderBillEntryDetail.getQuantity());
            // 交货关闭状态
            detailEntry.set("rowclosestatus", "A");
            // 行业务终止状态
            detailEntry.set("rowterminatestatus", "A");
            // 货主字段
            detailEntry.set("ownertype", "bos_org");
            // Every org-type field on the row takes the head org, so the row's sales, delivery,
            // settlement and owner orgs all match the head.
            detailEntry.set("owner", saleOrderBill.getDynamicObject("org"));
            detailEntry.set("producttype", "standard");

            // These additions run after all of the row's amounts are set. The totals therefore
            // take the final rounded values.
            headTaxAmount = headTaxAmount.add(detailEntry.getBigDecimal("taxamount"));
            headAmount = headAmount.add(detailEntry.getBigDecimal("amount"));
            headLocalAmount = headLocalAmount.add(detailEntry.getBigDecimal("curamount"));
            headRecAmount = headRecAmount.add(detailEntry.getBigDecimal("amountandtax"));
            headLocalRecAmount = headLocalRecAmount.add(detailEntry.getBigDecimal("curamountandtax"));


            // The row is appended to the bill's live collection, which is what the save later
            // persists.
            detailEntries.add(detailEntry);
        }

        //4、收款计划
        DynamicObjectType planEntityType = saleOrderBill.getDataEntityType();
        DynamicObjectType planEntryType = ((EntryProp) planEntityType.getProperty("recplanentry")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection planEntries = saleOrderBill.getDynamicObjectCollection("recplanentry");
        // A single receipt plan row is made for the whole bill, with a 100 rate and an advance
        // amount equal to the summed amount including tax.
        DynamicObject planEntry = new DynamicObject(planEntryType);
        // 预收比例
        planEntry.set("r_recadvancerate", BigDecimal.valueOf(100));
        // 计划日期
        planEntry.set("r_duedate", new Date());
        // 预收款金额
        planEntry.set("r_recadvanceamount", headRecAmount);

        // 收款结算组织
        planEntry.set("r_recsettleorg", saleOrderBill.getDynamicObject("org"));
        // The plan row needs an advance receipt, matching the 100 rate set above.
        planEntry.set("r_needrecadvance", Boolean.TRUE);
        planEntries.add(planEntry);
        // 总税额
        saleOrderBill.set("totaltaxamount", headTaxAmount);
        // 总无税额
        saleOrderBill.set("totalamount", headAmount);
        // 本位币无税总额
        saleOrderBill.set("curtotalamount", headLocalAmount);
        // 总价税合计
        saleOrderBill.set("totalallamount", headRecAmount);
        // 本位币价税合计
        saleOrderBill.set("curtotalallamount", headLocalRecAmount);

    }


    /**
     * 构建销售订单单据头
     *
     * @param saleOrderBillHeadInfo 单据头字段VO
     * @return 单据动态对象
     */
    private static DynamicObject buildHead(SaleOrderBillDataVO saleOrderBillHeadInfo) {

        // A new empty bill of the sales order entity. Fields not set below keep their defaults.
        DynamicObject saleOrderBill = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);

        // 1、获取【单据编号】：未传入则由系统生成
        String billNo = kd.bos.dataentity.utils.StringUtils.isEmpty(saleOrderBillHeadInfo.getBillNo()) ? "SM-" + DBServiceHelper.genGlobalLongId() : saleOrderBillHeadInfo.getBillNo();
        // 2、获取【创建组织】：未传入则取默认组织，传入则直接取用
        DynamicObject org = EmptyUtils.isEmpty(saleOrderBillHeadInfo.getOrg()) ? BaseDataTestProvider.getDetailInitOrg() : saleOrderBillHeadInfo.getOrg();
        // 3、获取【币别】：传入币别不存在，则获取为【人民币】
        DynamicObject currency = EmptyUtils.isEmpty(saleOrderBillHeadInfo.getCurrency()) ? BaseDataTestProvider.getCurrencyCNY() : saleOrderBillHeadInfo.getCurrency();
        // When no number is given, a number is made from "SM-" plus a globally generated long id,
        // so each generated bill gets a distinct number.
        saleOrderBill.set("billno", billNo);
        // 普通销售
        long billType = 939764363726684160L;
        long bizType = 691917066026067968L;
        // Only this exact type string switches to the second bill and business type ids. Any other
        // value, including null, keeps the first pair.
        if ("sm_SalesOrder_STD_BT_S".equals(saleOrderBillHeadInfo.getBillType())) {
            // 赠品
            billType = 587483350172726272L;
            bizType = 422876630176775168L;
        }
        saleOrderBill.set("billtype", billType);
        saleOrderBill.set("biztype", bizType);

        saleOrderBill.set("bizdate", new Date());
        // The status comes straight from the VO and is not checked here.
        saleOrderBill.set("billstatus", saleOrderBillHeadInfo.getBillStatus());
        saleOrderBill.set("comment", "SALE-ORDER-TEST");
        saleOrderBill.set("billcretype", "2");
        saleOrderBill.set("org", org);
        saleOrderBill.set("dept", org);
        // The operator is the current request user, so a request context must be set when this
        // runs.
        saleOrderBill.set("operator", RequestContext.get().getCurrUserId());
        DynamicObject customer = SaleOrderTestHelper.getCustomer();
        saleOrderBill.set("customer", customer);
        saleOrderBill.set("settlecustomer", customer);
        saleOrderBill.set("payingcustomer", customer);
        saleOrderBill.set("currency", currency);
        saleOrderBill.set("settlecurrency", currency);
        // The exchange rate table and date are filled, but the rate itself is taken from the VO.
        // It is not looked up in the table.
        saleOrderBill.set("exratetable", BaseDataTestProvider.getExtrateTable());
        saleOrderBill.set("exratedate", new Date());
        // This value drives every cur* amount in buildDetailEntry.
        saleOrderBill.set("exchangerate", saleOrderBillHeadInfo.getExchangeRate());
        saleOrderBill.set("paymode", saleOrderBillHeadInfo.getPayMode());
        saleOrderBill.set("istax", saleOrderBillHeadInfo.isTax());
        saleOrderBill.set("settleorg", org);
        //交货关闭状态
        saleOrderBill.set("closestatus", "A");
        //业务变更状态
        saleOrderBill.set("changestatus", "A");

        //结算方式
        DynamicObject settleType = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", new QFilter[]{new QFilter("settlementtype", "=", "8")});
        // The settlement type is the one record found by the settlementtype filter. It is loaded
        // through the cache.
        saleOrderBill.set("settletype", settleType);
        return saleOrderBill;
    }

    /**
     * 删除指定编号单据
     *
     * @param billNo
     */
    private static void deleteHistoryBill(String billNo) {

        // Removes every stored sales order whose billno matches exactly. Bills with other numbers
        // stay untouched.
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("billno", "=", billNo)});

    }

    /**
     * 创建AR022测试场景所需要的销售订单
     *
     * @param header
     * @param expectedEntryQty
     * @param expectedEntryPrice
     * @return
     */
    public static DynamicObject createAR022SaleOrderBill(SaleOrderBillDataVO header, BigDecimal[] expectedEntryQty, BigDecimal[] expectedEntryPrice) {
        //Step1.创建销售订单
        List<SaleOrderBillDataDetailVO> detailRows = new ArrayList<>(16);
        // Quantity and price are paired by index, so the price array must be at least as long as
        // the quantity array. Only these two fields are set, and the other row fields keep the VO
        // defaults.
        for (int i = 0; i < expectedEntryQty.length; i++) {
            SaleOrderBillDataDetailVO detailVO = new SaleOrderBillDataDetailVO();
            detailVO.setQuantity(expectedEntryQty[i]);
            detailVO.setPrice(expectedEntryPrice[i]);
            detailRows.add(detailVO);
        }
        // All deletion, building and saving happen in buildByDetailEntry. The saved bill is
        // returned.
        return buildByDetailEntry(header, detailRows);
    }
}
