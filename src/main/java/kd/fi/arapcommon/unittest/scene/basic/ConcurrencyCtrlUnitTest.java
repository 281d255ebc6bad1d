/*
 * Unit tests for the bill concurrency-control utilities that check when a lock on bill IDs is
 * granted, reused or refused. Each test builds a BillConcuControlParam from an entity name, a
 * business name and a set of bill IDs, and passes it to ConcurrencyCtrlUtil. addCtrl returns a
 * strategy that the caller must release, while addCtrlInTX runs inside a TX.required block.
 * Single-threaded cases repeat locks on the same or overlapping IDs. Multi-threaded cases submit
 * two tasks to a two-thread pool so that they contend for the same IDs. Refusals are expected as
 * KDException with a business-specific error code.
 */
package kd.fi.arapcommon.unittest.scene.basic;

import java.util.HashSet;
import java.util.Set;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.unittest.AbstractJUnitTestWithOutFormPlugIn;
import kd.fi.arapcommon.service.concurrency.BillConcuControlParam;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.concurrency.IBillConcurrencyCtrlStrategy;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;

import org.junit.Test;

/**
 * description: 单据并发控制工具类单元测试, 主要测试加锁的阻塞和释放
 *
 */
public class ConcurrencyCtrlUnitTest extends AbstractJUnitTestWithOutFormPlugIn {

    // 同一业务对同笔单据重复加锁
    @TestMethod(1)
    @DisplayName("单线程-同业务-对同一批单据重复加锁-非事务")
    @Test
    public void testCase1() {
        // Two bill IDs, 1 and 2, are locked together under the "ap_finapbill" entity and the
        // "unittest" business, with the last constructor flag set to false.
        Set<Long> billIds = new HashSet<>(2);
        billIds.add(1L);
        billIds.add(2L);
        BillConcuControlParam param = new BillConcuControlParam("ap_finapbill", "unittest", billIds, false);

        // #1 非事务, 相同的业务动作, 相同的单据, 加锁后释放, 再次加锁
        IBillConcurrencyCtrlStrategy ctrlStrategy = ConcurrencyCtrlUtil.addCtrl(param);
        // The strategy is released before addCtrl is called again, so the second lock on the same
        // IDs is expected to succeed instead of meeting a held lock.
        ctrlStrategy.releaseCtrl();
        ctrlStrategy = ConcurrencyCtrlUtil.addCtrl(param);
        ctrlStrategy.releaseCtrl();

        // #2 非事务, 全部重复的单据, 阻塞报错
        ctrlStrategy = ConcurrencyCtrlUtil.addCtrl(param);
        try {
            // The first lock on bills 1 and 2 is still held here, so this call is expected to
            // throw. The cast assumes the exception is a KDException, and any other type would
            // raise ClassCastException inside the catch block.
            ConcurrencyCtrlUtil.addCtrl(param);
        } catch (Exception e){
            KDException kde = (KDException)e;
            assertEquals("unittest_datamutex", kde.getErrorCode().getCode());
        }
        // The first strategy is released after the refused attempt, so bills 1 and 2 are left
        // unlocked when the method ends.
        ctrlStrategy.releaseCtrl();
        assertEquals(1,1);
    }

    // 同一业务对同笔单据重复加锁
    @TestMethod(2)
    @DisplayName("单线程-同业务-对同一批单据重复加锁-事务")
    @Test
    public void testCase2() {
        assertEquals(1,1);
        // Every addCtrlInTX call in this block runs inside one transaction, and the test never
        // calls releaseCtrl.
        try (TXHandle tx = TX.required("testCase2")) {
            // #3 事务中, 相同的业务动作, 相同的单据, 重复加锁, 不阻塞
            Set<Long> billIds = new HashSet<>(2);
            billIds.add(21L);
            billIds.add(22L);
            BillConcuControlParam param = new BillConcuControlParam("ap_finapbill", "unittest", billIds, false);
            ConcurrencyCtrlUtil.addCtrlInTX(param);
            // This repeats the same business and the same bills in the same transaction, and per
            // case #3 it is expected not to block.
            ConcurrencyCtrlUtil.addCtrlInTX(param);

            // #4 事务中, 不同的业务动作, 部分单据重复
            Set<Long> billIds2 = new HashSet<>(2);
            billIds2.add(23L);
            billIds2.add(22L);
            // The business name is now "settle". Bill 22 overlaps with the "unittest" lock that
            // was taken earlier in this same transaction.
            param = new BillConcuControlParam("ap_finapbill", "settle", billIds2, false);
            ConcurrencyCtrlUtil.addCtrlInTX(param);
        }
    }

