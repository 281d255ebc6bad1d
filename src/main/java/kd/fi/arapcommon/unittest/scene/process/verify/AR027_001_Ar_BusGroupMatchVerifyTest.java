/*
 * Enables verification schemes and scheme-set rows by number, then checks that auditing a red
 * (negative) provisional receivable bill verifies it against a blue bill built with the same core
 * bill and group data. testCase2 and testCase3 run the shared testCase with the quantity benchmark
 * and the amount benchmark; in the amount case both bills also get a receipt condition. testCase
 * deletes leftovers and builds both bills through prepareBusBill. It then audits the red bill,
 * waits, and checks the verification record, the written-off values on four lines of each bill,
 * and one adjusting bill per source bill. deleteBill removes the bills, their adjusting bills and
 * their journal rows.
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
import kd.fi.arapcommon.unittest.framework.dataprovider.BusArBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.BusArBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.BusArBillDataVO;

import org.junit.Test;

/**
 * 应收暂估按成组匹配核销
 */

public class AR027_001_Ar_BusGroupMatchVerifyTest extends AbstractJUnitTestPlugIn {
    /**
     * Pause in milliseconds (20 s) after the red bill's audit; verification results are read only
     * after it.
     */
    private static final long sleepTime = 20000;

    /**
     * 初始化相关数据
     */
    @Override
    public void initData() {
        super.initData();
        // 开启暂估按成组匹配核销方案
        String sql = "update t_msmod_scheme set fenable =1 where fnumber in (?, ?);";
        // Each parameter row runs the update once with two numbers, so two rows enable up to four
        // scheme rows.
        List<Object[]> paramsList = new ArrayList<>(2);
        paramsList.add(new Object[]{"HXFA-220421-00000003", "HXFA-231111-00001007"});
        paramsList.add(new Object[]{"HXFA-220421-00000004", "HXFA-231111-00001006"});
        DB.executeBatch(DBRoute.of("scm"), sql, paramsList);
        // 暂估单关联成组核销方案
        String sql2 = "update t_msmod_schemeset set fenable =1 where fnumber in (?, ?);";
        // A single row with two numbers enables up to two scheme-set rows.
        List<Object[]> paramsList2 = new ArrayList<>(2);
        paramsList2.add(new Object[]{"LCHX-220421-00000003", "LCHX-220421-00000004"});
        DB.executeBatch(DBRoute.of("scm"), sql2, paramsList2);
    }

    @TestMethod(1)
    @DisplayName("initData")
    @Test
    public void testCase1() {
        // Setup runs as its own case so the schemes are enabled before the verification cases.
        initData();
    }

    @TestMethod(2)
    @DisplayName("暂估红蓝核销（数量基准-按成组）")
    @Test
    public void testCase2() throws InterruptedException {
        //测试暂估,数量基准
        String testNo = "AR027_001_Case2_Bus";
        // Each case uses its own bill, core bill and group numbers, so the two cases never touch
        // each other's bills.
        testCase(testNo + "Blue",
                testNo + "Red",
                "AR_Bus_Corebill2",
                "AR_Bus_Group2",
                false);
    }


    @TestMethod(3)
    @DisplayName("暂估红蓝核销（金额基准-按成组）")
    @Test
    public void testCase3() throws InterruptedException {
        //测试暂估,金额基准
        String testNo = "AR027_001_Case3_Bus";
        testCase(testNo + "Blue",
                testNo + "Red",
                "AR_Bus_Corebill3",
                "AR_Bus_Group3",
                true);
    }


    /**
     * Builds a blue and a red bill from the same core bill and group numbers and audits only the
     * red bill. It asserts that a verification record links the two, that only one line per bill
     * shows written-off values, and that each bill got an adjusting bill.
     */
    private void testCase(String blueNo, String redNo, String corebillno, String groupnumber, boolean isAmtBenchMark) throws InterruptedException {
        //删除测试数据
        deleteBill(new String[]{blueNo, redNo});
        // 构造蓝单和红单
        long buleBusId = prepareBusBill(blueNo, false, corebillno, groupnumber, isAmtBenchMark);
        // The red bill is built after the blue one with the same core bill and group numbers, so
        // the two bills' lines correspond one to one.
        long redBusId = prepareBusBill(redNo, true, corebillno, groupnumber, isAmtBenchMark);

        // 审核红单
        OperationResult result = OperationServiceHelper.executeOperate("audit", "ar_busbill", new Object[]{redBusId}, OperateOption.create());
        // A failed audit stops the test here, before the wait.
        OperationHelper.assertResult(result);
        //验证核销步骤
        Thread.sleep(sleepTime);

        // Matching both ids limits the query to records where the blue bill is the main bill and
        // the red bill the associated one.
        DynamicObject[] records = BusinessDataServiceHelper.load(
                "ar_bus_verifyrecord",
                "id",
                new QFilter[]{
                        new QFilter("entry.billid", "=", buleBusId),
                        new QFilter("entry.assbillid", "=", redBusId)
                });

        // Passes only when at least one record exists.
        assertEquals("未生成暂估应收核销记录", records.length == 0, false);
        DynamicObject buleBusBill;
        DynamicObject redBusBill;
        // 校验生成的蓝单
        {
            buleBusBill = BusinessDataServiceHelper.loadSingle(buleBusId, "ar_busbill");
            // Indexes 1 to 3 (the second to fourth lines) expect zero in every checked value.
            BusBillTestChecker.entryCheckByWoff(buleBusBill,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    1);
            BusBillTestChecker.entryCheckByWoff(buleBusBill,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    2);
            BusBillTestChecker.entryCheckByWoff(buleBusBill,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    3);

            // Index 4 expects 1, 40, 40: quantity 1 at price 10×4 = 40. So the index counts from
            // zero and points at the fifth line, which has group data but no core bill number; the
            // first line, priced 0, is not checked.
            BusBillTestChecker.entryCheckByWoff(buleBusBill,
                    BigDecimal.ONE,
                    new BigDecimal(40),
                    new BigDecimal(40),
                    4);

        }
        // 校验生成的红单
        {

            redBusBill = BusinessDataServiceHelper.loadSingle(redBusId, "ar_busbill");
            BusBillTestChecker.entryCheckByWoff(redBusBill,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    1);
            BusBillTestChecker.entryCheckByWoff(redBusBill,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    2);
            BusBillTestChecker.entryCheckByWoff(redBusBill,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    3);

            // The red bill's fifth line mirrors the blue one with negative values: quantity -1 and
            // amount -40.
            BusBillTestChecker.entryCheckByWoff(redBusBill,
                    new BigDecimal(-1),
                    new BigDecimal(-40),
                    new BigDecimal(-40),
                    4);

        }
        {
            // 判断蓝单核销后的冲回单
            boolean existBlueWoff = QueryServiceHelper.exists(
                    "ar_busbill",
                    new QFilter[]{new QFilter("isadjust", "=", true)
                            , new QFilter("sourcebillno", "=", blueNo)}
            );
            // An adjusting bill is found by isadjust true and a source bill number equal to the
            // blue bill's number.
            KDAssert.assertEquals("编号为：" + blueNo + "未生成冲回单", true, existBlueWoff);
        }
        {
            // 判断红单核销后的冲回单
            boolean existRedWoff = QueryServiceHelper.exists(
                    "ar_busbill",
                    new QFilter[]{new QFilter("isadjust", "=", true)
                            , new QFilter("sourcebillno", "=", redNo)}
            );
            KDAssert.assertEquals("编号为：" + redNo + "未生成冲回单", true, existRedWoff);
        }
    }

