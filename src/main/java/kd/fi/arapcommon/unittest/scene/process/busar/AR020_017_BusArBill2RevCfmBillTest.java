/*
 * Tests how pushing receivable business bills (ar_busbill) into revenue-confirmation bills
 * (ar_revcfmbill) and saving them changes the amounts recorded on the source bills. initData sets
 * the list view and organisation that every case passes to BusBillTestHelper to build source
 * bills. Each case pushes the bills with BOTPHelper.push, edits or keeps the pushed objects, saves
 * them, then checks the result. It checks either the refreshed source rows through
 * BusBillTestChecker or the pushed rows directly.
 */
package kd.fi.arapcommon.unittest.scene.process.busar;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.list.IListView;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.unittest.framework.check.BusBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SimulatorTestHelper;

import org.junit.Test;

public class AR020_017_BusArBill2RevCfmBillTest extends AbstractJUnitTestPlugIn {
    /**
     * Set in initData by casting getView(), so the plugin must run on a list view or the cast
     * throws ClassCastException.
     */
    private IListView listView = null;
    private SimulatorTestHelper util = new SimulatorTestHelper(this);
    /**
     * Id of the organisation returned by BaseDataTestProvider.getUnInitOrg(); every generated bill
     * is created under it.
     */
    private long orgId;
    @Override
    public void initData() {
        super.initData();
        listView = (IListView) getView();
        orgId = BaseDataTestProvider.getUnInitOrg().getLong("id");
    }

    @TestMethod(3)
    @DisplayName("正负分录：暂估应收单--收入确认单")
    @Test
    public void testCase3() {
        // Two bills are built the same way, so each check below is repeated on both with identical
        // expected values.
        IFormView busBillView1 = BusBillTestHelper.getQtyBenchmarkBusArBillViewBy2row(listView, util, orgId);
        IFormView busBillView2 = BusBillTestHelper.getQtyBenchmarkBusArBillViewBy2row(listView, util, orgId);
        DynamicObject busBill1 = busBillView1.getModel().getDataEntity(true);
        DynamicObject busBill2 = busBillView2.getModel().getDataEntity(true);
        List<Long> busBillIds = Arrays.asList(busBill1.getLong("id"), busBill2.getLong("id"));
        // Pushes both bills at once. The loop below edits every returned confirmation bill before
        // anything is saved.
        List<DynamicObject> revCfmBills1 = BOTPHelper.push("ar_busbill", "ar_revcfmbill", busBillIds);
        for (DynamicObject revCfmBill1 : revCfmBills1) {
            //按比例确认收入
            revCfmBill1.set("confirmrate", new BigDecimal(50));
            // setScale is called without a rounding mode, so each halved amount must fit the
            // currency's amtprecision exactly. For example, 100/2 = 50 becomes 50.00 at precision
            // 2, but a halved value that needs rounding would throw ArithmeticException.
            int precision = revCfmBill1.getDynamicObject("currency").getInt("amtprecision");
            DynamicObjectCollection entry = revCfmBill1.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                BigDecimal confirmamt = row.getBigDecimal("e_confirmamt");
                row.set("e_confirmamt", confirmamt.divide(BigDecimal.valueOf(2)).setScale(precision));
            }
        }
        // 2.收入确认单  收入确认金额：50
        BusBillTestHelper.executeOperation("save", "ar_revcfmbill", revCfmBills1.toArray(new DynamicObject[0]));
        // The views are refreshed and their entities re-read so the checks see what the save wrote
        // back to the bills rather than the stale data loaded earlier.
        busBillView1.invokeOperation("refresh");
        busBillView2.invokeOperation("refresh");
        busBill1 = busBillView1.getModel().getDataEntity(true);
        busBill2 = busBillView2.getModel().getDataEntity(true);
        // Row 0 is the positive row and row 1 the negative row. After a 50% confirmation, row 0
        // expects 50 for both amounts, and row 1 expects -25.
        BusBillTestChecker.confirmAmtCheck(busBill1, new BigDecimal(50), new BigDecimal(50), 0);
        BusBillTestChecker.confirmAmtCheck(busBill1, new BigDecimal(-25), new BigDecimal(-25), 1);
        BusBillTestChecker.confirmAmtCheck(busBill2, new BigDecimal(50), new BigDecimal(50), 0);
        BusBillTestChecker.confirmAmtCheck(busBill2, new BigDecimal(-25), new BigDecimal(-25), 1);

