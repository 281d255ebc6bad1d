package kd.fi.arapcommon.unittest.scene.process.busar;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.unittest.framework.check.BusBillTestChecker;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;
import kd.fi.arapcommon.util.DateUtils;

import org.junit.Test;

public class AR020_020_BusArBillGroupWoffTest extends AbstractJUnitTestPlugIn {

	/**
	 * 按记账日期依次成组冲回，数量基准完全核销
	 */
	@TestMethod(13)
	@DisplayName("按记账日期依次成组冲回：数量基准完全核销")
	@Test
	public void testCase13() throws InterruptedException {
		String busBillNo1 = "AR020_020_Case13_busArBillNo1";
		String busBillNo2 = "AR020_020_Case13_busArBillNo2";
		String busBillNo3 = "AR020_020_Case13_busArBillNo3";
		String busBillNo4 = "AR020_020_Case13_busArBillNo4";
		String finBillNo1 = "AR020_020_Case13_finArBillNo1";
		String finBillNo2 = "AR020_020_Case13_finArBillNo2";
		String[] busBillNos = new String[]{ busBillNo1, busBillNo2, busBillNo3, busBillNo4 };
		// Bills left over from an earlier run are deleted by number, so that the adjust-bill query
		// and the checks see only the bills created in this run.
		deleteBill("ar_busbill", busBillNos);
		deleteBill("ar_finarbill", new String[]{ finBillNo1, finBillNo2 });
		// 准备业务单
		Date date = DateUtils.getLastDay(new Date(), 1);
		// 业务单1：数量 2
		DynamicObject busBill1 = prepareBusBill(busBillNo1, BigDecimal.valueOf(2), "woffcorebill_Case13", "woffgroup_Case13");
		// Business bill 1 is booked two days back, bill 2 one day back, and bills 3 and 4 keep
		// whatever date prepareBusBill gives them. This spread of booking dates sets the order in
		// which the group is adjusted.
		Date date2 = DateUtils.getLastDay(new Date(), 2);
		busBill1.set("bizdate", date2);
		busBill1.set("bookdate", date2);
		SaveServiceHelper.save(new DynamicObject[] { busBill1 });
		// 业务单3：数量 3
		DynamicObject busBill3 = prepareBusBill(busBillNo3, BigDecimal.valueOf(3), "woffcorebill_Case13", "woffgroup_Case13");
		// This pause lies between preparing bill 3 and bill 2, so their save times differ.
		// Removing it could make their relative order depend on timing.
		Thread.sleep(50);
		// 业务单2：记账日期：date，数量 5
		DynamicObject busBill2 = prepareBusBill(busBillNo2, BigDecimal.valueOf(5), "woffcorebill_Case13", "woffgroup_Case13");
		busBill2.set("bizdate", date);
		busBill2.set("bookdate", date);
		SaveServiceHelper.save(new DynamicObject[] { busBill2 });
		// 业务单4：数量 4
		DynamicObject busBill4 = prepareBusBill(busBillNo4, BigDecimal.valueOf(4), "woffcorebill_Case13", "woffgroup_Case13");
		// The ids are listed from bill 4 down to bill 1. The checks below identify each bill by
		// billno, so their order in this array does not matter.
		Object[] busBillIds = new Object[]{ busBill4.getLong("id"), busBill3.getLong("id"), busBill2.getLong("id"), busBill1.getLong("id") };
		// 准备财务单
		// 财务单2：数量 8
		DynamicObject finBill2 = prepareFinBill(finBillNo2, BigDecimal.valueOf(8), "woffcorebill_Case13", "woffgroup_Case13");
		// The same kind of gap between financial bill 2 and financial bill 1.
		Thread.sleep(50);
		// 财务单1：记账日期：date，数量 9
		DynamicObject finBill1 = prepareFinBill(finBillNo1, BigDecimal.valueOf(9), "woffcorebill_Case13", "woffgroup_Case13");
		// Financial bill 1 gets the same booking date as business bill 2. Across the group,
		// financial quantity is 8 + 9 = 17 and business quantity is 2 + 3 + 5 + 4 = 14.
		finBill1.set("bizdate", date);
		finBill1.set("bookdate", date);
		// Every entry of financial bill 1 is flagged e_isallverify before saving, so the flag is
		// already stored when the bills are audited.
		for (DynamicObject entry : finBill1.getDynamicObjectCollection("entry")) {
			entry.set("e_isallverify", Boolean.TRUE);
		}
		SaveServiceHelper.save(new DynamicObject[] { finBill1 });
		// Financial bill 2 comes first here; the audit receives both ids in one call.
		Long[] finBillIds = new Long[]{ finBill2.getLong("id"), finBill1.getLong("id") };
		BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);
		// 等待冲回开始
		Thread.sleep(20000);//20 秒
		// 校验业务单冲回情况，不判断冲回单及相关状态
		DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
		// After audit, only bill 3 shows adjusted amounts. Row 1 holds quantity 3 and amount 30,
		// and row 0 is invoiced 1 / 10, which is 10 per unit. All other bills stay at zero.
		for (DynamicObject busBill : busBills) {
			if (busBillNo3.equals(busBill.getString("billno"))) {
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(3), BigDecimal.valueOf(30), BigDecimal.valueOf(30), 1);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.valueOf(10), BigDecimal.valueOf(10), 0);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(3), BigDecimal.valueOf(30), BigDecimal.valueOf(30), 1);
			} else {
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
			}
		}
		// 查询生成的冲回单
		DynamicObject[] woffBills = BusinessDataServiceHelper.load("ar_busbill",
				"id,sourcebillid,sourcebillno,srcfinbillid,entry.e_quantity,entry.e_pricetaxtotal", new QFilter[] {
						new QFilter("isadjust", "=", Boolean.TRUE), new QFilter("sourcebillno", "in", busBillNos) });
		// Exactly four adjust bills must exist, one for each business bill number in busBillNos.
		// The check matches on sourcebillno, so bills from an earlier run would also be counted.
		KDAssert.assertEquals("冲回单数量错误", 4, woffBills.length);
		Long finBillId1 = finBill1.getLong("id");
		FinArBillTestHelper.executeWriteOff(finBillId1);
		// 核销后的核销单
		Long finWriteBillId1 = FinArBillTestHelper.getWriteOffBillId(finBillId1);
		// 等待冲回开始
		Thread.sleep(20000);//20 秒
		// 校验核销后业务单冲回情况
		busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
		// After write-off, bills 1, 2 and 3 carry their full quantity on both rows, at 10 per
		// unit: 2 → 20, 5 → 50, 3 → 30.
		for (DynamicObject busBill : busBills) {
			if (busBillNo1.equals(busBill.getString("billno"))) {
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(2), BigDecimal.valueOf(20),
						BigDecimal.valueOf(20), 0);
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(2), BigDecimal.valueOf(20),
						BigDecimal.valueOf(20), 1);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(2), BigDecimal.valueOf(20),
						BigDecimal.valueOf(20), 0);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(2), BigDecimal.valueOf(20),
						BigDecimal.valueOf(20), 1);
			}
			if (busBillNo2.equals(busBill.getString("billno"))) {
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(5), BigDecimal.valueOf(50),
						BigDecimal.valueOf(50), 0);
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(5), BigDecimal.valueOf(50),
						BigDecimal.valueOf(50), 1);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(5), BigDecimal.valueOf(50),
						BigDecimal.valueOf(50), 0);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(5), BigDecimal.valueOf(50),
						BigDecimal.valueOf(50), 1);
			}
			if (busBillNo3.equals(busBill.getString("billno"))) {
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(3), BigDecimal.valueOf(30),
						BigDecimal.valueOf(30), 1);
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(3), BigDecimal.valueOf(30),
						BigDecimal.valueOf(30), 1);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(3), BigDecimal.valueOf(30),
						BigDecimal.valueOf(30), 1);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(3), BigDecimal.valueOf(30),
						BigDecimal.valueOf(30), 1);
			}
		}
		// 核销单反审核后校验业务单
		BusBillTestHelper.executeOperation("unaudit", "ar_finarbill",
				new Object[] { finWriteBillId1 });
		// Un-auditing the write-off bill must return every business bill to the state checked
		// after the first audit.
		busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
		for (DynamicObject busBill : busBills) {
			if (busBillNo3.equals(busBill.getString("billno"))) {
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, 0);
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(3), BigDecimal.valueOf(30),
						BigDecimal.valueOf(30), 1);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.valueOf(10),
						BigDecimal.valueOf(10), 0);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(3), BigDecimal.valueOf(30),
						BigDecimal.valueOf(30), 1);
			} else {
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, 0);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, 0);
			}
		}
		// 财务单反审核后校验业务单
		BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finBillIds);
		// After the financial bills are un-audited, all four business bills, including bill 4 with
		// 4 → 40, show their full quantity on both rows.
		busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
		for (DynamicObject busBill : busBills) {
			if (busBillNo1.equals(busBill.getString("billno"))) {
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(2), BigDecimal.valueOf(20),
						BigDecimal.valueOf(20), 0);
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(2), BigDecimal.valueOf(20),
						BigDecimal.valueOf(20), 1);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(2), BigDecimal.valueOf(20),
						BigDecimal.valueOf(20), 0);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(2), BigDecimal.valueOf(20),
						BigDecimal.valueOf(20), 1);
			}
			if (busBillNo2.equals(busBill.getString("billno"))) {
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(5), BigDecimal.valueOf(50),
						BigDecimal.valueOf(50), 0);
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(5), BigDecimal.valueOf(50),
						BigDecimal.valueOf(50), 1);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(5), BigDecimal.valueOf(50),
						BigDecimal.valueOf(50), 0);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(5), BigDecimal.valueOf(50),
						BigDecimal.valueOf(50), 1);
			}
			if (busBillNo3.equals(busBill.getString("billno"))) {
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(3), BigDecimal.valueOf(30),
						BigDecimal.valueOf(30), 0);
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(3), BigDecimal.valueOf(30),
						BigDecimal.valueOf(30), 1);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(3), BigDecimal.valueOf(30),
						BigDecimal.valueOf(30), 0);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(3), BigDecimal.valueOf(30),
						BigDecimal.valueOf(30), 1);
			}
			if (busBillNo4.equals(busBill.getString("billno"))) {
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(4), BigDecimal.valueOf(40),
						BigDecimal.valueOf(40), 0);
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(4), BigDecimal.valueOf(40),
						BigDecimal.valueOf(40), 1);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(4), BigDecimal.valueOf(40),
						BigDecimal.valueOf(40), 0);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(4), BigDecimal.valueOf(40),
						BigDecimal.valueOf(40), 1);
			}
		}
		// 删除财务单
		BusBillTestHelper.executeOperation("delete", "ar_finarbill", finBillIds);
		// 删除业务单
		BusBillTestHelper.executeOperation("unaudit", "ar_busbill", busBillIds);
		BusBillTestHelper.executeOperation("delete", "ar_busbill", busBillIds);
	}

}
