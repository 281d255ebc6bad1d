/*
 * Checks financial receivable bills ("ar_finarbill") against their source estimated receivable
 * bills ("ar_busbill") for excess confirmation, plugging into the base validator through
 * overridden hooks. Those hooks supply the entity names, the query filter and field list, which
 * checks are enabled, tolerance lookups and message text. Enabled checks come from
 * "arap_execcontrol" records looked up by number. The amount check uses either the base
 * tolerance-scheme logic or per-organization system parameters, depending on a StdConfig switch.
 */
package kd.fi.arapcommon.validator.paysecurity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.ToleranceMatchService;
import kd.fi.arapcommon.util.StdConfig;

import org.apache.commons.lang.StringUtils;

public class FinArExcessBusValidator extends AbstractBusBillPaySecurityValidator {

	/**
	 * Only the exact string "true" selects the tolerance scheme; a missing or other value falls
	 * back to the system-parameter path in validateAmt.
	 */
	protected boolean useToleranceScheme() {
		return "true".equals(StdConfig.get("busPaysecurityUseTolerance"));
	}

	@Override
	protected boolean needSetPayproperty() {
		return true;
	}

	@Override
	protected void validataPayproperty(List<BusValidatorResult> results, Map<Long, Long> currentEntryIdToBusEntryIds,
			Map<Long, BusValidatorParam> busValidatorParams) {
		// Only an enabled "SZJK-PRE-0131" control record is returned, so a null result means the
		// pay-property check is switched off.
		DynamicObject execcontrol = QueryServiceHelper.queryOne("arap_execcontrol", "number,enable",
				new QFilter[] { new QFilter("number", "in", new String[] { "SZJK-PRE-0131" }),
						new QFilter("enable", "=", Boolean.TRUE) });
		if (execcontrol == null) {
			return;
		}
		super.validataPayproperty(results, currentEntryIdToBusEntryIds, busValidatorParams);
	}

	@Override
	protected void validateAmt(List<BusValidatorResult> results, Map<Long, Long> currentEntryIdToBusEntryIds,
			Map<Long, BusValidatorParam> busValidatorParams, String operateKey) {
		if (useToleranceScheme()) {
			logger.info("use tolerancescheme");
			super.validateAmt(results, currentEntryIdToBusEntryIds, busValidatorParams, operateKey);
		} else {
			logger.info("use system param");
			// One id is added per result, so the same organization can appear more than once.
			List<Long> orgIds = new ArrayList<>(16);
			for (BusValidatorResult result : results) {
				orgIds.add(result.getOrgId());
			}
			// Per organization, "ar_035" is read as an on/off switch and "ar_036" as the tolerance
			// amount.
			Map<Long, Map<String, Object>> toleranceMap = SystemParameterHelper.batchGetAppParameters(true, orgIds,
					new String[] { "ar_035", "ar_036" });
			Map<Long, BigDecimal> orgTolerances = new HashMap<>(16);
			for (Map.Entry<Long, Map<String, Object>> entrySet : toleranceMap.entrySet()) {
				Long orgId = entrySet.getKey();
				Map<String, Object> parameters = entrySet.getValue();
				boolean ar_035 = (boolean) parameters.get("ar_035");
				// Only organizations with "ar_035" turned on get a tolerance entry; a null
				// "ar_036" gives a zero tolerance, so any excess at all is reported.
				if (ar_035) {
					BigDecimal tolerance = parameters.get("ar_036") == null
							? BigDecimal.ZERO
							: new BigDecimal(String.valueOf(parameters.get("ar_036")));
					orgTolerances.put(orgId, tolerance);
				}
			}
			// When no organization has the switch on, no amount check runs at all.
			if (orgTolerances.size() == 0) {
				return;
			}
			for (BusValidatorResult result : results) {
				Long orgId = result.getOrgId();
				BigDecimal tolerance = orgTolerances.get(orgId);
				if (tolerance == null) {
					continue;
				}
				Long entryId = result.getEntryId();
				// Lines without a linked source entry, or whose organization has no tolerance, are
				// skipped rather than failed.
				Long srcBusEntryId = currentEntryIdToBusEntryIds.get(entryId);
				if (srcBusEntryId == null) {
					continue;
				}
				BusValidatorParam param = busValidatorParams.get(srcBusEntryId);
				if (param != null) {
					// The source bill number is stored before the check so that writeAmtMessage
					// can include it in the text.
					result.setSrcBusNo(param.getBillNo());
					BigDecimal busAmt = param.getAmount();
					BigDecimal sumAmt = param.getSumAmount();
					// Absolute values are compared, so the sign does not matter. The tolerance is
					// added as an amount, not a ratio. For example, busAmt 100, tolerance 5 and
					// sumAmt -106 give 106 > 105, which is reported; a sumAmt of 105 passes.
					if (sumAmt.abs().compareTo(busAmt.abs().add(tolerance)) > 0) {
						writeAmtMessage(result);
					}
				}
			}
		}
	}

