/*
 * Rebuilds receivable or payable finance bills from the settlement bills linked to a finance
 * bill's source bill, running as an asynchronous step. asyncExecute asks the settlement service
 * for those settlement bills and handles each one in turn. getTrgEntity resolves the target type
 * from the first enabled conversion rule, and getVBillEntriesByFin picks the settlement entries
 * that match the finance bill's entries, overwriting their quantity. buildTargetBill and
 * setQtyAmtField then push the settlement bill, trim the result and recompute its amounts, after
 * which the bill is saved. Save failures are logged, not thrown, while a source with no conversion
 * rule throws.
 */
package kd.fi.arapcommon.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 财务单审核后，按关联的结算单下推生成目标财务单
 */
@Deprecated
public class FinBillAudit4SettleOp extends AsyncSupportiveOp {

	private static final Log logger = LogFactory.getLog(FinBillAudit4SettleOp.class);

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	@Override
	protected void asyncExecute(DynamicObject finbill, String customParams) {
		Long sourcebillid = finbill.getLong("sourcebillid");
		// The service is looked up by the finance bill's source bill id and returns one map per
		// settlement bill, holding its type and id.
		List<Map<String, Object>> results = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "ism", "SettleBillService",
				"getAllSettleBillBySingle", new Object[] { sourcebillid });

