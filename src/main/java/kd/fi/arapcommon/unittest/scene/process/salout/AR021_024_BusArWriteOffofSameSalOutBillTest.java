/*
 * Builds a two-row sales outbound bill, pushes it into an estimated receivable and into a
 * financial receivable, and checks the write-off figures on the estimated bill's entries twice:
 * once after the financial bill is audited and again after it is unaudited. testCase1 runs every
 * step in a fixed order and reloads bills by id between steps. getSalOutBill supplies the source
 * bill. At the end the test removes every bill it created, newest first.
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
import kd.fi.arapcommon.unittest.framework.check.BusBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.SalOutBillDataTestProvider;
import kd.fi.arapcommon.unittest.framework.entity.SalOutBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.SalOutBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;

import org.junit.Test;

public class AR021_024_BusArWriteOffofSameSalOutBillTest extends AbstractJUnitTestPlugIn {
    /*
     * 用例1：
     * 1.保存销售出库单
     * 2.销售出库下推暂估应收，保存、提交、审核
     * 3.同一张销售出库单下推财务应收单，保存、提交、审核
     * 4.校验暂估应收单分录 核销数量 未核销数量 核销金额 未核销金额 都为0
     * 5.反审核财务应收单
     * 6.校验暂估应收单分录 核销数量 未核销数量 核销金额 未核销金额 恢复
     * 7.删除财务应收单，反审核、删除暂估应收单，反审核、删除销售出库单
     * */

    @Test
    @TestMethod(1)
    @DisplayName("销售出库单-暂估应收单 销售出库单-财务应收单")
    public void testCase1() throws InterruptedException {
        // 销售出库单掉保存创建
        DynamicObject salOutBill = getSalOutBill();
        SaveServiceHelper.save(new DynamicObject[]{salOutBill});
        // The saved bill is reloaded by its primary key, so both pushes below start from the
        // stored record rather than from the object that was built in memory.
        salOutBill = BusinessDataServiceHelper.loadSingle(salOutBill.getPkValue(), "im_saloutbill");

        // 暂估应收单， 下推保存提交审核
        DynamicObject[] busBills = BOTPHelper.push("im_saloutbill", "ar_busbill", "727376405603593216", salOutBill);
        // Only the first pushed bill is used, so an empty push result throws at this index.
        DynamicObject busBill = busBills[0];
        BusBillTestHelper.executeOperation("save", "ar_busbill", busBills);
        long busBillId = busBill.getLong("id");
        // The saved estimated bill is reloaded and given its pay property through a direct update.
        // Submit and audit then take only its id, so they work on that stored state.
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        busBill.set("payproperty", BaseDataTestProvider.getRecProperty());// 收款
        SaveServiceHelper.update(new DynamicObject[]{busBill});
        BusBillTestHelper.executeOperation("submit", "ar_busbill", new Object[]{busBillId});
        BusBillTestHelper.executeOperation("audit", "ar_busbill", new Object[]{busBillId});

        // 销售出库单下推财务应收单，保存提交审核
        DynamicObject[] finArBills = BOTPHelper.push("im_saloutbill", "ar_finarbill", "645358541351198720", salOutBill);
        DynamicObject finArBill = finArBills[0];
        finArBill.set("payproperty", BaseDataTestProvider.getRecProperty());// 收款
        // setAR005 is called with false for the financial bill's org before the bill is saved.
        FinArBillTestHelper.setAR005(finArBill.getLong("org.id"), false);
        BusBillTestHelper.executeOperation("save", "ar_finarbill", new DynamicObject[]{finArBill});
        BusBillTestHelper.executeOperation("submit", "ar_finarbill", new Object[]{finArBill.getLong("id")});
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", new Object[]{finArBill.getLong("id")});

        // 暂估应收单 核销数量 未核销数量 核销金额 未核销金额 都变0
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
        // After the financial bill is audited, both estimated entries (index 0 and index 1) are
        // expected to show zero in all three checked figures.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);

        // 等待5秒
        Thread.sleep(5000);
        // 反审核财务应收单
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", new Object[]{finArBill.getLong("id")});
        // 反审核财务应收单后，暂估应收单 核销数量 未核销数量 核销金额 未核销金额 都变正常
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
        // After the unaudit the figures return to the source rows: entry 0 expects 10 and 100 (10
        // × 10), and entry 1 expects 20 and 400 (20 × 20).
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10),
                BigDecimal.valueOf(100), BigDecimal.valueOf(100), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(20),
                BigDecimal.valueOf(400), BigDecimal.valueOf(400), 1);


        // 删除财务应收单，反审核、删除暂估应收单， 反审核、删除销售出库单
        BusBillTestHelper.executeOperation("delete", "ar_finarbill", new Object[]{finArBill.getLong("id")});
        // Cleanup reverses the creation order. The financial bill is deleted first, and the
        // estimated bill and the sales outbound bill are each unaudited before they are deleted.
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{busBill.getLong("id")});
        BusBillTestHelper.executeOperation("delete", "ar_busbill", new Object[]{busBill.getLong("id")});
        BusBillTestHelper.executeOperation("unaudit", "im_saloutbill", new Object[]{salOutBill.getLong("id")});
        BusBillTestHelper.executeOperation("delete", "im_saloutbill", new Object[]{salOutBill.getLong("id")});
    }

    //销售出库单
    private DynamicObject getSalOutBill(){
        SalOutBillDataDetailVO salOutDetailVO1 = new SalOutBillDataDetailVO();
        salOutDetailVO1.setQuantity(BigDecimal.valueOf(10));
        salOutDetailVO1.setPrice(BigDecimal.valueOf(10));
        SalOutBillDataDetailVO salOutDetailVO2 = new SalOutBillDataDetailVO();
        salOutDetailVO2.setQuantity(BigDecimal.valueOf(20));
        salOutDetailVO2.setPrice(BigDecimal.valueOf(20));

        List<SalOutBillDataDetailVO> entryInfoList = new ArrayList<>(2);
        entryInfoList.add(salOutDetailVO1);
        entryInfoList.add(salOutDetailVO2);

        // The two detail rows (quantity 10 at price 10, and quantity 20 at price 20) give the 100
        // and 400 expected after the unaudit. The builder receives a fixed bill number and status
        // C.
        SalOutBillDataVO billInfo = new SalOutBillDataVO().setBillStatus("C").setBillNo("AR021_024_SalOutBill_01");
        return SalOutBillDataTestProvider.buildByEntryPriceAndQty(billInfo, entryInfoList);
    }

}
