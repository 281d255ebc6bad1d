/*
 * Runs two end-to-end scenarios on finance receivable bills. Each creates two source bills, moves
 * their detail and plan rows through a credit-transfer entity in either summed ("sum") or
 * dispersed ("bijection") mode, audits the downstream receivable bills this produces, then pushes,
 * saves and rechecks a write-off from those bills. pushAndSaveTransfer builds the transfer from
 * both source bills through setTransferEntry and returns the downstream ids found by
 * getTransferBillId. The pushTransfer methods audit those ids, check source amounts and settle
 * records, and flag the records; the writeOff methods then push from the same ids. The order is
 * fixed (create, transfer, wait, audit, flag, write off) because each step reloads what the
 * previous one saved.
 */
package kd.fi.arapcommon.unittest.scene.process.arfin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.FinArBillTestChecker;
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;
import kd.fi.arapcommon.util.EntityMetadataUtils;

import org.junit.Test;

/**
 * No instance state passes between steps; every step works from ids and reloads bills from the
 * database, so helpers can be called in any test as long as the bills they name exist.
 */
public class AR018_025_FinArTransferTest extends AbstractJUnitTestPlugIn {
    /**
     * Bill numbers are fixed so initData can find and delete bills left by an earlier run; case1
     * uses numbers 1 and 2 and case2 uses 3 and 4, so the two cases never share bills.
     */
    private static String finArBillNo_1 = "AR018_025_FinArBillNo_01";
    private static String finArBillNo_2 = "AR018_025_FinArBillNo_02";
    private static String finArBillNo_3 = "AR018_025_FinArBillNo_03";
    private static String finArBillNo_4 = "AR018_025_FinArBillNo_04";

    @Override
    public void initData() {
        // Base setup runs first, then all four numbered bills are deleted so each createFinArBill
        // call below starts with no existing bill under that number.
        super.initData();
        // 清理单据
        FinArBillTestHelper.deleteBill("ar_finarbill",
                finArBillNo_1, finArBillNo_2, finArBillNo_3, finArBillNo_4
        );
    }

    /**
     * 应收单据-冲销，汇总转入
     */
    @TestMethod(1)
    @DisplayName("财务应收-债权转移-冲销单元测试（物料行）汇总转入")
    @Test
    public void case1() {
        // idList holds the two source bill ids and is passed unchanged to every checkSettleAmt
        // call after the transfer.
        List<Long> idList = new ArrayList<>();
        // Both source bills get the same arguments (2 and 200, twice, and both flags true); later
        // checks read two detail rows and one plan row per bill, and the transfer arrays supply
        // exactly two values per bill, so the created bills must have that shape.
        DynamicObject finarBillInfo_1 = FinArBillTestHelper.createFinArBill(
                finArBillNo_1,
                BigDecimal.valueOf(2),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(2),
                BigDecimal.valueOf(200),
                true,
                true);
        Long finArBillId_1 = finarBillInfo_1.getLong("id");
        idList.add(finArBillId_1);

        DynamicObject finarBillInfo_2 = FinArBillTestHelper.createFinArBill(
                finArBillNo_2,
                BigDecimal.valueOf(2),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(2),
                BigDecimal.valueOf(200),
                true,
                true);
        Long finArBillId_2 = finarBillInfo_2.getLong("id");
        idList.add(finArBillId_2);

        // Summed mode; the returned set holds the ids of the downstream receivable bills the
        // transfer generated, already audited and with their settle records flagged.
        Set<Long> transferIds = pushTransfer_1(finArBillId_1, finArBillId_2, idList);

        // 下推应收冲销
        writeOff_1(finArBillId_1, finArBillId_2, transferIds);
    }

