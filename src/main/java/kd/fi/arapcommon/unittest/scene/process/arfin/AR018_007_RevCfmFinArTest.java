/*
 * Drives one receivable with two entries through automatic, percentage-based and amount-based
 * revenue confirmation, deleting the confirmation bills after each, and checks each entry's lock
 * and confirm amounts after every step. initData builds the receivable and records its org. The
 * numbered test methods then run in order and pass bill ids to one another through the two id
 * fields, so each delete test depends on the push test before it. setAutoRevCfm, pushRevCfm,
 * pushAdjust and getAutoRevCfmId hold the parameter, push, save and lookup calls the tests share.
 */
package kd.fi.arapcommon.unittest.scene.process.arfin;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.unittest.framework.check.FinArBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinArBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.RevCfmTestHelper;

import org.junit.Test;

/**
 * Uses finArBillId, getFinBill and deleteBill from FinBillBaseTest, and overrides its two status
 * checks with amounts for this two-entry receivable.
 */
public class AR018_007_RevCfmFinArTest extends FinBillBaseTest {

    // 第一张收入确认单id
    private long arRevCfmBillId;
    // 第二张收入确认单id
    private long arRevCfmBillId2;
    /**
     * Org of the receivable, read in initData, so setAutoRevCfm writes the parameter for the org
     * the bills belong to.
     */
    private long orgId;
    /**
     * Suffix for the next pushed bill number, incremented on every pushRevCfm call so repeated
     * pushes from the same receivable get distinct numbers.
     */
    private int revCfmBillIndex = 1;


    /**
     * 初始化数据:一个财务应收单
     * 汇率1、两行分录、每行金额1000
     */
    @Override
    public void initData() {
        // Runs first so base-class setup is done before this receivable is built.
        super.initData();

        FinArBillDataVO header = new FinArBillDataVO();
        header.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"));
        header.setExchangerate(BigDecimal.valueOf(1));
        header.setOrg(BaseDataTestProvider.getDetailInitOrg());
        header.setBillNo("AR_018_007-TEST");
        // Created with status B, so autoRevCfmTest can audit it directly without another
        // operation.
        header.setBillStatus("B");

        // 创建两行分录的财务应收单
        DynamicObject finArBill = FinArBillTestDataProvider.createAR018FinBill(header,
                new BigDecimal[]{BigDecimal.valueOf(10), BigDecimal.valueOf(10)},
                new BigDecimal[]{BigDecimal.valueOf(100), BigDecimal.valueOf(100)});
        // Stored in the inherited field that every test and helper reads; the checks later expect
        // each of the two entries at 1000.
        finArBillId = finArBill.getLong("id");
        // Read through the org reference so the parameter calls target the same org as the bill.
        orgId = finArBill.getLong("org.id");
    }


    /**
     * 确认是否已自动生成收入确认单
     * 自动收入确认-开启
     */
    @TestMethod(1)
    @DisplayName("自动收入确认校验")
    @Test
    public void autoRevCfmTest() {
        // 设置自动收入确认
        setAutoRevCfm(Boolean.TRUE);
        // 审核
        OperationResult result = OperationServiceHelper.executeOperate("audit", "ar_finarbill",
                new Object[]{finArBillId}, OperateOption.create());
        // The audit must succeed before the lookup below, because with the parameter on the
        // confirmation bill is expected to exist once the audit returns.
        OperationHelper.assertResult(result);

        // 查询收入确认单信息
        arRevCfmBillId = getAutoRevCfmId();
        // 查看是否已确认收入
        RevCfmTestHelper.checkAutoRevCfmExist(finArBillId, Boolean.TRUE);
        // 校验锁定金额、确认金额、完工
        assetFinishedStatus(finArBillId);
    }

    /**
     * 确认自动收入确认是否已删除
     * 自动收入确认-关闭
     */
    @TestMethod(2)
    @DisplayName("自动收入确认单删除校验")
    @Test
    public void autoRevCfmDeleteTest() {
        // 睡眠线程
        try {
            // Waits 15 seconds before the parameter changes; any exception, including an
            // interrupt, is swallowed so the rest of the test still runs.
            Thread.sleep(15000);
        } catch (Exception ignored) {
        }
        // 关闭自动收入确认
        setAutoRevCfm(Boolean.FALSE);
        // 清空收入确认单的来源类型
        String entrySql = "update t_ar_revcfmbill set fbillsrctype = '' where fid = " + arRevCfmBillId;
        DB.execute(DBRouteConst.AR, entrySql);
        // 删除收入确认单
        deleteBill("ar_revcfmbill", arRevCfmBillId);
        // 查看是否已删除确认收入
        RevCfmTestHelper.checkAutoRevCfmExist(finArBillId, Boolean.FALSE);
        // 校验锁定金额、确认金额
        assetInitStatus(finArBillId);
    }

