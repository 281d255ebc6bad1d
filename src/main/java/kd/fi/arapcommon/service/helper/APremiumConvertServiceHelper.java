/*
 * Turns a payable bill that carries a non-zero premium amount into one or more premium payable
 * bills and, depending on an org parameter, submits and audits them. pushAndSave converts the
 * source bill through a fixed conversion rule and prepares each generated bill in a set order:
 * business and line types first, then the terms date, the detail rows, the plan rows built from
 * payment terms, and finally the header due date taken from those plan rows. The bills are then
 * saved, submitted and audited. Each stage is checked by addAssertResult, which throws on failure,
 * so a failed stage stops the ones after it.
 */
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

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
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;
import kd.fi.arapcommon.service.plan.split.helper.ConditionServiceHelper;

public class APremiumConvertServiceHelper {
	private static final Log logger = LogFactory.getLog(APremiumConvertServiceHelper.class);

	public static void pushAndSave(DynamicObject apFinBill) {
		BigDecimal premiumAmt = apFinBill.getBigDecimal("premiumamt");
		// A zero premium amount leaves nothing to convert, and a bill already flagged as premium
		// is not converted again.
		if (premiumAmt.compareTo(BigDecimal.ZERO) == 0 || apFinBill.getBoolean("ispremium"))
			return;
		DynamicObject[] push = BOTPHelper.push("ap_finapbill", "ap_finapbill", "742441181224392704",
				apFinBill, false);
		if (push.length > 0) {
			for (DynamicObject premiunBill : push) {
				/** 单据设置默认业务类型及行类型 **/
				long orgId = premiunBill.getLong("org.id");
				// Business and line types are only filled in when the line-type parameter is on
				// for the generated bill's org; if no default business type exists, the rows keep
				// whatever line type the conversion gave them.
				Boolean isLineType = LineTypeHelper.getParam(orgId, false);
				if (isLineType) {
					long billTypeId = premiunBill.getLong("billtypeid.id");
					DynamicObject bizTypeDym = LineTypeHelper.getDefaultBizType(billTypeId);
					if (bizTypeDym != null) {
						premiunBill.set("biztype", bizTypeDym);
						// Every detail row gets the same line type: the default one for the chosen
						// business type.
						long lineTypeId = LineTypeHelper.getDefaultLineTypeId(bizTypeDym.getLong("id"));
						DynamicObject lineType = LineTypeHelper.getLineTypebyId(lineTypeId);
						DynamicObjectCollection entry = premiunBill.getDynamicObjectCollection("detailentry");
						for (DynamicObject row : entry) {
							row.set("linetype", lineType);
						}
					}
				}
				// The terms date is set before the plan split below, and the header due date is
				// only derived after the plan rows exist, because setHeadDueDate reads the
				// planentity rows that setPlanEntry builds.
				Date basicDate = ConditionServiceHelper.getBasicDate(premiunBill);
				premiunBill.set("termsdate", basicDate);
				setDetailEntry(premiunBill, apFinBill);
				setPlanEntry(premiunBill);
				setHeadDueDate(premiunBill);
			}
			long orgPk = apFinBill.getDynamicObject("org").getLong("id");
			// The auto-audit parameter is read for the source bill's org, not for each generated
			// bill's org.
			boolean premiumCheck = SystemParameterHelper.getAPBooleanParam(orgPk,
					"ap_auditpre");
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", "true");
			OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ap_finapbill", push,
					option);
			// If the save fails, this throws before submit runs, so no bill is submitted or
			// audited after a failed save.
			addAssertResult(saveResult, "save");
			if (premiumCheck) {
				// Only the ids that saved successfully are submitted, and only the ids that
				// submitted successfully are audited below.
				OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ap_finapbill",
						saveResult.getSuccessPkIds().toArray(), option);

				addAssertResult(submitResult, "submit");

				OperateOption auditOp = OperateOption.create();
				// The audit runs with WF set to false and with its own option object, which
				// repeats ishasright.
				auditOp.setVariableValue("WF", "false");
				auditOp.setVariableValue("ishasright", "true");
				OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ap_finapbill",
						submitResult.getSuccessPkIds().toArray(), auditOp);

