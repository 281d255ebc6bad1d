/*
 * Decides which payable bills need freezing or unfreezing against prepayments on their core
 * purchase documents. findNeedFreezeBill reads the bills' detail rows twice. The first pass sorts
 * core bill ids by type into four sets for the inherited prepayment queries. The second pass
 * matches each row to its core bill by a key of core id, org and supplier master id, then compares
 * prepay amounts with prepay bill totals. The result maps each payable bill id to the core bill
 * ids behind it.
 */
package kd.fi.arapcommon.service.freeze;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;

public class FinApAuditFreezeService extends AbstractFinApPrePayFreezeService {

	/**
	 * 查询需要冻结/取消冻结的暂估应付
	 * 
	 * @param ids
	 *            操作的单据ID
	 * @param freeze
	 *            true表示冻结 false表示取消冻结
	 * @return Map [key= 应付单单ID , Value = 应付单对应核心单据]
	 */
	@Override
	protected Map<Long, Set<Long>> findNeedFreezeBill(Set<Long> ids, boolean freeze) {
		/**
		 * 查询暂估应付单的核心单据信息 pm_purorderbill、conm_purcontract、sctm_scpo、pm_om_purorderbill
		 **/
		DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill",
				"id,org.id,asstact.id,detailentry.corebilltype,detailentry.corebillid,detailentry.e_pricetaxtotal,detailentry.e_conbillid,detailentry.unsettleamt" + ",detailentry.e_expensebillids_tag",
				new QFilter[] { new QFilter("id", "in", ids) });

		// 存储需要处理的应付单信息
		Map<Long, Set<Long>> finApFreezeInfo = new HashMap<>(16);

		// 核心单据ID合集
		Set<Long> purOrderBillIds = new HashSet<>(16);
		Set<Long> conBillIds = new HashSet<>(16);
		Set<Long> scpoBillIds = new HashSet<>(16);
		Set<Long> pmomBillIds = new HashSet<>(16);

		// Rows of expense payables, rows with no core bill (id 0) and rows with a negative
		// price-tax total add nothing to the id sets, so their core bills are not queried here.
		for (DynamicObject bill : finApBills) {

			String expenseBillIds = bill.getString("detailentry.e_expensebillids_tag");
			boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
			if (isExpenseBill) {
				continue;
			}

			String coreBillType = bill.getString("detailentry.corebilltype");
			Long coreBillId = bill.getLong("detailentry.corebillid");
			if (coreBillId == 0L) {
				continue;
			}

			BigDecimal pricetaxtotal = bill.getBigDecimal("detailentry.e_pricetaxtotal");
			if (pricetaxtotal.compareTo(BigDecimal.ZERO) < 0) {
				continue;
			}

			// A purchase order row also records its linked contract id, so the second pass can
			// check the contract's prepayment alongside the order.
			if ("pm_purorderbill".equals(coreBillType)) {
				purOrderBillIds.add(coreBillId);
				Long conBillId = bill.getLong("detailentry.e_conbillid");
				if (conBillId != 0L) {
					conBillIds.add(conBillId);
				}
			} else if ("conm_purcontract".equals(coreBillType)) {
				conBillIds.add(coreBillId);
			} else if ("sctm_scpo".equals(coreBillType)) {
				scpoBillIds.add(coreBillId);

			} else if ("pm_om_purorderbill".equals(coreBillType)) {
				pmomBillIds.add(coreBillId);
			}

		}

		// 核心单据在途预付款金额，无则无需处理
		Map<Long, BigDecimal> coreBillPrePayAmt = queryHadPrePayInTranSit(purOrderBillIds, conBillIds,
				scpoBillIds, pmomBillIds,
				freeze);
		// If no core bill has an in-transit prepayment amount there is nothing to compare, so an
		// empty map is returned before any key or payment lookups.
		if (coreBillPrePayAmt.size() == 0) {
			return finApFreezeInfo;
		}
		logger.info("corebillInfo" + coreBillPrePayAmt.toString());

		Map<Long, String> coreBillKeys = getCoreBillMatchKey(purOrderBillIds, conBillIds, scpoBillIds, pmomBillIds);

		// 已生成预付款单的核心单据
		Set<Long> hadPreBillIds = coreBillPrePayAmt.keySet();
		Map<Long, BigDecimal> hadPayPreAmt = queryPrePayBillByCoreBillId(hadPreBillIds);