    /**
     * 应收单据-冲销，分散转入
     */
    @TestMethod(2)
    @DisplayName("财务应收-债权转移-冲销单元测试（物料行）分散转入")
    @Test
    public void case2() {
        List<Long> idList = new ArrayList<>();
        // Same setup as case1 with the second pair of bill numbers; only the transfer mode and the
        // number of saved write-off bills differ.
        DynamicObject finarBillInfo_1 = FinArBillTestHelper.createFinArBill(
                finArBillNo_3,
                BigDecimal.valueOf(2),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(2),
                BigDecimal.valueOf(200),
                true,
                true);
        Long finArBillId_1 = finarBillInfo_1.getLong("id");
        idList.add(finArBillId_1);

        DynamicObject finarBillInfo_2 = FinArBillTestHelper.createFinArBill(
                finArBillNo_4,
                BigDecimal.valueOf(2),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(2),
                BigDecimal.valueOf(200),
                true,
                true);
        Long finArBillId_2 = finarBillInfo_2.getLong("id");
        idList.add(finArBillId_2);

        // Dispersed mode; writeOff_2 then needs the push from these ids to yield at least two
        // bills.
        Set<Long> transferIds = pushTransfer_2(finArBillId_1, finArBillId_2, idList);

        // 下推应收冲销
        writeOff_2(finArBillId_1, finArBillId_2, transferIds);
    }