    /**
     * 手工按比例收入确认
     */
    @TestMethod(3)
    @DisplayName("按比例收入确认-手工部分收入确认")
    @Test
    public void percentPartPushRevCfmTest1() {
        // Confirms 20 percent of each 1000 entry, so the checks expect 200 confirmed and 800 still
        // unconfirmed per entry.
        arRevCfmBillId = pushRevCfm(Boolean.TRUE, BigDecimal.valueOf(20));
        // 查看是否已生成收入确认单
        RevCfmTestHelper.checkRevCfmExist(arRevCfmBillId, Boolean.TRUE);
        // 校验锁定金额、确认金额
        DynamicObject finBill = getFinBill(finArBillId);
        DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
        // 校验详情分录
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        // The lock check takes 0 and 1000 in every state of this class, so confirmation is
        // expected to leave it unchanged while only the confirm pair moves.
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        FinArBillTestChecker.validateDetailEntryConfirmAmt(detailEntries.get(0), BigDecimal.valueOf(200), BigDecimal.valueOf(800));
        FinArBillTestChecker.validateDetailEntryConfirmAmt(detailEntries.get(1), BigDecimal.valueOf(200), BigDecimal.valueOf(800));
    }

    /**
     * 手工按比例收入确认
     * 手工剩余部分收入确认
     */
    @TestMethod(4)
    @DisplayName("按比例收入确认-手工剩余部分收入确认")
    @Test
    public void percentPartPushRevCfmTest2() {
        // The remaining 80 percent on top of the earlier 20 brings each entry to 1000 confirmed
        // and 0 left, the finished state.
        arRevCfmBillId2 = pushRevCfm(Boolean.TRUE, BigDecimal.valueOf(80));
        // 查看是否已生成收入确认单
        RevCfmTestHelper.checkRevCfmExist(arRevCfmBillId2, Boolean.TRUE);
        // 校验锁定金额、确认金额、完工
        assetFinishedStatus(finArBillId);
    }

    /**
     * 删除按比例收入确认-删除第一张收入确认单
     */
    @TestMethod(5)
    @DisplayName("按比例收入确认-删除收入确认1")
    @Test
    public void percentPartRevCfmDeleteTest1() {
        // 删除收入确认单
        deleteBill("ar_revcfmbill", arRevCfmBillId);
        // 查看是否已删除确认收入
        RevCfmTestHelper.checkRevCfmExist(arRevCfmBillId, Boolean.FALSE);
        // 校验锁定金额、确认金额
        DynamicObject finBill = getFinBill(finArBillId);
        // With the 20 percent bill removed only the 80 percent bill remains, so each entry should
        // show 800 confirmed and 200 unconfirmed.
        DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
        // 校验详情分录
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        FinArBillTestChecker.validateDetailEntryConfirmAmt(detailEntries.get(0), BigDecimal.valueOf(800), BigDecimal.valueOf(200));
        FinArBillTestChecker.validateDetailEntryConfirmAmt(detailEntries.get(1), BigDecimal.valueOf(800), BigDecimal.valueOf(200));

    }

    /**
     * 删除按比例收入确认-删除第二张收入确认单
     */
    @TestMethod(6)
    @DisplayName("按比例收入确认-删除收入确认2")
    @Test
    public void percentPartRevCfmDeleteTest2() {
        // 删除收入确认单
        deleteBill("ar_revcfmbill", arRevCfmBillId2);
        // 查看是否已删除确认收入
        RevCfmTestHelper.checkRevCfmExist(arRevCfmBillId2, Boolean.FALSE);
        // 校验锁定金额、确认金额
        assetInitStatus(finArBillId);
    }

    /**
     * 手工按金额收入确认
     */
    @TestMethod(7)
    @DisplayName("按金额收入确认-手工部分收入确认3")
    @Test
    public void amtPartPushRevCfmTest1() {
        // 关闭自动收入确认
        setAutoRevCfm(Boolean.FALSE);
        // Amount mode passes one value per entry: 300 of each 1000 is confirmed, leaving 700, as
        // the checks below expect.
        arRevCfmBillId = pushRevCfm(Boolean.FALSE, BigDecimal.valueOf(300), BigDecimal.valueOf(300));
        // 查看是否已生成收入确认单
        RevCfmTestHelper.checkRevCfmExist(arRevCfmBillId, Boolean.TRUE);
        // 校验锁定金额、确认金额
        DynamicObject finBill = getFinBill(finArBillId);
        DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
        // 校验详情分录
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        FinArBillTestChecker.validateDetailEntryConfirmAmt(detailEntries.get(0), BigDecimal.valueOf(300), BigDecimal.valueOf(700));
        FinArBillTestChecker.validateDetailEntryConfirmAmt(detailEntries.get(1), BigDecimal.valueOf(300), BigDecimal.valueOf(700));
    }

