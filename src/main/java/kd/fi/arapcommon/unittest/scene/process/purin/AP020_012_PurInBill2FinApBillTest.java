/*
 * Pushes audited purchase inbound bills into financial payable bills and checks both sides after
 * each step. Each case builds its source bills through the test helpers and pushes them, either
 * through the push helpers or through one fixed conversion rule. It then pauses, reloads the bills
 * by id and passes them to the checker classes. Unauditing the payables must restore the inbound
 * quantities step by step, and each bill-building case ends by deleting what it created. The
 * private checks assume one fixed shape, two inbound bills with two entries each, and take a sign
 * factor so the same expected numbers serve positive inbound bills and negative return bills.
 */
package kd.fi.arapcommon.unittest.scene.process.purin;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.PurInBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.VerifyRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.entity.PurInBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PurInBillTestHelper;

import org.junit.Test;

public class AP020_012_PurInBill2FinApBillTest extends AbstractJUnitTestPlugIn {

    /**
     * Positive scenario. The first push carries half of each inbound quantity. The later full push
     * takes the remaining half, so the two payables cover both source bills entry by entry.
     */
    @TestMethod(1)
    @DisplayName("多对多-采购入库单-财务应付")
    /*
    * 本测试目的：两张采购入库单下推生成财务应付单，校验采购入库单数量扣减、应付单分录数据、核销记录及会计分录
    */
    @Test
    public void testCase1() throws InterruptedException {
        //测试场景：第一张应付单的两条分录条的物料数量，小于多张采购入库单中的同一个物料数量(BTP下推)

        //创建第一张采购入库单
        // 单据状态：已审核
        // 物料：P1、P2
        // 入库数量：10、20
        // 不含税单价：10、20
        // 价税合计：100、400
        BigDecimal[] qtys = {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        // Quantity times price gives the amounts the payable checks rely on: 10 × 10 = 100 and 20
        // × 20 = 400, so the halves become 50 and 200.
        BigDecimal[] prices = {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        // A new, untouched PurInBillDataVO is passed here, whereas cases 2 and 3 set fields on it
        // before this call.
        DynamicObject purInBill1 = PurInBillTestHelper.getAuditStatusPurinBill(qtys, prices, new PurInBillDataVO());
        // Later steps address the bill by this id, and the checks reload it, so they read the
        // quantities written after the pushes and audits.
        long purInBill1Id = purInBill1.getLong("id");

        //创建第二张采购入库单
        // 单据状态：已审核
        // 物料：P1、P2
        // 入库数量：15、30
        // 不含税单价：15、30
        // 价税合计：225、900
        qtys = new BigDecimal[]{BigDecimal.valueOf(15), BigDecimal.valueOf(30)};
        // Halving these gives 7.5 and 15, which is why the expected values include a fractional
        // quantity; the amounts 225 and 900 halve to 112.5 and 450.
        prices = new BigDecimal[]{BigDecimal.valueOf(15), BigDecimal.valueOf(30)};
        DynamicObject purInBill2 = PurInBillTestHelper.getAuditStatusPurinBill(qtys, prices, new PurInBillDataVO());
        long purInBill2Id = purInBill2.getLong("id");

        //下推1：多对多：两张采购入库单下推生成一张财务应付
        DynamicObject[] finApBills = FinApBillTestHelper.pushFinApBill("im_purinbill", Arrays.asList(purInBill1Id, purInBill2Id), "C", "AP-" + DBServiceHelper.genGlobalLongId(),BigDecimal.ONE);

        //睡眠一段时间
        Thread.sleep(30000L);

        // Only the first returned bill is read. Its four detail rows are expected in the order
        // bill 1 entry 1, bill 1 entry 2, bill 2 entry 1, bill 2 entry 2.
        DynamicObject finApBill = finApBills[0];
        long finApBill1Id = finApBill.getLong("id");

        //采购入库单校验：数量扣减符合预期
        finApBillAuditCheckByPur(purInBill1.getLong("id"),purInBill2.getLong("id"),true,BigDecimal.ONE);

        //采购应付单校验:分录条数据、核销记录、会计分录
        finApBillAuditCheckByFinAp(finApBill1Id, purInBill1Id, purInBill2Id,BigDecimal.ONE);


        //下推2：全下推：上述两张采购入库单下推生成一张财务应付
        finApBills = FinApBillTestHelper.fullPushFinApBill("im_purinbill", Arrays.asList(purInBill1Id, purInBill2Id), "AP-" + DBServiceHelper.genGlobalLongId());
        // The full push takes what the first push left, so the second payable's rows hold the same
        // halves (5, 10, 7.5, 15). That is why finApBillAuditCheckByFinAp is reused unchanged for
        // it.
        finApBill = finApBills[0];
        long finApBill2Id = finApBill.getLong("id");

        //睡眠一段时间
        Thread.sleep(60000L);

        //采购入库单校验：数量扣减符合预期
        finApBillAuditCheckByPur(purInBill1.getLong("id"),purInBill2.getLong("id"),false,BigDecimal.ONE);

        //采购应付单校验:分录条数据、核销记录、会计分录
        finApBillAuditCheckByFinAp(finApBill2Id, purInBill1Id, purInBill2Id,BigDecimal.ONE);


        //反审核1：反审核下推1生成的应付单，校验采购入库单数据
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finApBill1Id});
        // With only the first payable unaudited, the second one still stands, so the inbound check
        // expects the same half values as after the first push.
        Thread.sleep(30000L);
        finApBillUnAuditCheckByPur(purInBill1Id,purInBill2Id,true,BigDecimal.ONE);

        //反审核2：反审核下推2生成的应付单，校验采购入库单数据
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finApBill2Id});
        // With both payables unaudited, the check expects zero in both compared values for every
        // inbound entry.
        Thread.sleep(30000L);
        finApBillUnAuditCheckByPur(purInBill1Id,purInBill2Id,false,BigDecimal.ONE);


        //数据还原
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", new Object[]{finApBill1Id});
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", new Object[]{finApBill2Id});
        BusBillTestHelper.executeOperation("unaudit", "im_purinbill", new Object[]{purInBill1Id});
        BusBillTestHelper.executeOperation("delete", "im_purinbill", new Object[]{purInBill1Id});
        BusBillTestHelper.executeOperation("unaudit", "im_purinbill", new Object[]{purInBill2Id});
        BusBillTestHelper.executeOperation("delete", "im_purinbill", new Object[]{purInBill2Id});
    }


    /**
     * Return scenario: the same two-bill flow with negative quantities. Every check gets the
     * factor -1, so the first payable row expects -5 units and an amount of -50.
     */
    @TestMethod(2)
    @DisplayName("多对多-采购退库单-财务应付")
    /*
    * 本测试目的：两张采购红字入库单下推生成采购红字应付单
    */
    @Test
    public void testCase2() throws InterruptedException {
        //测试场景：第一张应付单的两条分录条的物料数量，小于多张采购入库单中的同一个物料数量(BTP下推)
        PurInBillDataVO purInBillDataVO = new PurInBillDataVO();
        // Both bills are built from this one object, so they share these business type and
        // inventory scheme codes, which are passed as they stand.
        purInBillDataVO.setBizTypeNumber("1101");
        purInBillDataVO.setInvSchemeNumber("1101");

        //创建第一张采购入库单
        // 单据状态：已审核
        // 物料：P1、P2
        // 入库数量：-10、-20
        // 不含税单价：10、20
        // 价税合计：-100、-400
        BigDecimal[] qtys = {BigDecimal.valueOf(-10), BigDecimal.valueOf(-20)};
        // Prices stay positive while quantities are negative, which makes each amount negative,
        // for example -10 × 10 = -100.
        BigDecimal[] prices = {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        DynamicObject purInBill1 = PurInBillTestHelper.getAuditStatusPurinBill(qtys, prices, purInBillDataVO);
        long purInBill1Id = purInBill1.getLong("id");

        //创建第二张采购入库单
        // 单据状态：已审核
        // 物料：P1、P2
        // 入库数量：-15、-30
        // 不含税单价：15、30
        // 价税合计：-225、-900
        qtys = new BigDecimal[]{BigDecimal.valueOf(-15), BigDecimal.valueOf(-30)};
        prices = new BigDecimal[]{BigDecimal.valueOf(15), BigDecimal.valueOf(30)};
        DynamicObject purInBill2 = PurInBillTestHelper.getAuditStatusPurinBill(qtys, prices, purInBillDataVO);
        long purInBill2Id = purInBill2.getLong("id");

        //下推1：多对多：两张采购入库单下推生成一张财务应付
        DynamicObject[] finApBills = FinApBillTestHelper.pushFinApBill("im_purinbill", Arrays.asList(purInBill1Id, purInBill2Id), "C", "AP-" + DBServiceHelper.genGlobalLongId(),BigDecimal.ONE);

        // Halving -10 and -20 gives -5 and -10; the factor -1 turns the positive numbers inside
        // the check methods into exactly these values.
        DynamicObject finApBill = finApBills[0];
        long finApBill1Id = finApBill.getLong("id");

        //采购入库单校验：数量扣减符合预期
        finApBillAuditCheckByPur(purInBill1.getLong("id"),purInBill2.getLong("id"),true,BigDecimal.valueOf(-1));

        //采购应付单校验:分录条数据、核销记录、会计分录
        finApBillAuditCheckByFinAp(finApBill1Id, purInBill1Id, purInBill2Id,BigDecimal.valueOf(-1));



        //下推2：全下推：上述两张采购入库单下推生成一张财务应付
        finApBills = FinApBillTestHelper.fullPushFinApBill("im_purinbill", Arrays.asList(purInBill1Id, purInBill2Id), "AP-" + DBServiceHelper.genGlobalLongId());

        //睡眠一段时间
        Thread.sleep(30000L);

        finApBill = finApBills[0];
        long finApBill2Id = finApBill.getLong("id");

        //采购入库单校验：数量扣减符合预期
        finApBillAuditCheckByPur(purInBill1.getLong("id"),purInBill2.getLong("id"),false,BigDecimal.valueOf(-1));

        //采购应付单校验:分录条数据、核销记录、会计分录
        finApBillAuditCheckByFinAp(finApBill2Id, purInBill1Id, purInBill2Id,BigDecimal.valueOf(-1));


        //睡眠一段时间
        Thread.sleep(60000L);

        //反审核1：反审核下推1生成的应付单，校验采购入库单数据
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finApBill1Id});
        Thread.sleep(30000L);
        // Expected values here are the halves times -1: -5, -10, -7.5 and -15.
        finApBillUnAuditCheckByPur(purInBill1Id,purInBill2Id,true,BigDecimal.valueOf(-1));

        //反审核2：反审核下推2生成的应付单，校验采购入库单数据
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finApBill2Id});
        Thread.sleep(30000L);
        finApBillUnAuditCheckByPur(purInBill1Id,purInBill2Id,false,BigDecimal.valueOf(-1));

        //数据还原
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", new Object[]{finApBill1Id});
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", new Object[]{finApBill2Id});
        BusBillTestHelper.executeOperation("unaudit", "im_purinbill", new Object[]{purInBill1Id});
        BusBillTestHelper.executeOperation("delete", "im_purinbill", new Object[]{purInBill1Id});
        BusBillTestHelper.executeOperation("unaudit", "im_purinbill", new Object[]{purInBill2Id});
        BusBillTestHelper.executeOperation("delete", "im_purinbill", new Object[]{purInBill2Id});
    }


    /**
     * Foreign-currency scenario: one inbound bill settled in USD is pushed through a fixed
     * conversion rule, then submitted and audited by this test itself.
     */
    @TestMethod(3)
    @DisplayName("采购入库单-财务应付-异币别")
    /*
    * 本测试类目的：测试异币别
    * */
    @Test
    public void testCase3() throws InterruptedException {
        //创建第一张采购入库单
        // 单据状态：已审核
        // 物料：P1
        // 入库数量：10
        // 不含税单价：10
        // 价税合计：100
        PurInBillDataVO purInBillDataVO = new PurInBillDataVO();
        purInBillDataVO.setSettleCurrency(BaseDataTestProvider.getCurrencyUSD());
        // The rate 6.5 is set together with the USD currency. The payable check below still
        // expects 100, the quantity 10 times the price 10.
        purInBillDataVO.setExchangeRate(BigDecimal.valueOf(6.5));
        DynamicObject purInBill = PurInBillTestHelper.getAuditStatusPurinBill(new BigDecimal[]{BigDecimal.valueOf(10)}, new BigDecimal[]{BigDecimal.valueOf(10)},purInBillDataVO);

        //下推：按指定转换规则将采购入库单下推生成一张财务应付
        long ireSchemeId_VATPRD = 562850542418677760L;
        // The conversion rule is chosen by its id, passed as a string, and the source bill object
        // itself is handed over rather than its id.
        DynamicObject[] finApBills = BOTPHelper.push("im_purinbill", "ap_finapbill", String.valueOf(ireSchemeId_VATPRD), purInBill);
        DynamicObject finApBill = finApBills[0];
        long finApBillId = finApBill.getLong("id");

        //提交应付单
        BusBillTestHelper.executeOperation("submit","ap_finapbill", new DynamicObject[]{finApBill});
        //审核应付单
        BusBillTestHelper.executeOperation("audit","ap_finapbill", new Object[]{finApBillId});
        // The pause comes after the audit and before the inbound bill is reloaded, so the check
        // reads the bill only once this wait has passed.
        Thread.sleep(30000L);

        //校验采购入库单数据
        purInBill = BusinessDataServiceHelper.loadSingle(purInBill.getLong("id"),"im_purinbill");
        // The bill has only entry index 0, and with the payable audited both compared values equal
        // the full quantity 10.
        PurInBillTestChecker.entryCheckByQty(purInBill,BigDecimal.valueOf(10),BigDecimal.valueOf(10),0);

        //校验采购应付单数据
        finApBill = BusinessDataServiceHelper.loadSingle(finApBillId,"ap_finapbill");
        // Only row 0 is checked, matching the single inbound entry; its expected amount is 10 × 10
        // = 100.
        DynamicObjectCollection rows = finApBill.getDynamicObjectCollection("detailentry");
        //表头
        FinApBillTestChecker.validateApFinHead(finApBill);
        //1、应付单分录条校验
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(0),BigDecimal.valueOf(10),BigDecimal.ZERO,BigDecimal.valueOf(100),BigDecimal.ZERO);
        //2、表头
        FinApBillTestChecker.validateApFinHead(finApBill);
        //3、检查会计分录
        FinApBillTestChecker.validateApFinJournalData(finApBill);

        //反审核财务应付单
        Thread.sleep(60000L);
        // After this unaudit, the inbound entry must return to zero in both compared values.
        BusBillTestHelper.executeOperation("unaudit","ap_finapbill", new Object[]{finApBillId});
        Thread.sleep(30000L);

        //校验采购入库单数据
        purInBill = BusinessDataServiceHelper.loadSingle(purInBill.getLong("id"),"im_purinbill");
        PurInBillTestChecker.entryCheckByQty(purInBill,BigDecimal.ZERO,BigDecimal.ZERO,0);

        //删除财务应付单
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", new Object[]{finApBillId});
        //反审核并删除采购入库单
        BusBillTestHelper.executeOperation("unaudit", "im_purinbill", new Object[]{purInBill.getLong("id")});
        // The id comes from the reloaded object, which is the same bill created at the start of
        // the case.
        BusBillTestHelper.executeOperation("delete", "im_purinbill", new Object[]{purInBill.getLong("id")});
    }

    /**
     * Standalone step that drops cached configuration, including the verify.isAsstActMatch key
     * that asstactDifferentVerify writes, so values put there are not read again from the cache.
     */
    @TestMethod(4)
    @DisplayName("清除StdConfig往来户不同核销配置信息")
    @Test
    public void testCase4(){
        ConfigCache.clear();// 清除配置缓存
    }

    //财务应付单审核采购入库单数据校验
    private void finApBillAuditCheckByPur(long purInBill1Id,long purInBillId2, boolean isFirstPush,BigDecimal flag){

        //加载两张采购入库单
        DynamicObject purInBill1 = BusinessDataServiceHelper.loadSingle(purInBill1Id, "im_purinbill");
        // Both bills are reloaded so the checks see stored data. isFirstPush selects half
        // quantities (5, 10, 7.5, 15) or full ones (10, 20, 15, 30), with both compared values
        // equal in each call. flag flips the sign for return bills, for example 7.5 × -1 = -7.5.
        DynamicObject purInBill2 = BusinessDataServiceHelper.loadSingle(purInBillId2, "im_purinbill");

        //首次下推物料数量为入库数量的一半
        if(isFirstPush){
            //采购入库单校验：数量扣减符合预期

            //第一张采购入库单-第一条分录
            PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.valueOf(5).multiply(flag),BigDecimal.valueOf(5).multiply(flag),0);
            //第一张采购入库单-第二条分录
            PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.valueOf(10).multiply(flag),BigDecimal.valueOf(10).multiply(flag),1);
            //第二张采购入库单-第一条分录
            PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.valueOf(7.5).multiply(flag),BigDecimal.valueOf(7.5).multiply(flag),0);
            //第二张采购入库单-第二条分录
            PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.valueOf(15).multiply(flag),BigDecimal.valueOf(15).multiply(flag),1);
        }

        else {
            //第一张采购入库单-第一条分录
            PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.valueOf(10).multiply(flag),BigDecimal.valueOf(10).multiply(flag),0);
            //第一张采购入库单-第二条分录
            PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.valueOf(20).multiply(flag),BigDecimal.valueOf(20).multiply(flag),1);
            //第二张采购入库单-第一条分录
            PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.valueOf(15).multiply(flag),BigDecimal.valueOf(15).multiply(flag),0);
            //第二张采购入库单-第二条分录
            PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.valueOf(30).multiply(flag),BigDecimal.valueOf(30).multiply(flag),1);
        }
    }

    //财务应付单审核财务应付单数据校验
    private void finApBillAuditCheckByFinAp(long finApBillId, long purInBill1Id,long purInBill2Id,BigDecimal flag){
        // Rows are expected in detailentry order: 5 with 50 (5 × 10), 10 with 200 (10 × 20), 7.5
        // with 112.5 (7.5 × 15) and 15 with 450 (15 × 30), each times flag. The second and fourth
        // values stay zero here; unVerifyCheck carries the numbers in those positions instead.
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        // rows.get up to index 3 needs at least four detail rows; with fewer, an
        // IndexOutOfBoundsException stops the check before the later checkers run.
        DynamicObjectCollection rows = finApBill.getDynamicObjectCollection("detailentry");

        //1、应付单分录条校验
        //应付单分录条1
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(0),BigDecimal.valueOf(5).multiply(flag),BigDecimal.ZERO,BigDecimal.valueOf(50).multiply(flag),BigDecimal.ZERO);
        //应付单分录条2
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(1),BigDecimal.valueOf(10).multiply(flag),BigDecimal.ZERO,BigDecimal.valueOf(200).multiply(flag),BigDecimal.ZERO);
        //应付单分录条3
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(2),BigDecimal.valueOf(7.5).multiply(flag),BigDecimal.ZERO,BigDecimal.valueOf(112.5).multiply(flag),BigDecimal.ZERO);
        //应付单分录条4
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(3),BigDecimal.valueOf(15).multiply(flag),BigDecimal.ZERO,BigDecimal.valueOf(450).multiply(flag),BigDecimal.ZERO);

        //2、核销记录表校验
        FinApBillTestChecker.validateApFinVerifyRecordData(purInBill1Id,finApBillId);
        // The verify record is checked for each source bill against this payable, because one
        // payable draws from both inbound bills.
        FinApBillTestChecker.validateApFinVerifyRecordData(purInBill2Id,finApBillId);

        //3、表头校验
        FinApBillTestChecker.validateApFinHead(finApBill);
        //检查会计分录
        FinApBillTestChecker.validateApFinJournalData(finApBill);
    }

    //财务应付单反审核采购入库单数据校验
    private void finApBillUnAuditCheckByPur(long purInBill1Id,long purInBillId2, boolean isFirstUnAudit,BigDecimal flag){
        // Uses the same reload pattern as the audit check. isFirstUnAudit true means one payable
        // is still audited, so each entry keeps its half (5, 10, 7.5, 15) times flag.
        DynamicObject purInBill1 = BusinessDataServiceHelper.loadSingle(purInBill1Id, "im_purinbill");
        DynamicObject purInBill2 = BusinessDataServiceHelper.loadSingle(purInBillId2, "im_purinbill");

        // Once the second unaudit has run, no audited payable remains and zero is expected
        // whatever flag is.
        if(isFirstUnAudit){
            //采购入库单校验：数量扣减符合预期
            //第一张采购入库单-第一条分录
            PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.valueOf(5).multiply(flag),BigDecimal.valueOf(5).multiply(flag),0);
            //第一张采购入库单-第二条分录
            PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.valueOf(10).multiply(flag),BigDecimal.valueOf(10).multiply(flag),1);
            //第二张采购入库单-第一条分录
            PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.valueOf(7.5).multiply(flag),BigDecimal.valueOf(7.5).multiply(flag),0);
            //第二张采购入库单-第二条分录
            PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.valueOf(15).multiply(flag),BigDecimal.valueOf(15).multiply(flag),1);
        }

        else{
            //采购入库单校验：数量扣减符合预期
            //第一张采购入库单-第一条分录
            PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.ZERO,BigDecimal.ZERO,0);
            //第一张采购入库单-第二条分录
            PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.ZERO,BigDecimal.ZERO,1);
            //第二张采购入库单-第一条分录
            PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.ZERO,BigDecimal.ZERO,0);
            //第二张采购入库单-第二条分录
            PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.ZERO,BigDecimal.ZERO,1);
        }
    }

    //测试往来户不同时，采购入库单核销采购应付单
    private void asstactDifferentVerify(long finApBillId1, long finApBillId2,long purInBill1Id,long purInBill2Id,BigDecimal flag) throws InterruptedException {

        //配置往来户不同的核销配置
        ConfigCache.put("ap_stdconfig", "verify.isAsstActMatch", "true");

        //获取两张应付单，修改往来户为非内部核算往来户且与下推单据的往来户不同
        DynamicObject finApBill1 = BusinessDataServiceHelper.loadSingle(finApBillId1, "ap_finapbill");
        // Runs the two payables twice. First, with verify.isAsstActMatch true and a changed
        // counterparty, unVerifyCheck must find no verification. Then, with the setting false,
        // auditing payable 1 and then payable 2 must give the normal half and full push states.
        DynamicObject finApBill2 = BusinessDataServiceHelper.loadSingle(finApBillId2, "ap_finapbill");

        // The query takes any supplier with internal_company 0 whose id differs from the first
        // payable's current counterparty. Only the id field is read, and the same supplier goes
        // onto both payables.
        DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier","id",new QFilter[]{new QFilter("internal_company","=",0L),new QFilter("id","!=",finApBill1.getLong("asstact.id"))});

        //修改一张应付单往来户为非内部核算往来户且与下推单据的往来户不同
        finApBill1.set("asstact",supplier.getLong("id"));

        //修改第二张应付单往来户为同一个往来户
        finApBill2.set("asstact",supplier.getLong("id"));


        //应付单1、2提交
        BusBillTestHelper.executeOperation("submit", "ap_finapbill", new DynamicObject[]{finApBill1,finApBill2});

        //应付单1、2审核
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", new Object[]{finApBillId1,finApBillId2});

        //睡眠一段时间
        Thread.sleep(20000L);

        //检查并没有产生核销数据
        unVerifyCheck(finApBillId1,purInBill1Id, purInBill2Id,flag);
        // Both payables are checked against both inbound bills. The inbound entries must show zero
        // in the first value and the full quantity in the second.
        unVerifyCheck(finApBillId2,purInBill1Id, purInBill2Id,flag);

        //反审核应付单1、2
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finApBillId1,finApBillId2});


        //不做往来户是否相同核销
        ConfigCache.put("ap_stdconfig", "verify.isAsstActMatch", "false");

        //核销应付单1
        BusBillTestHelper.executeOperation("submit", "ap_finapbill", new Object[]{finApBillId1});
        // With matching switched off, auditing payable 1 alone must produce the half-quantity
        // state checked with isFirstPush true.
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", new Object[]{finApBillId1});

        //下推数据校验
        finApBillAuditCheckByPur(purInBill1Id,purInBill2Id,true,flag);
        finApBillAuditCheckByFinAp(finApBillId1,purInBill1Id,purInBill2Id,flag);

        //核销应付单2
        BusBillTestHelper.executeOperation("submit", "ap_finapbill", new Object[]{finApBillId2});
        // Auditing payable 2 next must bring the inbound entries to their full quantities, the
        // state checked with isFirstPush false.
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", new Object[]{finApBillId2});

        //下推数据校验
        finApBillAuditCheckByPur(purInBill1Id,purInBill2Id,false,flag);
        finApBillAuditCheckByFinAp(finApBillId2,purInBill1Id,purInBill2Id,flag);

        //反审核应付单1、2
        Thread.sleep(20000L);
        // Both payables end unaudited, and the configuration value stays false until
        // ConfigCache.clear runs in case 4.
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finApBillId1,finApBillId2});
    }

    private void unVerifyCheck(long finApBillId, long purInBill1Id, long purInBill2Id,BigDecimal flag) {
        // Checks the state where the audit produced no verification: both trailing flags passed to
        // checkVerifyRecordExists are false, and each expected value sits in the other position
        // compared with the audited checks.
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        DynamicObject purInBill1 = BusinessDataServiceHelper.loadSingle(purInBill1Id, "im_purinbill");
        DynamicObject purInBill2 = BusinessDataServiceHelper.loadSingle(purInBill2Id, "im_purinbill");

        // Row expectations mirror finApBillAuditCheckByFinAp with positions swapped. For row 0,
        // the first and third values are zero, and the second and fourth hold 5 and 50 times flag.
        DynamicObjectCollection rows = finApBill.getDynamicObjectCollection("detailentry");

        //没有生成核销记录主动核销数据
        VerifyRecordTestChecker.checkVerifyRecordExists(purInBill1Id, finApBillId, false,false);
        // Each inbound entry expects zero in the first value and its full quantity in the second
        // (10, 20, 15, 30 times flag), because the inbound quantity was not reduced.
        VerifyRecordTestChecker.checkVerifyRecordExists(purInBill2Id, finApBillId, false,false);

        //采购入库单检查：检查数量没有被扣减，仍为原入库数量
        //第一张采购入库单-第一条分录
        PurInBillTestChecker.entryCheckByQty(purInBill1,BigDecimal.ZERO,BigDecimal.valueOf(10).multiply(flag),0);
        //第一张采购入库单-第二条分录
        PurInBillTestChecker.entryCheckByQty(purInBill1,BigDecimal.ZERO,BigDecimal.valueOf(20).multiply(flag),1);
        //第二张采购入库单-第一条分录
        PurInBillTestChecker.entryCheckByQty(purInBill2,BigDecimal.ZERO,BigDecimal.valueOf(15).multiply(flag),0);
        //第二张采购入库单-第二条分录
        PurInBillTestChecker.entryCheckByQty(purInBill2,BigDecimal.ZERO,BigDecimal.valueOf(30).multiply(flag),1);

        //应付单分录条校验
        //应付单分录条1
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(0),BigDecimal.ZERO,BigDecimal.valueOf(5).multiply(flag),BigDecimal.ZERO,BigDecimal.valueOf(50).multiply(flag));
        //应付单分录条2
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(1),BigDecimal.ZERO,BigDecimal.valueOf(10).multiply(flag),BigDecimal.ZERO,BigDecimal.valueOf(200).multiply(flag));
        //应付单分录条3
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(2),BigDecimal.ZERO,BigDecimal.valueOf(7.5).multiply(flag),BigDecimal.ZERO,BigDecimal.valueOf(112.5).multiply(flag));
        //应付单分录条4
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(3),BigDecimal.ZERO,BigDecimal.valueOf(15).multiply(flag),BigDecimal.ZERO,BigDecimal.valueOf(450).multiply(flag));

        //表头检查
        FinApBillTestChecker.validateApFinHead(finApBill);
    }
}
