/*
 * Finds the payable bills to freeze or unfreeze when purchase orders change, based on the orders'
 * prepay terms, their linked contracts and the prepay payment bills raised against both.
 * findNeedFreezeBill builds match keys for the orders with coreMatchKeys and maps each order to
 * its contract ids. It then sums order and contract prepay amounts with getBillPrePayAmt and
 * payment totals with loadPayedPreBillAmt, and picks orders by the freeze or unfreeze rules.
 * getNeedFreezeApBillInfo turns the picked order ids into payable bill ids whose key matches the
 * order's key.
 */
package kd.fi.arapcommon.service.freeze;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;

public class PurOrderBillIsOverPayChangeFreeze extends AbstractFinApPrePayFreezeService {

	@Override
	protected Map<Long, Set<Long>> findNeedFreezeBill(Set<Long> ids, boolean freeze) {

		Set<Long> needFreezePurBillIds = new HashSet<>(16);
		// 源单标识
		Map<Long, String> coreMatchKeys = coreMatchKeys(ids, "pm_purorderbill");

		Set<Long> conmBillIds = new HashSet<>(16);// 合同ID
		Map<Long, Set<Long>> purId2ConmIds = new HashMap<>(16);
		// Rows come per order entry, so one order can list several contracts or repeat one; a
		// contract id of 0 means the entry has no contract.
		DataSet purBills = QueryServiceHelper.queryDataSet("purchange", "pm_purorderbill", "id,billentry.conbillid",
				new QFilter[]{new QFilter("id", "in", ids)}, null);
		for (Row row : purBills) {
			Long conmBillId = row.getLong("billentry.conbillid");
			if (conmBillId == 0L) {
				// 采购订单上无合同
				continue;
			}
			conmBillIds.add(conmBillId);
			Long purBillId = row.getLong("id");
			Set<Long> currPurBillUpConmIds = purId2ConmIds.get(purBillId);
			if (currPurBillUpConmIds == null) {
				currPurBillUpConmIds = new HashSet<>(16);
				currPurBillUpConmIds.add(conmBillId);
				purId2ConmIds.put(purBillId, currPurBillUpConmIds);
			} else {
				currPurBillUpConmIds.add(conmBillId);
			}
		}

		// Order and contract ids go into one set, so a single payment query returns totals for
		// both, keyed by core bill id.
		Set<Long> purAndConmBillIds = new HashSet<>(16);
		purAndConmBillIds.addAll(ids);
		purAndConmBillIds.addAll(conmBillIds);

		// 采购订单单据预付款金额
		Map<Long, BigDecimal> purPrePayAmtMap = getBillPrePayAmt(ids, "pm_purorderbill");
		// 合同单据预付款金额
		Map<Long, BigDecimal> conmPrePayAmtMap = getBillPrePayAmt(conmBillIds, "conm_purcontract");
		// 核心单据ID在途或支付的预付款单
		Map<Long, BigDecimal> sumPrePayBills = loadPayedPreBillAmt(purAndConmBillIds);
		// When freezing, an order is picked if its prepay amount is not yet covered by prepay
		// bills. Example: an order prepay of 500 with bills totalling 300 gives 300 < 500, so it
		// freezes; 500 or more does not.
		if (freeze) {
			// 冻结逻辑
            for (Long id : ids) {
                BigDecimal purPayAmt = purPrePayAmtMap.get(id);
                if (purPayAmt == null || purPayAmt.compareTo(BigDecimal.ZERO) == 0) {
                    // 采购订单上无预付
                    continue;
                }
                BigDecimal purSumPreAmt = sumPrePayBills.get(id);
                // If the order has no prepay bill of its own and no contracts, it freezes. With
                // contracts, it freezes when none of them has a prepay bill, or when their bills
                // together fall short of their summed prepay amounts. For example, contracts of
                // 400 and 100 with 350 paid gives 350 < 500.
                if (purSumPreAmt == null) {
                    Set<Long> upConmBillIds = purId2ConmIds.get(id);
                    if (upConmBillIds == null) {
                        // 上游无合同
                        // 冻结
                        needFreezePurBillIds.add(id);
                    } else {
                        // 有合同
                        // 合同预付款 在途+付款 <= 合同可支付预付款

                        BigDecimal conmHadPayPreAmt = BigDecimal.ZERO;
                        BigDecimal conmSumPreAmt = BigDecimal.ZERO;
                        // 上游合同有做付款预付
                        boolean upConmHadPushPrePayBill = false;
                        for (Long conmId : upConmBillIds) {

                            // A contract with no prepay entries counts as 0, so it adds nothing to
                            // the amount its bills must reach.
                            BigDecimal conmPreAmt = conmPrePayAmtMap.getOrDefault(conmId, BigDecimal.ZERO);
                            conmSumPreAmt = conmSumPreAmt.add(conmPreAmt);
                            BigDecimal conmPushedPreAmt = sumPrePayBills.get(conmId);

                            if (conmPushedPreAmt != null) {
                                upConmHadPushPrePayBill = true;
                                conmHadPayPreAmt = conmHadPayPreAmt.add(conmPushedPreAmt);
                            }
                        }
                        if (upConmHadPushPrePayBill) {
                            if (conmHadPayPreAmt.compareTo(conmSumPreAmt) < 0) {
                                // 合同已付预付款小于合同预付款金额
                                needFreezePurBillIds.add(id);
                            }
                        } else {
                            needFreezePurBillIds.add(id);
                        }
                    }

                } else {
                    if (purSumPreAmt.compareTo(purPayAmt) < 0) {
                        // 预付款表中的预付款金额小于采购订单上预付款金额 冻结
                        needFreezePurBillIds.add(id);
                    }
                }
            }
        } else {
		    // 取消冻结
            Map<Long, Boolean> conmIsAllowOveryPay = new HashMap<>(16);
            // When unfreezing, the set instead collects orders to release: those with no contract,
            // and those whose contracts all allow overpayment. A contract missing from this query
            // counts as allowing it.
            DataSet conmBills = QueryServiceHelper.queryDataSet("purorderchange", "conm_purcontract",
                    "id,isallowoverpay", new QFilter[]{new QFilter("id", "in", conmBillIds)}, null);
            for (Row row : conmBills) {
                conmIsAllowOveryPay.put(row.getLong("id"), row.getBoolean("isallowoverpay"));
            }
            for (Long id : ids) {
                Set<Long> upConmBillIds = purId2ConmIds.get(id);
                if (upConmBillIds == null) {
                    // 上游无合同 取消冻结
                    needFreezePurBillIds.add(id);
                } else {
                    // 上游有合同
                    // 判断是否为超付预付款
                    boolean allUpConmAllowOver = true;
                    for (Long conmId : upConmBillIds) {
                        allUpConmAllowOver = allUpConmAllowOver && conmIsAllowOveryPay.getOrDefault(conmId, true);
                    }
                    if (allUpConmAllowOver) {
                        // 都是超付 取消冻结
                        needFreezePurBillIds.add(id);
                    }
                }
            }
        }
		// In both modes the picked order ids are resolved to payable bills the same way; the
		// freeze flag only changes the unsettled-amount check there.
		return getNeedFreezeApBillInfo(needFreezePurBillIds, freeze, coreMatchKeys);
	}

