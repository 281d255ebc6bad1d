/*
 * Builds receivable financial bills of entity "ar_finarbill" as test fixtures and returns them.
 * Overloads fill a FinArBillDataVO with defaults such as CNY at rate 1, then pass it to one of two
 * builders. Each builder deletes any existing bill with the same number, builds a header
 * (buildHeader or buildHeaderNew), adds one detail row per input with amount = price × quantity,
 * sums the rows onto the header, adds plan rows, saves, and audits and reloads the bill when the
 * VO status is "C". buildTailData saves a fixed bill with one detail row and two plan rows, and
 * createAR018FinBill rebuilds the plan rows of an already built bill and saves again. Amount
 * precision is always read from the CNY currency, whatever currency the bill uses.
 */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;

/**
 * 财务应收单测试数据提供者
 */
public class FinArBillTestDataProvider {

	/**
	 * 构建测试数据(价税合计)
	 */
	public static DynamicObject buildByHeadPriceTaxTotal(BigDecimal priceTaxTotal) {
		// An empty bill number makes the builder skip the delete step, and buildHeader then
		// generates a number of the form "AP-" plus a global long id.
		return buildByHeadPriceTaxTotal("", priceTaxTotal);
	}

	/**
	 * 构建测试数据(价税合计)
	 */
	public static DynamicObject buildByHeadPriceTaxTotal(String billNo, BigDecimal priceTaxTotal) {
		// A null org makes buildHeader fall back to BaseDataTestProvider.getDetailInitOrg(), which
		// it writes to both org and recorg.
		return buildByHeadPriceTaxTotal(billNo, null, priceTaxTotal);
	}

	/**
	 * 构建测试数据(价税合计)
	 */
	public static DynamicObject buildByHeadPriceTaxTotal(String billNo, DynamicObject org, BigDecimal priceTaxTotal) {
		FinArBillDataVO billInfo = new FinArBillDataVO();
		// CNY with exchange rate 1 makes every local amount equal its original amount after
		// rounding.
		billInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id")).setExchangerate(BigDecimal.ONE).setPricetaxTotal(priceTaxTotal).setBillNo(billNo).setOrg(org);
		return buildByHeadPriceTaxTotal(billInfo);
	}

	/**
	 * 构建测试数据(价税合计)
	 */
	public static DynamicObject buildByHeadPriceTaxTotal(FinArBillDataVO billInfo) {
		// The whole total goes into a single detail row with quantity 1, so the row amount is
		// priceTaxTotal rounded HALF_UP to the CNY precision; with precision 2, 100.005 becomes
		// 100.01.
		List<FinArBillDataDetailVO> entryInfoList = new ArrayList<>(1);

		FinArBillDataDetailVO detailInfo = new FinArBillDataDetailVO();
		detailInfo.setPrice(billInfo.getPricetaxTotal()).setQuantity(BigDecimal.ONE);
		entryInfoList.add(detailInfo);

		return buildByPriceAndQuantity(billInfo, entryInfoList);
	}

	/**
	 * 构建测试数据(数量、单价)
	 */
	public static DynamicObject buildByPriceAndQuantity(List<FinArBillDataDetailVO> entryInfoList) {
		return buildByPriceAndQuantity("", entryInfoList);
	}

	/**
	 * 构建测试数据(数量、单价)
	 */
	public static DynamicObject buildByPriceAndQuantity(String billNo, List<FinArBillDataDetailVO> entryInfoList) {
		return buildByPriceAndQuantity(billNo, null, entryInfoList);
	}

	/**
	 * 构建测试数据(数量、单价)
	 */
	public static DynamicObject buildByPriceAndQuantity(String billNo, DynamicObject org, List<FinArBillDataDetailVO> entryInfoList) {
		// Same CNY and rate 1 defaults as the total-based overload, built through the fluent New()
		// factory.
		FinArBillDataVO billInfo = FinArBillDataVO.New().setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id")).setExchangerate(BigDecimal.ONE)
				.setBillNo(billNo).setOrg(org);
		return buildByPriceAndQuantity(billInfo, entryInfoList);
	}

	/**
	 * 构建测试数据(数量、单价)
	 * 
	 * @param isDetailSettle 是否详情结算,true:生成详情结算
	 * @param isLocal 是否本币，true:生成本币
	 */
	public static DynamicObject buildByPriceAndQtySpecific(String billNo, List<FinArBillDataDetailVO> entryInfoList, boolean isDetailSettle, boolean isLocal) {

		// isLocal picks CNY at rate 1 or USD at a fixed rate of 6, and isDetailSettle picks the
		// detail-init org or the plan-init org.
		Long currencyId = isLocal ? BaseDataTestProvider.getCurrencyCNY().getLong("id") : BaseDataTestProvider.getCurrencyUSD().getLong("id");
		BigDecimal exchangerate = isLocal ? BigDecimal.ONE : BigDecimal.valueOf(6);
		DynamicObject org = isDetailSettle ? BaseDataTestProvider.getDetailInitOrg() : BaseDataTestProvider.getPlanInitOrg();
		// buildHeaderNew reads the customer from asst for both asstact and paymentcustomerid and
		// applies no fallback, so it must be set here.
		FinArBillDataVO billInfo = FinArBillDataVO.New().setCurrency(currencyId).setExchangerate(exchangerate).setBillNo(billNo).setOrg(org)
				.setAsst(BaseDataTestProvider.getCustomer());// 给asst赋值客户BaseDataTestProvider.getCustomer()

		// The OnePlan builder writes a single plan row for the whole bill instead of one per
		// detail row.
		return buildByPriceAndQuantityOnePlan(billInfo, entryInfoList);
	}

