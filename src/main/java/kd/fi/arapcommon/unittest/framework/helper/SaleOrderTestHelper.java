/*
 * Creates an audited two-row sales order through the sales-order data provider. Both rows share
 * one tax rate, prices exclude tax, and payment is on credit at exchange rate one. The customer
 * getter only reuses the test base-data customer.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.SaleOrderBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.SaleOrderBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.SaleOrderBillDataVO;

/**
 * 销售订单辅助类
 */
public class SaleOrderTestHelper {

    /**
     * 销售订单的客户：测试基础数据中的客户
     */
    public static DynamicObject getCustomer() {
        // Returns the same customer as BaseDataTestProvider.getCustomer().
        return BaseDataTestProvider.getCustomer();
    }

    /**
     * 创建两行的人民币销售订单（已审核，单价不含税，两行同一税率）
     *
     * @param billNo 单据编号，已存在的同号单据先删除
     * @param billType 单据类型编码（sm_SalesOrder_STD_BT_S 为赠品类型）
     * @param taxRate 税率
     * @return 保存后的销售订单
     */
    public static DynamicObject createSaleOrder(String billNo, String billType, DynamicObject taxRate,
                                                BigDecimal quantity1, BigDecimal price1,
                                                BigDecimal quantity2, BigDecimal price2) {
        // Org and currency stay unset on the header, so the header's defaults for them apply. The
        // status "C" makes the provider build an audited order.
        SaleOrderBillDataVO headInfo = new SaleOrderBillDataVO()
                .setBillNo(billNo)
                .setBillType(billType)
                .setBillStatus("C")
                .setExchangeRate(BigDecimal.ONE)
                .setPayMode("CREDIT")
                .setTax(false);
        // The rows keep the detail VO's defaults: discount type "NULL" and discount rate zero.
        SaleOrderBillDataDetailVO detail1 = new SaleOrderBillDataDetailVO().setQuantity(quantity1).setPrice(price1).setTaxRate(taxRate);
        SaleOrderBillDataDetailVO detail2 = new SaleOrderBillDataDetailVO().setQuantity(quantity2).setPrice(price2).setTaxRate(taxRate);
        // The provider's result is returned as it is, with no reload here.
        return SaleOrderBillTestDataProvider.buildByDetailEntry(headInfo, Arrays.asList(detail1, detail2));
    }
}