	/**
	 * Sums the prepay-flagged pay entry amounts per bill. A purchase order reads its purchase pay
	 * entries; any other entity reads its payentry rows. A bill whose entries are all non-prepay
	 * still gets a 0 value, which findNeedFreezeBill treats the same as no prepay.
	 */
	protected Map<Long, BigDecimal> getBillPrePayAmt(Set<Long> ids, String coreBillEntity) {

		Map<Long, BigDecimal> coreBillPrePayAmt = new HashMap<>(16);

		QFilter filter = new QFilter("id", "in", ids);

		String selectors;
		if ("pm_purorderbill".equals(coreBillEntity)) {
			selectors = "id,purbillentry_pay.payamount payamount,purbillentry_pay.isprepay isprepay";
		} else {
			selectors = "id,payentry.payamount payamount,payentry.isprepay isprepay";
		}

		DataSet purDataSet = QueryServiceHelper.queryDataSet("finapfreeze", coreBillEntity, selectors,
				new QFilter[]{filter}, null);
		for (Row row : purDataSet) {
			Long purBillId = row.getLong("id");
			BigDecimal sumPurPerAmt = coreBillPrePayAmt.get(purBillId);
			BigDecimal curPreAmt = (row.getBoolean("isprepay")) ? row.getBigDecimal("payamount") : BigDecimal.ZERO;
			if (sumPurPerAmt == null) {
				coreBillPrePayAmt.put(purBillId, curPreAmt);
			} else {
				coreBillPrePayAmt.put(purBillId, sumPurPerAmt.add(curPreAmt));
			}
		}
		return coreBillPrePayAmt;
	}

