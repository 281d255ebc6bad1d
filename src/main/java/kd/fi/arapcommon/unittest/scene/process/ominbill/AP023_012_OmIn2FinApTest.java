/*
 * Runs an end-to-end scenario in which two saved outsourced in-stock bills, each with two entries,
 * are pushed into financial payable bills in two rounds and then rolled back.
 * purInBillStratProcess builds and saves the source bills, makes a partial push and then a full
 * push, then unaudits and deletes each payable bill in reverse order before deleting the sources.
 * After each step it calls the check methods, which reload the bills by id and compare entry
 * quantities, amounts and verify records with fixed figures derived from the entry prices and
 * quantities. The first two tests differ only in currency and rate; the third clears the cache the
 * runs fill.
 */
package kd.fi.arapcommon.unittest.scene.process.ominbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.OmInBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.VerifyRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.OmInBillDataTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.OmInBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.OmInBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;

import org.junit.Test;

public class AP023_012_OmIn2FinApTest extends AbstractJUnitTestPlugIn {

	@TestMethod(1)
	@DisplayName("多对多-简单委外入库单-财务应付单")
	@Test
	public void testCase1() throws InterruptedException {
		// Same-currency run: the pushes get exchange rate 1.
		purInBillStratProcess("AP023_012_ominbill_1", false);
	}

	@TestMethod(2)
	@DisplayName("多对多-简单委外入库单（异币别）-财务应付单")
	@Test
	public void testCase2() throws InterruptedException {
		// USD run: the source header carries USD at rate 6.5, yet the check methods expect the
		// same figures as the first case because they take no currency input.
		purInBillStratProcess("AP023_012_ominbill_2", true);
	}

	@TestMethod(3)
	@DisplayName("清除StdConfig委外核销配置信息")
	@Test
	public void testCase3() {
		// Clears ConfigCache, which each scenario run fills with the ap_stdconfig entry.
		ConfigCache.clear();
	}