    /**
     * 进行冲销判断
     */
    public void writeOff_1(Long finArBillId_1, Long finArBillId_2, Set<Long> transferIds) {
        // 下推应收冲销
        List<Long> ids = new ArrayList<>(transferIds);
        // Pushes the downstream bills into new receivable bills with the conversion rule named by
        // this fixed string; the id list follows the hash set's iteration order, which is
        // unspecified.
        List<DynamicObject> list = BOTPHelper.push("ar_finarbill", "ar_finarbill", "516550166468103168", ids);
        // 保存单据
        DynamicObject billInfo = list.get(0);
        // Only the first pushed bill is saved in the summed case; if the push returned no bills,
        // list.get(0) throws IndexOutOfBoundsException before any assertion runs.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save",
                "ar_finarbill",
                new DynamicObject[] { billInfo },
                OperateOption.create());
        // The save operation's own message is appended so a failed save reports its cause in the
        // assertion text.
        assertEquals("债券转移单据冲销生成的红字应收单保存失败。原因：" + saveResult.getMessage(),
                true, saveResult.isSuccess());
        // 检验下推单据金额
        DynamicObject arBillInfo_1 = BusinessDataServiceHelper.loadSingle(finArBillId_1, "ar_finarbill");
        // Reloading from the database, rather than reusing earlier objects, makes the checks see
        // the amounts written back by the save.
        DynamicObjectCollection detailEntryCol_1 = arBillInfo_1.getDynamicObjectCollection("entry");
        // Compared with the checks after the transfer, each detail row's first three checked
        // figures fall from 200 to 0 and the last three rise from 200 to 400.
        FinArBillTestChecker.checkArDetailAmt(
                detailEntryCol_1.get(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400));
        FinArBillTestChecker.checkArDetailAmt(
                detailEntryCol_1.get(1),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400));
        DynamicObjectCollection planEntryCol_1 = arBillInfo_1.getDynamicObjectCollection("planentity");
        // The single plan row moves the same way at twice the size, 0 and 800, matching its two
        // detail rows of 400 each.
        FinArBillTestChecker.checkArPlanAmt(
                planEntryCol_1.get(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(800),
                BigDecimal.valueOf(800),
                BigDecimal.valueOf(800));

        // 检验下推单据金额2
        DynamicObject arBillInfo_2 = BusinessDataServiceHelper.loadSingle(finArBillId_2, "ar_finarbill");
        // The second source bill must show the same figures as the first, since both were created
        // and transferred identically.
        DynamicObjectCollection detailEntryCol_2 = arBillInfo_2.getDynamicObjectCollection("entry");
        FinArBillTestChecker.checkArDetailAmt(
                detailEntryCol_2.get(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400));
        FinArBillTestChecker.checkArDetailAmt(
                detailEntryCol_2.get(1),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400));
        DynamicObjectCollection planEntryCol_2 = arBillInfo_2.getDynamicObjectCollection("planentity");
        FinArBillTestChecker.checkArPlanAmt(
                planEntryCol_2.get(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(800),
                BigDecimal.valueOf(800),
                BigDecimal.valueOf(800));
    }

    /**
     * 进行冲销判断
     */
    public void writeOff_2(Long finArBillId_1, Long finArBillId_2, Set<Long> transferIds) {
        // 下推应收冲销
        List<Long> ids = new ArrayList<>(transferIds);
        // Same source, target and rule as writeOff_1; only the number of saved bills differs.
        List<DynamicObject> list = BOTPHelper.push("ar_finarbill", "ar_finarbill", "516550166468103168", ids);
        // 保存单据
        DynamicObject billInfo_1 = list.get(0);
        OperationResult saveResult = OperationServiceHelper.executeOperate("save",
                "ar_finarbill",
                new DynamicObject[] { billInfo_1 },
                OperateOption.create());
        assertEquals("债券转移单据冲销生成的红字应收单保存失败。原因：" + saveResult.getMessage(),
                true, saveResult.isSuccess());
        // 保存单据2
        DynamicObject billInfo_2 = list.get(1);
        // Each bill is saved by its own operation and assertion, so a failure points to one bill.
        OperationResult saveResult_2 = OperationServiceHelper.executeOperate("save",
                "ar_finarbill",
                new DynamicObject[] { billInfo_2 },
                OperateOption.create());
        assertEquals("债券转移单据冲销生成的红字应收单保存失败。原因：" + saveResult_2.getMessage(),
                true, saveResult_2.isSuccess());
        // 检验下推单据金额
        DynamicObject arBillInfo_1 = BusinessDataServiceHelper.loadSingle(finArBillId_1, "ar_finarbill");
        DynamicObjectCollection detailEntryCol_1 = arBillInfo_1.getDynamicObjectCollection("entry");
        // Expected figures equal those in writeOff_1, so summed and dispersed transfers must leave
        // the source bills in the same state.
        FinArBillTestChecker.checkArDetailAmt(
                detailEntryCol_1.get(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400));
        FinArBillTestChecker.checkArDetailAmt(
                detailEntryCol_1.get(1),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400));
        DynamicObjectCollection planEntryCol_1 = arBillInfo_1.getDynamicObjectCollection("planentity");
        FinArBillTestChecker.checkArPlanAmt(
                planEntryCol_1.get(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(800),
                BigDecimal.valueOf(800),
                BigDecimal.valueOf(800));

        // 检验下推单据金额2
        DynamicObject arBillInfo_2 = BusinessDataServiceHelper.loadSingle(finArBillId_2, "ar_finarbill");
        DynamicObjectCollection detailEntryCol_2 = arBillInfo_2.getDynamicObjectCollection("entry");
        FinArBillTestChecker.checkArDetailAmt(
                detailEntryCol_2.get(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400));
        FinArBillTestChecker.checkArDetailAmt(
                detailEntryCol_2.get(1),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400));
        DynamicObjectCollection planEntryCol_2 = arBillInfo_2.getDynamicObjectCollection("planentity");
        FinArBillTestChecker.checkArPlanAmt(
                planEntryCol_2.get(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(0),
                BigDecimal.valueOf(800),
                BigDecimal.valueOf(800),
                BigDecimal.valueOf(800));
    }

    /**
     * 转移单据
     */
    public Set<Long> pushTransfer_1(Long finArBillId_1, Long finArBillId_2, List<Long> idList) {
        // Four quantities and four amounts; pushAndSaveTransfer gives the first two of each to the
        // first bill's two detail rows and the last two to the second bill's.
        Set<Long> transferIds = pushAndSaveTransfer("sum", finArBillId_1, finArBillId_2,
                new BigDecimal[] { BigDecimal.valueOf(2), BigDecimal.valueOf(2), BigDecimal.valueOf(2), BigDecimal.valueOf(2) },
                new BigDecimal[] { BigDecimal.valueOf(200), BigDecimal.valueOf(200), BigDecimal.valueOf(200), BigDecimal.valueOf(200) }
        );
        // Pauses five seconds before auditing; an interrupt or any other exception from the sleep
        // is swallowed and the test goes on.
        try {
            Thread.sleep(5000);
        } catch (Exception ignore) {
        }
        // 审核
        audit(transferIds);

        // 检验结清记录
        // 检验单据金额
        DynamicObject arBillInfo_1 = BusinessDataServiceHelper.loadSingle(finArBillId_1, "ar_finarbill");
        DynamicObjectCollection detailEntryCol_1 = arBillInfo_1.getDynamicObjectCollection("entry");
        // After audit each transferred detail row of 200 is expected to show 200 in all six
        // checked figures.
        FinArBillTestChecker.checkArDetailAmt(
                detailEntryCol_1.get(0),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200));
        // Checks the settle amounts recorded for this one detail row against 200 and 200, passing
        // the two flags and idList as given.
        FinArBillTestChecker.checkSettleAmt(false, true, idList, finArBillId_1,
                detailEntryCol_1.get(0).getLong("id"),
                BigDecimal.valueOf(200), BigDecimal.valueOf(200));
        FinArBillTestChecker.checkArDetailAmt(
                detailEntryCol_1.get(1),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200));
        FinArBillTestChecker.checkSettleAmt(false, true, idList, finArBillId_1,
                detailEntryCol_1.get(1).getLong("id"),
                BigDecimal.valueOf(200), BigDecimal.valueOf(200));
        DynamicObjectCollection planEntryCol_1 = arBillInfo_1.getDynamicObjectCollection("planentity");
        // The plan row expects 400 in all six figures, the sum of the bill's two 200 detail rows.
        FinArBillTestChecker.checkArPlanAmt(
                planEntryCol_1.get(0),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400));

        // 检验单据金额2
        DynamicObject arBillInfo_2 = BusinessDataServiceHelper.loadSingle(finArBillId_2, "ar_finarbill");
        DynamicObjectCollection detailEntryCol_2 = arBillInfo_2.getDynamicObjectCollection("entry");
        // The second bill repeats the first bill's checks because both received the same
        // quantities and amounts.
        FinArBillTestChecker.checkArDetailAmt(
                detailEntryCol_2.get(0),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200));
        FinArBillTestChecker.checkSettleAmt(false, true, idList, finArBillId_2,
                detailEntryCol_2.get(0).getLong("id"),
                BigDecimal.valueOf(200), BigDecimal.valueOf(200));
        FinArBillTestChecker.checkArDetailAmt(
                detailEntryCol_2.get(1),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200));
        FinArBillTestChecker.checkSettleAmt(false, true, idList, finArBillId_2,
                detailEntryCol_2.get(1).getLong("id"),
                BigDecimal.valueOf(200), BigDecimal.valueOf(200));
        DynamicObjectCollection planEntryCol_2 = arBillInfo_2.getDynamicObjectCollection("planentity");
        FinArBillTestChecker.checkArPlanAmt(
                planEntryCol_2.get(0),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400));
        // 设置为凭证回写
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(new Long[] { finArBillId_1, finArBillId_2 }, transferIds.toArray(new Long[0]), true);
        // Loads the settle records that tie the two source bills to the transfer bills and marks
        // them as voucher written back; the caller's write-off push runs only after this, so it
        // meets records in that state.
        SettleRecordTestHelper.setIsVoucherToTrue(settleRecords);
        // Returns the audited downstream bill ids for the write-off step.
        return transferIds;
    }

    /**
     * 转移单据-分散转入
     */
    public Set<Long> pushTransfer_2(Long finArBillId_1, Long finArBillId_2, List<Long> idList) {
        // Same quantities and amounts as pushTransfer_1; only the transfer type string differs,
        // and every check below expects the same figures.
        Set<Long> transferIds = pushAndSaveTransfer("bijection", finArBillId_1, finArBillId_2,
                new BigDecimal[] { BigDecimal.valueOf(2), BigDecimal.valueOf(2), BigDecimal.valueOf(2), BigDecimal.valueOf(2) },
                new BigDecimal[] { BigDecimal.valueOf(200), BigDecimal.valueOf(200), BigDecimal.valueOf(200), BigDecimal.valueOf(200) }
        );
        try {
            // Same five-second pause as the summed path, with any exception ignored.
            Thread.sleep(5000);
        } catch (Exception ignore) {
        }
        // 审核
        audit(transferIds);

        // 检验结清记录
        // 检验单据金额
        DynamicObject arBillInfo_1 = BusinessDataServiceHelper.loadSingle(finArBillId_1, "ar_finarbill");
        DynamicObjectCollection detailEntryCol_1 = arBillInfo_1.getDynamicObjectCollection("entry");
        // Dispersed mode must leave each detail row at the same 200 figures as summed mode.
        FinArBillTestChecker.checkArDetailAmt(
                detailEntryCol_1.get(0),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200));
        FinArBillTestChecker.checkSettleAmt(false, true, idList, finArBillId_1,
                detailEntryCol_1.get(0).getLong("id"),
                BigDecimal.valueOf(200), BigDecimal.valueOf(200));
        FinArBillTestChecker.checkArDetailAmt(
                detailEntryCol_1.get(1),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200));
        FinArBillTestChecker.checkSettleAmt(false, true, idList, finArBillId_1,
                detailEntryCol_1.get(1).getLong("id"),
                BigDecimal.valueOf(200), BigDecimal.valueOf(200));
        DynamicObjectCollection planEntryCol_1 = arBillInfo_1.getDynamicObjectCollection("planentity");
        FinArBillTestChecker.checkArPlanAmt(
                planEntryCol_1.get(0),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400));

        // 检验单据金额2
        DynamicObject arBillInfo_2 = BusinessDataServiceHelper.loadSingle(finArBillId_2, "ar_finarbill");
        DynamicObjectCollection detailEntryCol_2 = arBillInfo_2.getDynamicObjectCollection("entry");
        // Second bill checked identically; both rows of both bills must match.
        FinArBillTestChecker.checkArDetailAmt(
                detailEntryCol_2.get(0),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200));
        FinArBillTestChecker.checkSettleAmt(false, true, idList, finArBillId_2,
                detailEntryCol_2.get(0).getLong("id"),
                BigDecimal.valueOf(200), BigDecimal.valueOf(200));
        FinArBillTestChecker.checkArDetailAmt(
                detailEntryCol_2.get(1),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200),
                BigDecimal.valueOf(200));
        FinArBillTestChecker.checkSettleAmt(false, true, idList, finArBillId_2,
                detailEntryCol_2.get(1).getLong("id"),
                BigDecimal.valueOf(200), BigDecimal.valueOf(200));
        DynamicObjectCollection planEntryCol_2 = arBillInfo_2.getDynamicObjectCollection("planentity");
        FinArBillTestChecker.checkArPlanAmt(
                planEntryCol_2.get(0),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400),
                BigDecimal.valueOf(400));
        // 设置为凭证回写
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(new Long[] { finArBillId_1, finArBillId_2 }, transferIds.toArray(new Long[0]), true);
        // As in the summed path, settle records are flagged before the ids are returned.
        SettleRecordTestHelper.setIsVoucherToTrue(settleRecords);
        return transferIds;
    }

    /**
     * 审核
     */
    private void audit(Set<Long> billIds) {
        // The ids are passed as an Object array from the set, and the whole result is handed to
        // OperationHelper.assertResult to decide pass or fail.
        OperationResult result = OperationServiceHelper.executeOperate(
                "audit",
                "ar_finarbill",
                billIds.toArray(),
                OperateOption.create());
        OperationHelper.assertResult(result);
    }

    /**
     * 转移、保存
     */
    private Set<Long> pushAndSaveTransfer(String transferType, Long finArBillId_1, Long finArBillId_2, BigDecimal[] transferQtyArray, BigDecimal[] transferAmtArray) {
        // 准备数据
        DynamicObject finArBill = BusinessDataServiceHelper.loadSingle(finArBillId_1, "ar_finarbill");
        // Both bills are reloaded so the transfer copies persisted values such as ids, currency,
        // exchange rate and entry ids.
        DynamicObject finArBill2 = BusinessDataServiceHelper.loadSingle(finArBillId_2, "ar_finarbill");

        // 构建债权转移单据
        DynamicObject transfer = BusinessDataServiceHelper.newDynamicObject("ar_transferofcredit");
        // Every header field comes from the first bill; the second bill only adds entry and plan
        // rows, so both bills are expected to share customer, currency, organisations and rate.
        transfer.set("transfertype", transferType);
        transfer.set("asstacttype", finArBill.getString("asstacttype"));
        transfer.set("asstact", finArBill.getDynamicObject("asstact"));
        transfer.set("bizdate", finArBill.getDate("bizdate"));
        // The due date reuses the first bill's business date.
        transfer.set("duedate", finArBill.getDate("bizdate"));
        transfer.set("payproperty", finArBill.getDynamicObject("payproperty"));
        transfer.set("currency", finArBill.getDynamicObject("currency"));
        transfer.set("head_exchangerate", finArBill.getBigDecimal("exchangerate"));
        transfer.set("org", finArBill.getDynamicObject("org"));
        transfer.set("recorg", finArBill.getDynamicObject("recorg"));
        transfer.set("exratetable", finArBill.getDynamicObject("exratetable"));
        transfer.set("billtype", finArBill.getDynamicObject("billtype"));
        // quotation is set to "0" only when the entity metadata defines it, so this code runs
        // against entities with or without that field.
        if (EntityMetadataUtils.isExistProperty(transfer, "quotation")) {
            transfer.set("quotation", "0");
        }

        // 每张应收单取两行数量和金额填充转移分录
        int i = 0;
        int j = 0;
        // Array initialisers evaluate left to right, so the first call gets elements 0 and 1 and
        // the second gets 2 and 3; i and j both end at 4, so each array needs at least four
        // elements.
        setTransferEntry(finArBill, transfer, new BigDecimal[] { transferQtyArray[i++], transferQtyArray[i++] }, new BigDecimal[] { transferAmtArray[j++], transferAmtArray[j++] });
        setTransferEntry(finArBill2, transfer, new BigDecimal[] { transferQtyArray[i++], transferQtyArray[i++] }, new BigDecimal[] { transferAmtArray[j++], transferAmtArray[j++] });

        // 执行转移
        OperationResult transferResult = OperationServiceHelper.executeOperate(
                "transfer",
                "ar_transferofcredit",
                new DynamicObject[] { transfer },
                OperateOption.create());

        // The transfer must succeed before any downstream bills are looked up.
        OperationHelper.assertResult(transferResult);
        // The generated bills are not read from the operation result; they are found through their
        // links back to the two source bills.
        return getTransferBillId(new Long[] { finArBillId_1, finArBillId_2 });
    }

    /**
     * Finds bills linked downstream from the given source bills and keeps only the receivable-bill
     * entries of the result map.
     */
    private Set<Long> getTransferBillId(Long[] finArBillIds) {
        Map<String, HashSet<Long>> botpResult = BOTPHelper.findTargetBills(
                "ar_finarbill", finArBillIds);
        // getOrDefault returns an empty set instead of null when no receivable target bills are
        // linked, so audit and the write-off receive an empty collection in that case.
        return botpResult.getOrDefault("ar_finarbill", new HashSet<>(16));
    }

    /**
     * Appends one transfer entry per detail row and one plan row per plan row of the given bill to
     * the shared transfer, so two calls accumulate rows from both bills. Arrays are indexed by
     * detail row position, so a bill with more detail rows than array elements throws
     * ArrayIndexOutOfBoundsException.
     */
    private void setTransferEntry(DynamicObject finArBill, DynamicObject transfer, BigDecimal[] transferQtyArray, BigDecimal[] transferAmtArray) {
        // 生成债权转移分录
        DynamicObjectType dataEntityType = transfer.getDataEntityType();
        // The row type comes from the transfer's own metadata so new rows fit its entryentity
        // collection.
        DynamicObjectType transferEntryType = ((EntryProp) dataEntityType.getProperty("entryentity")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection detailEntries = finArBill.getDynamicObjectCollection("entry");
        DynamicObjectCollection transferEntries = transfer.getDynamicObjectCollection("entryentity");
        // Precision is read from the source bill's currency and used only to round the local
        // amount below.
        int precision = finArBill.getDynamicObject("currency").getInt("amtprecision");
        for (int i = 0; i < detailEntries.size(); i++) {
            DynamicObject detailEntryRow = detailEntries.get(i);
            DynamicObject transferEntryRow = new DynamicObject(transferEntryType);
            // Source bill id and source entry id link each transfer row back to the row it came
            // from.
            transferEntryRow.set("e_srcfinbillid", finArBill.getLong("id"));
            transferEntryRow.set("e_asstacttype", finArBill.getString("asstacttype"));
            transferEntryRow.set("e_asstact", finArBill.getDynamicObject("asstact"));
            transferEntryRow.set("e_billno", finArBill.getString("billno"));
            transferEntryRow.set("e_bizdate", finArBill.getDate("bizdate"));
            transferEntryRow.set("e_currency", finArBill.getDynamicObject("currency"));
            transferEntryRow.set("e_currency", finArBill.getDynamicObject("currency"));
            transferEntryRow.set("e_trate", finArBill.getBigDecimal("exchangerate"));
            transferEntryRow.set("e_srcentryid", detailEntryRow.getLong("id"));
            transferEntryRow.set("e_material", detailEntryRow.getDynamicObject("e_material"));
            // The receivable amount is copied from the source row, while quantity and transferred
            // amounts come from the arrays, so they may differ from the source row.
            transferEntryRow.set("e_recamount", detailEntryRow.getBigDecimal("e_recamount"));
            transferEntryRow.set("e_measureunit", detailEntryRow.getDynamicObject("e_measureunit"));
            transferEntryRow.set("e_quantity", transferQtyArray[i]);
            // Tax rate and tax are zero, so the transferred amount and the transferred receivable
            // amount are set to the same value.
            transferEntryRow.set("e_taxrate", BigDecimal.ZERO);
            transferEntryRow.set("e_transamount", transferAmtArray[i]);
            transferEntryRow.set("e_transtax", BigDecimal.ZERO);
            transferEntryRow.set("e_transrecamount", transferAmtArray[i]);
            // Local amount is amount times the bill's exchange rate, rounded HALF_UP to the
            // currency precision; for example 200 × 0.123475 = 24.695 becomes 24.70 at precision
            // 2.
            transferEntryRow.set("e_localamount", transferAmtArray[i].multiply(finArBill.getBigDecimal("exchangerate")).setScale(precision, RoundingMode.HALF_UP));
            transferEntries.add(transferEntryRow);
        }

        // 生成计划信息
        DynamicObjectType transferPlanEntryType = ((EntryProp) dataEntityType.getProperty("planentity")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
        DynamicObjectCollection transferPlanEntries = transfer.getDynamicObjectCollection("planentity");
        for (int i = 0; i < planEntries.size(); i++) {
            DynamicObject detailEntryRow = planEntries.get(i);
            DynamicObject transferEntryRow = new DynamicObject(transferPlanEntryType);
            transferEntryRow.set("p_billid", finArBill.getLong("id"));
            transferEntryRow.set("p_billno", finArBill.getString("billno"));
            // The plan due date reuses the source bill's business date, as the header due date
            // does.
            transferEntryRow.set("planduedate", finArBill.getDate("bizdate"));
            transferEntryRow.set("planpricetax", detailEntryRow.getBigDecimal("planpricetax"));
            transferEntryRow.set("p_transpricetaxtotal", detailEntryRow.getBigDecimal("planpricetax"));
            // The plan entry id links each transfer plan row to its source plan row.
            transferEntryRow.set("p_entryid", detailEntryRow.getLong("id"));
            transferPlanEntries.add(transferEntryRow);
        }
    }
}