	/**
	 * 构建测试数据(数量、单价)
	 */
	public static DynamicObject buildByPriceAndQty008Org(String billNo, DynamicObject org, List<FinArBillDataDetailVO> entryInfoList) {
		// The customer comes from FinArBillTestHelper rather than BaseDataTestProvider, and CNY at
		// rate 1 keeps local amounts equal to original amounts.
		Long currencyId = BaseDataTestProvider.getCurrencyCNY().getLong("id");
		BigDecimal exchangerate = BigDecimal.ONE;
		FinArBillDataVO billInfo = FinArBillDataVO.New().setCurrency(currencyId).setExchangerate(exchangerate).setBillNo(billNo)
				.setOrg(org).setAsst(FinArBillTestHelper.getCustomer());

		return buildByPriceAndQuantityOnePlan(billInfo, entryInfoList);
	}

	/**
	 * 构建测试数据(数量、单价)
	 */
	public static DynamicObject buildByPriceAndQtyArToAp(String billNo, List<FinArBillDataDetailVO> entryInfoList, boolean isDetailSettle, boolean isLocal) {

		Long currencyId = isLocal ? BaseDataTestProvider.getCurrencyCNY().getLong("id") : BaseDataTestProvider.getCurrencyUSD().getLong("id");
		BigDecimal exchangerate = isLocal ? BigDecimal.ONE : BigDecimal.valueOf(6);
		DynamicObject org = isDetailSettle ? BaseDataTestProvider.getDetailInitOrg() : BaseDataTestProvider.getPlanInitOrg();
		// Bill type and business type are loaded by fixed ids. buildHeaderNew writes biztype only
		// when it is non-null and loads the standard bill type when billtype is null.
		DynamicObject billTypeInfo = BusinessDataServiceHelper.loadSingle(BillTypeConsts.ARFIN_SERSAL, "bos_billtype");
		DynamicObject bizTypeInfo = BusinessDataServiceHelper.loadSingle(422876630176775168L, "bd_biztype");
		// The counterparty is the coordination customer, not the plain test customer used by the
		// other OnePlan callers.
		FinArBillDataVO billInfo = FinArBillDataVO.New().setBizeType(bizTypeInfo).setBillType(billTypeInfo).setCurrency(currencyId).setExchangerate(exchangerate)
				.setBillNo(billNo).setOrg(org).setAsst(BaseDataTestProvider.getCoordinationCustomer());

		return buildByPriceAndQuantityOnePlan(billInfo, entryInfoList);
	}

	/**
	 * 构建测试数据(数量、单价，结算版本为1)
	 */
	public static DynamicObject buildNewByPriceAndQuantity(String billNo, DynamicObject org, List<FinArBillDataDetailVO> entryInfoList) {
		// Passes the settle version "1" through the VO. Otherwise the defaults match the plain CNY
		// overload.
		return buildByPriceAndQuantity(billNo, org, "1", entryInfoList);
	}

	/**
	 * 构建测试数据(数量、单价)
	 */
	public static DynamicObject buildByPriceAndQuantity(String billNo, DynamicObject org, String settleVersion, List<FinArBillDataDetailVO> entryInfoList) {
		FinArBillDataVO billInfo = new FinArBillDataVO();
		billInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id")).setExchangerate(BigDecimal.ONE).setBillNo(billNo).setOrg(org).setSettleVersion(settleVersion);
		return buildByPriceAndQuantity(billInfo, entryInfoList);
	}