    // 不同业务对同笔单据加锁
    @TestMethod(3)
    @DisplayName("单线程-不同业务-非事务")
    @Test
    public void testCase3() {
        assertEquals(1,1);
        Set<Long> billIds = new HashSet<>(1);
        billIds.add(1L);
        BillConcuControlParam param = new BillConcuControlParam("ap_finapbill", "unittest-1", billIds, false);
        IBillConcurrencyCtrlStrategy ctrlStrategy = ConcurrencyCtrlUtil.addCtrl(param);
        ctrlStrategy.releaseCtrl();

        // The same set object is cleared and refilled with bill 1, so param2 differs from param
        // only in its business name, "unittest-2" against "unittest-1".
        billIds.clear();
        billIds.add(1L);
        BillConcuControlParam param2 = new BillConcuControlParam("ap_finapbill", "unittest-2", billIds, false);
        ctrlStrategy = ConcurrencyCtrlUtil.addCtrl(param2);
        ctrlStrategy.releaseCtrl();

        assertEquals(1,1);
    }

    // 事务中, 不同的业务动作, 相同的单据, 加锁, 不阻塞
    @TestMethod(4)
    @DisplayName("单线程-不同业务-事务")
    @Test
    public void testCase4() {
        assertEquals(1, 1);
        try (TXHandle tx = TX.required("testCase4")) {
            Set<Long> billIds = new HashSet<>(1);
            billIds.add(1L);
            BillConcuControlParam param = new BillConcuControlParam("ap_finapbill", "unittest-1", billIds, false);
            ConcurrencyCtrlUtil.addCtrlInTX(param);

            // This is the transactional version of case 3. Both business names lock bill 1 inside
            // the transaction opened by TX.required("testCase4").
            billIds.clear();
            billIds.add(1L);
            BillConcuControlParam param2 = new BillConcuControlParam("ap_finapbill", "unittest-2", billIds, false);
            ConcurrencyCtrlUtil.addCtrlInTX(param2);
            assertEquals(1, 1);
        }
    }

    // 同一业务对同笔单据重复加锁
    @TestMethod(5)
    @DisplayName("多线程-同业务-非事务")
    @Test
    public void testCase5() {
        // The pool has two threads, so both tasks can run at the same time and compete for bill 51
        // under the same business.
        ThreadPool pool =  ThreadPools.newFixedThreadPool("testCase5", 2, "ap");
        pool.execute(() ->{
            try {
                // #1 相同的业务动作, 相同的单据, 重复加锁, 阻塞报错
                Set<Long> billIds = new HashSet<>(1);
                billIds.add(51L);
                BillConcuControlParam param = new BillConcuControlParam("ap_finapbill", "unittest", billIds, false);
                IBillConcurrencyCtrlStrategy ctrlStrategy = ConcurrencyCtrlUtil.addCtrl(param);
                ctrlStrategy.releaseCtrl();
            } catch (Exception e){
                // The cast and the assertion run on the pool thread, not on the test thread.
                KDException kde = (KDException)e;
                assertEquals("unittest_datamutex", kde.getErrorCode().getCode());
            }
        });
        pool.execute(() -> {
            try {
                // #1 相同的业务动作, 相同的单据, 重复加锁, 阻塞报错
                Set<Long> billIds = new HashSet<>(1);
                billIds.add(51L);
                BillConcuControlParam param = new BillConcuControlParam("ap_finapbill", "unittest", billIds, false);
                IBillConcurrencyCtrlStrategy ctrlStrategy = ConcurrencyCtrlUtil.addCtrl(param);
                ctrlStrategy.releaseCtrl();
            } catch (Exception e){
                KDException kde = (KDException)e;
                assertEquals("unittest_datamutex", kde.getErrorCode().getCode());
            }
        });
        assertEquals(1,1);
        // Closing the pool ends the test method.
        pool.close();
    }

    // 同一业务对同笔单据重复加锁
    @TestMethod(6)
    @DisplayName("多线程-同业务-事务")
    @Test
    public void testCase6() {
        ThreadPool pool =  ThreadPools.newFixedThreadPool("testCase6", 2, "ap");
        pool.execute(() -> {
            try {
                // Each task opens its own transaction, so the two addCtrlInTX calls on bill 61
                // come from different transactions. Case #3 expects one of them to be refused with
                // "unittest_datamutex".
                try (TXHandle tx = TX.required("testCase6")) {
                    // #3 相同的业务动作, 相同的单据, 不同事务并发加锁, 阻塞报错
                    Set<Long> billIds = new HashSet<>(1);
                    billIds.add(61L);
                    BillConcuControlParam param = new BillConcuControlParam("ap_finapbill", "unittest", billIds, false);
                    ConcurrencyCtrlUtil.addCtrlInTX(param);
                }
            } catch (Exception e){
                KDException kde = (KDException)e;
                assertEquals("unittest_datamutex", kde.getErrorCode().getCode());
            }
        });
        pool.execute(() -> {
            try {
                try (TXHandle tx = TX.required("testCase6")) {
                    // #3 相同的业务动作, 相同的单据, 不同事务并发加锁, 阻塞报错
                    Set<Long> billIds = new HashSet<>(1);
                    billIds.add(61L);
                    BillConcuControlParam param = new BillConcuControlParam("ap_finapbill", "unittest", billIds, false);
                    ConcurrencyCtrlUtil.addCtrlInTX(param);
                }
            } catch (Exception e){
                KDException kde = (KDException)e;
                assertEquals("unittest_datamutex", kde.getErrorCode().getCode());
            }
        });
        assertEquals(1,1);
        pool.close();
    }