	@Override
	protected String getMessage(final BusValidatorResult result, final String validateType) {
		// "price" and "amount" have their own texts; any other validateType gets the quantity
		// text.
		if ("price".equals(validateType)) {
			return String.format(
					ResManager.loadKDString(
							"单据编号%1$s：监测到超额确认财务应收单。明细第%2$s行，按暂估应收单%3$s查询的财务应收单单价与暂估应收单单价的差异超过容差范围，请检查单据或前往基础服务云>基础资料>财务数据>容差方案修改或配置容差范围。",
							"FinArExcessBusValidator_0", "fi-arapcommon", new Object[0]),
					result.getBillNo(), result.getSeq(), result.getSrcBusNo());
		} else if ("amount".equals(validateType)) {
			return String.format(
					ResManager.loadKDString(
							"单据编号%1$s：监测到超额确认财务应收单。明细第%2$s行，按暂估应收单%3$s查询的财务应收单、手工冲回的暂估应收冲回单金额累计值与暂估应收单金额的差异超过容差范围，请检查单据或前往基础服务云>基础资料>财务数据>容差方案修改或配置容差范围。",
							"FinArExcessBusValidator_1", "fi-arapcommon", new Object[0]),
					result.getBillNo(), result.getSeq(), result.getSrcBusNo());
		} else {
			return String.format(
					ResManager.loadKDString(
							"单据编号%1$s：监测到超额确认财务应收单。明细第%2$s行，按暂估应收单%3$s查询的财务应收单、手工冲回的暂估应收冲回单数量累计值与暂估应收单数量的差异超过容差范围，请检查单据或前往基础服务云>基础资料>财务数据>容差方案修改或配置容差范围。",
							"FinArExcessBusValidator_2", "fi-arapcommon", new Object[0]),
					result.getBillNo(), result.getSeq(), result.getSrcBusNo());
		}
	}

	@Override
	protected void setPayPropertyMessage(BusValidatorResult result) {
		// The text asks that the pay property's amount-basis flag match the upstream estimated
		// receivable bill.
		result.setMessage(String.format(ResManager.loadKDString("单据编号%1$s:款项性质“是否金额基准”需与上游暂估应收单一致，请修改。",
				"FinArExcessBusValidator_4", "fi-arapcommon", new Object[0]), result.getBillNo()));
	}

	@Override
	protected void setDirectionMessage(BusValidatorResult result, List<Integer> seqs) {
		// The amount-basis flag chooses between amount-direction and quantity-direction wording.
		// The line numbers are joined with "、", so [2, 5] becomes "2、5".
		if (result.isBasedonAmt()) {
			result.setMessage(String.format(ResManager.loadKDString(
					"单据编号%1$s:存在与上游暂估应收单金额方向不一致的明细行（第%2$s行），请修改。",
					"FinArExcessBusValidator_5", "fi-arapcommon", new Object[0]),
					result.getBillNo(), StringUtils.join(seqs, "、")));
		} else {
			result.setMessage(String.format(ResManager.loadKDString(
					"单据编号%1$s:存在与上游暂估应收单数量方向不一致的明细行（第%2$s行），请修改。",
					"FinArExcessBusValidator_6", "fi-arapcommon", new Object[0]),
					result.getBillNo(), StringUtils.join(seqs, "、")));
		}
	}

