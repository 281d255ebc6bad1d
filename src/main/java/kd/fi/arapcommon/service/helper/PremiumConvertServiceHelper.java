/*
 * Turns receivable or payable finance bills into retention-money bills. The source bills are
 * pushed through a conversion rule, and each pushed bill is reshaped. Each bill is then saved and,
 * where the org parameter allows, submitted and audited. pushAndSave first calls initHelper, which
 * sets the static isAr flag and the billModel field names that every other private method reads,
 * so those methods only work after that call. For each pushed bill the order is fixed: optional
 * business and line type defaults, entry cleanup and link copy, header totals, plan split, then
 * due date from the plan rows. addAssertResult turns a failed save, submit or audit into a
 * KDBizException.
 */
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.LineTypeHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;

/**
 * @Description 应付/应收单下推产生质保金单Helper
 * 
 */
public class PremiumConvertServiceHelper {

	/**
	 * Conversion rule ids handed to BOTPHelper.push, chosen by isAr.
	 */
	private static final String AR_RULE = "1854435828927840256";
	private static final String AP_RULE = "742441181224392704";

	/**
	 * Names of the app parameter read per org to decide whether saved retention bills go on to
	 * submit and audit.
	 */
	private static final String AR_PREMPARAM = "ar_auditpre";
	private static final String AP_PREMPARAM = "ap_auditpre";

	private static final Log logger = LogFactory.getLog(PremiumConvertServiceHelper.class);
	/**
	 * These static fields are reset by every pushAndSave call; pushAndSave is synchronized so
	 * that calls for AR and AP bills do not overwrite each other's values.
	 */
	private static boolean isAr;
	/**
	 * Field-name model for the bill entity; its constants are used as property keys by every
	 * method below.
	 */
	private static BillModel billModel;