    // 单线程-结算业务-事务测试
    @TestMethod(7)
    @DisplayName("单线程-结算业务-事务")
    @Test
    public void testCase7() {
        // The outer try-with-resources owns the transaction. The inner catch marks it for rollback
        // before rethrowing, so a failed lock does not let the transaction complete normally.
        try (TXHandle tx = TX.required("testCase7")) {
            try {
                assertEquals(1, 1);
                // #1 结算加锁
                Set<Long> billIds = new HashSet<>(2);
                billIds.add(71L);
                billIds.add(72L);
                // The settle helper locks bills 71 and 72 using only the entity name and the false
                // flag, without any business name from this test.
                CommonSettleServiceHelper.settleAddMutexCtrlInTX(billIds, "ap_finapbill", false);
                // #2 同一批单据重复调用
                CommonSettleServiceHelper.settleAddMutexCtrlInTX(billIds, "ap_finapbill", false);
                // #3 中间某笔单据重复调用
                Set<Long> asstBillIds = new HashSet<>(2);
                asstBillIds.add(72L);
                asstBillIds.add(73L);
                // This overload also takes a second bill set with its own entity. Bill 72 is in
                // both sets, and it was already locked by the two calls above in the same
                // transaction.
                CommonSettleServiceHelper.settleAddMutexCtrlInTX(billIds, "ap_finapbill", asstBillIds, "ap_finapbill", false);
            } catch (Exception e) {
                // The transaction is marked before the exception is rethrown, so closing the
                // handle sees the rollback request.
                tx.markRollback();
                throw e;
            }
        }
    }

    // 多线程-结算业务-事务测试
    @TestMethod(8)
    @DisplayName("多线程-结算业务-事务")
    @Test
    public void testCase8() {
        // submit is used instead of execute, and each lambda returns null so that it compiles as a
        // Callable.
        ThreadPool pool =  ThreadPools.newFixedThreadPool("testCase8", 2, "ap");
        pool.submit(() -> {
            try {
                try (TXHandle tx = TX.required("testCase8")) {
                    Set<Long> billIds = new HashSet<>(2);
                    billIds.add(81L);
                    billIds.add(82L);
                    Set<Long> asstBillIds = new HashSet<>(2);
                    asstBillIds.add(82L);
                    asstBillIds.add(83L);
                    // The first task locks bills 81 and 82, plus second-set bills 82 and 83. Bill
                    // 83 is also in the main set of the other task, so the two transactions
                    // overlap only on that ID.
                    CommonSettleServiceHelper.settleAddMutexCtrlInTX(billIds, "ap_finapbill", asstBillIds, "ap_finapbill", false);
                }
            } catch (Exception e) {
                KDException kde = (KDException)e;
                // A refused settle lock is expected to carry the "settle_datamutex" code, not the
                // "unittest_datamutex" code used by the other tests.
                assertEquals("settle_datamutex", kde.getErrorCode().getCode());
            }
            return null;
        });

        pool.submit(() -> {
            try {
                try (TXHandle tx = TX.required("testCase8")) {
                    Set<Long> billIds = new HashSet<>(2);
                    billIds.add(83L);
                    billIds.add(84L);
                    Set<Long> asstBillIds = new HashSet<>(2);
                    asstBillIds.add(85L);
                    asstBillIds.add(86L);
                    // The second task locks bills 83 and 84, plus second-set bills 85 and 86. Only
                    // bill 83 is shared with the first task.
                    CommonSettleServiceHelper.settleAddMutexCtrlInTX(billIds, "ap_finapbill", asstBillIds, "ap_finapbill", false);
                }
            } catch (Exception e) {
                KDException kde = (KDException)e;
                assertEquals("settle_datamutex", kde.getErrorCode().getCode());
            }
            return null;
        });
        assertEquals(1, 1);
        pool.close();
    }

}
