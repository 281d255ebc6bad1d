/*
 * Checks imported settlement records against what each referenced bill can still settle, then
 * settles the accepted records in bulk. execute collects every main and associated bill id by
 * entity name and sums the amount each bill is asked to settle. It then takes settle mutex control
 * on those bills and queries their remaining settleable amounts. Records that touch an overdrawn
 * bill are dropped and recorded under an error key in resultMap. The remaining records are grouped
 * by same or different currency plus settlement relation. Each group goes to the matching settle
 * service inside one new transaction, and the mutex is released in finally.
 */
package kd.fi.arapcommon.service.rpascheme;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.settle.ISettleService;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.SchemeSettleService;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.vo.ImportSettleParam;

public abstract class AbstractImportSettleService {

	/**
	 * Log entries from this class are written under SchemeSettleService's logger name.
	 */
	protected static final Log logger = LogFactory.getLog(SchemeSettleService.class);

	// 返回结果map
	protected Map<String, Object> resultMap = new HashMap<>(1);
	protected Set<String> settledBillSet = new HashSet<>(2);

	// 返回结果key 结算金额超过值为0或等于0的单据金额
	private static final String ERRKEY_EXCESS = "excessErr";
	// 返回结果key 单据状态错误
	private static final String ERRKEY_STATUS = "statusErr";
	// 试算导入结算数据，目前只处理单批为10000条数据，超过需要给提示让用户减少数据量
	private static final int SETTLE_BATCH_SIZE = 10000;

	/**
	 * Each query alias maps the entity's per-entry remaining-amount field to unlockamt, so execute
	 * reads one column name for every bill type; the query returns one row per entry.
	 */
	protected String getSelector(String entityName) {
		if ("ap_finapbill".equals(entityName)) {
			return "id,detailentry.unlockamt unlockamt";
		} else if ("ar_finarbill".equals(entityName)) {
			return "id,entry.e_unlockamt unlockamt";
		} else {
			return "id,entry.e_unsettledamt unlockamt";
		}
	}

	/**
	 * For cash payment and receipt bills, only entries whose payment or receipt type allows
	 * partial settlement are queried, so other entries add nothing to the settleable amount.
	 */
	protected QFilter[] getFilter(String entityName, Set<Long> billIds) {
		if ("cas_paybill".equals(entityName)) {
			return new QFilter[] { new QFilter("id", "in", billIds),
					new QFilter("entry.e_paymenttype.ispartpayment", "=", true) };
		} else if ("cas_recbill".equals(entityName)) {
			return new QFilter[] { new QFilter("id", "in", billIds),
					new QFilter("entry.e_receivingtype.ispartreceivable", "=", true) };

		} else {
			return new QFilter[] { new QFilter("id", "in", billIds) };
		}
	}

