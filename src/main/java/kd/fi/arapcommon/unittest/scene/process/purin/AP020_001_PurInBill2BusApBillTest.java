/*
 * Checks that saving and then deleting an estimated payable bill pushed from a purchase inbound
 * bill sets and then clears the inbound bill's hasapbusbill flag. Each test builds a two-line
 * inbound bill through getPurinBill, then saves, reloads, submits and audits it. It then pushes it
 * to ap_busbill and saves the result, waits, and asserts the flag is true. It deletes the pushed
 * bills, waits, and asserts the flag is false. Finally it unaudits and deletes the inbound bill.
 * The two tests differ only in the boolean passed to getPurinBill, which decides whether the
 * inbound bill gets a USD settlement currency and a 6.5 exchange rate.
 */
package kd.fi.arapcommon.unittest.scene.process.purin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.PurInBillDataTestProvider;
import kd.fi.arapcommon.unittest.framework.entity.PurInBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.PurInBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;

import org.junit.Test;

public class AP020_001_PurInBill2BusApBillTest extends AbstractJUnitTestPlugIn {

    @TestMethod(1)
    @DisplayName("采购入库单-暂估应付单")
    @Test
    public void testCase1() throws InterruptedException {

        // 采购入库单
        DynamicObject purinBill = getPurinBill(false);

        // 保存
        SaveServiceHelper.save(new DynamicObject[]{purinBill});

        // 重新查询,避免版本不一致
        purinBill = BusinessDataServiceHelper.loadSingle(purinBill.getPkValue(),
                "im_purinbill");

        // 提交
        BusBillTestHelper.executeOperation(
                "submit", "im_purinbill", new DynamicObject[]{purinBill});

        // 审核
        BusBillTestHelper.executeOperation(
                "audit", "im_purinbill", new DynamicObject[]{purinBill});

        // 下推
        DynamicObject[] busBills = BOTPHelper.push("im_purinbill",
                "ap_busbill", "727233134134847488", purinBill);

        // 保存
        BusBillTestHelper.executeOperation(
                "save", "ap_busbill", busBills);

        // 休眠30秒
        Thread.sleep(30000);

        // 查询暂估应付单保存后,采购入库单是否生成暂估应付单
        purinBill = QueryServiceHelper.queryOne("im_purinbill", "hasapbusbill,billno,id",
                new QFilter[]{new QFilter("id", "=", purinBill.getLong("id"))});
        // The flag comes from a fresh query, so the assertion sees stored data rather than the
        // object loaded before the push. From here purinBill holds only hasapbusbill, billno and
        // id. That is why the cleanup steps below pass the id instead of the bill object.
        assertEquals("暂估应付单保存对编号为" + purinBill.getString("billno") + "的采购入库单是否生成暂估应付单标识错误", true, purinBill.getBoolean("hasapbusbill"));

        // 暂估应付单删除
        BusBillTestHelper.executeOperation("delete",
                "ap_busbill", busBills);

        // 休眠30秒
        Thread.sleep(30000);

        // 查询暂估应付单删除后,采购入库单是否生成暂估应付单
        purinBill = QueryServiceHelper.queryOne("im_purinbill", "hasapbusbill,billno,id",
                new QFilter[]{new QFilter("id", "=", purinBill.getLong("id"))});
        // After the pushed bills are deleted, the same stored flag must read false again. The
        // cleanup then reverses the setup: unaudit first, then delete.
        assertEquals("暂估应付单删除对编号为" + purinBill.getString("billno") + "的采购入库单是否生成暂估应付单标识错误", false, purinBill.getBoolean("hasapbusbill"));

        // 采购入库单-反审核
        BusBillTestHelper.executeOperation("unaudit", "im_purinbill", new Object[]{purinBill.getLong("id")});

        // 采购入库单-删除
        BusBillTestHelper.executeOperation("delete", "im_purinbill", new Object[]{purinBill.getLong("id")});

    }