		if (!ObjectUtils.isEmpty(results)) {
			for (Map<String, Object> result : results) {
				String srcEntity = (String) result.get("settlebilltype");
				Long vbillPk = (Long) result.get("settlebillid");

				String trgEntity = getTrgEntity(srcEntity);
				List<DynamicObject> vEntries = getVBillEntriesByFin(srcEntity, vbillPk, finbill);
				List<DynamicObject> trgBills = buildTargetBill(srcEntity, trgEntity, vbillPk, vEntries);

				// A push that yields no bill skips the save for that settlement bill.
				if (trgBills == null || trgBills.isEmpty())
					continue;

				OperationResult opresult = OperationServiceHelper.executeOperate("save", trgEntity, trgBills.toArray(new DynamicObject[0]),
						OperateOption.create());
				// Each validation error is appended as "pk -- message," so the log names the
				// failing bills.
				if (!opresult.isSuccess()) {
					StringBuilder sb = new StringBuilder();
					List<ValidateResult> validateErrors = opresult.getValidateResult().getValidateErrors();
					for (ValidateResult vr : validateErrors) {
						List<OperateErrorInfo> allErrorInfo = vr.getAllErrorInfo();
						for (OperateErrorInfo errInfo : allErrorInfo) {
							sb.append(errInfo.getPkValue());
							sb.append(" -- ");
							sb.append(errInfo.getMessage());
							sb.append(',');
						}
					}
					logger.error("FinBillAudit4SettleOp save " + trgEntity + " failed: " + opresult.getMessage() + " " + sb.toString());
				}

			}
		} else
			logger.info("------SettleBillService.getAllSettleBillBySingle------resultMap = null!");

	}

	private List<DynamicObject> getVBillEntriesByFin(String srcEntity, Long vbillPk, DynamicObject finbill) {
		List<DynamicObject> vEntries = new ArrayList<>();
		// The quantities set below change only the loaded settlement entries in memory; they are
		// handed to buildTargetBill and not saved here.
		DynamicObject vbill = BusinessDataServiceHelper.loadSingle(vbillPk, srcEntity);
		DynamicObjectCollection vEntryColl = vbill.getDynamicObjectCollection("billentry");

		String finEntityKey = finbill.getDataEntityType().getName();

		// Receivable finance bills link through entry.e_srcentryid and e_quantity; every other
		// type is read through detailentry.e_sourcebillentryid and quantity.
		if ("ar_finarbill".equals(finEntityKey)) {
			DynamicObjectCollection finEntries = finbill.getDynamicObjectCollection("entry");
			for (DynamicObject finEntry : finEntries) {
				Long srcbillentryid = finEntry.getLong("e_srcentryid");// 来源单据分录ID
				// A settlement entry matches when its srcbillentryid equals the finance entry's
				// source entry id, and it then takes the finance entry's quantity.
				for (DynamicObject vEntry : vEntryColl) {
					if (srcbillentryid.equals(vEntry.getLong("srcbillentryid"))) {
						vEntry.set("qty", finEntry.getBigDecimal("e_quantity")); // 结算单分录数量取财务单数量
						vEntries.add(vEntry);
					}
				}
			}
		} else {
			DynamicObjectCollection finEntries = finbill.getDynamicObjectCollection("detailentry");
			for (DynamicObject finEntry : finEntries) {
				Long srcbillentryid = finEntry.getLong("e_sourcebillentryid");
				for (DynamicObject vEntry : vEntryColl) {
					if (srcbillentryid.equals(vEntry.getLong("srcbillentryid"))) {
						vEntry.set("qty", finEntry.getBigDecimal("quantity"));
						vEntries.add(vEntry);
					}
				}
			}
		}
		return vEntries;
	}

	private List<DynamicObject> buildTargetBill(String srcEntity, String trgEntity, Long vbillPk, List<DynamicObject> vEntries) {
		List<Long> srcPks = new ArrayList<>();
		srcPks.add(vbillPk);
		List<DynamicObject> trgBills = BOTPHelper.push(srcEntity, trgEntity, srcPks);
		for (DynamicObject trgBill : trgBills) {
			// A pushed bill without a number gets one from the code rule of the target type,
			// scoped to the bill's org id.
			if (EmptyUtils.isEmpty(trgBill.getString("billno"))) {
				String billno = CodeRuleServiceHelper.getNumber(trgEntity, trgBill, trgBill.getDynamicObject("org").getPkValue().toString());
				trgBill.set("billno", billno);
			}

			boolean isAr = "ar_finarbill".equals(trgEntity);
			// 汇率
			BigDecimal rate = trgBill.getBigDecimal("exchangerate");

			// 只保留与结算单分录匹配的行，并按新数量重算金额
			List<DynamicObject> entryList = new ArrayList<>();
			DynamicObjectCollection entries = trgBill.getDynamicObjectCollection(isAr ? "entry" : "detailentry");
			for (DynamicObject entry : entries) {
				for (DynamicObject vEntry : vEntries) {
					// A target entry is kept only if its source entry id equals the pk of a
					// matched settlement entry; its quantity and amounts are then recomputed from
					// that entry.
					if (vEntry.getPkValue().equals(entry.getLong(isAr ? "e_srcentryid" : "e_sourcebillentryid"))) {
						setQtyAmtField(isAr, entry, vEntry, rate);
						
						entryList.add(entry);
					}
				}

			} // --提取调整过的行

			// 重新赋值
			BigDecimal amount = BigDecimal.ZERO;
			BigDecimal tax = BigDecimal.ZERO;

			// The pushed entries are replaced by the kept ones while summing amount and tax. For
			// example, kept rows of 20 + 2.6 and 10 + 1.3 give amount 30 and tax 3.9.
			if (!ObjectUtils.isEmpty(entries)) {
				entries.clear();

				for (DynamicObject dyna : entryList) {
					amount = amount.add(dyna.getBigDecimal("e_amount"));
					tax = tax.add(dyna.getBigDecimal("e_tax"));

					entries.add(dyna);
				}
			}

			BigDecimal pricetaxtotal = amount.add(tax);
			// The header is rewritten only when the new tax-inclusive total (33.9 in the example)
			// differs from the pushed total. Local amounts are the new values times the header
			// exchange rate, and the unverified and unsettled amounts restart at the new values.
			if (pricetaxtotal.compareTo(trgBill.getBigDecimal(isAr ? "recamount" : "pricetaxtotal")) != 0) {

				BigDecimal pricetaxtotallocal = pricetaxtotal.multiply(rate);

				trgBill.set("amount", amount);
				trgBill.set("tax", tax);

				trgBill.set(isAr ? "localamt" : "amountbase", amount.multiply(rate));   //（本币金额） = (金额） *汇率

				trgBill.set(isAr ? "recamount" : "pricetaxtotal", pricetaxtotal);
				trgBill.set(isAr ? "reclocalamt" : "pricetaxtotalbase", pricetaxtotallocal);

				trgBill.set("unverifyamount", amount);
				trgBill.set("unsettleamount", pricetaxtotal);
				trgBill.set(isAr ? "unsettlelocalamt" : "unsettleamountbase", pricetaxtotallocal);

				// 这里的plan是原单生成的plan，要根据本次财务单修改：只保留第一行
				DynamicObjectCollection planEntrys = trgBill.getDynamicObjectCollection("planentity");
				// Removing row i and stepping i back re-checks the row that shifted into its
				// place, so only the first plan row survives, carrying the full new total.
				for (int i = 0; i < planEntrys.size(); i++) {
					DynamicObject planentry = planEntrys.get(i);
					if (i == 0) {
						planentry.set("planpricetax", pricetaxtotal);
						planentry.set("planpricetaxloc", pricetaxtotallocal);
						planentry.set("unplanlockamt", pricetaxtotal);
						planentry.set("unplansettleamt", pricetaxtotal);
						planentry.set("unplansettlelocamt", pricetaxtotallocal);
					} else {
						planEntrys.remove(i);
						i--;
					}
				}
			}
		}

		return trgBills;
	}

	private void setQtyAmtField(boolean isAr, DynamicObject trgEntry, DynamicObject vEntry, BigDecimal rate) {
		BigDecimal quantity = vEntry.getBigDecimal("qty");
		// Nothing is recomputed when the quantity already equals the settlement quantity, so the
		// pushed values stand.
		if (trgEntry.getBigDecimal(isAr ? "e_quantity" : "quantity").compareTo(quantity) != 0) {
			trgEntry.set(isAr ? "e_quantity" : "quantity", quantity);
			BigDecimal price = trgEntry.getBigDecimal(isAr ? "e_actunitprice" : "actprice");
			// Amount is quantity times actual unit price, and tax is amount times tax rate over
			// 100. Quantity 2, price 10 and rate 13 give amount 20, tax 2.6 and a tax-inclusive
			// 22.6.
			BigDecimal amount = quantity.multiply(price);
			trgEntry.set("e_amount", amount);
			trgEntry.set(isAr ? "e_localamt" : "e_amountbase", amount.multiply(rate));

			BigDecimal tax = (quantity.multiply(price)).multiply(
					trgEntry.getBigDecimal(isAr ? "e_taxrate" : "taxrate")).divide(new BigDecimal("100"));
			trgEntry.set("e_tax", tax);

			String discountMode = trgEntry.getString(isAr ? "e_discountmode" : "discountmode");
			BigDecimal discountRate = trgEntry.getBigDecimal(isAr ? "e_discountrate" : "discountrate");
			BigDecimal absQty = quantity.abs();
			
			// Discounts use the absolute quantity. PERCENT takes quantity times tax-inclusive unit
			// price times the rate over 100. PERUNIT takes quantity times the per-unit discount
			// times one plus the tax rate over 100, so -3, 2 and 13 give 6.78. Any other mode
			// keeps the pushed discount amount, which is still converted to local currency below.
			if ("PERCENT".equals(discountMode)) {
				trgEntry.set(isAr ? "e_discountamount" : "discountamount",
						(absQty.multiply( trgEntry.getBigDecimal(isAr ? "e_taxunitprice" : "pricetax") ))
								.multiply(discountRate).divide(new BigDecimal("100")));
			} else if ("PERUNIT".equals(discountMode)) {
				trgEntry.set(isAr ? "e_discountamount" : "discountamount",
						absQty.multiply(discountRate).multiply(
								BigDecimal.ONE.add(trgEntry.getBigDecimal(isAr ? "e_taxrate" : "taxrate")
										.divide(new BigDecimal("100")))));
			}

			trgEntry.set(isAr ? "e_discountlocalamt" : "discountlocalamt", trgEntry.getBigDecimal(isAr ? "e_discountamount" : "discountamount").multiply(rate));
			// 含税金额
			BigDecimal recamount = amount.add(tax);
			trgEntry.set(isAr ? "e_recamount" : "e_pricetaxtotal", recamount);
			BigDecimal reclocalamt = recamount.multiply(rate);
			trgEntry.set(isAr ? "e_reclocalamt" : "e_pricetaxtotalbase", reclocalamt);

			// Open quantity and open amounts restart at the new values, with unlocked and
			// unsettled amounts equal to the tax-inclusive amount.
			trgEntry.set(isAr ? "e_unverifyqty" : "unverifyquantity", quantity); // 对应财务单的相应单据类型对应字段 不同

			trgEntry.set(isAr ? "e_unverifyamt" : "e_unverifyamount", amount);
			trgEntry.set(isAr ? "e_unlockamt" : "unlockamt", recamount);// 目前和含税金额相同
			trgEntry.set(isAr ? "e_unsettleamt" : "unsettleamt", recamount);// 目前和含税金额相同
			trgEntry.set(isAr ? "e_unsettlelocalamt" : "unsettleamtbase", reclocalamt);
			if (isAr) {
				trgEntry.set("e_unconfirmamt", amount);
			}
		}

	}

	private String getTrgEntity(String srcEntity) {
		String trgEntity = null;

		// Receivable rules are tried first, and payable rules only if the source has none.
		List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules(srcEntity, "ar_finarbill");
		if (ObjectUtils.isEmpty(rules))
			rules = ConvertMetaServiceHelper.loadRules(srcEntity, "ap_finapbill");

		if (!ObjectUtils.isEmpty(rules)) {
			for (ConvertRuleElement element : rules) {
				// The first enabled rule decides the target; if rules exist but none is enabled,
				// null is returned.
				if (element.isEnabled()) {
					trgEntity = element.getTargetEntityNumber();// 获取对应转换规则的目标单
					break;
				}
			}
		} else {
			// Having no rule to either target stops processing with a business exception naming
			// the source type.
			ErrorCode ec = new ErrorCode("ruleNotExist", String.format(ResManager.loadKDString("源单%s没有找到对应的转换规则。",
					"FinBillAudit4SettleOp_0", "fi-arapcommon", new Object[0]), srcEntity));
			throw new KDBizException(ec, new Object[0]);
		}

		return trgEntity;
	}

}