	/**
	 * @param settleArr         导入结算数据
	 */
	public Map<String, Object> execute(DynamicObject[] settleArr, ImportSettleParam importSettleParam) {
		// An empty array passes this check but throws ArrayIndexOutOfBoundsException on the org
		// read below.
		if (settleArr.length > SETTLE_BATCH_SIZE) {
			throw new KDBizException(ResManager.loadKDString("超过导入结算目前处理的最大数据量。", "AbstractImportSettleService_0", "fi-arapcommon"));
		}
		long preStart = System.currentTimeMillis();
		// The org of the first record is used for every settlement group.
		long orgId = settleArr[0].getLong("org.id");
		Map<String, Set<Long>> groupByBillType = new HashMap<>(16);
		Map<Long, BigDecimal> currentSettleAmtMap = new HashMap<>(16);
		// Amounts are summed per bill id across all records and roles. If bill 7 is a main bill
		// for 100 in one record and an associated bill for 30 in another, its requested total is
		// 130. Ids from different entities share this one map.
		for (DynamicObject data : settleArr) {
			// 主单id
			Long mainBillID = data.getLong("mainbillid");
			// 主单类型
			String mainEntityName = data.getString("billentity");
			Set<Long> billIds = groupByBillType.get(mainEntityName);
			if (billIds == null) {
				billIds = new HashSet<>(16);
			}
			billIds.add(mainBillID);
			groupByBillType.put(mainEntityName, billIds);
			// 本次结算保存金额累加
			BigDecimal mainCurSettleAmt = data.getBigDecimal("totalsettleamt");
			BigDecimal currentSettleAmtSum = currentSettleAmtMap.get(mainBillID);
			if (currentSettleAmtSum == null) {
				currentSettleAmtMap.put(mainBillID, mainCurSettleAmt);
			} else {
				currentSettleAmtMap.put(mainBillID, mainCurSettleAmt.add(currentSettleAmtSum));
			}

			// 单个导入结算单记录的明细
			DynamicObjectCollection entry = data.getDynamicObjectCollection("entry");
			for (DynamicObject asst : entry) {
				Long asstBillId = asst.getLong("billid");
				// 单据类型
				String asstEntityName = asst.getString("e_billentity");
				billIds = groupByBillType.get(asstEntityName);
				if (billIds == null) {
					billIds = new HashSet<>(16);
				}
				billIds.add(asstBillId);
				groupByBillType.put(asstEntityName, billIds);
				BigDecimal asstCurSettleAmt = asst.getBigDecimal("settleamt");
				currentSettleAmtSum = currentSettleAmtMap.get(asstBillId);
				if (currentSettleAmtSum == null) {
					currentSettleAmtMap.put(asstBillId, asstCurSettleAmt);
				} else {
					currentSettleAmtMap.put(asstBillId, asstCurSettleAmt.add(currentSettleAmtSum));
				}
			}

		}
		// 结算控制
		addSettleControl(groupByBillType);

		try {
			Map<Long, BigDecimal> billCanSettleAmtMap = new HashMap<>(16);
			for (Entry<String, Set<Long>> entrySet : groupByBillType.entrySet()) {
				DynamicObjectCollection bills = QueryServiceHelper.query(entrySet.getKey(),
						getSelector(entrySet.getKey()), getFilter(entrySet.getKey(), entrySet.getValue()));
				for (DynamicObject bill : bills) {
					Long id = bill.getLong("id");
					BigDecimal unlockAmt = bill.getBigDecimal("unlockamt");
					// Per-entry rows are summed per bill, so entries of 60 and 40 give a
					// settleable amount of 100.
					billCanSettleAmtMap.merge(id, unlockAmt, (a, b) -> b.add(a));
				}
			}
			Set<Long> overSettlementIds = new HashSet<>(16);
			for (Entry<Long, BigDecimal> entry : currentSettleAmtMap.entrySet()) {
				Long id = entry.getKey();
				BigDecimal currentSettleAmt = entry.getValue();
				BigDecimal billCanSettleAmt = billCanSettleAmtMap.get(id);
				// Bills that the query did not return have no settleable amount and are never
				// flagged.
				if (billCanSettleAmt != null) {
					// A bill is flagged when the signs differ or the request is larger in
					// magnitude. A request of 130 against 100 is flagged. A request of -50 against
					// 80 is flagged. Any nonzero request against 0 is flagged because the signums
					// differ.
					if (currentSettleAmt.signum() != billCanSettleAmt.signum()
							|| billCanSettleAmt.abs().compareTo(currentSettleAmt.abs()) < 0) {
						// 金额超过
						overSettlementIds.add(id);
					}
				}
			}

			List<DynamicObject> settleList = new ArrayList<>(settleArr.length);
			settleList.addAll(Arrays.asList(settleArr));

			// A record is dropped if its main bill or any associated bill is flagged. The error is
			// logged once per record against the import record's own id, because of the continue
			// and break.
			Iterator<DynamicObject> iterator = settleList.iterator();
			while (iterator.hasNext()) {
				DynamicObject bill = iterator.next();
				Long mainBillId = bill.getLong("mainbillid");
				if (overSettlementIds.contains(mainBillId)) {
					handleErrResult(bill.getLong("id"), ERRKEY_EXCESS);
					iterator.remove();
					continue;
				}
				DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
				for (DynamicObject asst : entry) {
					Long asstId = asst.getLong("billid");
					if (overSettlementIds.contains(asstId)) {
						handleErrResult(bill.getLong("id"), ERRKEY_EXCESS);
						iterator.remove();
						break;
					}
				}
			}

			Map<String, List<DynamicObject>> importBillGroupMap = new HashMap<>(16);
			for (DynamicObject bill : settleList) {
				Long mainCurrencyId = bill.getLong("maincurrency.id");
				// Only the first entry's currency decides the group, so a record with an empty
				// entry collection throws here. Main currency 1, first entry currency 2 and
				// relation aparsettle give key "diff_aparsettle".
				Long asstCurrencyId = bill.getDynamicObjectCollection("entry").get(0).getLong("currency.id");
				String settleRelation = bill.getString("settlerelation");
				String key;
				if (mainCurrencyId.equals(asstCurrencyId)) {
					key = "same_" + settleRelation;
				} else {
					key = "diff_" + settleRelation;
				}
				List<DynamicObject> importBills = importBillGroupMap.get(key);
				if (importBills == null) {
					importBills = new ArrayList<>(16);
				}
				importBills.add(bill);
				importBillGroupMap.put(key, importBills);
			}

			// 试算结束
			long startSettle = System.currentTimeMillis();
			logger.info("IMPORTSETTLE_PRE_COST" + (startSettle - preStart));

			// All groups settle in one new transaction. Any exception marks it for rollback, which
			// undoes every group's settlement, and is then rethrown.
			try (TXHandle tx = TX.requiresNew("rpaimportsettle")) {
				try {
					// 按币别和结算关系分组结算
					for (Entry<String, List<DynamicObject>> relationEntry : importBillGroupMap.entrySet()) {

						List<DynamicObject> settleRecords = relationEntry.getValue();

						AssignSettleParam param = new AssignSettleParam(orgId, SettleTypeEnum.IMPORT.getValue(),
								SettleDetailTypeEnum.BYHEAD.getValue());

						List<SettleDetailParam> mainDetailParam = new ArrayList<>(2);
						List<SettleDetailParam> asstDetailParam = new ArrayList<>(2);

						// Both flags are gathered across all records of the group, and only for
						// the appaysettle and recsettle relations.
						boolean isContinPre = false;
						boolean haveCasBill = false;
						// Each record overwrites this value. Since the group key includes the
						// relation, every record in a group carries the same value.
						String settleRelation = null;
						for (DynamicObject settleRecord : settleRecords) {
							long settleRecordId = settleRecord.getLong("id");
							long mainbillid = settleRecord.getLong("mainbillid");
							settleRelation = settleRecord.getString("settlerelation");

							BigDecimal totalsettleamt = settleRecord.getBigDecimal("totalsettleamt");
							SettleDetailParam mainParam = new SettleDetailParam(mainbillid, totalsettleamt);
							// Main and associated details carry the import record id, so the match
							// service can pair them back per record.
							mainParam.setMatchFieldValue("importBillId", settleRecordId);
							mainDetailParam.add(mainParam);
							// 记录关联单据列表
							DynamicObjectCollection entrColl = settleRecord.getDynamicObjectCollection("entry");
							for (DynamicObject entry : entrColl) {
								long billid = entry.getLong("billid");
								BigDecimal settleamt = entry.getBigDecimal("settleamt");
								SettleDetailParam asstParam = new SettleDetailParam(billid, settleamt);
								asstParam.setMatchFieldValue("importBillId", settleRecordId);
								asstDetailParam.add(asstParam);

								String asstEntity = entry.getString("e_billentity");
								if ("appaysettle".equals(settleRelation)
										|| "recsettle".equals(settleRelation)) {
									if (!haveCasBill) {
										if ("cas_paybill".equals(asstEntity)
												|| "cas_recbill".equals(asstEntity)) {
											haveCasBill = true;
										}
									}
									if (!isContinPre) {
										if ("ap_paidbill".equals(asstEntity)
												|| "ar_receivedbill".equals(asstEntity)) {
											isContinPre = true;
										}
									}
								}
							}

						}
						param.setMainDetailParamList(mainDetailParam);
						param.setAsstDetailParamList(asstDetailParam);
						// If the group has prepaid or prereceived bills alongside cash bills,
						// containPre is set. If it has prepaid or prereceived bills without cash
						// bills, the associated entity is narrowed to ap_paidbill or
						// ar_receivedbill.
						if (isContinPre) {
							if (haveCasBill) {
								param.setContainPre(true);
							} else {
								param.setAsstEntity(
										"appaysettle".equals(settleRelation) ? "ap_paidbill"
												: "ar_receivedbill");
							}
						}

						if (relationEntry.getKey().startsWith("diff_")) {
							param.setMatchDiffCurrency(true);
						}
						param.setMatchServiceClass(
								"kd.fi.arapcommon.service.match.ImportSettleMatchService");

						// 通过键获取结算的服务
						String[] keyStr = relationEntry.getKey().split("_");
						param.setDiffCurrencySettle("diff".equals(keyStr[0]));
						String relation = keyStr[1];
						// getServiceByRelation returns null for a relation it does not map.
						ISettleService service = ArApServiceAPIFactory.getSettleService(getServiceByRelation(relation));
						service.assignSettle(param);

					}
					long endSettle = System.currentTimeMillis();
					logger.info("IMPORTSETTLE_SETTLE_COST" + (endSettle - startSettle));
					// 处理导入结算单据
					disposeImportBill(settleArr, importSettleParam.isDisposeImportBill());
				} catch (Exception e) {
					tx.markRollback();
					throw e;
				}
			}
		} finally {
			// 释放结算锁
			releaseSettleControl();
		}

		return resultMap;
	}