	protected Map<Long, Set<Long>> getNeedFreezeApBillInfo(Set<Long> purBillIds, boolean freeze,
			Map<Long, String> coreBillKeys) {
		Map<Long, Set<Long>> finApFreezeInfo = new HashMap<>(16);
		// With no keys or no orders nothing can match, so no payable query is made.
		if (coreBillKeys.size() == 0 || purBillIds.size() == 0) {
			return finApFreezeInfo;
		}
		// Only payables with status C and both write-off flags false are read, restricted to the
		// picked core bill ids.
		DataSet finApBills = QueryServiceHelper.queryDataSet("apfreeze", "ap_finapbill",
				"id,org.id,asstact.id,detailentry.corebillid,detailentry.e_conbillid,detailentry" + ".e_expensebillids_tag,detailentry.e_pricetaxtotal,detailentry.unsettleamt",
				new QFilter[]{new QFilter("detailentry.corebillid", "in", purBillIds),
						new QFilter("iswrittenoff", "=", Boolean.FALSE), new QFilter("hadwrittenoff", "=", Boolean.FALSE),
						new QFilter("billstatus", "=", "C")},
				null);

		// Negative rows and expense payable rows are skipped before the supplier lookup. So are
		// rows with nothing left unsettled, when freezing under settle parameter 1.
		for (Row row : finApBills) {
			BigDecimal pricetaxtotal = row.getBigDecimal("detailentry.e_pricetaxtotal");
			if (pricetaxtotal.compareTo(BigDecimal.ZERO) < 0) {
				// 负数的应付款表体不处理
				continue;
			}
			// 费用应付单不处理
			String expenseBillIds = row.getString("detailentry.e_expensebillids_tag");
			if (expenseBillIds != null && !"".equals(expenseBillIds)) {
				continue;
			}

			Long orgId = row.getLong("org.id");
			BigDecimal unSettleAmt = row.getBigDecimal("detailentry.unsettleamt");
			Integer settleModel = settleModelMap.get(orgId);
			if (settleModel == null) {
				settleModel = ArApHelper.getApSettleParam(orgId);
				settleModelMap.put(orgId, settleModel);
			}

			if (freeze && 1 == settleModel && unSettleAmt.compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}

			Long finApBillId = row.getLong("id");
			Long coreBillId = row.getLong("detailentry.corebillid");
			Long asstactId = row.getLong("asstact.id");
			Long masterId = supplierMasterIds.get(asstactId);
			if (masterId == null) {
				DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,masterid",
						new QFilter[]{new QFilter("id", "=", asstactId)});
				if (supplier == null) {
					continue;
				}
				masterId = supplier.getLong("masterid");
				supplierMasterIds.put(supplier.getLong("id"), masterId);
			}

			String matchKey = coreBillId + "_" + orgId + "_" + masterId;
			// The payable's org and supplier master must equal the order's entry settle org and
			// invoice supplier master, as built in coreMatchKeys.
			if (matchKey.equals(coreBillKeys.get(coreBillId))) {
				Set<Long> coreBillIds = finApFreezeInfo.get(finApBillId);
				if (coreBillIds == null) {
					coreBillIds = new HashSet<>(16);
					coreBillIds.add(coreBillId);
					finApFreezeInfo.put(finApBillId, coreBillIds);
				} else {
					coreBillIds.add(coreBillId);
				}
			}
		}
		return finApFreezeInfo;
	}

	/**
	 * Builds one key per bill as id_settleOrg_supplierMasterId from the first entry row whose
	 * invoice supplier loads. A bill whose supplier cannot be loaded gets no key, so none of its
	 * payables match. An empty id set returns at once without a query.
	 */
	protected Map<Long, String> coreMatchKeys(Set<Long> coreBillIds, String coreBillEntity) {
		Map<Long, String> coreBillKeys = new HashMap<>(16);
		if (coreBillIds.size() == 0) {
			return coreBillKeys;
		}
		DataSet coreBillDataSet = QueryServiceHelper.queryDataSet("purchange", coreBillEntity,
				"id,invoicesupplier,billentry.entrysettleorg", new QFilter[]{new QFilter("id", "in", coreBillIds)},
				null);
		for (Row row : coreBillDataSet) {
			Long billId = row.getLong("id");
			if (coreBillKeys.get(billId) == null) {
				Long asstactId = row.getLong("invoicesupplier");
				Long masterId = supplierMasterIds.get(asstactId);
				if (masterId == null) {
					DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id,masterid",
							new QFilter[]{new QFilter("id", "=", asstactId)});
					if (supplier == null) {
						continue;
					}
					masterId = supplier.getLong("masterid");
					supplierMasterIds.put(supplier.getLong("id"), masterId);
				}
				coreBillKeys.put(billId, billId + "_" + row.getLong("billentry.entrysettleorg") + "_" + masterId);
			}
		}
		return coreBillKeys;
	}

	protected Map<Long, BigDecimal> loadPayedPreBillAmt(Set<Long> coreBillIds) {

		Map<Long, BigDecimal> coreBillSumPrePayMap = new HashMap<>(16);

		// 查询核心单据ID已生成或支付的预付款单--含退票
		QFilter payBillFilter = new QFilter("entry.e_corebillid", "in", coreBillIds);
		payBillFilter.and("paymenttype.biztype", "=", "202");
		DataSet prePayBills = QueryServiceHelper.queryDataSet("finapfreezepay", "cas_paybill",
				"id,entry.e_corebillid,entry" + ".e_payableamt,entry.e_refundamt,billstatus",
				new QFilter[]{payBillFilter}, null);

		for (Row row : prePayBills) {
			Long coreBillId = row.getLong("entry.e_corebillid");
			String billStatus = row.getString("billstatus");
			BigDecimal currentPayAmt = BigDecimal.ZERO;
			if ("D".equals(billStatus) || "F".equals(billStatus) || "I".equals(billStatus)) {

				currentPayAmt = row.getBigDecimal("entry.e_payableamt").subtract(row.getBigDecimal("entry.e_refundamt"));
			}

			BigDecimal coreBillSumPrePayAmt = coreBillSumPrePayMap.get(coreBillId);
			if (coreBillSumPrePayAmt != null) {
				coreBillSumPrePayMap.put(coreBillId, coreBillSumPrePayAmt.add(currentPayAmt));
			} else {
				coreBillSumPrePayMap.put(coreBillId, currentPayAmt);
			}
		}
		return coreBillSumPrePayMap;
	}
}