		for (DynamicObject bill : finApBills) {
			Long id = bill.getLong("id");
			Long orgId = bill.getLong("org.id");
			Long asstactId = bill.getLong("asstact.id");
			// 费用应付单不处理
			String expenseBillIds = bill.getString("detailentry.e_expensebillids_tag");
			boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
			if (isExpenseBill) {
				continue;
			}

			// The supplier master id is loaded once per supplier and cached; a payable whose
			// supplier cannot be loaded is skipped.
			Long masterId = supplierMasterIds.get(asstactId);
			if (masterId == null) {
				DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,masterid",
						new QFilter[] { new QFilter("id", "=", asstactId) });
				if (supplier == null) {
					continue;
				}
				masterId = supplier.getLong("masterid");
				supplierMasterIds.put(supplier.getLong("id"), masterId);
			}

			boolean needFreeze = false;

			String coreBillType = bill.getString("detailentry.corebilltype");
			Long coreBillId = bill.getLong("detailentry.corebillid");
			if (coreBillId == 0L) {
				continue;
			}

			Integer settleModel = settleModelMap.get(orgId);
			if (settleModel == null) {
				settleModel = ArApHelper.getApSettleParam(orgId);
				settleModelMap.put(orgId, settleModel);
			}

			BigDecimal unsettleamt = bill.getBigDecimal("detailentry.unsettleamt");
			// When freezing under settle parameter 1, a row with nothing left unsettled is
			// skipped; unfreezing ignores this check.
			if (freeze && 1 == settleModel && unsettleamt.compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}

			String curCoreBillKey = coreBillId + "_" + orgId + "_" + masterId;
			// Only rows whose key equals the core bill's own key go on, so a payable from another
			// org or supplier master on the same core bill is left alone. For example, core bill
			// 1001 with org 20 and supplier master 300 gives the key 1001_20_300.
			if (curCoreBillKey.equals(coreBillKeys.get(coreBillId))) {
				// 该单据存在标识相同且在途的预付款单

				BigDecimal corePreAmt = coreBillPrePayAmt.get(coreBillId);
				Long conBillId = bill.getLong("detailentry.e_conbillid");
				BigDecimal conBillPreAmt = coreBillPrePayAmt.get(conBillId);
				if (corePreAmt == null && conBillPreAmt == null) {
					// 核心单据及关联合同均无在途预付
					continue;
				}
				// 该应付单对应核心单据已生成预付款单 判断该核心单据对应预付款单金额总和
				BigDecimal coreSumPreAmt = hadPayPreAmt.get(coreBillId);
				// A missing prepay bill total counts as unpaid. Example: a core prepay amount of
				// 1000 with prepay bills totalling 600 gives 600 < 1000, so a core bill that is
				// not a purchase order freezes. A purchase order with a contract freezes only if
				// the contract also lacks either figure or its bills fall short of its amount.
				if (coreSumPreAmt == null || coreSumPreAmt.compareTo(corePreAmt) < 0) {
					if ("pm_purorderbill".equals(coreBillType)) {
						// 预付款总额小于采购订单的预付款金额 且 预付款上或采购订单上预付 则冻结；
						if (conBillId == 0L) {
							// 采购订单无关联合同
							needFreeze = true;
						} else {
							BigDecimal conSumPreAmt = hadPayPreAmt.get(conBillId);
							if (conBillPreAmt == null || conSumPreAmt == null
									|| conSumPreAmt.compareTo(conBillPreAmt) < 0) {
								// 无关联合同预付款 或
								// 关联合同预付款总额 小于 合同预付款金额
								// 冻结
								needFreeze = true;
							}
						}
					} else {
						// 预付款总额小于该核心单据预付款金额 则冻结；
						needFreeze = true;

					}
				}
			}
			// A payable with several qualifying detail rows collects all their core bill ids in
			// one set.
			if (needFreeze) {
				Set<Long> coreBillIds = finApFreezeInfo.get(id);
				if (coreBillIds == null) {
					coreBillIds = new HashSet<>(16);
					coreBillIds.add(coreBillId);
					finApFreezeInfo.put(id, coreBillIds);
				} else {
					coreBillIds.add(coreBillId);
				}
			}
		}

		return finApFreezeInfo;
	}
}