	/**
	 * @Description 下推并保存产生质保金单
	 * @param finBillMap
	 * @param billEntity
	 */
	public static synchronized void pushAndSave(Map<Long, DynamicObject> finBillMap, String billEntity) {
		// Must run first: every later step reads the isAr and billModel values set here.
		initHelper(billEntity);
		// The map keys are the source bill ids; the map values are looked up again below by each
		// pushed bill's source id.
		List<Long> finBillIds = new ArrayList<>(finBillMap.keySet());

		// 批量下推
		List<Long> orgIds = new ArrayList<>(2);
		// Source and target entity are the same; an empty result skips all further work, so
		// nothing is saved.
		List<DynamicObject> premiun = BOTPHelper.push(billEntity, billEntity,
				isAr ? AR_RULE : AP_RULE, finBillIds);
		if (premiun.size() > 0) {
			// 校验业务类型
			for (DynamicObject premiumBill : premiun) {
				// One org id is collected per pushed bill, so an org can appear more than once in
				// the list passed to the batch lookups.
				long orgId = premiumBill.getLong(billModel.HEAD_ORG + ".id");
				orgIds.add(orgId);
			}
			// Per-org flag read once for all bills and keyed by org id.
			Map<Long, Object> lineTypeCheck = LineTypeHelper.batchGetParam(orgIds, isAr);
			for (DynamicObject premiumBill : premiun) {
				DynamicObject finBill = finBillMap.get(premiumBill.getLong(billModel.HEAD_SOURCEBILLID));
				// Pushed bills whose source id is not a key in finBillMap are not reshaped here,
				// yet they stay in the list and are still saved below.
				if (ObjectUtils.isEmpty(finBill)) {
					continue;
				}
				long orgId = premiumBill.getLong(billModel.HEAD_ORG + ".id");
				Boolean isLineType = (Boolean) lineTypeCheck.get(orgId);
				// A missing or false flag leaves the pushed business and line types unchanged.
				// When true, the default business type of the bill type is set and its default
				// line type is written to every entry row.
				if (isLineType != null && isLineType.booleanValue()) {
					long billTypeId = premiumBill.getLong(billModel.HEAD_BILLTYPE + ".id");
					DynamicObject bizTypeDym = LineTypeHelper.getDefaultBizType(billTypeId);
					if (bizTypeDym != null) {
						premiumBill.set(billModel.HEAD_BIZTYPE, bizTypeDym);
						long lineTypeId = LineTypeHelper.getDefaultLineTypeId(bizTypeDym.getLong("id"));
						DynamicObject lineType = LineTypeHelper.getLineTypebyId(lineTypeId);
						DynamicObjectCollection entry = premiumBill.getDynamicObjectCollection(billModel.ENTRY);
						for (DynamicObject row : entry) {
							row.set(billModel.E_LINETYPE, lineType);
						}
					}
				}

				// 设置关联字段
				setDetailEntry(premiumBill, finBill);
				// 设置表头金额字段
				setHeadAmt(premiumBill);
				// 设置收付款计划
				setPlanEntry(premiumBill);
				// 设置付款计划最晚到期日
				setHeadDueDate(premiumBill);
			}

			// 校验是否可提交
			Map<Long, Object> premiumCheck = SystemParameterHelper.batchGetAppParameter(isAr, orgIds,
					isAr ? AR_PREMPARAM : AP_PREMPARAM);

			// Collects ids that passed save and whose org allows automatic submit and audit.
			List<Long> canAuditBills = new ArrayList<>(premiun.size());
			OperateOption option = OperateOption.create();
			// The same option, with ishasright set, is reused for save and submit.
			option.setVariableValue("ishasright", "true");
			OperationResult saveResult = OperationServiceHelper.executeOperate("save", billEntity,
					premiun.toArray(new DynamicObject[0]), option);
			// Throws if save did not fully succeed, so submit and audit are never reached after a
			// failed save.
			addAssertResult(saveResult, "save");
			for (DynamicObject bill : premiun) {
				boolean canAudit = false;
				Object orgCanAudit = premiumCheck.get(bill.getLong(billModel.HEAD_ORG + ".id"));
				// A missing or empty org value leaves canAudit false.
				if (!ObjectUtils.isEmpty(orgCanAudit)) {
					canAudit = (Boolean) orgCanAudit;
				}
				// For example, a bill saved with id 5 whose org parameter is true is queued, while
				// one whose org has no value is only saved.
				if (saveResult.getSuccessPkIds().contains(bill.getLong("id")) && canAudit) {
					canAuditBills.add(bill.getLong("id"));
				}
			}

			if (canAuditBills.size() > 0) {
				OperationResult submitResult = OperationServiceHelper.executeOperate("submit", billEntity,
						canAuditBills.toArray(), option);
				addAssertResult(submitResult, "submit");

				OperateOption auditOp = OperateOption.create();
				// Audit uses its own option, which also sets WF to false; submit and audit each
				// throw through addAssertResult on failure.
				auditOp.setVariableValue("WF", "false");
				auditOp.setVariableValue("ishasright", "true");
				OperationResult auditResult = OperationServiceHelper.executeOperate("audit", billEntity,
						canAuditBills.toArray(), auditOp);
				addAssertResult(auditResult, "audit");
			}
		}
	}

	private static void initHelper(String billEntity) {
		// Any entity name not starting with ar_ is treated as payable.
		isAr = billEntity.startsWith("ar_");
		billModel = BillModelFactory.getModel(billEntity);

	}

