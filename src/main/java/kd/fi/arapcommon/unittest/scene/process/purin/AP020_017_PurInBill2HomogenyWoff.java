/*
 * Drives a purchase-receipt payable flow end to end and asserts the quantities and amounts each
 * bill carries at each stage. Each test creates audited purchase receipts through
 * PurInBillTestHelper, pushes them to one estimated payable bill (ap_busbill) and then to one or
 * two financial payable bills (ap_finapbill). After each step it waits and reloads bills by id to
 * compare their entries with fixed expected values. The private check methods take a sign flag, so
 * the same figures serve normal receipts (positive) and returns (negative). Each test then undoes
 * its work through BusBillTestHelper.executeOperation, unauditing and deleting bills in the
 * reverse order of creation.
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
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.unittest.framework.check.BusBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.PurInBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.entity.PurInBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PurInBillTestHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.junit.Test;

/**
 * @Description 多对多-采购入库单-(同源)
 * 业务要点：
 * 涉及的单据：采购入库单(基)-->暂估应付单(应付)-->财务应付单(应付)-->暂估冲回单(应付)
 * 	1、	同源：自动清理掉同源冲回单,重新生成暂估应付单的同源冲回单
 * 	2、	异币别
 */

public class AP020_017_PurInBill2HomogenyWoff extends AbstractJUnitTestPlugIn{