    /**
     * 手工按金额收入确认
     * 手工剩余部分收入确认
     */
    @TestMethod(8)
    @DisplayName("按金额收入确认-手工剩余部分收入确认4")
    @Test
    public void amtPartPushRevCfmTest2() {
        // 关闭自动收入确认
        setAutoRevCfm(Boolean.FALSE);
        // 700 per entry adds to the earlier 300 for a full 1000, so the finished check applies.
        arRevCfmBillId2 = pushRevCfm(Boolean.FALSE, BigDecimal.valueOf(700), BigDecimal.valueOf(700));
        // 查看是否已生成收入确认单
        RevCfmTestHelper.checkRevCfmExist(arRevCfmBillId2, Boolean.TRUE);
        // 校验锁定金额、确认金额、完工
        assetFinishedStatus(finArBillId);
    }

    /**
     * 删除按金额收入确认-删除第一张收入确认单
     */
    @TestMethod(9)
    @DisplayName("按金额收入确认-删除收入确认3")
    @Test
    public void amtPartRevCfmDeleteTest1() {
        // 删除收入确认单
        deleteBill("ar_revcfmbill", arRevCfmBillId);
        // 查看是否已删除确认收入
        RevCfmTestHelper.checkRevCfmExist(arRevCfmBillId, Boolean.FALSE);
        // 校验锁定金额、确认金额
        DynamicObject finBill = getFinBill(finArBillId);
        // Deleting the 300 bill leaves the 700 bill, so each entry reads 700 confirmed and 300
        // unconfirmed.
        DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
        // 校验详情分录
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        FinArBillTestChecker.validateDetailEntryConfirmAmt(detailEntries.get(0), BigDecimal.valueOf(700), BigDecimal.valueOf(300));
        FinArBillTestChecker.validateDetailEntryConfirmAmt(detailEntries.get(1), BigDecimal.valueOf(700), BigDecimal.valueOf(300));

    }

    /**
     * 删除按金额收入确认-删除第二张收入确认单
     */
    @TestMethod(10)
    @DisplayName("按金额收入确认-删除收入确认4")
    @Test
    public void amtPartRevCfmDeleteTest2() {
        // 删除收入确认单
        deleteBill("ar_revcfmbill", arRevCfmBillId2);
        // 查看是否已删除确认收入
        RevCfmTestHelper.checkRevCfmExist(arRevCfmBillId2, Boolean.FALSE);
        // 校验锁定金额、确认金额
        assetInitStatus(finArBillId);
    }

    /**
     * 下推调整单自动收入确认测试
     * 自动收入确认-开启
     */
    @TestMethod(11)
    @DisplayName("下推调整单自动确认测试")
    @Test
    public void adjustAutoRevTest() {
        // 开启自动收入确认
        setAutoRevCfm(Boolean.TRUE);
        // 下推调整单
        long finAdjustBillId = pushAdjust(BigDecimal.valueOf(-1000), BigDecimal.valueOf(-1000));
        // 查询是否生成收入确认单
        Map<String, HashSet<Long>> result = BOTPHelper.findTargetBills("ar_finarbill", finAdjustBillId);
        // The lookup starts from the adjustment, not the original receivable, so this asserts that
        // auditing the adjustment itself produced a revenue confirmation bill.
        KDAssert.assertTrue("调整单未自动收入确认", result.containsKey("ar_revcfmbill"));
    }


    /**
     * 校验详情分录锁定金额和未确认状态的确认金额
     *
     * @param finArBillId 财务应收单id
     */
    @Override
    protected void assetInitStatus(long finArBillId) {
        // 校验锁定金额、确认金额
        DynamicObject finBill = getFinBill(finArBillId);
        // Initial state: nothing confirmed, so the confirm check expects 0 and 1000 for each of
        // the two entries.
        DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
        // 校验详情分录
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        FinArBillTestChecker.validateDetailEntryConfirmAmt(detailEntries.get(0), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        FinArBillTestChecker.validateDetailEntryConfirmAmt(detailEntries.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));
    }


