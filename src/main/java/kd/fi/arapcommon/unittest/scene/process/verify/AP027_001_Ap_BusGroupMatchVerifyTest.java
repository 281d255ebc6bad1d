/*
 * Tests red/blue verification of estimated payables by group. It enables the verification schemes
 * and scheme sets in the scm database and builds a blue and a red ap_busbill that share one core
 * bill number and one group number. It then audits the red bill, waits for verification to run,
 * and checks the verification record, the per-entry write-back and the generated reversal bills.
 * testCase runs this flow under the quantity benchmark and, by setting a pay property, under the
 * amount benchmark. Each run first deletes the bills and journals that earlier runs left under the
 * same numbers.
 */
package kd.fi.arapcommon.unittest.scene.process.verify;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.BusBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.BusApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.BusApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.BusApBillDataVO;

import org.junit.Test;

public class AP027_001_Ap_BusGroupMatchVerifyTest extends AbstractJUnitTestPlugIn {

    /**
     * A pause of 20 000 ms after the audit. The verification record is queried only after it, so
     * verification that takes longer than this fails the record assertion.
     */
    private static final long sleepTime = 20 * 1000;

    @Override
    public void initData() {
        super.initData();
        // 启用核销方案
        String sql = "update t_msmod_scheme set fenable =1 where fnumber in (?, ?);";
        // Each parameter row fills both placeholders, so the two rows enable four schemes in one
        // batch.
        List<Object[]> paramsList = new ArrayList<>(2);
        paramsList.add(new Object[] {"HXFA-220416-00000001", "HXFA-231111-00001004"});
        paramsList.add(new Object[] {"HXFA-220420-00000002", "HXFA-231111-00001005"});
        DB.executeBatch(DBRoute.of("scm"), sql, paramsList);

        // 启用核销方案集
        String sql2 = "update t_msmod_schemeset set fenable =1 where fnumber in (?, ?);";
        List<Object[]> paramsList2 = new ArrayList<>(2);
        paramsList2.add(new Object[] {"LCHX-220416-00000001", "LCHX-220420-00000002"});
        DB.executeBatch(DBRoute.of("scm"), sql2, paramsList2);
    }

    @Test
    @TestMethod(1)
    @DisplayName("initData")
    public void testCase1() {
        // TestMethod order 1 runs this before cases 2 and 3, so the schemes are enabled when those
        // cases audit.
        this.initData();
    }


    @Test
    @TestMethod(2)
    @DisplayName("暂估红蓝核销（数量基准-按成组）")
    public void testCase2() throws InterruptedException {
        testCase("AP027_001_Case2_BusBlue", "AP027_001_Case2_BusRed", "AP_Bus_Corebill2", "AP_Bus_Group2", false);
    }

    @Test
    @TestMethod(3)
    @DisplayName("暂估红蓝核销（金额基准-按成组）")
    public void testCase3() throws InterruptedException {
        testCase("AP027_001_Case3_BusBlue", "AP027_001_Case3_BusRed", "AP_Bus_Corebill3", "AP_Bus_Group3", true);
    }