    /**
     * Builds one provisional receivable bill in CNY at exchange rate 1 with five lines and returns
     * its id. The isRed flag makes every quantity -1 instead of 1 and sets status "B" instead of
     * "C".
     */
    private long prepareBusBill(String billNo, boolean isRed, String corebillno, String groupnumber, boolean isAmtBenchMark) {
        // 当前组织
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        //查询人民币
        long currencyId = BaseDataTestProvider.getCurrencyCNY().getLong("id");
        //查询收款条件
        DynamicObject payproperty = BaseDataTestProvider.getRecPropertyAmtBenchmark();
        // builder detail列表
        List<BusArBillDataDetailVO> entryList = new ArrayList<>(8);
        // detail1
        BusArBillDataDetailVO detailVO1 = BusArBillDataDetailVO.New()
                .setSeq(1)
                .setCorebillno(corebillno);
        entryList.add(detailVO1);
        // detail2
        BusArBillDataDetailVO detailVO2 = BusArBillDataDetailVO.New()
                .setSeq(2)
                .setCorebillno(corebillno)
                .setCorebillentryseq(2L);
        entryList.add(detailVO2);

        // detail3
        BusArBillDataDetailVO detailVO3 = BusArBillDataDetailVO.New()
                .setSeq(3)
                .setCorebillno(corebillno)
                .setCorebillentryseq(3L)
                .setGroupnumber(groupnumber);
        entryList.add(detailVO3);

        // detail4
        BusArBillDataDetailVO detailVO4 = BusArBillDataDetailVO.New()
                .setSeq(4)
                .setCorebillno(corebillno)
                .setCorebillentryseq(4L)
                .setGroupnumber(groupnumber)
                .setGroupseq("8");
        entryList.add(detailVO4);

        //detail5
        BusArBillDataDetailVO detailVO5 = BusArBillDataDetailVO.New()
                .setSeq(5)
                .setGroupnumber(groupnumber)
                .setGroupseq("10");
        entryList.add(detailVO5);

        // The sign of the quantity is the only difference between a blue line and a red line.
        for (int i = 0; i < entryList.size(); i++) {
            BusArBillDataDetailVO detailVO = entryList.get(i);
            BigDecimal quantity = BigDecimal.ONE;
            if(isRed) {
                quantity = quantity.negate();
            }
            // Price is 10×i, so the five lines hold amounts 0, 10, 20, 30, 40 (or their negatives
            // on a red bill).
            detailVO
                    // 含税单价分别为 0，10，20，30，40
                    .setPrice(BigDecimal.TEN.multiply(BigDecimal.valueOf(i)))
                    .setQuantity(quantity);

        }
        //构建应收暂估业务单
        BusArBillDataVO billInfo = BusArBillDataVO.New()
                .setOrg(org)
                .setBillNo(billNo)
                .setCurrency(currencyId)
                .setExchangerate(BigDecimal.ONE)
                .setBillStatus(isRed ? "B" : "C");
        // Without a receipt condition the bill keeps whatever default the builder gives it; this
        // test treats that as the quantity-benchmark case.
        if (isAmtBenchMark) {
            // 金额基准获取收款条件
            billInfo.setPayProperty(payproperty);
        }
        // Only the id of the built bill is returned; testCase reloads the bill when it checks the
        // lines.
        DynamicObject busBill = BusArBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryList);
        return busBill.getLong("id");


    }


    /**
     * Removes bills by number, bills whose source bill number is one of these (the adjusting bills
     * created by verification), and journal rows with these numbers.
     */
    private void deleteBill(String[] billNos) {
        DeleteServiceHelper.delete("ar_busbill", new QFilter[]{new QFilter("billno", "in", billNos)});
        DeleteServiceHelper.delete("ar_busbill", new QFilter[]{new QFilter("sourcebillno", "in", billNos)});
        DeleteServiceHelper.delete("ar_journal", new QFilter[]{new QFilter("billno", "in", billNos)});
    }
}