	@Override
	protected Map<String, Object> getToleranceResult(List<Map<String, Object>> toleranceParams, String validateType) {
		// The same field name is compared on both entities, chosen by validateType, with quantity
		// as the fallback.
		ToleranceMatchService service = new ToleranceMatchService();
		if ("price".equals(validateType)) {
			return service.getAllResult("ar_finarbill", "ar_busbill", "e_unitprice", "e_unitprice", toleranceParams);
		} else if ("amount".equals(validateType)) {
			return service.getAllResult("ar_finarbill", "ar_busbill", "e_amount", "e_amount", toleranceParams);
		} else {
			return service.getAllResult("ar_finarbill", "ar_busbill", "e_quantity", "e_quantity", toleranceParams);
		}
	}

	/**
	 * Unlike the scheme texts in getMessage, this text points the user to the system-parameter
	 * setting for the tolerance.
	 */
	protected void writeAmtMessage(BusValidatorResult result) {
		String message = String.format(
				ResManager.loadKDString(
						"单据编号%1$s：明细第%2$s行，按暂估应收单%3$s查询的财务应收单、手工冲回的暂估应收冲回单金额累计值与暂估应收单金额的差异超过容差范围，请检查单据或前往基础服务云>公共设置>参数配置>系统参数>应收-启用暂估开票超额控制修改或配置容差范围。",
						"FinArExcessBusValidator_3", "fi-arapcommon", new Object[0]),
				result.getBillNo(), result.getSeq(), result.getSrcBusNo());
		// Appending after a newline keeps any message already on the result instead of overwriting
		// it.
		if (result.getMessage() == null) {
			result.setMessage(message);
		} else {
			result.setMessage(result.getMessage() + '\n' + message);
		}
	}

	@Override
	protected void initValidataLevel() {
		// Each control number maps to one flag: 0093 to quantity, 0111 to price and 0110 to
		// amount.
		QFilter[] filters = new QFilter[] { new QFilter("number", "in",
				new String[] { "SZJK-PRE-0093", "SZJK-PRE-0110", "SZJK-PRE-0111" }) };

		DynamicObjectCollection execcontrols = QueryServiceHelper.query("arap_execcontrol", "number,enable", filters);

		// Flags are only ever set to true here; a missing or disabled record leaves its flag
		// unchanged.
		for (DynamicObject ctrl : execcontrols) {
			String number = ctrl.getString("number");
			if ("SZJK-PRE-0093".equals(number)) {
				if (ctrl.getBoolean("enable")) {
					this.isValidataQty = true;
				}
			} else if ("SZJK-PRE-0111".equals(number)) {
				if (ctrl.getBoolean("enable")) {
					this.isValidataPrice = true;
				}
			} else if ("SZJK-PRE-0110".equals(number)) {
				if (ctrl.getBoolean("enable")) {
					this.isValidataAmt = true;
				}
			}
		}
	}

	@Override
	protected String getTargetEntity() {
		return "ar_finarbill";
	}

	@Override
	protected String getSrcEntity() {
		return "ar_busbill";
	}

	@Override
	protected QFilter getFilter() {
		// Transferred bills, premium bills and the "arfin_borrowar_BT_S" bill type are excluded
		// from the check.
		return new QFilter("istransfer", "=", Boolean.FALSE)
				.and(new QFilter("ispremium", "=", Boolean.FALSE))
				.and(new QFilter("billtype.number", "!=", "arfin_borrowar_BT_S"));
	}

	@Override
	protected String getSelector() {
		// Entry fields get short aliases such as qty, price, amount, srcbillid and srcentryid, and
		// the pay property's amount-basis flag comes in as isbasedonamt.
		return "id,billno,org,sourcebilltype,payproperty.isbasedonamt isbasedonamt,entry.e_quantity qty,entry.e_unitprice price,entry.id entryid,entry.seq seq,entry.e_recamount taxamt,entry.e_amount amount,entry.e_srcid srcbillid,entry.e_srcentryid srcentryid";
	}
}
