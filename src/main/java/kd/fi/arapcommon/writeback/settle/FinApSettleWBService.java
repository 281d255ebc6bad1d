/*
 * Applies settle and unsettle results to payable bills (ap_finapbill). writeBack0 loads the
 * affected bills with the getSelector fields and handles each settle record in turn: it updates
 * the head amounts, collects core-bill rows, then updates the plan entries and the detail entries.
 * Amounts are added when scheme.isSettle() is true and negated when it is false, so the same add
 * and subtract steps reverse a settle. When a balance reaches zero, the local-currency fields are
 * set to the stored total or to zero instead of being added up. After all records are applied, the
 * code sets status, updates fee and core bills, writes back orders, saves, freezes prepayments on
 * unsettle and runs the aftersettle operation. processCoreBillNewParam is not reached from
 * writeBack0; it appends parameters to scheme.getParamList() using the shared count field.
 */
package kd.fi.arapcommon.writeback.settle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.enums.EntryWBTypeEnum;
import kd.fi.arapcommon.enums.SettleEntryEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.PaySettle4ScmcHelper;
import kd.fi.arapcommon.helper.Settle4ScmcHelper;
import kd.fi.arapcommon.service.freeze.AbstractFinApPrePayFreezeService;
import kd.fi.arapcommon.service.freeze.UnSettleFreezeService;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.OpLogServiceHelper;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.writeback.entry.ApMaterialEntryWBService;
import kd.fi.arapcommon.writeback.entry.ApPlanEntryWBService;
import kd.fi.arapcommon.writeback.entry.EntryWBParam;
import kd.fi.arapcommon.writeback.entry.PrePlanWBService;

/**
 * 应付单回写结算结果
 */
public class FinApSettleWBService extends AbstractSettleWBService {

	private static final Log logger = LogFactory.getLog(FinApSettleWBService.class);
	/**
	 * Prepayment plan parameters keyed by payable bill id. initPreParamMap rebuilds the map on
	 * every writeBack0 call and wbPlanEntryByStrategy reads it; a bill with no key gets no
	 * prepayment plan handling.
	 */
	private Map<Long, EntryWBParam> preParamMap;
    /**
     * Entry write-back services assigned by initWBService at the start of each writeBack0 call;
     * they hold null until that call unless a subclass sets them.
     */
    protected ApMaterialEntryWBService materialWBService;
	protected ApPlanEntryWBService planWBService;
	protected PrePlanWBService prePlanWBService;

	/**
	 * 主对象回写
	 * 1.更新单据表头：未结算金额、已结算金额
	 * 2.更新单据分录：未结算金额、已结算金额、锁定金额、未锁定金额
	 * 3.调用应收应付冻结服务。
	 */
	@Override
	public void writeBack(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
		// Main-side path: the records go to writeBack0 unchanged and the returned list is not
		// needed.
		logger.info("FinApSettleWBService writeback as main start");
		writeBack0(voList, scheme);
		logger.info("FinApSettleWBService writeback as main end");
	}

	/**
	 * Entry-level records are converted by the inherited convert2SRList and run through the same
	 * writeBack0 path. repairSettleRecord then gets both lists, because writeBack0 can overwrite a
	 * record's local total when a detail or plan entry is fully settled (see wbMaterialEntryById
	 * and wbPlanEntryById).
	 */
	@Override
	public void writeBackAsst(List<SettleRecordEntryVO> entryVOList, SettleSchemeVO scheme) {
		logger.info("FinApSettleWBService writeback as asst start");
		List<SettleRecordVO> settleRecordVOS = writeBack0(convert2SRList(entryVOList), scheme);
		repairSettleRecord(entryVOList, settleRecordVOS);
		logger.info("FinApSettleWBService writeback as asst end");
	}

	/**
	 * Runs the whole write-back for one batch and returns the list it was given. voList must not
	 * be empty, because its first record supplies the settle-entry level and decides whether
	 * detail entries are indexed. Records whose main bill is not among the loaded bills are
	 * skipped without error.
	 */
	private List<SettleRecordVO> writeBack0(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
		initWBService();
		// Duplicate bill ids collapse, so each bill is loaded once and several records for the
		// same bill add up on one in-memory object.
		Set<Long> billIdSet = new HashSet<>(64);
		for (SettleRecordVO result : voList) {
			billIdSet.add(result.getMainBillId());
		}
		// A scheme level of 0 counts as unset and is taken from the first record, so the whole
		// batch runs at that record's level.
		if (scheme.getSettleEntryParam() == 0) {
			scheme.setSettleEntryParam(voList.get(0).getSettleEntry());
		}

		// Loads only the fields named by getSelector, joined into one comma-separated selector
		// string.
		DynamicObject[] apBills = BusinessDataServiceHelper.load("ap_finapbill", String.join(",", this.getSelector()),
				new QFilter[]{new QFilter("id", "in", billIdSet)});

		Map<Long, DynamicObject> apBillMap = new HashMap<>(64);
		Map<Long, DynamicObject> apBillEntryMap = new HashMap<>(64);
		//按物料结算
		boolean settleByMaterial = SettleEntryEnum.DETAIL.getValue() == voList.get(0).getSettleEntry();
		// At detail level every detail entry of every bill is indexed by id, so a record's main
		// entry id resolves directly. Otherwise apBillEntryMap stays empty and the entry looked up
		// for each record below is null.
		for (DynamicObject bill : apBills) {
			apBillMap.put(bill.getLong("id"), bill);
			if (settleByMaterial) {
				DynamicObjectCollection entries = bill.getDynamicObjectCollection("detailentry");
				for (DynamicObject entry : entries) {
					apBillEntryMap.put(entry.getLong("id"), entry);
				}
			}
		}
		//预付计划
		initPreParamMap(apBillMap, scheme);
		// Core-bill rows from all records, passed to afterWriteBack in one batch.
		List<Map<String, Object>> rowList = new ArrayList<>(64);
		logger.info("FinApSettleWBService writeback entry start");
		for (SettleRecordVO result : voList) {
			long mainBillId = result.getMainBillId();
			long mainBillEntryId = result.getMainBillEntryId();
			//应付单
			DynamicObject bill = apBillMap.get(mainBillId);
			if (bill == null) {
				continue;
			}
			// The scheme's asst bill id and entity are overwritten from each record's first entry,
			// so code reading the scheme during this pass sees the current record's counterpart. A
			// record with no entries keeps the previous record's values.
			if (!result.getEntrys().isEmpty()) {
				scheme.setAsstBillId(result.getEntrys().get(0).getBillId());
				scheme.setAsstEntity(result.getEntrys().get(0).getBillEntity());
			}
			// 回写单据头
			this.wbHead(bill, result, scheme);
			// 源单参数
			DynamicObject entry = apBillEntryMap.get(mainBillEntryId);
			// Runs after wbHead and before wbMaterialEntry. The head unsettleamount therefore
			// already includes this record, while the detail entries still hold their amounts from
			// before it.
			processCoreBillParam(rowList, bill, entry, result, scheme);
			// Evaluated once per record and passed to both plan and material write-back, so both
			// apply the same lock decision.
			boolean isWBLock = this.needWBLock(result, scheme, "ap_finapbill");
			// 回写计划
			wbPlanEntry(bill, result, scheme, isWBLock);
			// 回写物料
			this.wbMaterialEntry(bill, entry, result, scheme, isWBLock);
		}
		logger.info("FinApSettleWBService writeback entry end");
		// A live view of the loaded bill objects; by now they carry every in-memory change from
		// the loop, and each later step works on these same objects.
		Collection<DynamicObject> objColl = apBillMap.values();
		logger.info("FinApSettleWBService writeback afterWriteBack start");
		// Status, fee and core-bill handling run before the save below, so the settlestatus set
		// there is saved together with the amounts.
		this.afterWriteBack(rowList, objColl, scheme);
		logger.info("FinApSettleWBService writeback afterWriteBack end");
		logger.info("FinApSettleWBService writeback ICallOrderConInvoker start");
		//回写采购订单、委外订单、采购合同
		Settle4ScmcHelper.newWriteBackPurAndCon(voList, apBills, scheme, null);
		logger.info("FinApSettleWBService writeback ICallOrderConInvoker end");
		// Saves head, plan and detail changes for all loaded bills in one call.
		SaveServiceHelper.save(objColl.toArray(new DynamicObject[0]));
		// 反结算-预付冻结。
		if (!scheme.isSettle()) {
			// Only on unsettle: the ids of every loaded bill go to UnSettleFreezeService with the
			// flag true, after the save above.
			Set<Long> apBillIds = objColl.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
			AbstractFinApPrePayFreezeService service = new UnSettleFreezeService();
			service.freeze(apBillIds, true);
		}
		//结算完成，后续业务事件
        try {
			// The scheme is serialized to JSON and passed as the settlescheme variable of the
			// aftersettle operation on the same bill objects.
			OperateOption option = OperateOption.create();
			option.setVariableValue("settlescheme", SerializationUtils.toJsonString(scheme));
			OperationResult afterSettleResut = OperationServiceHelper.executeOperate("aftersettle", "ap_finapbill", objColl.toArray(new DynamicObject[0]), option);
			// Any exception from the operation or from assertResult is caught below and only
			// logged, so a failure here does not reach the caller of writeBack or writeBackAsst.
			OperationHelper.assertResult(afterSettleResut);
        } catch (Exception e) {
            logger.error("aftersettle Exception:" + e);
        }
		return voList;
	}

	/**
	 * Fetches the three entry services from BeanFactory on every writeBack0 call; because this
	 * method is protected, a subclass override changes which implementations are used.
	 */
	protected void initWBService() {
		materialWBService = BeanFactory.getBean(ApMaterialEntryWBService.class);
		planWBService = BeanFactory.getBean(ApPlanEntryWBService.class);
		prePlanWBService = BeanFactory.getBean(PrePlanWBService.class);
	}

	/**
	 * 回写物料分录
	 */
	protected void wbMaterialEntry(DynamicObject bill, DynamicObject entry, SettleRecordVO result, SettleSchemeVO scheme, boolean isWBLock) {
		// Level 1 updates the one matched detail entry; any other level spreads the amount over
		// all detail entries by price-tax share. For ARAPSETTLE the record's own level wins when
		// it is non-zero, e.g. scheme level 2 with record level 1 takes the by-id path.
		int settleParam = scheme.getSettleEntryParam();
		if (SettleRelationEnum.ARAPSETTLE.getValue().equals(scheme.getSettleRelation())) {
			int asstSettleEntryParam = result.getSettleEntry();
			settleParam = asstSettleEntryParam != 0 ? asstSettleEntryParam : settleParam;
		}
		if (1 == settleParam) {
			this.wbMaterialEntryById(bill, entry, result, scheme, isWBLock);
		} else {
			this.wbMaterialEntryByStrategy(bill, result, scheme, isWBLock);
		}
	}