    /**
     * Repeats testCase1 step for step, with the inbound bill built in USD at rate 6.5. Save and
     * delete must toggle the flag the same way when the settlement currency is foreign.
     */
    @TestMethod(2)
    @DisplayName("采购入库单(异币别)-暂估应付单")
    @Test
    public void testCase2() throws InterruptedException {

        // 采购入库单
        DynamicObject purinBill = getPurinBill(true);

        // 保存
        SaveServiceHelper.save(new DynamicObject[]{purinBill});

        // 重新查询,避免版本不一致
        purinBill = BusinessDataServiceHelper.loadSingle(purinBill.getPkValue(),
                "im_purinbill");

        // 提交
        BusBillTestHelper.executeOperation(
                "submit", "im_purinbill", new DynamicObject[]{purinBill});

        // 审核
        BusBillTestHelper.executeOperation(
                "audit", "im_purinbill", new DynamicObject[]{purinBill});

        // 下推
        DynamicObject[] busBills = BOTPHelper.push("im_purinbill",
                "ap_busbill", "727233134134847488", purinBill);

        // 保存
        BusBillTestHelper.executeOperation(
                "save", "ap_busbill", busBills);

        // 休眠30秒
        Thread.sleep(30000);

        // 查询暂估应付单保存后,采购入库单是否生成暂估应付单
        purinBill = QueryServiceHelper.queryOne("im_purinbill", "hasapbusbill,billno,id",
                new QFilter[]{new QFilter("id", "=", purinBill.getLong("id"))});
        assertEquals("暂估应付单保存对编号为" + purinBill.getString("billno") + "的采购入库单是否生成暂估应付单标识错误", true, purinBill.getBoolean("hasapbusbill"));

        // 暂估应付单删除
        BusBillTestHelper.executeOperation("delete",
                "ap_busbill", busBills);

        // 休眠30秒
        Thread.sleep(30000);

        // 查询暂估应付单删除后,采购入库单是否生成暂估应付单
        purinBill = QueryServiceHelper.queryOne("im_purinbill", "hasapbusbill,billno,id",
                new QFilter[]{new QFilter("id", "=", purinBill.getLong("id"))});
        assertEquals("暂估应付单删除对编号为" + purinBill.getString("billno") + "的采购入库单是否生成暂估应付单标识错误", false, purinBill.getBoolean("hasapbusbill"));

        // 采购入库单-反审核
        BusBillTestHelper.executeOperation("unaudit", "im_purinbill", new Object[]{purinBill.getLong("id")});

        // 采购入库单-删除
        BusBillTestHelper.executeOperation("delete", "im_purinbill", new Object[]{purinBill.getLong("id")});

    }


    /**
     * Returns an unsaved inbound bill, and each test saves it itself. There are two entry lines,
     * one with quantity 10 at price 10 and one with quantity 20 at price 20. Each call builds new
     * data objects, so the two tests share no state through this method.
     */
    private DynamicObject getPurinBill(boolean isUSD) {
        // 采购入库单分录
        PurInBillDataDetailVO purinDetailVO1 = new PurInBillDataDetailVO();
        purinDetailVO1.setQuantity(BigDecimal.valueOf(10));
        purinDetailVO1.setPrice(BigDecimal.valueOf(10));

        // 采购入库单分录
        PurInBillDataDetailVO purinDetailVO2 = new PurInBillDataDetailVO();
        purinDetailVO2.setQuantity(BigDecimal.valueOf(20));
        purinDetailVO2.setPrice(BigDecimal.valueOf(20));

        // 定义分录List
        List<PurInBillDataDetailVO> entryInfoList = new ArrayList<>(2);
        entryInfoList.add(purinDetailVO1);
        entryInfoList.add(purinDetailVO2);

        // 赋值数据中心对象
        PurInBillDataVO billInfo = new PurInBillDataVO();
        // 结算币
        if (isUSD) {
            // Only the foreign-currency case sets the settlement currency and the rate. When isUSD
            // is false, both fields stay unset on the data object.
            billInfo.setSettleCurrency(BaseDataTestProvider.getCurrencyUSD());
            // 汇率
            billInfo.setExchangeRate(BigDecimal.valueOf(6.5D));
        }
        // The header data object and the two entries go to the data provider together. The
        // provider turns them into the bill that the tests then save.
        return PurInBillDataTestProvider.buildByEntryPriceAndQty(billInfo, entryInfoList);
    }

}
