/*
 * Pushes a sales-out bill to an estimated receivable and removes it again, once in local currency
 * and once in US dollars. Each case builds and saves a bill with getSalOutBill, reloads it, pushes
 * it from im_saloutbill to ar_busbill, saves the estimate and checks that the source is marked as
 * pushed. It then deletes the estimate, checks that the mark is cleared, and unaudits and deletes
 * the sales-out bill. Each check follows a fixed 1.5-second pause.
 */
package kd.fi.arapcommon.unittest.scene.process.salout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.unittest.framework.check.SalOutBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.SalOutBillDataTestProvider;
import kd.fi.arapcommon.unittest.framework.entity.SalOutBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.SalOutBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;

import org.junit.Test;

/**
 * The two cases share no fields: each creates, checks and removes its own bill, and both use the
 * same bill number AR021_001_SalOutBill_01.
 */
public class AR021_001_SalOutBilltoBusArTest extends AbstractJUnitTestPlugIn {

    /**
     * 销售出库单-暂估应收单 本币
     */
    @TestMethod(1)
    @DisplayName("销售出库单-暂估应收单")
    @Test
    public void testCase1() throws InterruptedException {

        // ---------- 准备销售出库单(本币) ----------
        DynamicObject salOutBill = getSalOutBill(false);

        SaveServiceHelper.save(new DynamicObject[]{salOutBill});

        // The saved bill is reloaded by primary key from im_saloutbill, so the push and the later
        // id reads work on the stored record rather than on the object built in memory.
        salOutBill = BusinessDataServiceHelper.loadSingle(salOutBill.getPkValue(), "im_saloutbill");

        // ---------- 销售出库单下推暂估应收 ----------
        DynamicObject[] busBills = BOTPHelper.push("im_saloutbill",
                "ar_busbill", "727376405603593216", salOutBill);

        // 保存暂估应收
        BusBillTestHelper.executeOperation("save", "ar_busbill", busBills);

        // Fixed pause before the check: if the push mark on the sales-out bill is not set within
        // 1.5 seconds, checkIsPushBusAr with true fails.
        Thread.sleep(1500);

        // 检查销售出库单 是否暂估到应收
        SalOutBillTestChecker.checkIsPushBusAr(salOutBill.getLong("id"), true);

        // ---------- 删除暂估应收单 ----------
        //  暂估应收单删除
        BusBillTestHelper.executeOperation("delete", "ar_busbill", busBills);

        Thread.sleep(1500);

        // 检查销售出库单 是否未暂估到应收
        SalOutBillTestChecker.checkIsPushBusAr(salOutBill.getLong("id"), false);

        // ---------- 清理数据 ----------
        BusBillTestHelper.executeOperation("unaudit", "im_saloutbill", new Object[]{salOutBill.getLong("id")});
        // Cleanup runs unaudit and then delete on the same id, in that order, undoing the bill's
        // audited state before removing it.
        BusBillTestHelper.executeOperation("delete", "im_saloutbill", new Object[]{salOutBill.getLong("id")});
    }


    /**
     * 异币别：销售出库单-暂估应收单
     */
    @TestMethod(2)
    @DisplayName("异币别：销售出库单-暂估应收单")
    @Test
    public void testCase2() throws InterruptedException {

        // ---------- 准备销售出库单 ----------
        // 美元
        DynamicObject salOutBill = getSalOutBill(true);

        SaveServiceHelper.save(new DynamicObject[] {salOutBill});

        salOutBill = BusinessDataServiceHelper.loadSingle(salOutBill.getPkValue(), "im_saloutbill");

        // ---------- 销售出库单下推暂估应收 ----------
        DynamicObject[] busBills = BOTPHelper.push("im_saloutbill",
                "ar_busbill", "727376405603593216", salOutBill);

        // 保存暂估应收
        BusBillTestHelper.executeOperation("save", "ar_busbill", busBills);

        Thread.sleep(1500);

        // 检查销售出库单 是否暂估到应收
        SalOutBillTestChecker.checkIsPushBusAr(salOutBill.getLong("id"), true);

        // ---------- 删除暂估应收单 ----------
        //  暂估应收单删除
        BusBillTestHelper.executeOperation("delete", "ar_busbill", busBills);

        Thread.sleep(1500);

        // 检查销售出库单 是否未暂估到应收
        SalOutBillTestChecker.checkIsPushBusAr(salOutBill.getLong("id"), false);

        // ---------- 清理数据 ----------
        BusBillTestHelper.executeOperation("unaudit", "im_saloutbill", new Object[]{salOutBill.getLong("id")});
        BusBillTestHelper.executeOperation("delete", "im_saloutbill", new Object[]{salOutBill.getLong("id")});
    }

    /**
     * Builds a sales-out bill without saving it, with two entries: quantity 10 at price 10 and
     * quantity 20 at price 20, bill status C and a fixed bill number. When isUSD is false no
     * currency or rate is set, so the bill keeps whatever SalOutBillDataVO and the provider
     * default to.
     */
    private DynamicObject getSalOutBill(boolean isUSD) {
        List<SalOutBillDataDetailVO> entryInfoList = new ArrayList<>(2);
        SalOutBillDataDetailVO salOutDetailVO1 = new SalOutBillDataDetailVO();
        salOutDetailVO1.setQuantity(BigDecimal.valueOf(10));
        salOutDetailVO1.setPrice(BigDecimal.valueOf(10));
        SalOutBillDataDetailVO salOutDetailVO2 = new SalOutBillDataDetailVO();
        salOutDetailVO2.setQuantity(BigDecimal.valueOf(20));
        salOutDetailVO2.setPrice(BigDecimal.valueOf(20));

        entryInfoList.add(salOutDetailVO1);
        entryInfoList.add(salOutDetailVO2);

        SalOutBillDataVO billInfo = new SalOutBillDataVO()
                .setBillStatus("C").setBillNo("AR021_001_SalOutBill_01");

        if (isUSD) {
            // Only the US-dollar case sets a settlement currency and an exchange rate of 6.5.
            billInfo.setSettleCurrency(BaseDataTestProvider.getCurrencyUSD());
            billInfo.setExchangeRate(BigDecimal.valueOf(6.5));
        }

        DynamicObject salOutBill = SalOutBillDataTestProvider.buildByEntryPriceAndQty(billInfo, entryInfoList);

        return salOutBill;
    }

}