	/**
	 * 按应付单分录回写
	 */
	protected void wbMaterialEntryById(DynamicObject bill, DynamicObject detailEntry, SettleRecordVO result, SettleSchemeVO scheme, boolean isWBLock) {
		// A null entry means the main entry id was not indexed (the batch is not at detail level)
		// or is not on this bill, and nothing is updated.
		if (detailEntry == null) {
			return;
		}
		BigDecimal settleAmt = result.getTotalSettleAmt();
		BigDecimal localSettleAmt = result.getLocalTotalSettleamt();
		// 反结算回冲结算，故取负
		if (!scheme.isSettle()) {
			settleAmt = settleAmt.negate();
			localSettleAmt = localSettleAmt.negate();
		}

		// 回写已结算金额
		detailEntry.set("settledamt", detailEntry.getBigDecimal("settledamt").add(settleAmt));
		// settledamt rises and unsettleamt falls by the same amount, so their sum stays unchanged;
		// settling 30 on an entry at 0 settled and 100 unsettled gives 30 and 70.
		detailEntry.set("unsettleamt", detailEntry.getBigDecimal("unsettleamt").subtract(settleAmt));

		// The local-currency side is not simply added up: once either original-currency balance is
		// zero, the local fields are set to e_pricetaxtotalbase or zero, so exchange rounding
		// leaves nothing behind.
		boolean isSettleDisposeAll = detailEntry.getBigDecimal("unsettleamt").compareTo(BigDecimal.ZERO) == 0;
		boolean isUnSettleDisposeAll = detailEntry.getBigDecimal("settledamt").compareTo(BigDecimal.ZERO) == 0;

		if (isSettleDisposeAll) {
			// A full settle also replaces the record's local total with the residue that closed
			// the entry, e.g. a base total of 1000.00 with 699.99 already settled sets 300.01. The
			// caller sees this changed record.
			result.setLocalTotalSettleamt(detailEntry.getBigDecimal("e_pricetaxtotalbase").subtract(detailEntry.getBigDecimal("settledamtbase")));
			detailEntry.set("settledamtbase", detailEntry.getBigDecimal("e_pricetaxtotalbase"));
			detailEntry.set("unsettleamtbase", BigDecimal.ZERO);
		} else if (isUnSettleDisposeAll) {
			// Fully unsettled: the local fields return to the base total and the record is left as
			// it was.
			detailEntry.set("settledamtbase", BigDecimal.ZERO);
			detailEntry.set("unsettleamtbase", detailEntry.getBigDecimal("e_pricetaxtotalbase"));
		} else {
			// Partial case: the local fields move by the record's local total, as given.
			detailEntry.set("settledamtbase", detailEntry.getBigDecimal("settledamtbase").add(localSettleAmt));
			detailEntry.set("unsettleamtbase", detailEntry.getBigDecimal("unsettleamtbase").subtract(localSettleAmt));
		}

		// 回写锁定金额
		if (isWBLock) {
			// Lock amounts change only in the original currency, and only when needWBLock allowed
			// it for this record.
			detailEntry.set("lockedamt", detailEntry.getBigDecimal("lockedamt").add(settleAmt));
			detailEntry.set("unlockamt", detailEntry.getBigDecimal("unlockamt").subtract(settleAmt));
		}
	}

	/**
	 * 回写物料分录
	 *
	 */
	@Deprecated
	protected void wbMaterialEntry(DynamicObject bill, SettleRecordVO result, SettleSchemeVO scheme, boolean isWBLock) {
		// 应收应付单等级，1明细级，2源单分录
		if (1 != scheme.getSettleEntryParam()) {
			// Acts only when the scheme level is not 1. It then applies both the single-entry
			// update and the proportional spread to the same bill.
			this.wbMaterialEntryById(bill, result, scheme);
			this.wbMaterialEntryByStrategy(bill, result, scheme, isWBLock);
		}
	}

	/**
	 * 按应付单分录回写
	 *
	 */
	@Deprecated
	protected void wbMaterialEntryById(DynamicObject bill, SettleRecordVO result, SettleSchemeVO scheme) {
		// Scans all detail entries for the record's main entry id instead of using a prepared map,
		// and decides locking through its own needWBLock call.
		DynamicObjectCollection detailColl = bill.getDynamicObjectCollection("detailentry");
		long billEntryId = result.getMainBillEntryId();
		boolean needWBLock = this.needWBLock(result, scheme, "ap_finapbill");

		for (DynamicObject detailEntry : detailColl) {
			if (detailEntry.getLong("id") == billEntryId) {
				BigDecimal settleAmt = result.getTotalSettleAmt();
				BigDecimal localSettleamt = result.getLocalTotalSettleamt();
				// 反结算回冲结算，故取负
				if (!scheme.isSettle()) {
					settleAmt = settleAmt.negate();
					localSettleamt = localSettleamt.negate();
				}
				detailEntry.set("settledamt", detailEntry.getBigDecimal("settledamt").add(settleAmt));
				// Each local field is zeroed when its own original-currency counterpart reaches
				// zero, instead of being set to the base total.
				if (detailEntry.getBigDecimal("settledamt").compareTo(BigDecimal.ZERO) == 0) {
					detailEntry.set("settledamtbase", BigDecimal.ZERO);
				} else {
					detailEntry.set("settledamtbase", detailEntry.getBigDecimal("settledamtbase").add(localSettleamt));
				}
				detailEntry.set("unsettleamt", detailEntry.getBigDecimal("unsettleamt").subtract(settleAmt));
				if (detailEntry.getBigDecimal("unsettleamt").compareTo(BigDecimal.ZERO) == 0) {
					detailEntry.set("unsettleamtbase", BigDecimal.ZERO);
				} else {
					detailEntry.set("unsettleamtbase", detailEntry.getBigDecimal("unsettleamtbase").subtract(localSettleamt));
				}

				// 回写锁定金额
				if (needWBLock) {
					detailEntry.set("lockedamt", detailEntry.getBigDecimal("lockedamt").add(settleAmt));
					detailEntry.set("unlockamt", detailEntry.getBigDecimal("unlockamt").subtract(settleAmt));
				}
			}
		}
	}

	/**
	 * 按策略回写物料分录（按金额比例分摊）
	 */
	protected void wbMaterialEntryByStrategy(DynamicObject bill, SettleRecordVO result, SettleSchemeVO scheme, boolean isWBLock) {
		// Spreads the record's amount over the detail entries in proportion to e_pricetaxtotal
		// divided by the head pricetaxtotal.
		BigDecimal settleAmt = result.getTotalSettleAmt();
		BigDecimal localSettleAmt = result.getLocalTotalSettleamt();
		// 反结算回冲结算，故取负
		if (!scheme.isSettle()) {
			settleAmt = settleAmt.negate();
			localSettleAmt = localSettleAmt.negate();
		}
		BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");

		DynamicObject currency = bill.getDynamicObject("currency");
		// A missing currency or base currency falls back to 2 decimal places when rounding the
		// per-entry shares.
		int scale = currency == null ? 2 : currency.getInt("amtprecision");
		DynamicObject basecurrency = bill.getDynamicObject("basecurrency");
		int baseScale = basecurrency == null ? 2 : basecurrency.getInt("amtprecision");

		//报价币折本位币汇率方式
		String quotation = bill.getString("quotation");


		DynamicObjectCollection entries = bill.getDynamicObjectCollection("detailentry");
		// Entries with a zero price-tax total get no share and are left out of the last-entry
		// count below, so the remainder lands on the last entry that is actually processed.
		List<DynamicObject> noPresenEntries = entries.stream().filter(entry -> entry.getBigDecimal("e_pricetaxtotal").compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toList());

		BigDecimal headAmt = bill.getBigDecimal("pricetaxtotal");
		// Read after wbHead has applied this record. A head that is now fully settled or fully
		// unsettled skips the proportional math, and every entry is set straight to its total or
		// to zero.
		boolean isSettleDisposeAll = bill.getBigDecimal("unsettleamount").compareTo(BigDecimal.ZERO) == 0;
		boolean isUnSettleDisposeAll = bill.getBigDecimal("settleamount").compareTo(BigDecimal.ZERO) == 0;

		DynamicObjectCollection planEntries = bill.getDynamicObjectCollection("planentity");
		BigDecimal remainPlanLockAmt = BigDecimal.ZERO;
		for (DynamicObject planEntry : planEntries) {
			remainPlanLockAmt = remainPlanLockAmt.add(planEntry.getBigDecimal("planlockedamt"));
		}
		// True when no plan entry still has a locked amount after wbPlanEntry ran. Only then does
		// a full unsettle also reset entry locks to fully unlocked.
		boolean isWriteBackLockAll = remainPlanLockAmt.compareTo(BigDecimal.ZERO) == 0;

		int entryCount = 0;
		// Running remainders: each entry except the last takes its rounded share and reduces them.
		// The last takes what is left, so the entry amounts add up exactly to the record amount.
		BigDecimal remainSettleAmt = settleAmt;
		BigDecimal remainLocalSettleAmt = localSettleAmt;
		BigDecimal remainLockAmt = settleAmt;

		for (DynamicObject entry : noPresenEntries) {
			entryCount++;
			BigDecimal entryAmt = entry.getBigDecimal("e_pricetaxtotal");
			// The proportion is kept to 10 places before rounding to currency scale. Example:
			// entries 60 and 40 on a head of 100 with settleAmt 33.33 give 0.6, so 19.998 rounds
			// to 20.00 and the last entry takes 13.33.
			BigDecimal proportion = entryAmt.divide(headAmt, 10, RoundingMode.HALF_UP);
			BigDecimal curSettleAmt = settleAmt.multiply(proportion).setScale(scale, BigDecimal.ROUND_HALF_UP);
			// 回写已结算金额
			if (isSettleDisposeAll) {
				entry.set("unsettleamt", BigDecimal.ZERO);
				entry.set("settledamt", entryAmt);
				entry.set("unsettleamtbase", BigDecimal.ZERO);
				entry.set("settledamtbase", entry.getBigDecimal("e_pricetaxtotalbase"));
			} else if (isUnSettleDisposeAll) {
				entry.set("unsettleamt", entryAmt);
				entry.set("settledamt", BigDecimal.ZERO);
				entry.set("unsettleamtbase", entry.getBigDecimal("e_pricetaxtotalbase"));
				entry.set("settledamtbase", BigDecimal.ZERO);
			} else {
				// 最后一条使用减法，差额归最后一行分录。
				if (entryCount == noPresenEntries.size()) {
					entry.set("unsettleamt", entry.getBigDecimal("unsettleamt").subtract(remainSettleAmt));
					entry.set("settledamt", entry.getBigDecimal("settledamt").add(remainSettleAmt));
					entry.set("unsettleamtbase", entry.getBigDecimal("unsettleamtbase").subtract(remainLocalSettleAmt));
					entry.set("settledamtbase", entry.getBigDecimal("settledamtbase").add(remainLocalSettleAmt));
				} else {
					entry.set("unsettleamt", entry.getBigDecimal("unsettleamt").subtract(curSettleAmt));
					entry.set("settledamt", entry.getBigDecimal("settledamt").add(curSettleAmt));

					// Each local share comes from the original share through getLocamtByQuotation,
					// using the bill's quotation mode, exchange rate and base-currency scale. The
					// last entry instead takes the remaining local amount, so the local total also
					// stays exact.
					BigDecimal curLocalSettleAmt = CommonSettleServiceHelper.getLocamtByQuotation(quotation, curSettleAmt, exchangeRate, baseScale);

					entry.set("unsettleamtbase", entry.getBigDecimal("unsettleamtbase").subtract(curLocalSettleAmt));
					entry.set("settledamtbase", entry.getBigDecimal("settledamtbase").add(curLocalSettleAmt));

					remainSettleAmt = remainSettleAmt.subtract(curSettleAmt);
					remainLocalSettleAmt = remainLocalSettleAmt.subtract(curLocalSettleAmt);
				}
			}
			// Locks follow the same share and remainder scheme. remainLockAmt starts from the
			// original-currency settle amount, not from the local one.
			if (isWBLock) {
				if (isSettleDisposeAll) {
					entry.set("unlockamt", BigDecimal.ZERO);
					entry.set("lockedamt", entryAmt);
				} else if (isUnSettleDisposeAll && isWriteBackLockAll) {
					// A full unsettle resets locks only if no plan lock remains; otherwise locks
					// drop proportionally, as in the partial case.
					entry.set("unlockamt", entryAmt);
					entry.set("lockedamt", BigDecimal.ZERO);
				} else {
					// 最后一条使用减法，差额归最后一行分录。
					if (entryCount == noPresenEntries.size()) {
						entry.set("unlockamt", entry.getBigDecimal("unlockamt").subtract(remainLockAmt));
						entry.set("lockedamt", entry.getBigDecimal("lockedamt").add(remainLockAmt));
					} else {
						entry.set("unlockamt", entry.getBigDecimal("unlockamt").subtract(curSettleAmt));
						entry.set("lockedamt", entry.getBigDecimal("lockedamt").add(curSettleAmt));
						remainLockAmt = remainLockAmt.subtract(curSettleAmt);
					}
				}
			}
		}
	}