    /**
     * isAmtBenchMark picks the quantity benchmark (case 2) or the amount benchmark (case 3).
     * blueNo and redNo are the bill numbers that are cleared and rebuilt on each run.
     */
    private void testCase(String blueNo, String redNo, String corebillno, String groupnumber, boolean isAmtBenchMark) throws InterruptedException {
        // 删除数据
        deleteBill(new String[] {blueNo, redNo});

        // 准备蓝字单据
        long buleBusId = prepareBusBill(blueNo, false, corebillno, groupnumber, isAmtBenchMark);

        // 准备红字单据
        long redBusId = prepareBusBill(redNo, true, corebillno, groupnumber, isAmtBenchMark);

        // 红字暂估单 审核，生成暂估暂估核销
        OperationResult result = OperationServiceHelper.executeOperate("audit", "ap_busbill",
            new Object[] {redBusId}, OperateOption.create());
        OperationHelper.assertResult(result);

        // 等待暂估核销执行
        Thread.sleep(sleepTime);

        // 验证产生暂估核销记录
        DynamicObject[] records = BusinessDataServiceHelper.load("ap_bus_verifyrecord", "id",
            new QFilter[] {new QFilter("entry.billid", "=", buleBusId), new QFilter("entry.assbillid", "=", redBusId)});
        // Compares records.length == 0 with false, so it passes only when at least one record has
        // the blue bill as billid and the red bill as assbillid.
        assertEquals("未生成暂估应付核销记录", records.length == 0, false);

        // 校验已回写
        DynamicObject buleBusBill = BusinessDataServiceHelper.loadSingle(buleBusId, "ap_busbill");
        // Rows 1 to 3 expect zero for all three figures, so only the row checked as 4 carries a
        // write-back.
        BusBillTestChecker.entryCheckByWoff(buleBusBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        BusBillTestChecker.entryCheckByWoff(buleBusBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
        BusBillTestChecker.entryCheckByWoff(buleBusBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 3);
        // The expected 1, 40 and 40 match quantity 1 and price 40, the values built at loop index
        // 4 in prepareBusBill.
        BusBillTestChecker.entryCheckByWoff(buleBusBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 4);

        // 校验已回写
        DynamicObject redBusBill = BusinessDataServiceHelper.loadSingle(redBusId, "ap_busbill");
        BusBillTestChecker.entryCheckByWoff(redBusBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        BusBillTestChecker.entryCheckByWoff(redBusBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
        BusBillTestChecker.entryCheckByWoff(redBusBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 3);
        // The red bill mirrors the blue one with negated quantity, so the same row expects -1, -40
        // and -40.
        BusBillTestChecker.entryCheckByWoff(redBusBill, new BigDecimal(-1), new BigDecimal(-40), new BigDecimal(-40), 4);

        // 校验蓝字冲回单已生成
        boolean existBlueWoff =
            QueryServiceHelper.exists("ap_busbill", new QFilter[] {new QFilter("isadjust", "=", true), new QFilter("sourcebillno", "=", blueNo)});
        KDAssert.assertEquals("编号为：" + blueNo + "未生成冲回单", true, existBlueWoff);

        // 校验红字冲回单已生成
        boolean existRedWoff =
            QueryServiceHelper.exists("ap_busbill", new QFilter[] {new QFilter("isadjust", "=", true), new QFilter("sourcebillno", "=", redNo)});
        KDAssert.assertEquals("编号为：" + redNo + "未生成冲回单", true, existRedWoff);
    }

    /**
     * Builds five detail rows. Seq 1 has only the core bill number, seq 2 adds core entry seq 2,
     * seq 3 adds the group number, and seq 4 adds group seq 8. Seq 5 has the group number and
     * group seq 10 but no core bill number.
     */
    private long prepareBusBill(String billNo, boolean isRed, String corebillno, String groupnumber, boolean isAmtBenchMark) {
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        long currencyId = BaseDataTestProvider.getCurrencyCNY().getLong("id");
        DynamicObject payproperty = BaseDataTestProvider.getPayPropertyByAmtBenchmark();
        List<BusApBillDataDetailVO> entryList = new ArrayList<>(8);
        BusApBillDataDetailVO detailVO1 = BusApBillDataDetailVO.New().setSeq(1).setCorebillno(corebillno);
        entryList.add(detailVO1);
        BusApBillDataDetailVO detailVO2 = BusApBillDataDetailVO.New().setSeq(2).setCorebillno(corebillno).setCorebillentryseq(2L);
        entryList.add(detailVO2);
        BusApBillDataDetailVO detailVO3 = BusApBillDataDetailVO.New().setSeq(3).setCorebillno(corebillno).setCorebillentryseq(3L).setGroupnumber(groupnumber);
        entryList.add(detailVO3);
        BusApBillDataDetailVO detailVO4 = BusApBillDataDetailVO.New().setSeq(4).setCorebillno(corebillno).setCorebillentryseq(4L).setGroupnumber(groupnumber).setGroupseq("8");
        entryList.add(detailVO4);
        BusApBillDataDetailVO detailVO5 = BusApBillDataDetailVO.New().setSeq(5).setGroupnumber(groupnumber).setGroupseq("10");
        entryList.add(detailVO5);

        // 组织价格和数量
        for (int i = 0; i < entryList.size(); i++) {
            BusApBillDataDetailVO detailVO = entryList.get(i);
            BigDecimal quantity = BigDecimal.ONE;
            if (isRed) {
                quantity = quantity.negate();
            }
            detailVO.setPrice(BigDecimal.TEN.multiply(BigDecimal.valueOf(i + 0))).setQuantity(quantity);
        }
        BusApBillDataVO billInfo = BusApBillDataVO.New().setOrg(org).setBillNo(billNo).setCurrency(currencyId).setExchangerate(BigDecimal.ONE);
        // The blue bill is saved with status C and the red bill with B, and only the red bill is
        // audited in testCase.
        billInfo.setBillStatus(isRed ? "B" : "C");

        if (isAmtBenchMark) {
            // 开启付款基准
            billInfo.setPayProperty(payproperty);
        }

        DynamicObject busBill = BusApBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryList);
        // The returned id is used later to audit the bill and to load it for the checks.
        return busBill.getLong("id");
    }

    private void deleteBill(String[] billNos) {
        // 删除数据
        DeleteServiceHelper.delete("ap_busbill", new QFilter[] {new QFilter("billno", "in", billNos)});
        // Deletes bills generated from the test bills, such as the reversal bills, by their source
        // bill number.
        DeleteServiceHelper.delete("ap_busbill", new QFilter[] {new QFilter("sourcebillno", "in", billNos)});
        DeleteServiceHelper.delete("ap_journal", new QFilter[] {new QFilter("billno", "in", billNos)});
    }

}