	/**
	 * 构建测试数据(数量、单价)
	 */
	public static DynamicObject buildByPriceAndQuantity(FinArBillDataVO billInfo, List<FinArBillDataDetailVO> entryInfoList) {

		// 删除原有的单据
		if (StringUtils.isNotEmpty(billInfo.getBillNo())) {
			// Removes a previously saved bill with this number so the new save does not leave
			// several bills sharing it. Nothing is deleted when the number is empty, because one
			// is generated later.
			DeleteServiceHelper.delete("ar_finarbill", new QFilter[] { new QFilter("billno", "=", billInfo.getBillNo()) });
		}
		DynamicObject finBill = buildHeader(billInfo);
		DynamicObjectType dataEntityType = finBill.getDataEntityType();
		// The row types of "entry" and "planentity" are needed to create new rows that can be
		// added to those collections.
		DynamicObjectType detailEntryType = ((EntryProp) dataEntityType.getProperty("entry")).getDynamicCollectionItemPropertyType();
		DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");

		DynamicObjectType planEntityType = ((EntryProp) dataEntityType.getProperty("planentity")).getDynamicCollectionItemPropertyType();
		DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");

		BigDecimal pricetaxTotalHeader = BigDecimal.ZERO;
		BigDecimal localAmtHeader = BigDecimal.ZERO;

		// 币别
		int precision = BaseDataTestProvider.getCurrencyCNY().getInt("amtprecision");
		// 数量含负数时,不按行生成计划行,改为生成一个汇总计划行
		Set<FinArBillDataDetailVO> negativeQuantity = entryInfoList.stream().filter(entryInfo -> entryInfo.getQuantity().compareTo(BigDecimal.ZERO) < 0).collect(Collectors.toSet());
		// Before this loop, negativeQuantity collects the rows whose quantity is below zero. If it
		// is non-empty, no per-row plan rows are made and one summary plan row is added after the
		// loop. For example, price 10 with quantities 2 and -1 gives detail amounts 20.00 and
		// -10.00 and a single plan row of 10.00.
		for (FinArBillDataDetailVO entryInfo : entryInfoList) {

			// 明细
			DynamicObject detailEntry = new DynamicObject(detailEntryType);
			// Each row is rounded HALF_UP to the CNY precision before it is converted, and the
			// local amount is rounded again, so the header totals are sums of rounded rows. For
			// example, 3.333 × 3 = 9.999 becomes 10.00, and at rate 6 that gives 60.00.
			BigDecimal pricetaxTotal = entryInfo.getPrice().multiply(entryInfo.getQuantity()).setScale(precision, RoundingMode.HALF_UP);
			BigDecimal localAmount = pricetaxTotal.multiply(billInfo.getExchangerate()).setScale(precision, RoundingMode.HALF_UP);

			// The same seq is later written to the row's plan row, which pairs each plan row with
			// its detail row.
			detailEntry.set("seq", entryInfo.getSeq());
			detailEntry.set("e_material", BaseDataTestProvider.getMaterial());
			// The material's base unit serves as both measure unit and base unit with coefficient
			// 1, so the base quantities equal the entered quantity.
			detailEntry.set("e_measureunit", BaseDataTestProvider.getMaterial().getDynamicObject("baseunit"));
			detailEntry.set("e_baseunit", BaseDataTestProvider.getMaterial().getDynamicObject("baseunit"));
			detailEntry.set("e_unitcoefficient", BigDecimal.valueOf(1));
			detailEntry.set("e_quantity", entryInfo.getQuantity());
			detailEntry.set("e_baseunitqty", entryInfo.getQuantity());
			// All remaining-quantity and remaining-amount fields (unconfirmed, uninvoiced,
			// unlocked, unsettled, unverified) start at the full row value, as for a bill nothing
			// has yet consumed.
			detailEntry.set("e_unconfirmqty", entryInfo.getQuantity());
			detailEntry.set("e_unconfirmbaseqty", entryInfo.getQuantity());
			detailEntry.set("e_uninvoicedqty", entryInfo.getQuantity());

			detailEntry.set("e_unitprice", entryInfo.getPrice());
			detailEntry.set("e_actunitprice", entryInfo.getPrice());
			detailEntry.set("e_recamount", pricetaxTotal);
			detailEntry.set("e_uninvoicedamt", pricetaxTotal);
			detailEntry.set("e_reclocalamt", localAmount);

			detailEntry.set("e_amount", pricetaxTotal);
			detailEntry.set("e_localamt", localAmount);

			detailEntry.set("e_unlockamt", pricetaxTotal);

			detailEntry.set("e_unsettleamt", pricetaxTotal);
			detailEntry.set("e_unverifyqty", entryInfo.getQuantity());
			detailEntry.set("e_unverifybaseqty", entryInfo.getQuantity());
			detailEntry.set("e_unverifyamt", pricetaxTotal);
			detailEntry.set("e_unsettlelocalamt", localAmount);

			// Discount mode is set to the literal string "NULL", not a Java null.
			detailEntry.set("e_discountmode", "NULL");

			// Core-bill link fields are copied from the VO as they are. Any that were not set on
			// the VO stay unset here.
			detailEntry.set("e_corebilltype", entryInfo.getCorebilltype());
			detailEntry.set("e_corebillno", entryInfo.getCorebillno());
			detailEntry.set("corebillid", entryInfo.getCorebillid());
			detailEntry.set("e_corebillentryseq", entryInfo.getCorebillentryseq());
			detailEntry.set("corebillentryid", entryInfo.getCorebillentryid());

			detailEntry.set("groupnumber", entryInfo.getGroupnumber());
			detailEntry.set("groupseq", entryInfo.getGroupseq());
			detailEntry.set("e_unconfirmamt", pricetaxTotal);
			detailEntry.set("e_isallverify", entryInfo.getIsallverify());

			detailEntries.add(detailEntry);

			// 计划行
			if (EmptyUtils.isEmpty(negativeQuantity)) {
				DynamicObject planEntry = new DynamicObject(planEntityType);
				planEntry.set("seq", entryInfo.getSeq());
				planEntry.set("planduedate", new Date());
				planEntry.set("planpricetax", pricetaxTotal);
				planEntry.set("planpricetaxloc", localAmount);
				planEntry.set("unplanlockamt", pricetaxTotal);
				planEntry.set("unplansettleamt", pricetaxTotal);
				planEntry.set("unplansettlelocamt", localAmount);
				planEntries.add(planEntry);
			}
			// Running totals of the rounded row amounts, later written to the header and to any
			// summary plan row.
			pricetaxTotalHeader = pricetaxTotalHeader.add(pricetaxTotal);
			localAmtHeader = localAmtHeader.add(localAmount);
		}
		// The summary plan row has no seq, because it belongs to no single detail row.
		if (EmptyUtils.isNotEmpty(negativeQuantity)) {
			DynamicObject planEntry = new DynamicObject(planEntityType);
			planEntry.set("planduedate", new Date());
			planEntry.set("planpricetax", pricetaxTotalHeader);
			planEntry.set("planpricetaxloc", localAmtHeader);
			planEntry.set("unplanlockamt", pricetaxTotalHeader);
			planEntry.set("unplansettleamt", pricetaxTotalHeader);
			planEntry.set("unplansettlelocamt", localAmtHeader);
			planEntries.add(planEntry);

		}

		// 总额按行累加
		finBill.set("recamount", pricetaxTotalHeader);
		// Every header amount field is set to the row sum, and every local field to the local row
		// sum, so header and rows agree.
		finBill.set("amount", pricetaxTotalHeader);

		finBill.set("unsettleamount", pricetaxTotalHeader);
		finBill.set("unverifyamount", pricetaxTotalHeader);
		finBill.set("uninvoicedamt", pricetaxTotalHeader);

		finBill.set("reclocalamt", localAmtHeader);

		finBill.set("unsettlelocalamt", localAmtHeader);
		finBill.set("localamt", localAmtHeader);

		// The bill is saved before any audit, because the audit operation addresses it by its
		// persisted id.
		SaveServiceHelper.save(new DynamicObject[] { finBill });

		// Status "C" was saved as "B" by the header builder. Here the audit runs, KDAssert fails
		// the test with the message from OperationResult if the audit fails, and the bill is
		// reloaded so the caller gets its post-audit stored state.
		if ("C".equals(billInfo.getBillStatus())) {
			OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ar_finarbill", new Long[] { finBill.getLong("id") },
					OperateOption.create());
			KDAssert.assertEquals("财务应收审核失败。原因：" + auditResult.getMessage(), true, auditResult.isSuccess());
			finBill = BusinessDataServiceHelper.loadSingle(finBill.getLong("id"), "ar_finarbill");
			return finBill;
		}
		return finBill;
	}

	/**
	 * 构建测试数据(数量、单价)
	 */
	public static DynamicObject buildByPriceAndQuantityOnePlan(FinArBillDataVO billInfo, List<FinArBillDataDetailVO> entryInfoList) {

		// 删除原有的单据
		if (StringUtils.isNotEmpty(billInfo.getBillNo())) {
			// Deletes an earlier bill with the same number first, as the per-row builder does.
			DeleteServiceHelper.delete("ar_finarbill", new QFilter[] { new QFilter("billno", "=", billInfo.getBillNo()) });
		}
		// buildHeaderNew differs from buildHeader in reading customer, business type and bill type
		// from the VO, and it loads the bill type as an object.
		DynamicObject finBill = buildHeaderNew(billInfo);
		DynamicObjectType dataEntityType = finBill.getDataEntityType();
		DynamicObjectType detailEntryType = ((EntryProp) dataEntityType.getProperty("entry")).getDynamicCollectionItemPropertyType();
		DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");

		BigDecimal pricetaxTotalHeader = BigDecimal.ZERO;
		BigDecimal localAmtHeader = BigDecimal.ZERO;

		// 币别
		int precision = BaseDataTestProvider.getCurrencyCNY().getInt("amtprecision");
		// Unlike the per-row builder, this loop creates no plan rows and sets no base-unit
		// quantities. The material comes from FinArBillTestHelper.
		for (FinArBillDataDetailVO entryInfo : entryInfoList) {

			// 物料
			DynamicObject material = FinArBillTestHelper.getMaterial();

			// 明细
			DynamicObject detailEntry = new DynamicObject(detailEntryType);
			// Same per-row rounding as the per-row builder: price × quantity at CNY precision,
			// then × exchange rate at CNY precision.
			BigDecimal pricetaxTotal = entryInfo.getPrice().multiply(entryInfo.getQuantity()).setScale(precision, RoundingMode.HALF_UP);
			BigDecimal localAmount = pricetaxTotal.multiply(billInfo.getExchangerate()).setScale(precision, RoundingMode.HALF_UP);

			detailEntry.set("seq", entryInfo.getSeq());
			detailEntry.set("e_material", material);
			detailEntry.set("e_measureunit", material.getDynamicObject("baseunit"));
			detailEntry.set("e_quantity", entryInfo.getQuantity());
			detailEntry.set("e_uninvoicedqty", entryInfo.getQuantity());
			detailEntry.set("e_unconfirmqty", entryInfo.getQuantity());

			detailEntry.set("e_unitprice", entryInfo.getPrice());
			detailEntry.set("e_recamount", pricetaxTotal);
			detailEntry.set("e_reclocalamt", localAmount);

			detailEntry.set("e_amount", pricetaxTotal);
			detailEntry.set("e_localamt", localAmount);

			detailEntry.set("e_unlockamt", pricetaxTotal);

			detailEntry.set("e_unsettleamt", pricetaxTotal);
			detailEntry.set("e_unverifyqty", entryInfo.getQuantity());
			detailEntry.set("e_unverifyamt", pricetaxTotal);
			detailEntry.set("e_unsettlelocalamt", localAmount);

			detailEntry.set("e_discountmode", "NULL");

			detailEntry.set("e_corebilltype", entryInfo.getCorebilltype());
			detailEntry.set("e_corebillno", entryInfo.getCorebillno());
			detailEntry.set("corebillid", entryInfo.getCorebillid());
			detailEntry.set("e_corebillentryseq", entryInfo.getCorebillentryseq());
			detailEntry.set("corebillentryid", entryInfo.getCorebillentryid());

			detailEntry.set("e_unconfirmamt", pricetaxTotal);
			detailEntry.set("e_uninvoicedamt", pricetaxTotal);

			detailEntries.add(detailEntry);

			pricetaxTotalHeader = pricetaxTotalHeader.add(pricetaxTotal);
			localAmtHeader = localAmtHeader.add(localAmount);
		}

		// 总额按行累加
		finBill.set("recamount", pricetaxTotalHeader);
		// Header fields take the same row sums as in the per-row builder.
		finBill.set("amount", pricetaxTotalHeader);

		finBill.set("unsettleamount", pricetaxTotalHeader);
		finBill.set("unverifyamount", pricetaxTotalHeader);
		finBill.set("uninvoicedamt", pricetaxTotalHeader);

		finBill.set("reclocalamt", localAmtHeader);

		finBill.set("unsettlelocalamt", localAmtHeader);
		finBill.set("localamt", localAmtHeader);

		// A single plan row covers the whole bill, carrying a settlement type loaded by a fixed
		// id.
		DynamicObjectType planEntityType = ((EntryProp) dataEntityType.getProperty("planentity")).getDynamicCollectionItemPropertyType();

		// 计划行
		DynamicObject planEntryRow1 = new DynamicObject(planEntityType);
		DynamicObject settlementType = BusinessDataServiceHelper.loadSingle(900004L, "bd_settlementtype");

		BigDecimal recAmt = pricetaxTotalHeader;
		// The plan's local amount is recomputed from the header total at a fixed scale of 2 rather
		// than taken from localAmtHeader. At rate 3.333333333, two rows of 1.00 each give local
		// rows of 3.33, summing to 6.66, while the plan gets 2.00 × 3.333333333 = 6.67.
		BigDecimal recAmtLocl = pricetaxTotalHeader.multiply(billInfo.getExchangerate()).setScale(2, RoundingMode.HALF_UP);

		planEntryRow1.set("planduedate", new Date());
		planEntryRow1.set("planpricetax", recAmt);
		planEntryRow1.set("planpricetaxloc", recAmtLocl);
		planEntryRow1.set("unplanlockamt", recAmt);
		planEntryRow1.set("unplansettleamt", recAmt);
		planEntryRow1.set("unplansettlelocamt", recAmtLocl);
		planEntryRow1.set("plansettletype", settlementType);

		DynamicObjectCollection planEntry = finBill.getDynamicObjectCollection("planentity");
		planEntry.add(planEntryRow1);

		// Saved with status "B" when "C" was requested; the audit below then moves it on.
		SaveServiceHelper.save(new DynamicObject[] { finBill });

		// Audit and reload follow the same rules as in the per-row builder.
		if ("C".equals(billInfo.getBillStatus())) {
			OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ar_finarbill", new Long[] { finBill.getLong("id") },
					OperateOption.create());
			KDAssert.assertEquals("财务应收审核失败。原因：" + auditResult.getMessage(), true, auditResult.isSuccess());
			finBill = BusinessDataServiceHelper.loadSingle(finBill.getLong("id"), "ar_finarbill");
			return finBill;
		}
		return finBill;
	}

	/**
	 * 构建尾差分摊测试数据(两个计划行、一个明细行)
	 */
	public static DynamicObject buildTailData() {
		// An empty number and a null org make the header builder generate the number and use the
		// detail-init org.
		return buildTailData("");
	}

	/**
	 * 构建尾差分摊测试数据(两个计划行、一个明细行)
	 */
	public static DynamicObject buildTailData(String billNo) {
		return buildTailData(billNo, null);
	}

	/**
	 * 构建尾差分摊测试数据(两个计划行、一个明细行)
	 */
	public static DynamicObject buildTailData(String billNo, DynamicObject org) {

		// 删除原有的单据
		if (StringUtils.isNotEmpty(billNo)) {
			// Deletes a prior bill with this number before rebuilding it.
			DeleteServiceHelper.delete("ar_finarbill", new QFilter[] { new QFilter("billno", "=", billNo) });
		}

		FinArBillDataVO billInfo = new FinArBillDataVO();
		// USD at rate 3.333333333 makes converted amounts fall between cents, so splitting the
		// local amount across plan rows leaves a rounding residual.
		billInfo.setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id")).setExchangerate(new BigDecimal("3.333333333")).setBillNo(billNo).setOrg(org);

		// Uses the older buildHeader, so the customer and pay property come from
		// BaseDataTestProvider unless the VO sets them.
		DynamicObject finBill = buildHeader(billInfo);

		DynamicObjectType dataEntityType = finBill.getDataEntityType();
		DynamicObjectType detailEntryType = ((EntryProp) dataEntityType.getProperty("entry")).getDynamicCollectionItemPropertyType();

		// 明细
		DynamicObject detailEntry = new DynamicObject(detailEntryType);
		FinArBillDataDetailVO entryInfo = new FinArBillDataDetailVO();
		entryInfo.setPrice(new BigDecimal("3.00"));
		entryInfo.setQuantity(new BigDecimal("1.00"));
		// 3.00 × 1.00 = 3.00, and 3.00 × 3.333333333 = 9.999999999, which rounds to a local amount
		// of 10.00.
		BigDecimal pricetaxTotal = entryInfo.getPrice().multiply(entryInfo.getQuantity()).setScale(2, RoundingMode.HALF_UP);
		BigDecimal localAmount = pricetaxTotal.multiply(billInfo.getExchangerate()).setScale(2, RoundingMode.HALF_UP);

		// This single row sets no seq, units or local amount field, only the fields listed here.
		detailEntry.set("e_material", BaseDataTestProvider.getMaterial());
		detailEntry.set("e_quantity", entryInfo.getQuantity());
		detailEntry.set("e_unitprice", entryInfo.getPrice());
		detailEntry.set("e_recamount", pricetaxTotal);
		detailEntry.set("e_reclocalamt", localAmount);

		detailEntry.set("e_amount", pricetaxTotal);

		detailEntry.set("e_unlockamt", pricetaxTotal);

		detailEntry.set("e_unsettleamt", pricetaxTotal);
		detailEntry.set("e_unverifyqty", entryInfo.getQuantity());
		detailEntry.set("e_unverifyamt", pricetaxTotal);
		detailEntry.set("e_unsettlelocalamt", localAmount);

		detailEntry.set("e_discountmode", "NULL");

		detailEntry.set("e_corebilltype", entryInfo.getCorebilltype());
		detailEntry.set("e_corebillno", entryInfo.getCorebillno());
		detailEntry.set("corebillid", entryInfo.getCorebillid());
		detailEntry.set("e_corebillentryseq", entryInfo.getCorebillentryseq());
		detailEntry.set("corebillentryid", entryInfo.getCorebillentryid());

		DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
		detailEntries.add(detailEntry);

		// 总额按行累加
		finBill.set("recamount", pricetaxTotal);
		// The header totals equal the single row: 3.00 original and 10.00 local.
		finBill.set("amount", pricetaxTotal);

		finBill.set("unsettleamount", pricetaxTotal);
		finBill.set("unverifyamount", pricetaxTotal);
		finBill.set("uninvoicedamt", pricetaxTotal);

		finBill.set("reclocalamt", localAmount);

		finBill.set("unsettlelocalamt", localAmount);
		finBill.set("localamt", localAmount);

		// 计划行
		DynamicObjectType planEntityType = ((EntryProp) dataEntityType.getProperty("planentity")).getDynamicCollectionItemPropertyType();
		DynamicObject planEntryRow1 = new DynamicObject(planEntityType);
		// The plan rows split the 3.00 total as 1.00 and 2.00.
		BigDecimal planAmount = new BigDecimal("1.00");
		// 1.00 × 3.333333333 rounds to a local amount of 3.33.
		BigDecimal planLocalAmount = planAmount.multiply(billInfo.getExchangerate()).setScale(2, RoundingMode.HALF_UP);

		planEntryRow1.set("planduedate", new Date());
		planEntryRow1.set("planpricetax", planAmount);
		planEntryRow1.set("planpricetaxloc", planLocalAmount);
		planEntryRow1.set("unplanlockamt", planAmount);
		planEntryRow1.set("unplansettleamt", planAmount);
		planEntryRow1.set("unplansettlelocamt", planLocalAmount);

		DynamicObject planEntryRow2 = new DynamicObject(planEntityType);
		BigDecimal planAmount2 = new BigDecimal("2.00");
		// The second local amount is the remainder, 10.00 − 3.33 = 6.67, so the plan locals add up
		// exactly to the header's 10.00 instead of each being rounded on its own.
		BigDecimal planLocalAmount2 = localAmount.subtract(planLocalAmount).setScale(2, RoundingMode.HALF_UP);

		planEntryRow2.set("planduedate", new Date());
		planEntryRow2.set("planpricetax", planAmount2);
		planEntryRow2.set("planpricetaxloc", planLocalAmount2);
		planEntryRow2.set("unplanlockamt", planAmount2);
		planEntryRow2.set("unplansettleamt", planAmount2);
		planEntryRow2.set("unplansettlelocamt", planLocalAmount2);

		DynamicObjectCollection planEntry = finBill.getDynamicObjectCollection("planentity");
		planEntry.add(planEntryRow1);
		planEntry.add(planEntryRow2);

		// Saved only; this path never audits, whatever status the VO defaults to.
		SaveServiceHelper.save(new DynamicObject[] { finBill });
		return finBill;
	}

	/**
	 * 加载数据
	 */
	public static DynamicObject[] loadData(Long[] ids) {
		// Loads full bills by id, using the entity type from the metadata cache.
		return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("ar_finarbill"));
	}

	/**
	 * 加载数据
	 */
	public static DynamicObject loadSingle(Long id) {
		// Loads one full bill by id.
		return BusinessDataServiceHelper.loadSingle(id, "ar_finarbill");
	}

	/**
	 * 构建表头
	 */
	private static DynamicObject buildHeader(FinArBillDataVO billInfo) {

		// Creates an unsaved bill of entity "ar_finarbill". The callers add rows and totals and
		// then save it.
		DynamicObject finBill = BusinessDataServiceHelper.newDynamicObject("ar_finarbill");
		// One org serves as both the bill org and the receiving org.
		DynamicObject org = billInfo.getOrg() == null ? BaseDataTestProvider.getDetailInitOrg() : billInfo.getOrg();
		finBill.set("org", org);
		finBill.set("recorg", org);

		// An empty number is replaced by "AP-" plus a global long id, so each generated bill gets
		// its own number.
		String billNo = StringUtils.isEmpty(billInfo.getBillNo()) ? "AP-" + DBServiceHelper.genGlobalLongId() : billInfo.getBillNo();
		finBill.set("billno", billNo);
		finBill.set("bizdate", new Date());
		finBill.set("duedate", new Date());
		finBill.set("bookdate", new Date());

		finBill.set("asstacttype", "bd_customer");
		// The VO customer, or the default test customer, fills both the counterparty and the
		// paying customer; the counterparty type is "bd_customer".
		finBill.set("asstact", billInfo.getCustomer() != null ? billInfo.getCustomer() : BaseDataTestProvider.getCustomer());
		finBill.set("paymentcustomerid", billInfo.getCustomer() != null ? billInfo.getCustomer() : BaseDataTestProvider.getCustomer());
		finBill.set("paymode", "CASH");
		finBill.set("payproperty", billInfo.getPayproperty() != null ? billInfo.getPayproperty() : BaseDataTestProvider.getRecProperty());

		// The currency is written as an id from the VO, while the base currency is always CNY.
		finBill.set("currency", billInfo.getCurrency());
		finBill.set("basecurrency", BaseDataTestProvider.getCurrencyCNY());

		finBill.set("exratetable", BaseDataTestProvider.getExtrateTable());
		finBill.set("quotation", billInfo.getQuotation());
		finBill.set("exchangerate", billInfo.getExchangerate());

		// 状态为C时先按B保存，保存后再审核
		finBill.set("billstatus", billInfo.getBillStatus().equals("C") ? "B" : billInfo.getBillStatus());
		// New bills start unsettled and unverified, matching the full remaining amounts set on the
		// rows.
		finBill.set("settlestatus", "unsettle");
		finBill.set("verifystatus", "unverify");

		finBill.set("creator", 1L);
		// The bill type is written as the standard-type constant, whereas buildHeaderNew loads a
		// bill-type object.
		finBill.set("billtype", BillTypeConsts.ARFIN_STANDARD);
		finBill.set("exratedate", new Date());

		return finBill;
	}

	/**
	 * 构建表头(新)
	 */
	private static DynamicObject buildHeaderNew(FinArBillDataVO billInfo) {

		DynamicObject finBill = BusinessDataServiceHelper.newDynamicObject("ar_finarbill");
		DynamicObject org = billInfo.getOrg() == null ? BaseDataTestProvider.getDetailInitOrg() : billInfo.getOrg();
		finBill.set("org", org);
		finBill.set("recorg", org);

		// Number generation follows the same rule as buildHeader.
		String billNo = StringUtils.isEmpty(billInfo.getBillNo()) ? "AP-" + DBServiceHelper.genGlobalLongId() : billInfo.getBillNo();
		// biztype is written only when the VO has one; otherwise the field stays at the default of
		// the new object.
		if (null != billInfo.getBizeType()) {
			finBill.set("biztype", billInfo.getBizeType());
		}
		finBill.set("billno", billNo);
		finBill.set("bizdate", new Date());
		finBill.set("duedate", new Date());
		finBill.set("bookdate", new Date());

		finBill.set("asstacttype", "bd_customer");
		// The counterparty comes only from the VO's asst and has no fallback customer.
		finBill.set("asstact", billInfo.getAsst());
		finBill.set("paymentcustomerid", billInfo.getAsst());
		finBill.set("paymode", "CASH");
		finBill.set("payproperty", BaseDataTestProvider.getRecProperty());

		finBill.set("currency", billInfo.getCurrency());
		finBill.set("basecurrency", BaseDataTestProvider.getCurrencyCNY());

		finBill.set("exratetable", BaseDataTestProvider.getExtrateTable());
		finBill.set("exchangerate", billInfo.getExchangerate());

		// 状态为C时先按B保存，保存后再审核
		finBill.set("billstatus", billInfo.getBillStatus().equals("C") ? "B" : billInfo.getBillStatus());
		finBill.set("settlestatus", "unsettle");
		finBill.set("verifystatus", "unverify");

		finBill.set("creator", 1L);
		// Uses the VO's bill type when given, otherwise loads the standard bill type.
		DynamicObject billTypeInfo = null;
		if (null != billInfo.getBillType()) {
			billTypeInfo = billInfo.getBillType();
		} else {
			billTypeInfo = BusinessDataServiceHelper.loadSingle(BillTypeConsts.ARFIN_STANDARD, "bos_billtype");
		}
		finBill.set("billtype", billTypeInfo);
		finBill.set("exratedate", new Date());

		// quotation is written as "0" only when the entity has that property.
		if (EntityMetadataUtils.isExistProperty(finBill, "quotation")) {
			finBill.set("quotation", "0");
		}

		return finBill;
	}

	/**
	 * 构建测试数据(数量、单价)，用于AR018用例，计划行与明细行一一对应
	 */
	public static DynamicObject createAR018FinBill(FinArBillDataVO header, BigDecimal[] entryQtyArray, BigDecimal[] entryPriceArray) {

		// 准备表体数据
		List<FinArBillDataDetailVO> detailRows = new ArrayList<>(16);
		// The quantity and price arrays are read in parallel by index, and the price array must be
		// at least as long as the quantity array. seq starts at 1.
		for (int i = 0;i< entryQtyArray.length;i++){
			FinArBillDataDetailVO detailRow = new FinArBillDataDetailVO();
			detailRow.setSeq(i+1);
			detailRow.setQuantity(entryQtyArray[i]);
			detailRow.setPrice(entryPriceArray[i]);
			detailRows.add(detailRow);
		}

		// 借用builder方法，创建基础应收单DynamicObject
		DynamicObject finArBill = buildByPriceAndQuantity(header, detailRows);

		// 准备从结果反向获取数据的变量(表头、表体实体属性)
		DynamicObjectType dataEntityType = finArBill.getDataEntityType();
		DynamicObjectCollection detailEntries = finArBill.getDynamicObjectCollection("entry");
		// Header totals are read back from the built bill to size the plan rows.
		BigDecimal headRecAmount = finArBill.getBigDecimal("recamount");
		BigDecimal headRecLocalAmount = finArBill.getBigDecimal("reclocalamt");
		// 币别
		int precision = BaseDataTestProvider.getCurrencyCNY().getInt("amtprecision");

		// 重设计划行，一行对应一个明细行，金额按表头金额/明细行数计算
		DynamicObjectType planEntityType = ((EntryProp) dataEntityType.getProperty("planentity")).getDynamicCollectionItemPropertyType();
		DynamicObjectCollection planEntry = finArBill.getDynamicObjectCollection("planentity");
		// Removes the plan rows the builder made, whether per row or a single summary row, before
		// adding one per detail row.
		planEntry.clear();
		// Each plan row gets an equal share rounded to the CNY precision. A total of 10.00 over 3
		// rows gives 3.33 each, and those rows sum to 9.99.
		BigDecimal planAmount = headRecAmount.divide(BigDecimal.valueOf(detailEntries.size()), precision, RoundingMode.HALF_UP);
		BigDecimal planLocalAmount = headRecLocalAmount.divide(BigDecimal.valueOf(detailEntries.size()), precision, RoundingMode.HALF_UP);
		for (DynamicObject detailEntryRow : detailEntries) {
			DynamicObject planEntryRow = new DynamicObject(planEntityType);

			// seq与明细行对应
			planEntryRow.set("seq", detailEntryRow.get("seq"));
			planEntryRow.set("planduedate", new Date());
			planEntryRow.set("planpricetax", planAmount);
			planEntryRow.set("planpricetaxloc", planLocalAmount);
			planEntryRow.set("unplanlockamt", planAmount);
			planEntryRow.set("unplansettleamt", planAmount);
			planEntryRow.set("unplansettlelocamt", planLocalAmount);

			planEntry.add(planEntryRow);
		}

		// 保存应收单数据
		SaveServiceHelper.save(new DynamicObject[] { finArBill });

		return finArBill;
	}

}