	/**
	 * 回写计划分录
	 */
	protected void wbPlanEntry(DynamicObject bill, SettleRecordVO result, SettleSchemeVO scheme, boolean isWBLock) {
		// Level 2 updates the plan entry whose id equals the record's main entry id. Other levels
		// go through the strategy path, which also handles prepayment plans. For ARAPSETTLE a
		// non-zero record level overrides the scheme's.
		int settleParam = scheme.getSettleEntryParam();
		if (SettleRelationEnum.ARAPSETTLE.getValue().equals(scheme.getSettleRelation())) {
			int asstSettleEntryParam = result.getSettleEntry();
			settleParam = asstSettleEntryParam != 0 ? asstSettleEntryParam : settleParam;
		}

		// 结算等级为2时按计划分录回写，否则按策略回写
		if (2 == settleParam) {
			this.wbPlanEntryById(bill, result, scheme, isWBLock);
		} else {
			this.wbPlanEntryByStrategy(bill, result, scheme, isWBLock);
		}
	}

	/**
	 * 按计划分录回写
	 */
	protected void wbPlanEntryById(DynamicObject bill, SettleRecordVO result, SettleSchemeVO scheme, boolean isWBLock) {
		// At this level the record's main entry id is matched against plan entry ids, so the main
		// entry is a plan row rather than a detail row.
		DynamicObjectCollection planColl = bill.getDynamicObjectCollection("planentity");
		long billEntryId = result.getMainBillEntryId();

		for (DynamicObject planEntry : planColl) {
			if (planEntry.getLong("id") == billEntryId) {
				BigDecimal settleAmt = result.getTotalSettleAmt();
				BigDecimal localSettleAmt = result.getLocalTotalSettleamt();
				// 反结算回冲结算，故取负
				if (!scheme.isSettle()) {
					settleAmt = settleAmt.negate();
					localSettleAmt = localSettleAmt.negate();
				}
				planEntry.set("plansettledamt", planEntry.getBigDecimal("plansettledamt").add(settleAmt));
				planEntry.set("unplansettleamt", planEntry.getBigDecimal("unplansettleamt").subtract(settleAmt));

				// The same zero-balance rule as for detail entries, with planpricetaxloc as the
				// local total. On full settle the record's local total is replaced by the residue
				// that closed the plan.
				boolean isSettleDisposeAll = planEntry.getBigDecimal("unplansettleamt").compareTo(BigDecimal.ZERO) == 0;
				boolean isUnSettleDisposeAll = planEntry.getBigDecimal("plansettledamt").compareTo(BigDecimal.ZERO) == 0;


				if (isSettleDisposeAll) {
					result.setLocalTotalSettleamt(planEntry.getBigDecimal("planpricetaxloc").subtract(planEntry.getBigDecimal("plansettledlocamt")));
					planEntry.set("unplansettlelocamt", BigDecimal.ZERO);
					planEntry.set("plansettledlocamt", planEntry.getBigDecimal("planpricetaxloc"));
				} else if (isUnSettleDisposeAll) {
					planEntry.set("plansettledlocamt", BigDecimal.ZERO);
					planEntry.set("unplansettlelocamt", planEntry.getBigDecimal("planpricetaxloc"));
				} else {
					planEntry.set("plansettledlocamt", planEntry.getBigDecimal("plansettledlocamt").add(localSettleAmt));
					planEntry.set("unplansettlelocamt", planEntry.getBigDecimal("unplansettlelocamt").subtract(localSettleAmt));
				}

				// 回写锁定金额，本位币不回写
				if (isWBLock) {
					planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt").add(settleAmt));
					planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt").subtract(settleAmt));
				}
			}
		}
	}

	/**
	 * 按策略回写计划分录
	 */
	protected void wbPlanEntryByStrategy(DynamicObject bill, SettleRecordVO result, SettleSchemeVO scheme, boolean isWBLock) {
		// 先处理预付计划
		EntryWBParam preParam = preParamMap.get(bill.getLong("id"));
		// prePlanWBService.execute runs with the parameter as built, then the plan distribution
		// runs, then execute runs again with isForward inverted. The flag is flipped back at the
		// end because the same object in preParamMap serves every record of this bill.
		if (preParam != null) {
			prePlanWBService.execute(bill, preParam);
		}
		// Settle walks plan entries front to back. Unsettle receives negated amounts and walks
		// back to front.
		if (scheme.isSettle()) {
			wbPlanEntryByMaterialOfSettle(bill, result.getTotalSettleAmt(), result.getLocalTotalSettleamt(), isWBLock);
		} else {
			wbPlanEntryByMaterialOfUnSettle(bill, result.getTotalSettleAmt().negate(), result.getLocalTotalSettleamt().negate(), isWBLock);
		}
		//反向回写预付计划
		if (preParam != null) {
			preParam.setForward(!preParam.isForward());
			prePlanWBService.execute(bill, preParam);
			preParam.setForward(!preParam.isForward());
		}
	}