	Map<String, String> serviceMap = new HashMap<>(16);

	/**
	 * The map is filled on the first call and reused for the life of the instance. It turns an
	 * import relation code into a settle service name, e.g. "payself" becomes "payselfsettle".
	 */
	protected String getServiceByRelation(String relation) {
		if (serviceMap.isEmpty()) {
			serviceMap.put("appaysettle", "appaysettle");
			serviceMap.put("payself", "payselfsettle");
			serviceMap.put("apself", "apselfsettle");
			serviceMap.put("aparsettle", "aparsettle");
			serviceMap.put("payrecsettle", "payrecsettle");
			serviceMap.put("aprecsettle", "aprecsettle");
			serviceMap.put("recsettle", "arrecsettle");
			serviceMap.put("arself", "arselfsettle");
			serviceMap.put("arapsettle", "arapsettle");
			serviceMap.put("recself", "recselfsettle");
			serviceMap.put("recpaysettle", "recpaysettle");
			serviceMap.put("arpaysettle", "arpaysettle");
		}
		return serviceMap.get(relation);
	}

	/**
	 * 处理导入结算单据
	 */
	protected void disposeImportBill(DynamicObject[] bills, Boolean isDisposeImportBill) {
		// The Boolean is unboxed here, so a null value throws NullPointerException.
		if (isDisposeImportBill) {
			List<Long> statusErr = (List<Long>) this.resultMap.get(ERRKEY_STATUS);
			List<Long> excessErr = (List<Long>) this.resultMap.get(ERRKEY_EXCESS);
			HashSet<Long> errSet = new HashSet<>(1);
			if (statusErr != null) {
				errSet.addAll(statusErr);
			}
			if (excessErr != null) {
				errSet.addAll(excessErr);
			}
			for (DynamicObject bill : bills) {
				Long id = bill.getLong("id");
				if (errSet.contains(id)) {
					// Result "2" marks records listed under either error key, and "1" marks all
					// other records. The whole array is then saved.
					bill.set("settleresult", "2");
				} else {
					bill.set("settleresult", "1");
				}
			}
			SaveServiceHelper.save(bills);
		}
	}

	protected abstract AbstractSettleTemplate getSettleService(String settleRelation);

	/**
	 * The billId is appended to the list stored under errType in resultMap. The list is created on
	 * first use, so duplicate calls add duplicate ids.
	 */
	void handleErrResult(long billId, String errType) {
		List<Long> excessErr = (List<Long>) this.resultMap.get(errType);
		if (excessErr == null) {
			excessErr = new ArrayList<>(1);
		}
		excessErr.add(billId);
		resultMap.put(errType, excessErr);
	}

	private void addSettleControl(Map<String, Set<Long>> billMap) {

		for (Entry<String, Set<Long>> entry : billMap.entrySet()) {
			// One mutex request is made per entity name, covering every id gathered for it, both
			// main and associated.
			CommonSettleServiceHelper.settleAddMutexCtrl(entry.getValue(), entry.getKey(), false);
		}
	}

	private void releaseSettleControl() {
		// Release takes no bill arguments; it frees whatever settle mutex control the helper
		// holds.
		CommonSettleServiceHelper.settleReleaseMutexCtrl();
	}

}