        //按金额确认收入
        List<DynamicObject> revCfmBills2 = BOTPHelper.push("ar_busbill", "ar_revcfmbill", busBillIds);
        for (DynamicObject revCfmBill : revCfmBills2) {
            // Only the confirmation way is changed, with no rate or amounts edited. After this
            // second save the checks expect the first value to drop to zero and the second to
            // double: 50 becomes 100, and -25 becomes -50.
            revCfmBill.set("confirmway", "AMOUNT");
        }
        BusBillTestHelper.executeOperation("save", "ar_revcfmbill", revCfmBills2.toArray(new DynamicObject[0]));
        busBillView1.invokeOperation("refresh");
        busBillView2.invokeOperation("refresh");
        busBill1 = busBillView1.getModel().getDataEntity(true);
        busBill2 = busBillView2.getModel().getDataEntity(true);
        BusBillTestChecker.confirmAmtCheck(busBill1, BigDecimal.ZERO, new BigDecimal(100), 0);
        BusBillTestChecker.confirmAmtCheck(busBill1, BigDecimal.ZERO, new BigDecimal(-50), 1);
        BusBillTestChecker.confirmAmtCheck(busBill2, BigDecimal.ZERO, new BigDecimal(100), 0);
        BusBillTestChecker.confirmAmtCheck(busBill2, BigDecimal.ZERO, new BigDecimal(-50), 1);

    }

    @TestMethod(4)
    @DisplayName("算法尾差数据")
    @Test
    public void testCase4() {
        IFormView busBillView1 = BusBillTestHelper.getQtyBenchmarkTailDiffData(listView, util, orgId);
        DynamicObject busBill1 = busBillView1.getModel().getDataEntity(true);
        List<Long> busBillIds = Collections.singletonList(busBill1.getLong("id"));
        List<DynamicObject> revCfmBills1 = BOTPHelper.push("ar_busbill", "ar_revcfmbill", busBillIds);

        // The assertions below read the in-memory pushed objects after the save, not bills
        // reloaded from storage.
        BusBillTestHelper.executeOperation("save", "ar_revcfmbill", revCfmBills1.toArray(new DynamicObject[0]));
        ///收入确认单确认收入，确认行金额：  88.5   确认行税额：11.5   确认行价税合计 100
        for (DynamicObject revCfmBill1 : revCfmBills1) {
            DynamicObjectCollection entry = revCfmBill1.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                BigDecimal confirmamt = row.getBigDecimal("e_confirmamt");
                BigDecimal confirmtax = row.getBigDecimal("e_confirmtax");
                BigDecimal cfmpricetax = row.getBigDecimal("e_cfmpricetax");
                // compareTo is used so that scale differences such as 88.50 against 88.5 still
                // count as equal. The expected amount 88.5 plus tax 11.5 gives the price-tax total
                // of 100. The row number in the message is seq + 1.
                KDAssert.assertEquals("编号为：" + revCfmBill1.getString("billno") + "第" + (row.getInt("seq") + 1) + "行分录确认金额计算错误", confirmamt.compareTo(new BigDecimal("88.5")), 0);
                KDAssert.assertEquals("编号为：" + revCfmBill1.getString("billno") + "第" + (row.getInt("seq") + 1) + "行分录确认税额计算错误", confirmtax.compareTo(new BigDecimal("11.5")), 0);
                KDAssert.assertEquals("编号为：" + revCfmBill1.getString("billno") + "第" + (row.getInt("seq") + 1) + "行分录确认价税合计计算错误", cfmpricetax.compareTo(new BigDecimal("100")), 0);
            }
        }
    }

}