	/**
	 * 结算时按计划分录顺序回写
	 */
	private void wbPlanEntryByMaterialOfSettle(DynamicObject bill, BigDecimal settleAmt, BigDecimal localSettleAmt, boolean isWBLock) {
		DynamicObjectCollection planEntries = bill.getDynamicObjectCollection("planentity");

		// A bill with a zero price-tax total has no balance to spread, so the whole amount goes to
		// the first plan entry; that branch needs at least one plan entry.
		boolean isZeroSettle = bill.getBigDecimal("pricetaxtotal").compareTo(BigDecimal.ZERO) == 0;
		if (!isZeroSettle) {
			BigDecimal remainLocalSettleAmt = BigDecimal.ZERO;
			// A single plan entry takes the whole amount, even beyond its unsettled balance. With
			// several, each takes at most its own unsettled balance, signed like settleAmt, in
			// list order until settleAmt is used up.
			boolean needSpecialHandle = planEntries.size() == 1;
			for (DynamicObject planEntry : planEntries) {
				BigDecimal unSettleAmt = planEntry.getBigDecimal("unplansettleamt");
				BigDecimal direction = new BigDecimal(settleAmt.signum());
				BigDecimal curSettleAmt = BigDecimal.ZERO;
				if (needSpecialHandle) {
					curSettleAmt = settleAmt;
				} else {
					if (unSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
						// Example: settling 150 over plans with 100 and 80 unsettled gives 100 to
						// the first, then 50 to the second, since 80 covers the remaining 50.
						curSettleAmt = unSettleAmt.abs().compareTo(settleAmt.abs()) >= 0 ? settleAmt.abs() : unSettleAmt.abs();
						curSettleAmt = curSettleAmt.multiply(direction);
					}
				}
				// Plans with nothing unsettled are skipped, and their lock and local amounts stay
				// untouched.
				if (curSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}

				//回写已结算金额
				planEntry.set("unplansettleamt", unSettleAmt.subtract(curSettleAmt));
				planEntry.set("plansettledamt", planEntry.getBigDecimal("plansettledamt").add(curSettleAmt));

				boolean isSettleDisposeAll = planEntry.getBigDecimal("unplansettleamt").compareTo(BigDecimal.ZERO) == 0;

				if (isSettleDisposeAll) {
					// A plan closed by this step takes its whole remaining local balance. That
					// local amount is added to remainLocalSettleAmt, so the next, partly settled
					// plan takes only what is left of localSettleAmt.
					remainLocalSettleAmt = remainLocalSettleAmt.add(planEntry.getBigDecimal("unplansettlelocamt"));
					planEntry.set("unplansettlelocamt", BigDecimal.ZERO);
					planEntry.set("plansettledlocamt", planEntry.getBigDecimal("planpricetaxloc"));
				} else {
					// 本位币取本次结算本位币金额减去已结清计划行占用的本位币
					BigDecimal curSettleAmtLocal = localSettleAmt.subtract(remainLocalSettleAmt);
					// e.g. a local amount of 1500 where the first plan closed with 1000 local
					// leaves 500 for the second plan.
					planEntry.set("unplansettlelocamt", planEntry.getBigDecimal("unplansettlelocamt").subtract(curSettleAmtLocal));
					planEntry.set("plansettledlocamt", planEntry.getBigDecimal("plansettledlocamt").add(curSettleAmtLocal));
				}

				// 回写锁定金额，本位币不回写
				if (isWBLock) {
					planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt").subtract(curSettleAmt));
					planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt").add(curSettleAmt));
				}
				// The loop stops once the original amount is used up, so later plans stay
				// untouched.
				settleAmt = settleAmt.subtract(curSettleAmt);
				if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
					break;
				}
			}
		} else {
			DynamicObject planEntry = planEntries.get(0);
			planEntry.set("unplansettleamt", planEntry.getBigDecimal("unplansettleamt").subtract(settleAmt));
			planEntry.set("plansettledamt", planEntry.getBigDecimal("plansettledamt").add(settleAmt));

			boolean isSettleDisposeAll = planEntry.getBigDecimal("unplansettleamt").compareTo(BigDecimal.ZERO) == 0;
			// On a zero-total bill, reaching zero unsettled sets both local fields to zero.
			if (isSettleDisposeAll) {
				planEntry.set("unplansettlelocamt", BigDecimal.ZERO);
				planEntry.set("plansettledlocamt", BigDecimal.ZERO);
			} else {
				planEntry.set("unplansettlelocamt", planEntry.getBigDecimal("unplansettlelocamt").subtract(localSettleAmt));
				planEntry.set("plansettledlocamt", planEntry.getBigDecimal("plansettledlocamt").add(localSettleAmt));
			}

			// 回写锁定金额，本位币不回写
			if (isWBLock) {
				planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt").subtract(settleAmt));
				planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt").add(settleAmt));
			}
		}
	}

	/**
	 * Receives amounts already negated by wbPlanEntryByStrategy, so subtracting them from
	 * unsettled and adding them to settled reverses an earlier settle.
	 */
	private void wbPlanEntryByMaterialOfUnSettle(DynamicObject bill, BigDecimal settleAmt, BigDecimal localSettleAmt, boolean isWBLock) {
		DynamicObjectCollection planEntries = bill.getDynamicObjectCollection("planentity");

		boolean isZeroUnSettle = bill.getBigDecimal("pricetaxtotal").compareTo(BigDecimal.ZERO) == 0;
		// Zero-total bill: the whole reversal goes to the first plan entry, as in the settle case,
		// which needs at least one plan entry.
		if (isZeroUnSettle) {
			DynamicObject planEntry = planEntries.get(0);
			planEntry.set("unplansettleamt", planEntry.getBigDecimal("unplansettleamt").subtract(settleAmt));
			planEntry.set("plansettledamt", planEntry.getBigDecimal("plansettledamt").add(settleAmt));
			boolean isUnSettleDisposeAll = planEntry.getBigDecimal("plansettledamt").compareTo(BigDecimal.ZERO) == 0;
			if (isUnSettleDisposeAll) {
				planEntry.set("unplansettlelocamt", BigDecimal.ZERO);
				planEntry.set("plansettledlocamt", BigDecimal.ZERO);
			} else {
				planEntry.set("unplansettlelocamt", planEntry.getBigDecimal("unplansettlelocamt").subtract(localSettleAmt));
				planEntry.set("plansettledlocamt", planEntry.getBigDecimal("plansettledlocamt").add(localSettleAmt));
			}
			if (isWBLock) {
				planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt").subtract(settleAmt));
				planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt").add(settleAmt));
			}
		} else {
			BigDecimal remainLocalSettleAmt = BigDecimal.ZERO;
			boolean needSpecialHandle = planEntries.size() == 1;
			// Reverses the latest plans first by walking backwards, and each plan gives back at
			// most its settled amount. e.g. reversing -150 from plans settled 100 and 80 takes -80
			// from the last plan and -70 from the first.
			for (int i = planEntries.size() - 1; i >= 0; i--) {
				DynamicObject planEntry = planEntries.get(i);
				BigDecimal settlePlanAmt = planEntry.getBigDecimal("plansettledamt");
				BigDecimal direction = new BigDecimal(settleAmt.signum());
				BigDecimal curSettleAmt = BigDecimal.ZERO;
				if (needSpecialHandle) {
					curSettleAmt = settleAmt;
				} else {
					if (settlePlanAmt.compareTo(BigDecimal.ZERO) != 0) {
						curSettleAmt = settlePlanAmt.abs().compareTo(settleAmt.abs()) >= 0 ? settleAmt.abs() : settlePlanAmt.abs();
					}
					curSettleAmt = curSettleAmt.multiply(direction);
				}
				if (curSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
					//回写已结算金额
					planEntry.set("unplansettleamt", planEntry.getBigDecimal("unplansettleamt").subtract(curSettleAmt));
					planEntry.set("plansettledamt", settlePlanAmt.add(curSettleAmt));
					boolean isUnSettleDisposeAll = planEntry.getBigDecimal("plansettledamt").compareTo(BigDecimal.ZERO) == 0;

					if (isUnSettleDisposeAll) {
						// A plan that is fully reversed returns all its settled local amount to
						// unsettled, and that amount is added to remainLocalSettleAmt.
						remainLocalSettleAmt = remainLocalSettleAmt.add(planEntry.getBigDecimal("plansettledlocamt"));
						planEntry.set("unplansettlelocamt", planEntry.getBigDecimal("planpricetaxloc"));
						planEntry.set("plansettledlocamt", BigDecimal.ZERO);
					} else {
						BigDecimal curSettleAmtLocal = localSettleAmt.subtract(remainLocalSettleAmt.negate());
						planEntry.set("unplansettlelocamt", planEntry.getBigDecimal("unplansettlelocamt").subtract(curSettleAmtLocal));
						planEntry.set("plansettledlocamt", planEntry.getBigDecimal("plansettledlocamt").add(curSettleAmtLocal));
					}

					if (isWBLock) {
						planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt").subtract(curSettleAmt));
						planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt").add(curSettleAmt));
					}
					settleAmt = settleAmt.subtract(curSettleAmt);
					// Stops once the reversal is used up. Plans with nothing settled, and no
					// single-plan special case, are passed over without change.
					if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
						break;
					}
				}
			}
		}
	}

	/**
	 * 回写单据头结算、未结算金额
	 * 注意反结算的状态（原币、本位币）
	 */
	protected void wbHead(DynamicObject bill, SettleRecordVO result, SettleSchemeVO scheme) {
		// Runs for each record before its plan and detail entries. The head balances it leaves are
		// what processCoreBillParam and wbMaterialEntryByStrategy later read.
		BigDecimal settleAmt = result.getTotalSettleAmt();
		BigDecimal localSettleAmt = result.getLocalTotalSettleamt();
		// 反结算回冲结算，故取负
		if (!scheme.isSettle()) {
			settleAmt = settleAmt.negate();
			localSettleAmt = localSettleAmt.negate();
		}
		bill.set("unsettleamount", bill.getBigDecimal("unsettleamount").subtract(settleAmt));
		bill.set("settleamount", bill.getBigDecimal("settleamount").add(settleAmt));

		// When either original balance reaches zero, the local fields are set to pricetaxtotalbase
		// or zero instead of being added up. e.g. settling the last part of a bill sets
		// settleamountbase to the full base total, even if the converted parts summed to 0.01
		// less.
		boolean isSettleDisposeAll = bill.getBigDecimal("unsettleamount").compareTo(BigDecimal.ZERO) == 0;
		boolean isUnSettleDisposeAll = bill.getBigDecimal("settleamount").compareTo(BigDecimal.ZERO) == 0;
		if (isSettleDisposeAll) {
			bill.set("unsettleamountbase", BigDecimal.ZERO);
			bill.set("settleamountbase", bill.getBigDecimal("pricetaxtotalbase"));
		} else if (isUnSettleDisposeAll) {
			bill.set("unsettleamountbase", bill.getBigDecimal("pricetaxtotalbase"));
			bill.set("settleamountbase", BigDecimal.ZERO);
		} else {
			bill.set("unsettleamountbase", bill.getBigDecimal("unsettleamountbase").subtract(localSettleAmt));
			bill.set("settleamountbase", bill.getBigDecimal("settleamountbase").add(localSettleAmt));
		}
	}

	/**
	 * 填核心单据回写参数
	 */
	protected void processCoreBillParam(List<Map<String, Object>> rowList, DynamicObject bill, DynamicObject entry, SettleRecordVO result, SettleSchemeVO scheme) {
		// Builds rows only for APPAYSETTLE and APRECSETTLE records. Each row names the core bill
		// entry, the payable bill and entry, currency, org, supplier and the signed amount, and
		// afterWriteBack passes the rows to disposeCoreBillExceptScmc.
		String settleRelation = result.getSettleRela();
		// 付款类型的结算付款单才给核心单据传结算数据
		if (!ObjectUtils.isEmpty(settleRelation) && (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.APRECSETTLE.getValue().equals(settleRelation))) {
			long mainBillEntryId = result.getMainBillEntryId();
			BigDecimal settleAmt = result.getTotalSettleAmt();
			if (!scheme.isSettle()) {
				settleAmt = settleAmt.negate();
			}
			DynamicObject currency = bill.getDynamicObject("currency");
			// 应收应付结算等级是否分录单据
			if (1 == scheme.getSettleEntryParam()) {
				// At level 1 the matched detail entry must exist and carry a core bill id, type
				// and number; otherwise this record adds no row.
				if (entry == null) {
					return;
				}
				String corebillType = entry.getString("corebilltype");
				String corebillNo = entry.getString("corebillno");
				long corebillId = entry.getLong("corebillid");
				if (corebillId == 0 || ObjectUtils.isEmpty(corebillType) || ObjectUtils.isEmpty(corebillNo)) {
					return;
				}
				// 生成核心单据结算参数
				Map<String, Object> row = new HashMap<>();
				row.put("mainbilltype", corebillType);
				row.put("mainbillid", corebillId);
				row.put("mainbillentryid", entry.getLong("corebillentryid"));
				row.put("apbillid", bill.getLong("id"));
				row.put("apbillentryid", mainBillEntryId);
				row.put("currencyid", currency.getLong("id"));
				row.put("orgid", bill.getLong("org.id"));
				//供应商
				row.put("asstactid", bill.getLong("asstact.id"));
				// 供应商类型
				row.put("asstacttype", bill.getString("asstacttype"));
				row.put("paidamount", settleAmt);
				rowList.add(row);
			} else {
				// At other levels every detail entry with a complete core-bill reference gets a
				// row. headUnSettle already includes this record because wbHead ran first.
				DynamicObjectCollection detailColl = bill.getDynamicObjectCollection("detailentry");
				BigDecimal headAmt = bill.getBigDecimal("pricetaxtotal");
				BigDecimal headUnSettle = bill.getBigDecimal("unsettleamount");
				BigDecimal disposeAmt = BigDecimal.ZERO;
				int count = 0;
				BigDecimal remainDisposeAmount = settleAmt;
				for (DynamicObject detailEntry : detailColl) {
					String corebillType = detailEntry.getString("corebilltype");
					String corebillNo = detailEntry.getString("corebillno");
					long corebillId = detailEntry.getLong("corebillid");
					BigDecimal entryAmt = detailEntry.getBigDecimal("e_pricetaxtotal");
					if (corebillId == 0 || ObjectUtils.isEmpty(corebillType) || ObjectUtils.isEmpty(corebillNo)) {
						continue;
					}

					//全结算
					if (headUnSettle.compareTo(headAmt) == 0) {
						// The entry amounts still hold their values from before this record,
						// because wbMaterialEntry runs afterwards. So when the head is back at its
						// full total, the entry's previous settledamt is what is reversed, negated
						// on unsettle; when the head is at zero, the entry's previous unsettleamt
						// is used.
						disposeAmt = scheme.isSettle() ? detailEntry.getBigDecimal("settledamt") : detailEntry.getBigDecimal("settledamt").negate();
					} else if (headUnSettle.compareTo(BigDecimal.ZERO) == 0) {
						//全反结算
						disposeAmt = scheme.isSettle() ? detailEntry.getBigDecimal("unsettleamt") : detailEntry.getBigDecimal("unsettleamt").negate();
					} else {
						// Partial case: each counted row gets settleAmt times its e_pricetaxtotal
						// share, rounded to currency precision. The remainder is given when count
						// reaches detailColl.size(); e.g. 100 over entries of 30 and 70 on a total
						// of 100 gives 30.00, then the remaining 70.00.
						count++;
						// 最后一条使用减法，差额归最后一行分录。
						if (count == detailColl.size()) {
							disposeAmt = remainDisposeAmount;
						} else {
							BigDecimal proportion = entryAmt.divide(headAmt, 10, RoundingMode.HALF_UP);
							//先按比例处理。
							disposeAmt = settleAmt.multiply(proportion).setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
							remainDisposeAmount = remainDisposeAmount.subtract(disposeAmt);
						}
					}

					// 生成核心单据结算参数
					Map<String, Object> row = new HashMap<>();
					row.put("mainbilltype", corebillType);
					row.put("mainbillid", corebillId);
					row.put("mainbillentryid", detailEntry.getLong("corebillentryid"));
					row.put("apbillid", bill.getLong("id"));
					row.put("apbillentryid", mainBillEntryId);
					row.put("currencyid", currency.getLong("id"));
					row.put("orgid", bill.getLong("org.id"));
					//供应商
					row.put("asstactid", bill.getLong("asstact.id"));
					// 供应商类型
					row.put("asstacttype", bill.getString("asstacttype"));
					row.put("paidamount", disposeAmt);
					rowList.add(row);
				}
			}
		}
	}

	/**
	 * 填核心单据回写参数（以结算方案参数的方式）
	 */
	public void processCoreBillNewParam(Map<Long, Boolean> assactInterMap, DynamicObject bill, DynamicObject entry, SettleRecordVO result, SettleSchemeVO scheme) {
		// 处理自身实体
		this.processCoreBillParamByApSelf(assactInterMap, bill, entry, result, scheme);
		// 处理主单据实体
		this.processCoreBillByApBillMain(assactInterMap, bill, entry, result, scheme);
		// 处理对方单据实体
		this.processCoreBillByApBillAsst(assactInterMap, bill, entry, result, scheme);
	}

	/**
	 * 处理主单据实体
	 */
	protected void processCoreBillByApBillMain(Map<Long, Boolean> assactInterMap, DynamicObject bill, DynamicObject entry, SettleRecordVO result, SettleSchemeVO scheme) {
		// Only main-side records of the listed payable relations produce parameters, and
		// supplier-transfer bills (istanspay) produce none. Each parameter carries both the
		// apbill_* keys and the camel-case settlement keys for the same core bill, and is appended
		// to the list returned by scheme.getParamList().
		String settleRelation = result.getSettleRela();
		// 付款、应付、收付互转
		if (ObjectUtils.isEmpty(settleRelation) || !result.isMainVo()) {
			return;
		}
		if (!SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation) && !SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation) && !SettleRelationEnum.PAYTRANS.getValue().equals(settleRelation) && !SettleRelationEnum.APRECSETTLE.getValue().equals(settleRelation) && !SettleRelationEnum.APLIQUIDATIONSETTLE.getValue().equals(settleRelation)) {
			return;
		}

		// 供应商互转
		if (bill.getBoolean("istanspay")) {
			return;
		}

		DynamicObjectCollection detailColl = bill.getDynamicObjectCollection("detailentry");
		List<Map<String, Object>> paramList = scheme.getParamList();

		DynamicObject currency = bill.getDynamicObject("currency");
		long asstactId = bill.getLong("asstact.id");
		long orgId = bill.getLong("org.id");
		// Suppliers missing from assactInterMap count as not internal.
		Boolean isExistInternal = assactInterMap.getOrDefault(asstactId, Boolean.FALSE);

		List<SettleRecordEntryVO> recordEntryVOS = result.getEntrys();
		BigDecimal entrySettleTotal = BigDecimal.ZERO;
		// Sum of the record's entry amounts, used as the denominator when the record total is
		// split across entries.
		for (SettleRecordEntryVO entryVO : recordEntryVOS) {
			entrySettleTotal = entrySettleTotal.add(entryVO.getSettleAmt());
		}
		BigDecimal totalSettleAmt = result.getTotalSettleAmt();

		// 应收应付结算等级是否分录单据
		if (1 == scheme.getSettleEntryParam()) {
			if (entry == null) {
				logger.info("processCoreBillByApBillMain settleEntry==1 but entry==null");
				return;
			}
			String coreBillType = entry.getString("corebilltype");
			long coreBillId = entry.getLong("corebillid");
			long coreBillEntryId = entry.getLong("corebillentryid");
			long conBillId = entry.getLong("e_conbillid");
			long conBillEntryId = entry.getLong("e_conbillentryid");

			if (!"pm_purorderbill".equals(coreBillType) && !"sctm_scpo".equals(coreBillType) && !"conm_purcontract".equals(coreBillType)) {
				return;
			}
			if (0 == conBillId && 0 == coreBillId) {
				return;
			}
			// 按比例对结算单分录金额进行重新分配
			BigDecimal remainingAmt = totalSettleAmt;
			// Splits the record total over its entries by each entry's share of entrySettleTotal,
			// and the last entry takes the remainder. e.g. a total of 100 over entry amounts 1 and
			// 2 gives 33.33, then 66.67.
			for (int i = 0; i < recordEntryVOS.size(); i++) {
				SettleRecordEntryVO recordEntryVO = recordEntryVOS.get(i);
				BigDecimal recordEntrySettleAmt = totalSettleAmt;
				if (i == recordEntryVOS.size() - 1) {
					recordEntrySettleAmt = remainingAmt;
				} else {
					recordEntrySettleAmt = totalSettleAmt.multiply(recordEntryVO.getSettleAmt()).divide(entrySettleTotal, currency.getInt("amtprecision"), RoundingMode.HALF_UP);
					remainingAmt = remainingAmt.subtract(recordEntrySettleAmt);
				}

				// 核心单据结算参数
				Map<String, Object> param = new HashMap<>(16);
				param.put("apbill_mainbillentity", coreBillType);
				param.put("apbill_mainbillid", coreBillId);
				param.put("apbill_mainbillentryid", coreBillEntryId);
				param.put("internal_company", isExistInternal);
				//结算组织和供应商
				param.put("settleorgid", orgId);
				param.put("supplierid", asstactId);

				//结算参数
				param.put("mainBillEntity", coreBillType);
				param.put("mainBillID", coreBillId);
				param.put("mainBillEntryID", coreBillEntryId);
				param.put("contractID", conBillId);
				param.put("contractEntryID", conBillEntryId);
				param.put("internalAsst", isExistInternal);
				param.put("settleOrgID", orgId);
				param.put("asstactID", asstactId);
				param.put("accessType", "AP");
				// Positive on settle and negated on unsettle.
				param.put("amount", scheme.isSettle() ? recordEntrySettleAmt : recordEntrySettleAmt.negate());
				param.put("settleRelation", settleRelation);

				param.put("ArApBillId", bill.getLong("id"));
				//结算回写关联单据billid和billentryid
				param.put("asst_record_id", recordEntryVO.getBillId());
				param.put("asst_record_entryid", recordEntryVO.getBillEntryId());
				param.put("asst_record_entity", recordEntryVO.getBillEntity());
				paramList.add(param);
			}
		} else {  // 按源单级别
			//统计含税金额非零的分录数
			count = 0;
			// Resets the shared count field to the number of non-zero entries. allocationAmtByPlan
			// decrements it for each non-zero entry and hands out the remainder when it reaches
			// zero, so this reset must come before the loop.
			for (DynamicObject detailEntry : detailColl) {
				if (BigDecimal.ZERO.compareTo(detailEntry.getBigDecimal("e_pricetaxtotal")) != 0) {
					count++;
				}
			}
			//剩余待分配金额
			BigDecimal remainDisDetailAmt = totalSettleAmt;
			Map<Long, BigDecimal> recordEntryUseAmtMap = new HashMap<>(8);
			for (DynamicObject detailEntry : detailColl) {
				// allocationAmtByPlan gives each detail entry's share of the total. A zero-price
				// entry gets zero and is skipped below, before any parameter is built.
				BigDecimal detailSettleAmt = allocationAmtByPlan(detailEntry, bill, remainDisDetailAmt, totalSettleAmt);
				remainDisDetailAmt = remainDisDetailAmt.subtract(detailSettleAmt);

				String coreBillType = detailEntry.getString("corebilltype");
				long coreBillId = detailEntry.getLong("corebillid");
				long coreBillEntryId = detailEntry.getLong("corebillentryid");
				long conBillId = detailEntry.getLong("e_conbillid");
				long conBillEntryId = detailEntry.getLong("e_conbillentryid");

				if (BigDecimal.ZERO.compareTo(detailSettleAmt) == 0) {
					continue;
				}
				// Only purchase order, subcontract order and purchase contract core bills that
				// have a core or contract id get parameters.
				if (!"pm_purorderbill".equals(coreBillType) && !"sctm_scpo".equals(coreBillType) && !"conm_purcontract".equals(coreBillType) || (0 == conBillId && 0 == coreBillId)) {
					continue;
				}
				// 按比例对结算单分录金额进行重新分配
				BigDecimal remainSettleEntryAmt = detailSettleAmt;
				// The entry share is then split over the record's counterpart entries.
				// recordEntryUseAmtMap tracks what each counterpart entry has already absorbed
				// across detail entries.
				for (int i = 0; i < recordEntryVOS.size(); i++) {
					SettleRecordEntryVO recordEntryVO = recordEntryVOS.get(i);
					BigDecimal entrySettleAmt = recordEntryVO.getSettleAmt();
					long asstBillEntryId = recordEntryVO.getBillEntryId();
					BigDecimal recordEntryUseAmt = recordEntryUseAmtMap.getOrDefault(asstBillEntryId, BigDecimal.ZERO);
					BigDecimal disposeAmt = detailSettleAmt;
					// count is zero once allocationAmtByPlan has handed out the last remainder.
					// Each counterpart entry then takes the part of its own amount that is still
					// unused, with its sign turned to match the total when the signs differ.
					if (count == 0) {
						//结算分录与结算单分录正负不一致时，去结算单分录相反数再减已用金额
						if (entrySettleAmt.signum() != totalSettleAmt.signum()) {
							disposeAmt = entrySettleAmt.negate().subtract(recordEntryUseAmt);
						} else {
							disposeAmt = entrySettleAmt.subtract(recordEntryUseAmt);
						}
					} else if (i == recordEntryVOS.size() - 1) {
						disposeAmt = remainSettleEntryAmt;
					} else {
						//结算分录金额 = ap结算单上结算金额 * 应付结算单金额分录 / 结算单金额
						disposeAmt = detailSettleAmt.multiply(entrySettleAmt).divide(entrySettleTotal, currency.getInt("amtprecision"), RoundingMode.HALF_UP);
					}
					//结算分录金额 + 该金额对应应付结算单已用金额 > 应付结算单该金额，则结算分录金额 = 该金额 - 应付结算单已用金额
					if (disposeAmt.abs().add(recordEntryUseAmt.abs()).compareTo(entrySettleAmt.abs()) > 0){
						//结算单分录与回写金额方向相反
						if(totalSettleAmt.signum() != entrySettleAmt.signum()){
							// Reached when this amount plus what the counterpart entry already
							// used would exceed its settle amount in absolute terms. The amount is
							// cut to the unused part, negative when the total and the entry have
							// opposite signs; e.g. an entry of 50 with 40 used and a computed 15
							// is cut to 10.
							disposeAmt = entrySettleAmt.abs().subtract(recordEntryUseAmt.abs()).negate();
						}else{
							disposeAmt = entrySettleAmt.subtract(recordEntryUseAmt);
						}

					}
					// Both the remaining entry share and the counterpart entry's used total move
					// by the amount finally assigned.
					remainSettleEntryAmt = remainSettleEntryAmt.subtract(disposeAmt);
					// Used amounts add up per counterpart entry id across every detail entry of
					// this bill.
					recordEntryUseAmtMap.put(asstBillEntryId, disposeAmt.add(recordEntryUseAmt));

					// 核心单据结算参数
					Map<String, Object> param = new HashMap<>(16);
					param.put("apbill_mainbillentity", coreBillType);
					param.put("apbill_mainbillid", coreBillId);
					param.put("apbill_mainbillentryid", coreBillEntryId);
					param.put("internal_company", isExistInternal);
					//结算组织和供应商
					param.put("settleorgid", orgId);
					param.put("supplierid", asstactId);

					//结算参数
					param.put("mainBillEntity", coreBillType);
					param.put("mainBillID", coreBillId);
					param.put("mainBillEntryID", coreBillEntryId);
					param.put("contractID", conBillId);
					param.put("contractEntryID", conBillEntryId);
					param.put("internalAsst", isExistInternal);
					param.put("settleOrgID", orgId);
					param.put("accessType", "AP");
					param.put("asstactID", asstactId);
					param.put("amount", scheme.isSettle() ? disposeAmt : disposeAmt.negate());
					param.put("settleRelation", settleRelation);

					param.put("ArApBillId", bill.getLong("id"));
					//结算回写关联单据billid和billentryid
					param.put("asst_record_id", recordEntryVO.getBillId());
					param.put("asst_record_entryid", asstBillEntryId);
					param.put("asst_record_entity", recordEntryVO.getBillEntity());
					paramList.add(param);
				}
			}
		}
	}

	/**
	 * 处理对方单据实体
	 */
	protected void processCoreBillByApBillAsst(Map<Long, Boolean> assactInterMap, DynamicObject bill, DynamicObject entry, SettleRecordVO result, SettleSchemeVO scheme) {
		// Handles the counterpart side of an ARAPSETTLE scheme. Only non-main records of
		// non-transfer bills get parameters, and these are tagged with the scheme's relation
		// instead of the record's.
		String settleRelation = scheme.getSettleRelation();
		// 应收应付结算，处理对方单据
		if (result.isMainVo() || SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation) && bill.getBoolean("istanspay")) {
			return;
		}
		if (!SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)) {
			return;
		}
		// 供应商互转
		if (bill.getBoolean("istanspay")) {
			return;
		}

		DynamicObjectCollection detailColl = bill.getDynamicObjectCollection("detailentry");
		// At level 1 the record total is used as it is; this side does no per-counterpart-entry
		// split.
		BigDecimal recordEntrySettleAmt = result.getTotalSettleAmt();

		long orgId = bill.getLong("org.id");
		long asstactId = bill.getLong("asstact.id");
		Boolean isExistInternal = assactInterMap.getOrDefault(asstactId, Boolean.FALSE);
		List<Map<String, Object>> paramList = scheme.getParamList();

		// 应收应付结算等级是否分录单据
		if (1 == scheme.getSettleEntryParam()) {
			if (entry == null) {
				logger.info("processCoreBillByApBillAsst settleEntry==1 but entry==null");
				return;
			}
			String coreBillType = entry.getString("corebilltype");
			if (!"pm_purorderbill".equals(coreBillType) && !"sctm_scpo".equals(coreBillType) && !"conm_purcontract".equals(coreBillType)) {
				return;
			}
			long coreBillId = entry.getLong("corebillid");
			long coreBillEntryId = entry.getLong("corebillentryid");
			long conBillId = entry.getLong("e_conbillid");
			long conBillEntryId = entry.getLong("e_conbillentryid");

			Map<String, Object> param = new HashMap<>(16);
			param.put("internal_company", isExistInternal);
			//结算组织和供应商
			param.put("settleorgid", orgId);
			param.put("supplierid", asstactId);

			param.put("apbill_mainbillentity", coreBillType);
			param.put("apbill_mainbillid", coreBillId);
			param.put("apbill_mainbillentryid", coreBillEntryId);

			//结算参数
			param.put("mainBillEntity", coreBillType);
			param.put("mainBillID", coreBillId);
			param.put("mainBillEntryID", coreBillEntryId);
			param.put("contractID", conBillId);
			param.put("contractEntryID", conBillEntryId);
			param.put("internalAsst", isExistInternal);
			param.put("asstactID", asstactId);
			param.put("settleOrgID", orgId);
			param.put("accessType", "AP");
			param.put("amount", scheme.isSettle() ? recordEntrySettleAmt : recordEntrySettleAmt.negate());
			param.put("settleRelation", settleRelation);
			paramList.add(param);
		} else {
			//统计含税金额非零的分录数
			count = 0;
			// The same count reset as on the main side, needed before allocationAmtByPlan walks
			// the entries.
			for (DynamicObject detailEntry : detailColl) {
				if (BigDecimal.ZERO.compareTo(detailEntry.getBigDecimal("e_pricetaxtotal")) != 0) {
					count++;
				}
			}
			BigDecimal remainDisposeAmount = recordEntrySettleAmt;
			for (DynamicObject detailEntry : detailColl) {
				// 分摊金额
				BigDecimal disposeAmt = allocationAmtByPlan(detailEntry, bill, remainDisposeAmount, recordEntrySettleAmt);
				// remainDisposeAmount shrinks by every share handed out, so the last non-zero
				// entry gets exactly what is left.
				remainDisposeAmount = remainDisposeAmount.subtract(disposeAmt);

				String coreBillType = detailEntry.getString("corebilltype");
				long coreBillId = detailEntry.getLong("corebillid");
				long coreBillEntryId = detailEntry.getLong("corebillentryid");
				long conBillId = detailEntry.getLong("e_conbillid");
				long conBillEntryId = detailEntry.getLong("e_conbillentryid");
				if (BigDecimal.ZERO.compareTo(disposeAmt) == 0) {
					continue;
				}
				if (!"pm_purorderbill".equals(coreBillType) && !"sctm_scpo".equals(coreBillType) && !"conm_purcontract".equals(coreBillType)) {
					continue;
				}

				Map<String, Object> param = new HashMap<>(16);
				param.put("internal_company", isExistInternal);
				//结算组织和供应商
				param.put("settleorgid", orgId);
				param.put("supplierid", asstactId);

				param.put("apbill_mainbillentity", coreBillType);
				param.put("apbill_mainbillid", coreBillId);
				param.put("apbill_mainbillentryid", coreBillEntryId);

				//结算参数
				param.put("mainBillEntity", coreBillType);
				param.put("mainBillID", coreBillId);
				param.put("mainBillEntryID", coreBillEntryId);
				param.put("contractID", conBillId);
				param.put("contractEntryID", conBillEntryId);
				param.put("internalAsst", isExistInternal);
				param.put("asstactID", asstactId);
				param.put("settleOrgID", orgId);
				param.put("accessType", "AP");
				param.put("amount", scheme.isSettle() ? disposeAmt : disposeAmt.negate());
				param.put("settleRelation", settleRelation);
				paramList.add(param);
			}
		}
	}

	/**
	 * 填核心单据回写参数
	 */
	protected void processCoreBillParamByApSelf(Map<Long, Boolean> assactInterMap, DynamicObject bill, DynamicObject entry, SettleRecordVO result, SettleSchemeVO scheme) {
		// Only parameters already tagged with the APSELF relation are used in the counterpart
		// branch below.
		List<Map<String, Object>> paramList = scheme.getParamList().stream().filter(param -> SettleRelationEnum.APSELF.getValue().equals(param.get("settleRelation"))).collect(Collectors.toList());

		// 既不是自身结算主记录，也不是已有自身结算参数的对方记录时不处理
		if (!(SettleRelationEnum.APSELF.getValue().equals(result.getSettleRela()) && result.isMainVo()) && !(result.getSettleRela() == null && !paramList.isEmpty() && !result.isMainVo())) {
			return;
		}
		// Reached for a main APSELF record, or for a non-main record with no relation when APSELF
		// parameters already exist.
		BigDecimal settleAmt = result.getTotalSettleAmt();
		long asstactId = bill.getLong("asstact.id");
		long orgId = bill.getLong("org.id");
		// 自身结算
		if (result.isMainVo()) {
			Boolean isExistInternal = assactInterMap.getOrDefault(asstactId, Boolean.FALSE);
			// 应付单结算
			List<SettleRecordEntryVO> recordEntryVOS = result.getEntrys();
			// 结算单分录去重
			Set<String> uniqueEntryKeys = new HashSet<>(recordEntryVOS.size());
			// Keys are billId_billEntryId of the counterpart entries, and a repeated pair
			// collapses to one key. The same set object is stored in every parameter built for
			// this record and is matched later in the counterpart branch.
			for (SettleRecordEntryVO entryVO : recordEntryVOS) {
				uniqueEntryKeys.add(entryVO.getBillId() + "_" + entryVO.getBillEntryId());
			}
			// 应收应付结算等级是否分录单据
			if (1 == scheme.getSettleEntryParam()) {
				if (entry == null) {
					logger.info("processCoreBillParamByApSelf settleEntry==1 but entry==null");
					return;
				}
				String coreBillType = entry.getString("corebilltype");
				long coreBillId = entry.getLong("corebillid");
				long coreBillEntryId = entry.getLong("corebillentryid");
				long conBillId = entry.getLong("e_conbillid");
				long conBillEntryId = entry.getLong("e_conbillentryid");

				// The sign here is the reverse of the other builders: negated on settle and
				// positive on unsettle.
				BigDecimal amount = scheme.isSettle() ? settleAmt.negate() : settleAmt;
				if (!"pm_purorderbill".equals(coreBillType) && !"sctm_scpo".equals(coreBillType) && !"conm_purcontract".equals(coreBillType)) {
					return;
				}
				// 供应链数据参数
				Map<String, Object> param = new HashMap<>(16);
				// Order data is added only when both core ids are set, and contract data only when
				// both contract ids are set. A purchase-contract core bill with no contract ids
				// gets a parameter with only amount, keys, relation and bill id.
				if (coreBillId != 0 && coreBillEntryId != 0 && ("pm_purorderbill".equals(coreBillType) || "sctm_scpo".equals(coreBillType))) {
					param.put("mainbillid", coreBillId);
					param.put("mainbillentryid", coreBillEntryId);
					param.put("mainbillentity", coreBillType);//使用采购关联的单据类型，包括了委外订单
					param.put("internal_company", isExistInternal);
					//结算组织和供应商
					param.put("settleorgid", orgId);
					param.put("supplierid", asstactId);
					param.put("baseqty", BigDecimal.ZERO);
					param.put("qty", BigDecimal.ZERO);
				}

				// 合同数据参数
				if (conBillId != 0 && conBillEntryId != 0) {
					param.put("apinternalasst", isExistInternal);
					param.put("apasstactid", asstactId);
					param.put("apsettleorgid", orgId);
					param.put("apMainBillEntity", coreBillType);
					param.put("poid", coreBillId);
					param.put("poentryid", coreBillEntryId);
					param.put("baseqty", BigDecimal.ZERO);
					// 合同实体完整名称
					param.put("conbillentity", entry.getString("e_conbillentity.number"));
					param.put("conbillid", conBillId);
					param.put("conbillentryid", conBillEntryId);
				}
				param.put("amount", amount);
				param.put("uniqueEntryKeys", uniqueEntryKeys);
				param.put("settleRelation", result.getSettleRela());
				param.put("ArApBillId", bill.getLong("id"));
				scheme.getParamList().add(param);
			} else {
				//数据来自应付单
				DynamicObjectCollection detailColl = bill.getDynamicObjectCollection("detailentry");
				//统计含税金额非零的分录数
				count = 0;
				for (DynamicObject detailEntry : detailColl) {
					if (BigDecimal.ZERO.compareTo(detailEntry.getBigDecimal("e_pricetaxtotal")) != 0) {
						count++;
					}
				}
				// Detail-level distribution works as in the other builders, and the sign is
				// applied after allocation.
				BigDecimal remainDisposeAmount = settleAmt;
				for (DynamicObject detailEntry : detailColl) {
					String coreBillType = detailEntry.getString("corebilltype");
					// 分摊金额
					BigDecimal disposeAmt = allocationAmtByPlan(detailEntry, bill, remainDisposeAmount, settleAmt);
					remainDisposeAmount = remainDisposeAmount.subtract(disposeAmt);
					if (BigDecimal.ZERO.compareTo(disposeAmt) == 0 || !"pm_purorderbill".equals(coreBillType) && !"sctm_scpo".equals(coreBillType) && !"conm_purcontract".equals(coreBillType)) {
						continue;
					}
					long coreBillId = detailEntry.getLong("corebillid");
					long coreBillEntryId = detailEntry.getLong("corebillentryid");
					long conBillId = detailEntry.getLong("e_conbillid");
					long conBillEntryId = detailEntry.getLong("e_conbillentryid");
					disposeAmt = scheme.isSettle() ? disposeAmt.negate() : disposeAmt;
					// 供应链数据参数
					Map<String, Object> param = new HashMap<>(16);
					if (coreBillId != 0 && coreBillEntryId != 0 && ("pm_purorderbill".equals(coreBillType) || "sctm_scpo".equals(coreBillType))) {
						param.put("mainbillid", coreBillId);
						param.put("mainbillentryid", coreBillEntryId);
						param.put("mainbillentity", coreBillType);
						param.put("internal_company", isExistInternal);
						//结算组织和供应商
						param.put("settleorgid", orgId);
						param.put("supplierid", asstactId);
						param.put("baseqty", BigDecimal.ZERO);
						param.put("qty", BigDecimal.ZERO);
					}

					// 合同数据参数
					param.put("apinternalasst", isExistInternal);
					param.put("apasstactid", asstactId);
					param.put("apsettleorgid", orgId);
					param.put("apMainBillEntity", coreBillType);
					param.put("poid", coreBillId);
					param.put("poentryid", coreBillEntryId);
					param.put("baseqty", BigDecimal.ZERO);
					//合同实体完整名称
					param.put("conbillentity", detailEntry.getString("e_conbillentity.number"));
					param.put("conbillid", conBillId);
					param.put("conbillentryid", conBillEntryId);
					param.put("amount", disposeAmt);
					param.put("uniqueEntryKeys", uniqueEntryKeys);
					param.put("settleRelation", result.getSettleRela());
					param.put("ArApBillId", bill.getLong("id"));
					scheme.getParamList().add(param);
				}
			}
		} else {
			// 对方单据往自己单据回写结算记录信息
			String uniqueEntryKey = result.getMainBillId() + "_" + result.getMainBillEntryId();
			// Set when any detail entry carries a core bill id or entry id.
			boolean isNotWriteBack = false;
			DynamicObjectCollection detailEntry = bill.getDynamicObjectCollection("detailentry");
			// 若分录关联了核心单据，则过滤掉包含当前单据分录的参数
			for (DynamicObject detail : detailEntry) {
				long coreBillId = detail.getLong("corebillid");
				long coreBillEntryId = detail.getLong("corebillentryid");
				if (0 == coreBillId && 0 == coreBillEntryId) {
					continue;
				}
				isNotWriteBack = true;
			}
			// Rebuilds the scheme's parameter list from the APSELF parameters only. When the bill
			// has a core link, parameters whose key set contains this record's bill and entry are
			// dropped. Parameters with other relations are not carried into the new list.
			List<Map<String, Object>> tempParamList = new ArrayList<>(paramList.size());
			for (Map<String, Object> param : paramList) {
				Set<String> uniqueEntryKeys = (Set<String>) param.get("uniqueEntryKeys");
				if (isNotWriteBack && uniqueEntryKeys.contains(uniqueEntryKey)) {
					continue;
				}
				tempParamList.add(param);
			}
			scheme.setParamList(tempParamList);
		}
	}

	//剩余待分摊的非零分录数
	private int count = 0;

	/**
	 * 按比例分摊-单据金额转本次结算金额
	 *
	 * @param detailEntry          需要回冲的 应收应付单 物料分录
	 * @param bill                 需要回冲的 应收应付单
	 * @param remainDisposeAmount  应收应付单分录剩余的可回冲金额（本次回冲的金额不包括该金额，已处理在此方法中）
	 * @param allocationAllAmt     应收应付单本次可回冲金额
	 * @return 本次回冲的金额
	 */
	private BigDecimal allocationAmtByPlan(DynamicObject detailEntry, DynamicObject bill, BigDecimal remainDisposeAmount, BigDecimal allocationAllAmt) {
		//应收应付单分录本次回冲的金额
		BigDecimal disposeAmt = BigDecimal.ZERO;
		// Null inputs return zero without changing count; a zero-price entry also returns zero
		// before count is decremented.
		if (detailEntry == null || bill == null) {
			return disposeAmt;
		}
		DynamicObject currency = bill.getDynamicObject("currency");
		//应收应付单含税总额（原币）
		BigDecimal headAmt = bill.getBigDecimal("pricetaxtotal");
		//应收应付单含税未结算总额（原币）
		BigDecimal headUnSettle = bill.getBigDecimal("unsettleamount");
		//应收应付单当前分录含税总额（原币）
		BigDecimal entryAmt = detailEntry.getBigDecimal("e_pricetaxtotal");
		// 分录含税金额为0的直接跳过
		if (entryAmt.compareTo(BigDecimal.ZERO) == 0) {
			return disposeAmt;
		}
		// 剩余非零分录数减一
		count--;
		// count is decremented for each non-zero entry before the case is chosen, so the entry
		// that brings it to zero gets remainDisposeAmount. A head at its full total uses the
		// entry's settledamt, a head at zero uses unsettleamt, and both read the entry as it
		// stands when the builder runs.
		if (headUnSettle.compareTo(headAmt) == 0) {
			//应收应付全额结算
			disposeAmt = detailEntry.getBigDecimal("settledamt");
		} else if (headUnSettle.compareTo(BigDecimal.ZERO) == 0) {
			//应收应付全部反结算
			disposeAmt = detailEntry.getBigDecimal("unsettleamt");
		} else if (count == 0) {
			// 最后分录使用剩余值，防止小数精度问题
			disposeAmt = remainDisposeAmount;
		} else {
			// 比例分摊
			disposeAmt = allocationAllAmt.multiply(entryAmt).divide(headAmt, currency.getInt("amtprecision"), RoundingMode.HALF_UP);
		}
		// Example: a total of 100 with entries 25 and 75, allocating 40 on a partly settled head.
		// The first entry gets 40 times 25 / 100 = 10.00, the caller leaves 30, and the second
		// entry brings count to zero and gets 30.
		return disposeAmt;
	}

	/**
	 * 填核心单据回写参数
	 *
	 */
	@Deprecated
	protected void processCoreBillParam(List<Map<String, Object>> rowList, DynamicObject bill, SettleRecordVO result, SettleSchemeVO scheme) {
		// Row builder with the same relation filter as the newer overload. At level 1 it scans the
		// detail entries for the main entry id, and for APRECSETTLE it flips the row amount's sign
		// once more.
		String settleRelation = result.getSettleRela();
		// 付款类型的结算付款单才给核心单据传结算数据
		if (ObjectUtils.isEmpty(settleRelation) || !SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation) && !SettleRelationEnum.APRECSETTLE.getValue().equals(settleRelation)) {
			return;
		}
		long mainBillEntryId = result.getMainBillEntryId();
		BigDecimal settleAmt = result.getTotalSettleAmt();
		if (!scheme.isSettle()) {
			settleAmt = settleAmt.negate();
		}
		DynamicObject currency = bill.getDynamicObject("currency");

		// 应收应付结算等级是否分录单据
		if (1 == scheme.getSettleEntryParam()) {
			DynamicObjectCollection detailColl = bill.getDynamicObjectCollection("detailentry");
			for (DynamicObject detailEntry : detailColl) {
				long entryId = detailEntry.getLong("id");
				if (mainBillEntryId != entryId) {
					continue;
				}
				String corebillType = detailEntry.getString("corebilltype");
				String corebillNo = detailEntry.getString("corebillno");
				long corebillId = detailEntry.getLong("corebillid");
				if (corebillId == 0 || ObjectUtils.isEmpty(corebillType) || ObjectUtils.isEmpty(corebillNo)) {
					continue;
				}
				// 生成核心单据结算参数
				Map<String, Object> row = new HashMap<>();
				row.put("mainbilltype", corebillType);
				row.put("mainbillid", corebillId);
				row.put("mainbillentryid", detailEntry.getLong("corebillentryid"));
				row.put("apbillid", bill.getLong("id"));
				row.put("apbillentryid", mainBillEntryId);
				row.put("currencyid", currency.getLong("id"));
				row.put("orgid", bill.getLong("org.id"));
				//供应商
				row.put("asstactid", bill.getLong("asstact.id"));
				// 供应商类型
				row.put("asstacttype", bill.getString("asstacttype"));
				//关联结算单则为负数
				if (SettleRelationEnum.APRECSETTLE.getValue().equals(settleRelation)) {
					settleAmt = settleAmt.negate();
				}
				row.put("paidamount", settleAmt);
				rowList.add(row);
			}
		} else {
			DynamicObjectCollection detailColl = bill.getDynamicObjectCollection("detailentry");
			BigDecimal headAmt = bill.getBigDecimal("pricetaxtotal");
			BigDecimal headUnSettle = bill.getBigDecimal("unsettleamount");
			BigDecimal disposeAmt = BigDecimal.ZERO;
			int count = 0;
			BigDecimal remainDisposeAmount = settleAmt;
			for (DynamicObject detailEntry : detailColl) {
				String corebillType = detailEntry.getString("corebilltype");
				String corebillNo = detailEntry.getString("corebillno");
				long corebillId = detailEntry.getLong("corebillid");
				BigDecimal entryAmt = detailEntry.getBigDecimal("e_pricetaxtotal");
				if (corebillId == 0 || ObjectUtils.isEmpty(corebillType) || ObjectUtils.isEmpty(corebillNo)) {
					continue;
				}
				//全结算
				if (headUnSettle.compareTo(headAmt) == 0) {
					disposeAmt = scheme.isSettle() ? detailEntry.getBigDecimal("settledamt") : detailEntry.getBigDecimal("settledamt").negate();
				} else if (headUnSettle.compareTo(BigDecimal.ZERO) == 0) {
					//全反结算
					disposeAmt = scheme.isSettle() ? detailEntry.getBigDecimal("unsettleamt") : detailEntry.getBigDecimal("unsettleamt").negate();
				} else {
					count++;
					// 最后一条使用减法，差额归最后一行分录。
					if (count == detailColl.size()) {
						disposeAmt = remainDisposeAmount;
					} else {
						BigDecimal proportion = entryAmt.divide(headAmt, 10, RoundingMode.HALF_UP);
						//先按比例处理。
						disposeAmt = settleAmt.multiply(proportion).setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
						remainDisposeAmount = remainDisposeAmount.subtract(disposeAmt);
					}
				}
				//核心单据结算参数
				Map<String, Object> row = new HashMap<>();
				row.put("mainbilltype", corebillType);
				row.put("mainbillid", corebillId);
				row.put("mainbillentryid", detailEntry.getLong("corebillentryid"));
				row.put("apbillid", bill.getLong("id"));
				row.put("apbillentryid", mainBillEntryId);
				row.put("currencyid", currency.getLong("id"));
				row.put("orgid", bill.getLong("org.id"));
				//供应商
				row.put("asstactid", bill.getLong("asstact.id"));
				// 供应商类型
				row.put("asstacttype", bill.getString("asstacttype"));
				//关联结算单则为负数
				if (SettleRelationEnum.APRECSETTLE.getValue().equals(settleRelation)) {
					// Each row's amount is negated for APRECSETTLE before it is stored.
					disposeAmt = disposeAmt.negate();
				}
				row.put("paidamount", disposeAmt);
				rowList.add(row);
			}
		}
	}

	/**
	 * 后续处理（回写完成后调用，如影响费用状态）
	 */
	protected void afterWriteBack(List<Map<String, Object>> rowList, Collection<DynamicObject> objColl, SettleSchemeVO scheme) {
		//更新单据的结算状态
		for (DynamicObject bill : objColl) {
			// Status is taken from the detail entries after every record in the batch has been
			// applied.
			bill.set("settlestatus", getBillSettleStatus(bill));
		}
		// 费用影响、核心单据影响等
		this.disposeFeeBill(objColl, scheme);
		// Core-bill rows from all records are handled in one call, together with the settle
		// direction.
		PaySettle4ScmcHelper.disposeCoreBillExceptScmc(rowList, scheme.isSettle());
		//记日志
		OpLogServiceHelper.addLog(scheme.isSettle() ? "settle" : "unsettle", scheme.toString(), objColl.toArray(new DynamicObject[0]), false);
	}


	/**
	 * 单据层面影响费用（结算、反结算）
	 */
	protected void disposeFeeBill(Collection<DynamicObject> objColl, SettleSchemeVO scheme) {
		boolean settle = scheme.isSettle();
		logger.info("disposeFeeBill start");
		PaySettle4ScmcHelper.disposeFeeBill(objColl, settle);
		logger.info("disposeFeeBill end");
	}

	/**
	 * Returns settled when every detail entry has zero unsettleamt, unsettle when every one has
	 * zero settledamt, and partsettle otherwise. A bill with no detail entries counts as settled,
	 * because the first loop finds nothing non-zero.
	 */
	private String getBillSettleStatus(DynamicObject bill) {
		DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("detailentry");
		boolean settled = true;
		for (DynamicObject entry : entryColl) {
			BigDecimal unsettleAmt = entry.getBigDecimal("unsettleamt");
			if (unsettleAmt.compareTo(BigDecimal.ZERO) != 0) {
				settled = false;
				break;
			}
		}
		if (settled) {
			return "settled";
		}

		boolean unSettle = true;
		for (DynamicObject entry : entryColl) {
			BigDecimal settledAmt = entry.getBigDecimal("settledamt");
			if (settledAmt.compareTo(BigDecimal.ZERO) != 0) {
				unSettle = false;
				break;
			}
		}
		if (unSettle) {
			return "unsettle";
		}
		return "partsettle";
	}

	/**
	 * The field list for the load in writeBack0, mixing head, detail-entry and plan fields in one
	 * flat list. Each field here is loaded into the bill objects that the write-back and parameter
	 * builders read and change.
	 */
	protected List<String> getSelector() {
		List<String> selector = new ArrayList<>(50);
		selector.add("id");
		selector.add("org");
		selector.add("billno");
		selector.add("asstacttype");
		selector.add("asstact");
		selector.add("settlestatus");
		selector.add("currency");
		selector.add("pricetaxtotal");
		selector.add("pricetaxtotalbase");
		selector.add("settleamount");
		selector.add("settleamountbase");
		selector.add("unsettleamount");
		selector.add("unsettleamountbase");
		selector.add("exchangerate");
		selector.add("premiumamt");
		// 本位币
		selector.add("basecurrency");
		// 报价币折本位币汇率方式
		selector.add("quotation");

		// 分录金额字段
		selector.add("e_pricetaxtotal");
		selector.add("e_pricetaxtotalbase");
		selector.add("settledamt");
		selector.add("settledamtbase");
		selector.add("unsettleamt");
		selector.add("unsettleamtbase");
		selector.add("lockedamt");
		selector.add("unlockamt");

		// 源单字段
		selector.add("sourcebilltype");
		selector.add("e_sourcebillid");
		selector.add("e_sourcebillentryid");

		// 核心单据字段
		selector.add("corebilltype");
		selector.add("corebillno");
		selector.add("corebillid");
		selector.add("corebillentryid");

		// 计划字段
		selector.add("planpricetax");
		selector.add("planpricetaxloc");
		selector.add("unplansettleamt");
		selector.add("unplansettlelocamt");
		selector.add("plansettledamt");
		selector.add("plansettledlocamt");
		selector.add("planlockedamt");
		selector.add("unplanlockamt");

		// 合同信息
		selector.add("e_baseunitqty");
		selector.add("quantity");
		selector.add("e_conbillentity");
		selector.add("e_conbillid");
		selector.add("e_conbillentryid");

		// 是否赠品 是否互转单
		selector.add("ispresent");
		selector.add("istanspay");

		// 费用标签 结算版本号
		selector.add("e_expensebillids_tag");
		selector.add("settleversion");

		return selector;
	}

	private void initPreParamMap(Map<Long, DynamicObject> apBillMap, SettleSchemeVO scheme) {
		// Rebuilt on every call, so no parameter from an earlier batch survives. It stays empty
		// when settling at level 2, because wbPlanEntry takes the by-id path there unless a record
		// level overrides it.
		preParamMap = new HashMap<>(apBillMap.size());
		boolean settle = scheme.isSettle();
		//结算且按计划分录级别回写时不处理预付计划
		if (settle && 2 == scheme.getSettleEntryParam()) {
			return;
		}

		List<Long> apBillIds = new ArrayList<>(apBillMap.size());
		Set<Map.Entry<Long, DynamicObject>> entrySet = apBillMap.entrySet();
		for (Map.Entry<Long, DynamicObject> entry : entrySet) {
			DynamicObject bill = entry.getValue();
			// Only bills with a non-zero premiumamt are candidates.
			if (bill.getBigDecimal("premiumamt").compareTo(BigDecimal.ZERO) != 0) {
				apBillIds.add(entry.getKey());
			}
		}
		if (apBillIds.isEmpty()) {
			return;
		}
		QFilter settleFilter = new QFilter("mainbillid", "in", apBillIds);
		// Looks for existing PREMSETTLE settlement records whose main bill is one of the
		// candidates.
		settleFilter.and(new QFilter("settlerelation", "=", SettleRelationEnum.PREMSETTLE.getValue()));

		if (settle) {
			// On settle, a bill that already has such a record gets no parameter. The others get a
			// forward parameter for their full premium amount.
			DynamicObjectCollection result = QueryServiceHelper.query("ap_settlerecord", "mainbillid as id", settleFilter.toArray(), "");
			List<Long> preSettledPks = ArApHelper.getPks(result);
			for (Long apBillId : apBillIds) {
				//已经冲销预付款的，不再重复进行预付款冲销
				if (!preSettledPks.contains(apBillId)) {
					DynamicObject apBill = apBillMap.get(apBillId);
					int basePrecison = apBill.getInt("basecurrency.amtprecision");
					EntryWBParam param = new EntryWBParam();
					param.setForward(true);
					param.setWbType(EntryWBTypeEnum.SETTLE.getValue());
					param.setWbAmt(apBill.getBigDecimal("premiumamt"));
					// The local amount is premium times exchange rate at base-currency precision;
					// e.g. 100.00 at rate 6.5 with precision 2 gives 650.00.
					param.setWbLocalAmt(apBill.getBigDecimal("premiumamt").multiply(apBill.getBigDecimal("exchangerate")).setScale(basePrecison, RoundingMode.HALF_UP));
					preParamMap.put(apBillId, param);
				}
			}
		} else {
			// On unsettle, only records that are neither iswrittenoff nor hadwrittenoff count.
			// Only bills that have one get a reverse parameter, with forward set to false.
			settleFilter.and("iswrittenoff", "=", Boolean.FALSE).and("hadwrittenoff", "=", Boolean.FALSE);
			DynamicObjectCollection result = QueryServiceHelper.query("ap_settlerecord", "mainbillid as id", settleFilter.toArray(), "");
			List<Long> preSettledPks = ArApHelper.getPks(result);
			for (Long apBillId : apBillIds) {
				//未冲销预付款的单据没有预付计划，反结算时不处理
				if (preSettledPks.contains(apBillId)) {
					DynamicObject apBill = apBillMap.get(apBillId);
					int basePrecison = apBill.getInt("basecurrency.amtprecision");
					EntryWBParam param = new EntryWBParam();
					param.setForward(false);
					param.setWbType(EntryWBTypeEnum.SETTLE.getValue());
					param.setWbAmt(apBill.getBigDecimal("premiumamt"));
					param.setWbLocalAmt(apBill.getBigDecimal("premiumamt").multiply(apBill.getBigDecimal("exchangerate")).setScale(basePrecison, RoundingMode.HALF_UP));
					preParamMap.put(apBillId, param);
				}
			}
		}
	}
}