	/**
	 * @Description 设置详细信息
	 * @param premiumBill
	 * @param finBill
	 */
	private static void setDetailEntry(DynamicObject premiumBill, DynamicObject finBill) {
		// 检查明细是否存在原价税合计为0的情况，如果存在，则删除
		DynamicObjectCollection entry = premiumBill.getDynamicObjectCollection(billModel.ENTRY);
		// Rows whose price-tax total equals zero by compareTo are removed, so 0.00 and 0 both go;
		// the iterator allows removal during the walk.
		if (!ObjectUtils.isEmpty(entry)) {
			Iterator<DynamicObject> iterator = entry.iterator();
			while (iterator.hasNext()) {
				DynamicObject row = iterator.next();
				BigDecimal e_pricetaxtotal = row.getBigDecimal(billModel.E_PRICETAXTOTAL);
				if (e_pricetaxtotal.compareTo(BigDecimal.ZERO) == 0) {
					iterator.remove();
				}
			}
		}
		// 从源单首行带出核心单据及合同关联字段
		DynamicObject srcEntry = finBill.getDynamicObjectCollection(billModel.ENTRY).get(0);
		// Link values come only from the first entry row of the source bill, so the source must
		// have at least one row; every remaining retention row gets the same values.
		String coreBillType = srcEntry.getString(billModel.E_COREBILLTYPE);
		Long srcCoreBillId = srcEntry.getLong(billModel.E_COREBILLID);
		String coreBillNo = srcEntry.getString(billModel.E_COREBILLNO);
		Long coreBillEntryId = srcEntry.getLong(billModel.E_COREBILLENTRYID);
		Long conBillId = srcEntry.getLong(billModel.E_CONBILLID);
		Long conBillEntryId = srcEntry.getLong(billModel.E_CONBILLENTRYID);
		DynamicObjectCollection premBillEntry = premiumBill.getDynamicObjectCollection(billModel.ENTRY);
		// A zero core bill id on the source row leaves the pushed core fields as they are; the
		// contract fields below follow the same rule with conBillId.
		if (srcCoreBillId != 0) {
			for (DynamicObject row : premBillEntry) {
				row.set(billModel.E_COREBILLTYPE, coreBillType);
				row.set(billModel.E_COREBILLID, srcCoreBillId);
				row.set(billModel.E_COREBILLNO, coreBillNo);
				row.set(billModel.E_COREBILLENTRYID, coreBillEntryId);
			}
		}
		if (conBillId != 0) {
			for (DynamicObject row : premBillEntry) {
				row.set(billModel.E_CONBILLID, conBillId);
				row.set(billModel.E_CONBILLENTRYID, conBillEntryId);
			}
		}
	}

	/**
	 * @Description 设置应付/应收计划
	 * @param premiumBill
	 */
	private static void setPlanEntry(DynamicObject premiumBill) {
		// Runs after setHeadAmt, so the header totals are already summed when the plan is built.
		PlanSplitAndBuilder.splitAndBuild(premiumBill);
	}

	/**
	 * @Description 设置表头金额
	 * @param premiumBill
	 */
	private static void setHeadAmt(DynamicObject premiumBill) {
		// Sums each amount over the detail rows left after setDetailEntry and writes the sums to
		// the header. For example, rows with price-tax totals 100 and 50 and amounts 90 and 45
		// give a header total of 150 and an amount of 135.
		BigDecimal pricetaxtotal = BigDecimal.ZERO;
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal tax = BigDecimal.ZERO;
		BigDecimal pricetaxtotalLoc = BigDecimal.ZERO;
		BigDecimal amountLoc = BigDecimal.ZERO;
		BigDecimal taxLoc = BigDecimal.ZERO;
		BigDecimal adjustAmt = BigDecimal.ZERO;
		BigDecimal adjustAmtLoc = BigDecimal.ZERO;
		List<DynamicObject> detailEntry = premiumBill.getDynamicObjectCollection(billModel.ENTRY);
		for (DynamicObject detailRow : detailEntry) {
			pricetaxtotal = pricetaxtotal.add(detailRow.getBigDecimal(billModel.E_PRICETAXTOTAL));
			pricetaxtotalLoc = pricetaxtotalLoc.add(detailRow.getBigDecimal(billModel.E_PRICETAXTOTALLOC));
			amount = amount.add(detailRow.getBigDecimal(billModel.E_AMOUNT));
			amountLoc = amountLoc.add(detailRow.getBigDecimal(billModel.E_LOCALAMT));
			tax = tax.add(detailRow.getBigDecimal(billModel.E_TAX));
			taxLoc = taxLoc.add(detailRow.getBigDecimal(billModel.E_TAXLOCALAMT));
			adjustAmt = adjustAmt.add(detailRow.getBigDecimal("e_adjustamount"));
			adjustAmtLoc = adjustAmtLoc.add(detailRow.getBigDecimal("e_adjustlocalamt"));
		}
		premiumBill.set(billModel.HEAD_PRICETAXTOTAL, pricetaxtotal);
		premiumBill.set(billModel.HEAD_PRICETAXTOTALLOC, pricetaxtotalLoc);
		premiumBill.set(billModel.HEAD_AMOUNT, amount);
		premiumBill.set(billModel.HEAD_LOCALAMT, amountLoc);
		premiumBill.set(billModel.HEAD_TAX, tax);
		premiumBill.set(billModel.HEAD_TAXLOCAMT, taxLoc);
		// Open balances start at full value: unverified takes the tax-exclusive amount (135 in the
		// example), while unsettled and uninvoiced take the price-tax total (150).
		premiumBill.set(billModel.HEAD_UNVERIFYAMOUNT, amount);
		premiumBill.set(billModel.HEAD_UNSETTLEAMOUNT, pricetaxtotal);
		premiumBill.set(billModel.HEAD_UNSETTLELOCALAMT, pricetaxtotalLoc);
		premiumBill.set("adjustamount", adjustAmt);
		premiumBill.set("adjustlocalamt", adjustAmtLoc);
		premiumBill.set(billModel.HEAD_UNINVOICEDAMT, pricetaxtotal);
		// Only receivable bills get the local uninvoiced amount.
		if (isAr) {
			premiumBill.set("uninvoicedlocalamt", pricetaxtotalLoc);
		}
		// The retention bill's own premium amount is zeroed.
		premiumBill.set("premiumamt", BigDecimal.ZERO);
	}