	/**
	 * Two receipts with two entries each give the estimated payable bill four entries: 10 at 10,
	 * 20 at 20, 15 at 15 and 30 at 30, with amounts 100, 400, 225 and 900. The checks expect the
	 * first financial bill to consume half of each and the second the other half. Unauditing the
	 * second must restore the half-consumed state.
	 */
	@TestMethod(value = 1)
    @DisplayName("多对多-采购入库单-暂估应付,采购入库-财务应付-同源冲回")
    @Test
    public void testCase1() throws InterruptedException {

		//1.数据准备
		//采购入库单1
		BigDecimal[] qtys = {BigDecimal.valueOf(10),BigDecimal.valueOf(20)};
		// qtys and prices pair by position, one pair per receipt entry, so entry 2 of this receipt
		// is 20 units at 20, an amount of 400.
		BigDecimal[] prices = {BigDecimal.valueOf(10),BigDecimal.valueOf(20)};
		DynamicObject purInBill1 = PurInBillTestHelper.getAuditStatusPurinBill(qtys,prices, new PurInBillDataVO());
		// The id is kept so later checks can reload the receipt after the pushes have changed it.
		long purInBill1Id = purInBill1.getLong("id");
		//采购入库单2
		qtys = new BigDecimal[]{BigDecimal.valueOf(15),BigDecimal.valueOf(30)};
		// Second receipt: 15 at 15 (amount 225) and 30 at 30 (amount 900), checked later as
		// entries 3 and 4 of the estimated payable bill.
		prices = new BigDecimal[]{BigDecimal.valueOf(15),BigDecimal.valueOf(30)};
		DynamicObject purInBill2 = PurInBillTestHelper.getAuditStatusPurinBill(qtys,prices, new PurInBillDataVO());
		long purInBill2Id = purInBill2.getLong("id");
		//2.生成暂估应付单
		List<Long> purinBills = new ArrayList<>(2);
		// The checks expect receipt 1's entries at indices 0 and 1 of the estimated payable bill
		// and receipt 2's entries at indices 2 and 3.
		purinBills.add(purInBill1.getLong("id"));
		purinBills.add(purInBill2.getLong("id"));
		// One estimated payable bill is built from both receipts, so a single bill id stands for
		// all four entries in later checks.
		DynamicObject busApBill = PurInBillTestHelper.purInBillPushBusApBill(purinBills);
		long billApBillId = busApBill.getLong("id");
		//3.生成财务应付单
		DynamicObject finApBill1 = PurInBillTestHelper.purInBillPushFinApBill(purinBills,true, false);
		//4.校验采购入库单、暂估应付单、暂估冲回单
		Thread.sleep(30*1000);
		// After the first financial bill, every expected figure is half of the receipt's. A
		// receipt entry of 10 units checks as 5, estimated bill entry 1 stays open at 5 units and
		// 50, and its write-off bill carries -5 and -50.
		purInBillCheck(purInBill1Id,purInBill2Id,false, true);
		busApBillCheck(billApBillId,false, true);
		// false for isCheckReverse asserts that a write-off bill exists for this financial bill
		// and carries the negated halves.
		busApWoffBillCheck(busApBill,finApBill1,false, false);
		//5.再生成一张财务应付单
		DynamicObject finApBill2 = PurInBillTestHelper.purInBillPushFinApBill(purinBills,false, false);
		//6.校验各单据（冲回单、暂估应付、采购入库单）
		Thread.sleep(30*1000);
		// With isFirstPushFinAp false, the receipts are expected fully consumed (10, 20, 15, 30)
		// and every open figure on the estimated bill is expected to be zero.
		purInBillCheck(purInBill1Id,purInBill2Id,false, false);
		busApBillCheck(billApBillId,false, false);
		// The second financial bill must get its own write-off bill, found by its own id, again
		// carrying the negated halves.
		busApWoffBillCheck(busApBill,finApBill2,false, false);
		//7.反审核财务应付单2
		Thread.sleep(20000);
		// Unauditing the second financial bill should undo its effect: the next checks expect the
		// half-consumed state of step 4 and no write-off bill for it.
		BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finApBill2.getLong("id"));
		//8.再次校验数据
		Thread.sleep(30*1000);
		// true reuses the step-4 expectations, because after the unaudit the state should match
		// having pushed only the first financial bill.
		purInBillCheck(purInBill1Id,purInBill2Id,false, true);
		busApBillCheck(billApBillId,false, true);
		//校验冲回单不存在
		busApWoffBillCheck(busApBill,finApBill2,false, true);
		//删除财务应付单2
		BusBillTestHelper.executeOperation("delete", "ap_finapbill", finApBill2.getLong("id"));
		// Unauditing the first financial bill as well should return everything to the state before
		// any financial bill. firstHandCheck expects the estimated bill at its full figures and
		// the receipts at zero.
		BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finApBill1.getLong("id"));
		// Pauses again so firstHandCheck reads the bills after both unaudits.
		Thread.sleep(30*1000);
		firstHandCheck(billApBillId,purInBill1Id,purInBill2Id,false);
		//校验冲回单不存在
		busApWoffBillCheck(busApBill,finApBill2,false, true);
		//删除财务应付单1
		BusBillTestHelper.executeOperation("delete", "ap_finapbill", finApBill1.getLong("id"));
		// The estimated bill is unaudited and deleted only after both financial bills are gone,
		// and the receipts come last, reversing the order of creation.
		BusBillTestHelper.executeOperation("unaudit", "ap_busbill", billApBillId);
		BusBillTestHelper.executeOperation("delete", "ap_busbill", billApBillId);
		//采购入库单反审核
		BusBillTestHelper.executeOperation("unaudit", "im_purinbill", purInBill1Id);
		// Each receipt is unaudited before it is deleted, the same pairing used for the estimated
		// bill.
		BusBillTestHelper.executeOperation("delete", "im_purinbill", purInBill1Id);
		BusBillTestHelper.executeOperation("unaudit", "im_purinbill", purInBill2Id);
		BusBillTestHelper.executeOperation("delete", "im_purinbill", purInBill2Id);
    }

	/**
	 * Same flow as testCase1 with negative receipt quantities. Each check gets isReturn true, so
	 * every expected figure flips sign, while the write-off bill's figures flip the other way and
	 * come out positive.
	 */
	@TestMethod(value = 2)
    @DisplayName("多对多-采购退库单-暂估应付，采购入库-财务应付-同源冲回")
    @Test
    public void testCase2() throws InterruptedException {

		//1.数据准备
		//采购入库单1
		PurInBillDataVO purInBillDataVO = new PurInBillDataVO();
		// The business type and inventory scheme numbers are set on one data object, which both
		// receipts in this test reuse.
		purInBillDataVO.setBizTypeNumber("1101");
		purInBillDataVO.setInvSchemeNumber("1101");
		// Negative quantities with positive prices give negative amounts: entry 2 is -20 at 20, an
		// amount of -400.
		BigDecimal[] qtys = {BigDecimal.valueOf(-10),BigDecimal.valueOf(-20)};
		BigDecimal[] prices = {BigDecimal.valueOf(10),BigDecimal.valueOf(20)};
		DynamicObject purInBill1 = PurInBillTestHelper.getAuditStatusPurinBill(qtys,prices,purInBillDataVO);
		long purInBill1Id = purInBill1.getLong("id");
		//采购入库单2
		qtys = new BigDecimal[]{BigDecimal.valueOf(-15),BigDecimal.valueOf(-30)};
		prices = new BigDecimal[]{BigDecimal.valueOf(15),BigDecimal.valueOf(30)};
		DynamicObject purInBill2 = PurInBillTestHelper.getAuditStatusPurinBill(qtys,prices,purInBillDataVO);
		long purInBill2Id = purInBill2.getLong("id");
		//2.生成暂估应付单
		List<Long> purinBills = new ArrayList<>(2);
		purinBills.add(purInBill1Id);
		purinBills.add(purInBill2.getLong("id"));
		DynamicObject busApBill = PurInBillTestHelper.purInBillPushBusApBill(purinBills);
		long billApBillId = busApBill.getLong("id");
		//3.生成财务应付单（采购退料）
		DynamicObject finApBill1 = PurInBillTestHelper.purInBillPushFinApBill(purinBills,true, true);
		//4.校验采购入库单、暂估应付单、暂估冲回单
		Thread.sleep(30*1000);
		// After the first financial bill the receipts expect -5, -10, -7.5 and -15, the half
		// quantities times a flag of -1.
		purInBillCheck(purInBill1Id,purInBill2Id,true, true);
		busApBillCheck(billApBillId,true, true);
		// In a return the write-off bill's sign flag is +1, so its entry 1 is expected as 5 units
		// and 50.
		busApWoffBillCheck(busApBill,finApBill1,true,false);
		//5.再生成一张财务应付单
		DynamicObject finApBill2 = PurInBillTestHelper.purInBillPushFinApBill(purinBills,false, true);
		//6.校验各单据（冲回单、暂估应付、采购入库单）
		Thread.sleep(30*1000);
		purInBillCheck(purInBill1Id,purInBill2Id,true, false);
		busApBillCheck(billApBillId,true, false);
		busApWoffBillCheck(busApBill,finApBill2,true, false);
		//7.反审核财务应付单2
		Thread.sleep(20000);
		BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finApBill2.getLong("id"));
		//8.再次校验数据
		Thread.sleep(30*1000);
		purInBillCheck(purInBill1Id,purInBill2Id,true, true);
		busApBillCheck(billApBillId,true, true);
		//校验冲回单不存在
		busApWoffBillCheck(busApBill,finApBill2,true, true);
		//删除财务应付单2
		BusBillTestHelper.executeOperation("delete", "ap_finapbill", finApBill2.getLong("id"));
		BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finApBill1.getLong("id"));
		Thread.sleep(30*1000);
		// With isReturn true, firstHandCheck expects the estimated bill back at -10/-100,
		// -20/-400, -15/-225 and -30/-900.
		firstHandCheck(billApBillId,purInBill1Id,purInBill2Id, true);
		//校验冲回单不存在
		busApWoffBillCheck(busApBill,finApBill2,true, true);
		//删除财务应付单1
		BusBillTestHelper.executeOperation("delete", "ap_finapbill", finApBill1.getLong("id"));
		BusBillTestHelper.executeOperation("unaudit", "ap_busbill", billApBillId);
		BusBillTestHelper.executeOperation("delete", "ap_busbill", billApBillId);
		//采购入库单反审核
		BusBillTestHelper.executeOperation("unaudit", "im_purinbill", purInBill1Id);
		BusBillTestHelper.executeOperation("delete", "im_purinbill", purInBill1Id);
		BusBillTestHelper.executeOperation("unaudit", "im_purinbill", purInBill2Id);
		BusBillTestHelper.executeOperation("delete", "im_purinbill", purInBill2Id);
    }

	/**
	 * One receipt settled in another currency with a single financial bill; after the unaudit the
	 * receipt entry is expected back at zero.
	 */
	@TestMethod(value = 3)
    @DisplayName("采购入库单-暂估应付-暂估应付，采购入库-财务应付-异币别-冲销")
    @Test
    public void testCase3() throws InterruptedException {

		//1.数据准备
		PurInBillDataVO purInBillDataVO = new PurInBillDataVO();
		// Sets USD settlement with an exchange rate of 6.5; the checks below assert only entry 0
		// of the receipt through entryCheckByQty.
		purInBillDataVO.setSettleCurrency(BaseDataTestProvider.getCurrencyUSD());
		purInBillDataVO.setExchangeRate(BigDecimal.valueOf(6.5));
		// A single entry of 10 units at 10.
		DynamicObject purInBill = PurInBillTestHelper.getAuditStatusPurinBill(new BigDecimal[]{BigDecimal.valueOf(10)}, new BigDecimal[]{BigDecimal.valueOf(10)}, purInBillDataVO);
		long purInBillId = purInBill.getLong("id");
		//2.生成暂估应付单
		List<Long> purinBills = new ArrayList<>(1);
		purinBills.add(purInBillId);
		// The estimated bill is never inspected in this test; its id is used only to unaudit and
		// delete it at the end.
		DynamicObject busApBill = PurInBillTestHelper.purInBillPushBusApBill(purinBills);
		long billApBillId = busApBill.getLong("id");
		//3.生成财务应付单
		DynamicObject finApBill = PurInBillTestHelper.purInBillPushFinApBill(purinBills,false, false);
		long finApBillId = finApBill.getLong("id");
		//4.校验采购入库单
		Thread.sleep(30*1000);
		// The receipt is reloaded into the same variable so the check sees the stored values after
		// the push.
		purInBill = BusinessDataServiceHelper.loadSingle(purInBillId, "im_purinbill");
		// A financial bill pushed with the first boolean false is expected to consume the whole
		// entry, so both checked values are 10.
		PurInBillTestChecker.entryCheckByQty(purInBill, BigDecimal.valueOf(10), BigDecimal.valueOf(10), 0);
		//5.反审核财务应付单
		Thread.sleep(20000);
		// Unauditing the only financial bill should return the receipt to its state before the
		// push, with both values at zero.
		BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finApBillId);
		Thread.sleep(30*1000);
		//6.校验数据，冲回到原点
		purInBill = BusinessDataServiceHelper.loadSingle(purInBillId, "im_purinbill");
		PurInBillTestChecker.entryCheckByQty(purInBill, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		//删财务应付单
		BusBillTestHelper.executeOperation("delete", "ap_finapbill", finApBillId);
		//删暂估应付单
		BusBillTestHelper.executeOperation("unaudit", "ap_busbill", billApBillId);
		BusBillTestHelper.executeOperation("delete", "ap_busbill", billApBillId);
		//采购入库单反审核
		BusBillTestHelper.executeOperation("unaudit", "im_purinbill", purInBillId);
		BusBillTestHelper.executeOperation("delete", "im_purinbill", purInBillId);
    }

    /**
     * 校验采购入库单
	 * @param isReturn 是否采购退库
	 * @param isFirstPushFinAp true：第一张财务应付单,false:第二张财务应付单
     */
    private void purInBillCheck(long purInBill1Id,long purInBill2Id,boolean isReturn,boolean isFirstPushFinAp) {

    	// Both expected values passed to entryCheckByQty are quantities, not amounts. Receipt 1
    	// entry 2 was 20 units at 20, and after the first financial bill both values are 10, not
    	// 200.
    	DynamicObject purInBill1 = BusinessDataServiceHelper.loadSingle(purInBill1Id, "im_purinbill");
		DynamicObject purInBill2 = BusinessDataServiceHelper.loadSingle(purInBill2Id, "im_purinbill");
		// A flag of -1 for returns makes every expected figure negative, so 7.5 becomes -7.5.
		BigDecimal flag = isReturn ? BigDecimal.valueOf(-1) : BigDecimal.ONE;
		// true expects half of each receipt quantity consumed; false expects all of it.
		if(isFirstPushFinAp){
			//采购入库单1，分录1校验
			PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.valueOf(5).multiply(flag), BigDecimal.valueOf(5).multiply(flag), 0);
			//采购入库单1，分录2校验
			PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.valueOf(10).multiply(flag), BigDecimal.valueOf(10).multiply(flag), 1);
			//采购入库单2，分录1校验
			PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.valueOf(7.5).multiply(flag), BigDecimal.valueOf(7.5).multiply(flag), 0);
			//采购入库单2，分录2校验
			PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.valueOf(15).multiply(flag), BigDecimal.valueOf(15).multiply(flag), 1);
		}else{
			//采购入库单1，分录1校验
			PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.valueOf(10).multiply(flag), BigDecimal.valueOf(10).multiply(flag), 0);
			//采购入库单1，分录2校验
			PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.valueOf(20).multiply(flag), BigDecimal.valueOf(20).multiply(flag), 1);
			//采购入库单2，分录1校验
			PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.valueOf(15).multiply(flag), BigDecimal.valueOf(15).multiply(flag), 0);
			//采购入库单2，分录2校验
			PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.valueOf(30).multiply(flag), BigDecimal.valueOf(30).multiply(flag), 1);
		}
	}

    /**
     * 校验暂估应付单
	 * @param isReturn 是否采购退库
	 * @param isFirstPushFinAp true：第一张财务应付单,false:第二张财务应付单
     */
    private void busApBillCheck(long busBillId,boolean isReturn,boolean isFirstPushFinAp){
		// The estimated bill is reloaded by id so the checks read what is stored after the
		// financial bill operations, not the object returned by the push.
		DynamicObject busApBill = BusinessDataServiceHelper.loadSingle(busBillId, "ap_busbill");
		BigDecimal flag = isReturn ? BigDecimal.valueOf(-1) : BigDecimal.ONE; //正负号
		// After only the first financial bill, each entry still holds the unconsumed half in both
		// the write-off and the invoice figures. Entry 4 was 30 at 30, so it checks as 15 units
		// and 450.
		if(isFirstPushFinAp) {
			//无金额校验
			//分录1校验
			BusBillTestChecker.entryCheckByWoff(busApBill, BigDecimal.valueOf(5).multiply(flag),
					BigDecimal.valueOf(50).multiply(flag), BigDecimal.valueOf(50).multiply(flag), 0);
			//分录2校验
			BusBillTestChecker.entryCheckByWoff(busApBill, BigDecimal.valueOf(10).multiply(flag),
					BigDecimal.valueOf(200).multiply(flag), BigDecimal.valueOf(200).multiply(flag), 1);
			//分录3校验
			BusBillTestChecker.entryCheckByWoff(busApBill, BigDecimal.valueOf(7.5).multiply(flag),
					BigDecimal.valueOf(112.5).multiply(flag), BigDecimal.valueOf(112.5).multiply(flag), 2);
			//分录4校验
			BusBillTestChecker.entryCheckByWoff(busApBill, BigDecimal.valueOf(15).multiply(flag),
					BigDecimal.valueOf(450).multiply(flag), BigDecimal.valueOf(450).multiply(flag), 3);
			//含发票金额校验
			//分录1校验
			BusBillTestChecker.entryCheckByInvoice(busApBill, BigDecimal.valueOf(5).multiply(flag),
					BigDecimal.valueOf(50).multiply(flag), BigDecimal.valueOf(50).multiply(flag), 0);
			//分录2校验
			BusBillTestChecker.entryCheckByInvoice(busApBill, BigDecimal.valueOf(10).multiply(flag),
					BigDecimal.valueOf(200).multiply(flag), BigDecimal.valueOf(200).multiply(flag), 1);
			//分录3校验
			BusBillTestChecker.entryCheckByInvoice(busApBill, BigDecimal.valueOf(7.5).multiply(flag),
					BigDecimal.valueOf(112.5).multiply(flag), BigDecimal.valueOf(112.5).multiply(flag), 2);
			//分录4校验
			BusBillTestChecker.entryCheckByInvoice(busApBill, BigDecimal.valueOf(15).multiply(flag),
					BigDecimal.valueOf(450).multiply(flag), BigDecimal.valueOf(450).multiply(flag), 3);
		}else{
			//无金额校验
			BusBillTestChecker.entryCheckByWoff(busApBill,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,0);
			// After the second financial bill nothing is left open, so all three figures of every
			// entry are zero in both views.
			BusBillTestChecker.entryCheckByWoff(busApBill,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,1);
			BusBillTestChecker.entryCheckByWoff(busApBill,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,2);
			BusBillTestChecker.entryCheckByWoff(busApBill,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,3);
			//含发票金额校验
			BusBillTestChecker.entryCheckByInvoice(busApBill,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,0);
			BusBillTestChecker.entryCheckByInvoice(busApBill,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,1);
			BusBillTestChecker.entryCheckByInvoice(busApBill,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,2);
			BusBillTestChecker.entryCheckByInvoice(busApBill,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,3);
		}
		//表头校验
		BusBillTestChecker.headCheck(busApBill);
	}


	/**
	 * 校验暂估冲回单
	 * @param busBill	暂估应付单
	 * @param finApBill 财务应付单
	 * @param isReturn 	是否采购退库
	 * @param isCheckReverse	校验反审核流程
	 */
	private void busApWoffBillCheck(DynamicObject busBill,DynamicObject finApBill,boolean isReturn,boolean isCheckReverse){

		// The write-off bill is an ap_busbill whose sourcebillid matches the estimated bill's id
		// as a string and whose srcfinbillid matches the financial bill's id. The reverse case
		// below treats a null result as no such bill.
		DynamicObject woffBill = BusinessDataServiceHelper.loadSingleFromCache("ap_busbill",new QFilter[]{
				new QFilter("sourcebillid","=",String.valueOf(busBill.getLong("id"))),
				new QFilter("srcfinbillid","=",finApBill.getLong("id"))
		});
		// true asserts that unauditing the financial bill removed its write-off bill.
		if(isCheckReverse){
			//校验无冲回单
			assertEquals("财务应付单反审核未自动删除暂估冲回单", true, woffBill == null);
		}else {
			// Existence is asserted first; the entry checks that follow read from this bill.
			assertEquals("单据编号为：" + finApBill.getString("billno") + "的财务应付单审核未生成暂估应付单的同源冲回单", true, !ObjectUtils.isEmpty(woffBill));
			// The sign is the reverse of the estimated bill's: a normal flow expects -5 and -50 on
			// entry 1, a return +5 and +50. Each write-off entry carries exactly the half consumed
			// by one financial bill.
			BigDecimal flag = isReturn ? BigDecimal.ONE : BigDecimal.valueOf(-1); //正负号
			// 无金额校验
			//分录1校验
			BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(5).multiply(flag),
					BigDecimal.valueOf(50).multiply(flag), BigDecimal.valueOf(50).multiply(flag), 0);
			//分录2校验
			BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(10).multiply(flag),
					BigDecimal.valueOf(200).multiply(flag), BigDecimal.valueOf(200).multiply(flag), 1);
			//分录3校验
			BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(7.5).multiply(flag),
					BigDecimal.valueOf(112.5).multiply(flag), BigDecimal.valueOf(112.5).multiply(flag), 2);
			//分录4校验
			BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(15).multiply(flag),
					BigDecimal.valueOf(450).multiply(flag), BigDecimal.valueOf(450).multiply(flag), 3);
			//含发票金额校验
			//分录1校验
			BusBillTestChecker.entryCheckByInvoice(woffBill, BigDecimal.valueOf(5).multiply(flag),
					BigDecimal.valueOf(50).multiply(flag), BigDecimal.valueOf(50).multiply(flag), 0);
			//分录2校验
			BusBillTestChecker.entryCheckByInvoice(woffBill, BigDecimal.valueOf(10).multiply(flag),
					BigDecimal.valueOf(200).multiply(flag), BigDecimal.valueOf(200).multiply(flag), 1);
			//分录3校验
			BusBillTestChecker.entryCheckByInvoice(woffBill, BigDecimal.valueOf(7.5).multiply(flag),
					BigDecimal.valueOf(112.5).multiply(flag), BigDecimal.valueOf(112.5).multiply(flag), 2);
			//分录4校验
			BusBillTestChecker.entryCheckByInvoice(woffBill, BigDecimal.valueOf(15).multiply(flag),
					BigDecimal.valueOf(450).multiply(flag), BigDecimal.valueOf(450).multiply(flag), 3);
			//表头校验
			BusBillTestChecker.headCheck(woffBill);
			//是否暂估冲回单标识校验
			assertEquals("单据编号为：" + woffBill.getString("billno") + "的暂估应付单表头冲回单标识错误", true, woffBill.getBoolean("isadjust"));
		}
	}

	/**
	 * 财务应付单全部反审核后，校验暂估应付单与采购入库单是否恢复
	 */
	private void firstHandCheck(long busApBillId,long purInBill1Id,long purInBill2Id, boolean isReturn){
		// Used once both financial bills are unaudited: expects the estimated bill back at its
		// full figures and both receipts at zero consumed.
		DynamicObject busApBill = BusinessDataServiceHelper.loadSingle(busApBillId, "ap_busbill");
		DynamicObject purInBill1 = BusinessDataServiceHelper.loadSingle(purInBill1Id, "im_purinbill");
		DynamicObject purInBill2 = BusinessDataServiceHelper.loadSingle(purInBill2Id, "im_purinbill");
		// The estimated bill figures are each receipt entry's full quantity and quantity times
		// price, so 15 at 15 gives 15 and 225, negated for returns.
		BigDecimal flag = isReturn ? BigDecimal.valueOf(-1) : BigDecimal.ONE;

		//无金额校验
		//分录1校验
		BusBillTestChecker.entryCheckByWoff(busApBill,BigDecimal.valueOf(10).multiply(flag),
				BigDecimal.valueOf(100).multiply(flag),BigDecimal.valueOf(100).multiply(flag),0);
		//分录2校验
		BusBillTestChecker.entryCheckByWoff(busApBill,BigDecimal.valueOf(20).multiply(flag),
				BigDecimal.valueOf(400).multiply(flag),BigDecimal.valueOf(400).multiply(flag),1);
		//分录3校验
		BusBillTestChecker.entryCheckByWoff(busApBill,BigDecimal.valueOf(15).multiply(flag),
				BigDecimal.valueOf(225).multiply(flag),BigDecimal.valueOf(225).multiply(flag),2);
		//分录4校验
		BusBillTestChecker.entryCheckByWoff(busApBill,BigDecimal.valueOf(30).multiply(flag),
				BigDecimal.valueOf(900).multiply(flag),BigDecimal.valueOf(900).multiply(flag),3);
		//含发票金额校验
		//分录1校验
		BusBillTestChecker.entryCheckByInvoice(busApBill,BigDecimal.valueOf(10).multiply(flag),
				BigDecimal.valueOf(100).multiply(flag),BigDecimal.valueOf(100).multiply(flag),0);
		//分录2校验
		BusBillTestChecker.entryCheckByInvoice(busApBill,BigDecimal.valueOf(20).multiply(flag),
				BigDecimal.valueOf(400).multiply(flag),BigDecimal.valueOf(400).multiply(flag),1);
		//分录3校验
		BusBillTestChecker.entryCheckByInvoice(busApBill,BigDecimal.valueOf(15).multiply(flag),
				BigDecimal.valueOf(225).multiply(flag),BigDecimal.valueOf(225).multiply(flag),2);
		//分录4校验
		BusBillTestChecker.entryCheckByInvoice(busApBill,BigDecimal.valueOf(30).multiply(flag),
				BigDecimal.valueOf(900).multiply(flag),BigDecimal.valueOf(900).multiply(flag),3);
		//表头校验
		BusBillTestChecker.headCheck(busApBill);

		//采购入库单校验
		//采购入库单1，分录1校验
		PurInBillTestChecker.entryCheckByQty(purInBill1,BigDecimal.ZERO,BigDecimal.ZERO,0);
		//采购入库单1，分录2校验
		PurInBillTestChecker.entryCheckByQty(purInBill1,BigDecimal.ZERO,BigDecimal.ZERO,1);
		//采购入库单2，分录1校验
		PurInBillTestChecker.entryCheckByQty(purInBill2,BigDecimal.ZERO,BigDecimal.ZERO,0);
		//采购入库单2，分录2校验
		PurInBillTestChecker.entryCheckByQty(purInBill2,BigDecimal.ZERO,BigDecimal.ZERO,1);
	}

}