    /**
     * 校验详情分录锁定金额和全部确认后的确认金额
     *
     * @param finArBillId 财务应收单id
     */
    @Override
    protected void assetFinishedStatus(long finArBillId) {
        // 校验锁定金额、确认金额、完工
        DynamicObject finBill = getFinBill(finArBillId);
        // Finished state: the confirm pair is 1000 and 0 per entry, the reverse of the initial
        // state.
        DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
        // 校验详情分录
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.ZERO, BigDecimal.valueOf(1000));
        FinArBillTestChecker.validateDetailEntryConfirmAmt(detailEntries.get(0), BigDecimal.valueOf(1000), BigDecimal.ZERO);
        FinArBillTestChecker.validateDetailEntryConfirmAmt(detailEntries.get(1), BigDecimal.valueOf(1000), BigDecimal.ZERO);

    }


    /*********** 辅助函数 ***********/

    /**
     * 设置自动收入确认参数
     *
     * @param open true开启  false关闭
     */
    private void setAutoRevCfm(boolean open) {
        // The value is stored as the string 1 or 0 under key ar_005, the parameter that turns
        // automatic confirmation on or off for orgId.
        Map<String, Object> params = new HashMap<>(16);
        params.put("ar_005", open ? "1" : "0");
        SystemParameterHelper.setSystemParameter(true, orgId, params);
    }

    /**
     * 下推收入确认单(手动)，预期为独立的收入确认单
     * 百分比收入确认-下推1张收入确认单，取第一个值作为确认百分比
     * 部分金额收入确认-下推1张收入确认单，各值为待确认金额
     *
     * @param percentPush true按百分比  false按金额
     * @param expected    待确认百分比或待确认金额
     * @return 收入确认单id
     */
    private long pushRevCfm(boolean percentPush, BigDecimal... expected) {
        // Pushes with a fixed conversion rule id and requires exactly one target bill, since the
        // callers keep a single id.
        List<DynamicObject> revCfmBillList = BOTPHelper.push("ar_finarbill", "ar_revcfmbill", "732548615414756352", Collections.singletonList(finArBillId));
        KDAssert.assertTrue(revCfmBillList.size() == 1);
        DynamicObject revCfmBill = revCfmBillList.get(0);
        // In percentage mode only expected[0] is used, applied at header level; in amount mode all
        // values are passed on.
        if (percentPush) {
            // 百分比
            RevCfmTestHelper.setByHeadConfirmPercent(revCfmBill, expected[0]);
        } else {
            // 部分金额
            RevCfmTestHelper.setByHeadConfirmAmt(revCfmBill, expected);
        }
        // 设置单据编号
        revCfmBill.set("billno", "REV-TEST-" + finArBillId + "-" + revCfmBillIndex++);
        // 保存
        OperationResult result = OperationServiceHelper.executeOperate("save", "ar_revcfmbill",
                new DynamicObject[]{revCfmBill}, OperateOption.create());
        // The save operation must succeed before the status is changed, otherwise the bill has no
        // saved id to return.
        OperationHelper.assertResult(result);
        // 设置已完成
        revCfmBill.set("billstatus", "C");
        // Status C is written by a plain save rather than by running an audit operation on the
        // bill.
        SaveServiceHelper.save(new DynamicObject[]{revCfmBill});
        return revCfmBill.getLong("id");
    }

    /**
     * 下推调整单
     *
     * @return 调整单id
     */
    private long pushAdjust(BigDecimal entryAmt1, BigDecimal entryAmt2) {
        // Pushes the receivable onto its own entity with a different fixed rule id and requires
        // exactly one result.
        List<DynamicObject> adjustBillList = BOTPHelper.push("ar_finarbill", "ar_finarbill", "646772185041512448", Collections.singletonList(finArBillId));
        KDAssert.assertEquals(1, adjustBillList.size());
        DynamicObject adjustBill = FinArBillTestHelper.setEntryAmount(adjustBillList.get(0), new BigDecimal[]{entryAmt1, entryAmt2});
        // Set to status B and saved first, so the audit below runs on a stored bill.
        adjustBill.set("billstatus", "B");
        // 保存单据
        SaveServiceHelper.save(new DynamicObject[]{adjustBill});
        // 审核调整单
        OperationResult result2 = OperationServiceHelper.executeOperate("audit", "ar_finarbill", new Object[]{adjustBill.getPkValue()}, OperateOption.create());
        OperationHelper.assertResult(result2);
        // The id comes from the audited bill and is the starting point for the target lookup in
        // adjustAutoRevTest.
        return adjustBill.getLong("id");
    }

    /**
     * 查询自动收入确认单信息
     *
     * @return 自动收入确认单id
     */
    private long getAutoRevCfmId() {
        // The result maps each target entity to the ids pushed from this receivable; exactly one
        // revenue bill must be present, and it becomes arRevCfmBillId for the delete test that
        // follows.
        Map<String, HashSet<Long>> result = BOTPHelper.findTargetBills("ar_finarbill", finArBillId);
        Set<Long> revCfmIds = result.get("ar_revcfmbill");
        KDAssert.assertEquals("自动收入确认单不唯一", 1, revCfmIds.size());
        return revCfmIds.iterator().next();
    }

}