				addAssertResult(auditResult, "audit");
			}
		}
	}

	/**
	 * 将质保金尾款设置应付明细分录
	 */
	private static void setDetailEntry(DynamicObject premiunBill, DynamicObject apFinBill) {
		DynamicObjectCollection entries = premiunBill.getDynamicObjectCollection("detailentry");
		if (!ObjectUtils.isEmpty(entries)) {
			// Rows are removed through the iterator so the collection can shrink while it is being
			// walked; a row whose e_pricetaxtotal is zero is dropped.
			Iterator<DynamicObject> iterator = entries.iterator();
			while (iterator.hasNext()) {
				DynamicObject entry = iterator.next();
				BigDecimal e_pricetaxtotal = entry.getBigDecimal("e_pricetaxtotal");
				if (e_pricetaxtotal.compareTo(BigDecimal.ZERO) == 0) {
					iterator.remove();
				}
			}
		}
		// Only the source bill's first detail row supplies the core-bill and contract references,
		// so the source must have at least one detail row; all remaining premium rows receive the
		// same values.
		DynamicObject srcEntry = apFinBill.getDynamicObjectCollection("detailentry").get(0);
		String coreBillType = srcEntry.getString("corebilltype");
		Long srcCoreBillId = srcEntry.getLong("corebillid");
		String coreBillNo = srcEntry.getString("corebillno");
		Long coreBillEntryId = srcEntry.getLong("corebillentryid");
		Long conBillId = srcEntry.getLong("e_conbillid");
		Long conBillEntryId = srcEntry.getLong("e_conbillentryid");

		DynamicObjectCollection preBillEntrys = premiunBill.getDynamicObjectCollection("detailentry");
		
		// 核心单据不为空才设置，为空则不设置
		if (srcCoreBillId != 0L) {
			for (DynamicObject entry : preBillEntrys) {
				entry.set("corebilltype", coreBillType);
				entry.set("corebillid", srcCoreBillId);
				entry.set("corebillno", coreBillNo);
				entry.set("corebillentryid", coreBillEntryId);
			}
		}

		// The contract id and the contract entry id are copied together, but only when the
		// contract id is non-zero; for example, a conBillId of 0 leaves each row's own contract
		// fields as the conversion set them.
		if (conBillId != 0L) {
			for (DynamicObject entry : preBillEntrys) {
				entry.set("e_conbillid", conBillId);
				entry.set("e_conbillentryid", conBillEntryId);
			}
		}
	}

	/**
	 * 设置应付计划分录
	 */
	private static void setPlanEntry(DynamicObject premiunBill) {
		// 使用付款条件拆分分录来实现
		PlanSplitAndBuilder.splitAndBuild(premiunBill);
	}
	
	/**
	 * 设置表头单据到期日
	 */
	private static void setHeadDueDate(DynamicObject premiunBill) {
		// Keeps the latest of the header due date and all plan due dates; for example, a header
		// date of the 10th with plan dates of the 5th and the 20th gives the 20th. With a null
		// header, the first plan date is taken, and with no plan rows the header stays unchanged.
		Date planMaxDuedate = premiunBill.getDate("duedate");
		DynamicObjectCollection planEntries = premiunBill.getDynamicObjectCollection("planentity");
		for (DynamicObject planEntry : planEntries) {
			Date planEntryDueDate = planEntry.getDate("planduedate");
			if (planMaxDuedate == null) {
				planMaxDuedate = planEntryDueDate;
			} else {
				if (planEntryDueDate != null) {
					planMaxDuedate = planEntryDueDate.after(planMaxDuedate) ? planEntryDueDate : planMaxDuedate;
				}
			}
		}
		premiunBill.set("duedate", planMaxDuedate);
	}
	
	/**
	 * Does nothing when the result succeeded. Otherwise it lets OperationHelper.assertResult
	 * decide; if that throws, its exception is replaced by a KDBizException carrying an
	 * operation-specific code. The message is built from the validation messages, one per line, or
	 * from the result's own message when there are none. Any operation other than save, submit or
	 * audit is swallowed without throwing.
	 */
	public static void addAssertResult(OperationResult result, String operation) {
			List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
			StringBuilder sb = new StringBuilder();
			if (!result.isSuccess()) {
				try {
					OperationHelper.assertResult(result);
				} catch (Exception e) {
					if (validateInfos.isEmpty()) {
						sb.append(result.getMessage());
					} else {
						for (IOperateInfo err : validateInfos) {
							sb.append(err.getMessage()).append('\n');
						}
					}
					String errMsg;
					switch (operation) {
					case "save":
						errMsg = ResManager.loadKDString("质保金单据保存失败：%s", "APremiumConvertServiceHelper_0",
								"fi-arapcommon", sb.toString());
						ErrorCode errorCode = new ErrorCode("save_err", errMsg);
						throw new KDBizException(errorCode);
					case "submit":
						// Only submit and audit failures are logged; a save failure is thrown
						// without a log entry.
						logger.info("质保金提交失败:" + sb);
						errMsg = ResManager.loadKDString("质保金单据提交失败：%s", "APremiumConvertServiceHelper_1",
								"fi-arapcommon", sb.toString());
						errorCode = new ErrorCode("submit_err", errMsg);
						throw new KDBizException(errorCode);
					case "audit":
						logger.info("质保金审核失败:" + sb);
						errMsg = ResManager.loadKDString("质保金单据审核失败：%s", "APremiumConvertServiceHelper_2",
								"fi-arapcommon", sb.toString());
						errorCode = new ErrorCode("audit_err", errMsg);
						throw new KDBizException(errorCode);
					default:
						break;
					}
				}
			}
	}

}