	/**
	 * @Description 设置单据到期日
	 * @param premiumBill
	 */
	private static void setHeadDueDate(DynamicObject premiumBill) {
		
		// Starts from the header due date and keeps the latest plan due date, so it must run after
		// setPlanEntry. For example, a header date D1 with plan rows D2 and D3, where D3 is
		// latest, gives D3.
		Date planMaxDueDate = premiumBill.getDate(billModel.HEAD_DUEDATE);
		DynamicObjectCollection planEntry = premiumBill.getDynamicObjectCollection(billModel.P_ENTRY);
		for (DynamicObject row : planEntry) {
			Date planEntryDueDate = row.getDate(billModel.P_PLANDUEDATE);
			// While the running maximum is null, the row's date is taken as is, even if it is
			// null; after that, null row dates are ignored.
			if (planMaxDueDate == null) {
				planMaxDueDate = planEntryDueDate;
				continue;
			}
			if (planEntryDueDate != null) {
				planMaxDueDate = planEntryDueDate.after(planMaxDueDate) ? planEntryDueDate : planMaxDueDate;
			}
		}
		premiumBill.set(billModel.HEAD_DUEDATE, planMaxDueDate);
	}

	/**
	 * 对结果进行验证并抛出异常
	 */
	public static void addAssertResult(OperationResult result, String operation) {
		// Nothing is done when the result reports success.
		List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
		StringBuilder sb = new StringBuilder();
		String errMsg = "";
		if (!result.isSuccess()) {
			try {
				// The exception from assertResult only triggers the handling here. The message is
				// rebuilt from the validation infos, one per line, or from the result message when
				// there are none.
				OperationHelper.assertResult(result);
			} catch (Exception e) {
				if (validateInfos.isEmpty()) {
					sb.append(result.getMessage());
				} else {
					for (IOperateInfo err : validateInfos) {
						sb.append(err.getMessage()).append('\n');
					}
				}
				ErrorCode errorCode;
				// Each known operation throws a KDBizException with its own code and localized
				// text, and submit and audit are also logged. Any other operation name leaves the
				// failure unreported.
				switch (operation) {
				case "save":
					errMsg = ResManager.loadKDString("质保金单据保存失败：%s", "PremiumConvertServiceHelper_0",
							"fi-arapcommon", new Object[] { sb.toString() });
					errorCode = new ErrorCode("save_err", errMsg);
					throw new KDBizException(errorCode, new Object[0]);
				case "submit":
					logger.info("质保金提交失败:" + sb.toString());
					errMsg = ResManager.loadKDString("质保金单据提交失败：%s。", "PremiumConvertServiceHelper_1",
							"fi-arapcommon", new Object[] { sb.toString() });
					errorCode = new ErrorCode("submit_err", errMsg);
					throw new KDBizException(errorCode, new Object[0]);
				case "audit":
					logger.info("质保金审核失败:" + sb.toString());
					errMsg = ResManager.loadKDString("质保金单据审核失败：%s。", "PremiumConvertServiceHelper_2",
							"fi-arapcommon", new Object[] { sb.toString() });
					errorCode = new ErrorCode("audit_err", errMsg);
					throw new KDBizException(errorCode, new Object[0]);
				default:
				}
			}
		}
	}
}
