/*
 * Builds audited two-row sales-outbound test bills, in CNY or in USD at a fixed rate. It also
 * halves the quantity and amount fields of a bill's rows, and deletes bills by number. The header
 * and detail VOs go to the sales-outbound data provider, and the status is then set and the bill
 * saved again here. The halving method only changes the object in memory; the caller must save it.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.SalOutBillDataTestProvider;
import kd.fi.arapcommon.unittest.framework.entity.SalOutBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.SalOutBillDataVO;

/**
 * 销售出库单辅助类
 */
public class SalOutBillTestHelper {

    /** The quantity and amount fields of an outbound row that change together with its quantity. */
    private static final String[] ROW_QTY_AMT_FIELDS = {"qty", "baseqty", "amount", "curamount", "amountandtax",
            "curamountandtax", "remainreturnqty", "remainreturnbaseqty", "remainjoinpriceqty", "remainjoinpricebaseqty",
            "unverifyqty", "unverifybaseqty"};

    /**
     * 销售出库单的客户：测试基础数据中的客户
     */
    public static DynamicObject getCustomer() {
        // Returns the same customer as BaseDataTestProvider.getCustomer().
        return BaseDataTestProvider.getCustomer();
    }

    /**
     * 创建两行的人民币销售出库单（已审核）
     */
    public static DynamicObject createSalOutBill(String billNo, BigDecimal quantity1, BigDecimal price1,
                                                 BigDecimal quantity2, BigDecimal price2) {
        // Passes false for isDiffCurrency, so the bill keeps the header VO's default settlement
        // currency.
        return createSalOutBill(billNo, quantity1, price1, quantity2, price2, false);
    }

    /**
     * 创建两行的销售出库单（已审核）
     *
     * @param billNo 单据编号，已存在的同号单据先删除
     * @param isDiffCurrency 是否币种不同：是则结算币为美元，汇率 6.045
     * @return 保存后的销售出库单
     */
    public static DynamicObject createSalOutBill(String billNo, BigDecimal quantity1, BigDecimal price1,
                                                 BigDecimal quantity2, BigDecimal price2, boolean isDiffCurrency) {
        // The org is always the detail-init org from the test base data.
        SalOutBillDataVO billInfo = SalOutBillDataVO.New().setBillNo(billNo).setOrg(BaseDataTestProvider.getDetailInitOrg());
        if (isDiffCurrency) {
            // Example: a price of 10 USD at rate 6.045 is worth 60.45 in local currency.
            billInfo.setSettleCurrency(BaseDataTestProvider.getCurrencyUSD()).setExchangeRate(BigDecimal.valueOf(6.045));
        }
        // Row numbers are fixed at 1 and 2, in the order of the arguments.
        SalOutBillDataDetailVO detail1 = SalOutBillDataDetailVO.New().setSeq(1).setQuantity(quantity1).setPrice(price1);
        SalOutBillDataDetailVO detail2 = SalOutBillDataDetailVO.New().setSeq(2).setQuantity(quantity2).setPrice(price2);
        DynamicObject salOutBill = SalOutBillDataTestProvider.buildByEntryPriceAndQty(billInfo, Arrays.asList(detail1, detail2));
        // The provider saves with the default status; the bill is saved again as audited.
        salOutBill.set("billstatus", "C");
        // Without this second save, the stored bill would keep the status the provider gave it.
        SaveServiceHelper.save(new DynamicObject[]{salOutBill});
        // The in-memory object is returned as it is; it is not reloaded.
        return salOutBill;
    }

    /**
     * 将销售出库单（如下推的红字出库单）每行的数量及随数量变化的金额减半
     */
    public static void buildEntryByQtyDivide2(DynamicObject salOutBill) {
        // Only the listed fields change. Prices and tax rates stay as they are, so each row's
        // price still matches its halved amount.
        DynamicObjectCollection entry = salOutBill.getDynamicObjectCollection("billentry");
        for (DynamicObject row : entry) {
            for (String field : ROW_QTY_AMT_FIELDS) {
                // Dividing by 2 always ends, so the result is exact and its scale grows by at most
                // one. Example: qty 5 becomes 2.5.
                row.set(field, row.getBigDecimal(field).divide(BigDecimal.valueOf(2)));
            }
        }
    }

    /**
     * 删除指定实体中单据编号为 billNo 的单据
     */
    public static void deleteBill(String entityName, String billNo) {
        // Deletes every bill of entityName with this number; when none matches, nothing is
        // deleted.
        DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter("billno", "=", billNo)});
    }
}