	/**
	 * The billno argument names the first source bill and the second gets it with "_t" appended,
	 * so both numbers must be unique for the queryOne lookups below to find the right rows.
	 */
	private void purInBillStratProcess(String billno,boolean isUSD) throws InterruptedException {
		// Maps the mdcinbillkey setting of ap_stdconfig to the im_mdc_ominbill entity in the cache
		// before any bill is built or pushed.
		ConfigCache.put("ap_stdconfig","mdcinbillkey","im_mdc_ominbill");
		// The header object is reused for the second bill with only the bill number changed, so
		// status C and any currency settings carry over.
		OmInBillDataVO omInBillDataVO = OmInBillDataVO.New()
				.setBillStatus("C")
				.setBillEntity("im_mdc_ominbill")
				.setBillNo(billno);
		if (isUSD) {
			omInBillDataVO.setSettleCurrency(BaseDataTestProvider.getCurrencyUSD());
			omInBillDataVO.setExchangeRate(BigDecimal.valueOf(6.5));
		}
		// The rate given to both pushes must match the one put on the source header: 6.5 with USD,
		// otherwise 1.
		BigDecimal exchangeRate = isUSD ? BigDecimal.valueOf(6.5) : BigDecimal.ONE;

		// Bill 1 entries are 10 × 10 and 20 × 20; the checks expect half of each quantity per
		// push, for example 5 at price 10 giving 50.
		List<OmInBillDataDetailVO> detailVO1S = new ArrayList<>(2);
		detailVO1S.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(10)).setQuantity(BigDecimal.valueOf(10)).setSeq(1));
		detailVO1S.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(20)).setQuantity(BigDecimal.valueOf(20)).setSeq(2));
		DynamicObject omInBill1 = OmInBillDataTestDataProvider.buildByEntryPriceAndQty(omInBillDataVO, detailVO1S);
		SaveServiceHelper.save(new DynamicObject[] { omInBill1 });
		// Looks up the stored id by bill number; this id drives the pushes, reloads and final
		// delete.
		omInBill1 = QueryServiceHelper.queryOne("im_mdc_ominbill", "id", new QFilter[] { new QFilter("billno", "=", omInBill1.getString("billno"))});
		long omInBill1Id = omInBill1.getLong("id");

		// Bill 2 entries are 30 × 30 and 40 × 40, so half-quantity amounts are 15 × 30 = 450 and
		// 20 × 40 = 800.
		List<OmInBillDataDetailVO> detailVO2S = new ArrayList<>(2);
		detailVO2S.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(30)).setQuantity(BigDecimal.valueOf(30)).setSeq(1));
		detailVO2S.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(40)).setQuantity(BigDecimal.valueOf(40)).setSeq(2));
		omInBillDataVO.setBillNo(billno.concat("_t"));
		DynamicObject omInBill2 = OmInBillDataTestDataProvider.buildByEntryPriceAndQty(omInBillDataVO, detailVO2S);
		SaveServiceHelper.save(new DynamicObject[] { omInBill2 });
		omInBill2 = QueryServiceHelper.queryOne("im_mdc_ominbill", "id", new QFilter[] { new QFilter("billno", "=", omInBill2.getString("billno"))});
		long omInBill2Id = omInBill2.getLong("id");

		// 部分下推财务应付单
		DynamicObject[] finApBills = FinApBillTestHelper.pushFinApBill("im_mdc_ominbill", Arrays.asList(omInBill1Id, omInBill2Id), "C",
				"AP-" + DBServiceHelper.genGlobalLongId(), exchangeRate);
		// Waits 30 seconds before the checks read the stored bills and verify records.
		Thread.sleep(30000);

		// 校验第一张财务应付单
		DynamicObject finApBill1 = finApBills[0];
		long finApBill1Id = finApBill1.getLong("id");
		// The first payable bill should hold half of every source entry: 5, 10, 15 and 20, with
		// amounts 50, 200, 450 and 800.
		finApBillAuditCheck(finApBill1Id);
		// Only finApBills[0] is checked, and its four detail entries are expected to cover both
		// source bills.
		finApBillAuditCheckOmInBill(omInBill1Id, omInBill2Id, finApBill1Id,true);

		// 全部下推财务应付单
		finApBills = FinApBillTestHelper.fullPushFinApBill("im_mdc_ominbill",  Arrays.asList(omInBill1Id, omInBill2Id),
				"AP-" + DBServiceHelper.genGlobalLongId(), exchangeRate);
		// The full push takes the remaining half, so the second payable bill is expected to carry
		// the same figures as the first.
		Thread.sleep(30000);

		// 校验第二张财务应付单
		DynamicObject finApBill2 = finApBills[0];
		long finApBill2Id = finApBill2.getLong("id");
		finApBillAuditCheck(finApBill2Id);
		// With both halves pushed, the source entries should now show their whole quantities 10,
		// 20, 30 and 40.
		finApBillAuditCheckOmInBill(omInBill1Id, omInBill2Id, finApBill2Id,false);
		Thread.sleep(20000);

		// 反审核第二张财务应付单
		BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[] { finApBill2Id });
		// The second payable bill is unaudited first, so the first bill's half stays applied and
		// the sources are expected back at 5, 10, 15 and 20.
		Thread.sleep(30000);
		finApBillUnAuditCheck(finApBill2Id);
		finApBillUnAuditCheckOmInBill(omInBill1Id, omInBill2Id, finApBill2Id,true);

		// 删除第二张财务应付单
		BusBillTestHelper.executeOperation("delete", "ap_finapbill", new Object[] { finApBill2Id });

		// 反审核第一张财务应付单
		BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[] { finApBill1Id });
		// With the second bill already deleted, unauditing the first should bring every source
		// entry back to zero.
		Thread.sleep(30000);
		finApBillUnAuditCheck(finApBill1Id);
		finApBillUnAuditCheckOmInBill(omInBill1Id, omInBill2Id, finApBill1Id,false);

		// 删除第一张财务应付单
		BusBillTestHelper.executeOperation("delete", "ap_finapbill", new Object[] { finApBill1Id });

		// 删除委外入库单
		DeleteServiceHelper.delete("im_mdc_ominbill", new QFilter[] { new QFilter("id", "=", omInBill1Id) });
		// Source bills are deleted last, after both payable bills built from them are gone.
		DeleteServiceHelper.delete("im_mdc_ominbill", new QFilter[] { new QFilter("id", "=", omInBill2Id) });
	}

	/**
	 * Expects each detail entry, in source order (bill 1 entries then bill 2 entries), to carry
	 * its quantity and amount in the first and third checker positions and zero in the second and
	 * fourth; the amount is quantity times source price, e.g. 10 × 20 = 200.
	 */
	public void finApBillAuditCheck(long finApBillId) {
		DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
		DynamicObjectCollection entry = finApBill.getDynamicObjectCollection("detailentry");
		FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(0), BigDecimal.valueOf(5), BigDecimal.ZERO, BigDecimal.valueOf(50), BigDecimal.ZERO);
		FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(1), BigDecimal.valueOf(10), BigDecimal.ZERO, BigDecimal.valueOf(200), BigDecimal.ZERO);
		FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(2), BigDecimal.valueOf(15), BigDecimal.ZERO, BigDecimal.valueOf(450), BigDecimal.ZERO);
		FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(3), BigDecimal.valueOf(20), BigDecimal.ZERO, BigDecimal.valueOf(800), BigDecimal.ZERO);
		FinApBillTestChecker.validateApFinHead(finApBill);
	}

	/**
	 * isFirst picks between the state after the partial push (half quantities, bill-level verify
	 * record check) and after the full push (whole quantities, entry-level verify record checks).
	 */
	public void finApBillAuditCheckOmInBill(long omInBill1Id, long omInBill2Id, long finApBillId,boolean isFirst) {
		DynamicObject omInBill1 = BusinessDataServiceHelper.loadSingle(omInBill1Id, "im_mdc_ominbill");
		DynamicObject omInBill2 = BusinessDataServiceHelper.loadSingle(omInBill2Id, "im_mdc_ominbill");
		DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
		DynamicObjectCollection entry1 = omInBill1.getDynamicObjectCollection("billentry");
		DynamicObjectCollection entry2 = omInBill2.getDynamicObjectCollection("billentry");
		DynamicObjectCollection entry3 = finApBill.getDynamicObjectCollection("detailentry");
		if (isFirst) {
			OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.valueOf(5), BigDecimal.valueOf(5), 0);
			OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.valueOf(10), BigDecimal.valueOf(10), 1);
			OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.valueOf(15), BigDecimal.valueOf(15), 0);
			OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.valueOf(20), BigDecimal.valueOf(20), 1);
			VerifyRecordTestChecker.verifyRecordCheck(omInBill1, finApBill, false);
			VerifyRecordTestChecker.verifyRecordCheck(omInBill2, finApBill, false);
		} else {
			OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.valueOf(10), BigDecimal.valueOf(10), 0);
			OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.valueOf(20), BigDecimal.valueOf(20), 1);
			OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.valueOf(30), BigDecimal.valueOf(30), 0);
			OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.valueOf(40), BigDecimal.valueOf(40), 1);
			// Payable entries 0 and 1 are paired with bill 1's entries and 2 and 3 with bill 2's;
			// each pair expects the half quantity pushed to this payable bill.
			VerifyRecordTestChecker.verifyRecordCheck(omInBill1Id, entry1.get(0).getLong("id"), finApBillId,
					entry3.get(0).getLong("id"), BigDecimal.valueOf(5), BigDecimal.valueOf(5), false);
			VerifyRecordTestChecker.verifyRecordCheck(omInBill1Id, entry1.get(1).getLong("id"), finApBillId,
					entry3.get(1).getLong("id"), BigDecimal.valueOf(10), BigDecimal.valueOf(10), false);
			VerifyRecordTestChecker.verifyRecordCheck(omInBill2Id, entry2.get(0).getLong("id"), finApBillId,
					entry3.get(2).getLong("id"), BigDecimal.valueOf(15), BigDecimal.valueOf(15), false);
			VerifyRecordTestChecker.verifyRecordCheck(omInBill2Id, entry2.get(1).getLong("id"), finApBillId,
					entry3.get(3).getLong("id"), BigDecimal.valueOf(20), BigDecimal.valueOf(20), false);
		}
	}

	/**
	 * Mirror of finApBillAuditCheck: after unaudit the figures move to the second and fourth
	 * checker positions and the first and third become zero.
	 */
	private void finApBillUnAuditCheck(long finApBillId) {
		DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
		DynamicObjectCollection entry = finApBill.getDynamicObjectCollection("detailentry");
		FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(0),
				BigDecimal.ZERO, BigDecimal.valueOf(5), BigDecimal.ZERO, BigDecimal.valueOf(50));
		FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(1),
				BigDecimal.ZERO, BigDecimal.valueOf(10), BigDecimal.ZERO, BigDecimal.valueOf(200));
		FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(2),
				BigDecimal.ZERO, BigDecimal.valueOf(15), BigDecimal.ZERO, BigDecimal.valueOf(450));
		FinApBillTestChecker.validateApFinDetailVerifyData(entry.get(3),
				BigDecimal.ZERO, BigDecimal.valueOf(20), BigDecimal.ZERO, BigDecimal.valueOf(800));
		FinApBillTestChecker.validateApFinHead(finApBill);
	}

	/**
	 * isFirst true means the second payable bill was unaudited while the first still applies, so
	 * sources keep half; false means both are undone and sources show zero.
	 */
	private void finApBillUnAuditCheckOmInBill(long omInBill1Id, long omInBill2Id, long finApBillId, boolean isFirst) {
		DynamicObject omInBill1 = BusinessDataServiceHelper.loadSingle(omInBill1Id, "im_mdc_ominbill");
		DynamicObject omInBill2 = BusinessDataServiceHelper.loadSingle(omInBill2Id, "im_mdc_ominbill");
		if (isFirst) {
			OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.valueOf(5), BigDecimal.valueOf(5), 0);
			OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.valueOf(10), BigDecimal.valueOf(10), 1);
			OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.valueOf(15), BigDecimal.valueOf(15), 0);
			OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.valueOf(20), BigDecimal.valueOf(20), 1);
		} else {
			OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.ZERO, BigDecimal.ZERO, 0);
			OmInBillTestChecker.entryCheckByQty(omInBill1, BigDecimal.ZERO, BigDecimal.ZERO, 1);
			OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.ZERO, BigDecimal.ZERO, 0);
			OmInBillTestChecker.entryCheckByQty(omInBill2, BigDecimal.ZERO, BigDecimal.ZERO, 1);
		}
		// In both cases no verify record may remain linking either source bill to the unaudited
		// payable bill.
		VerifyRecordTestChecker.checkVerifyRecordExists(omInBill1Id, finApBillId, false, false);
		VerifyRecordTestChecker.checkVerifyRecordExists(omInBill2Id, finApBillId, false, false);
	}
}
