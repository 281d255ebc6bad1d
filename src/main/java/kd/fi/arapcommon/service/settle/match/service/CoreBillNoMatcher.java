/*
 * Matches by core bill number after the base chain, amount direction and counterparty checks. A
 * pair can pass in two ways: the assistant names this main bill as its core AR bill, or both share
 * a core number and sequence. A pass the first way also flags the shared scheme as confirmed. The
 * second test only ever sets true, so it cannot undo the first.
 */
package kd.fi.arapcommon.service.settle.match.service;

import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.arapcommon.enums.SettleEntryEnum;
import kd.fi.arapcommon.service.settle.match.base.AmtDirectionMatch;
import kd.fi.arapcommon.service.settle.match.base.AsstactMatch;
import kd.fi.arapcommon.service.settle.match.base.ISettleMatch;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 *
 * 核心单据号匹配器
 */
public class CoreBillNoMatcher extends AbstractSettleMatcher {
	@Override
	protected void addMatchHandlers() {
		matchHandlers.add(new AmtDirectionMatch());
		matchHandlers.add(new AsstactMatch());
		ISettleMatch handlerImpl = (main, asst, scheme) -> {
			boolean match = false;
			String coreBillNo = main.getEntryCoreBillNum();
			String coreBillSeq = main.getEntryCoreBillseq();
			String asstCoreNo = asst.getEntryCoreBillNum();
			String asstCoreSeq = asst.getEntryCoreBillseq();
			String mainBillNo = main.getBillNo();
			String asstCoreType = asst.getEntryCoreBillType();
			String mainEntrySeq = main.getEntrySeq();
			// Passes for plan-entry schemes, for a "0" assistant sequence, or when the line
			// sequences are equal, and each of these sets the scheme's confirm flag.
			if("ar_finarbill".equals(asstCoreType) && mainBillNo.equals(asstCoreNo)){
				if (SettleEntryEnum.PLAN.getValue() == scheme.getSettleEntryParam()) {// 计划数据核心编号规则
					match = true;
					scheme.setConfirmLogo(true);//标记核准
				} else if("0".equals(asstCoreSeq)){
					match = true;
					scheme.setConfirmLogo(true);//标记核准
				} else if(mainEntrySeq.equals(asstCoreSeq)){
					match = true;
					scheme.setConfirmLogo(true);
				}
			}
			if (ObjectUtils.isEmpty(coreBillNo) || !coreBillNo.equals(asstCoreNo)) {
				if (main.getCoreBillNum().contains(asstCoreNo)) {
					Map<String, Object> extFields = main.getExtFields();
					Object planCoreBillNo = extFields.get("corebillno");
					if (planCoreBillNo != null && StringUtils.isNotEmpty((String) planCoreBillNo)) {
						if (planCoreBillNo.equals(asstCoreNo)) {
							// With a plan core number equal to the assistant's, plan sequences
							// compare only when both are present and not "0", e.g. plan 2 against
							// assistant 3 fails.
							Object mainPlanCoreBillSeq = extFields.get("corebillentryseq");
							if(!ObjectUtils.isEmpty(mainPlanCoreBillSeq) && !"0".equals(mainPlanCoreBillSeq.toString()) &&
									!ObjectUtils.isEmpty(asstCoreSeq) && !"0".equals(asstCoreSeq)){
								if(mainPlanCoreBillSeq.toString().equals(asstCoreSeq)){
									match = true;
								}
							} else {
								match = true;
							}
						}
					} else {
						match = true;
					}
				}
			} else if (!ObjectUtils.isEmpty(coreBillSeq) && !ObjectUtils.isEmpty(asstCoreSeq) && !"0".equals(asstCoreSeq)) {
				if (coreBillSeq.equals(asstCoreSeq)) {
					match = true;
				}
			} else {
				match = true;
			}
			return match;
		};
		matchHandlers.add(handlerImpl);
	}
}
