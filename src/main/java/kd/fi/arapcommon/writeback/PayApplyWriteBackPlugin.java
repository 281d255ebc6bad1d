/*
 * Collects, per target entry row, the amounts committed against ap_finapbill or ar_finarbill
 * entries on the locked-amount fields, and applies them through the lock write-back helpers once
 * the source bills are saved. afterCommitAmount must run first: it fills the two maps with
 * DisposerInfo records, whose sign comes from the operation and the target bill status, and it
 * negates receivable amounts once more. afterSaveSourceBill then merges a map with
 * ArApHelper.processWriteBackMap and calls CommonSettleServiceHelper.settleAddMutexCtrlInTX on the
 * bill ids. It then picks inverse or direct write-back.
 */
package kd.fi.arapcommon.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.writeback.bill.DisposerInfo;
import kd.fi.arapcommon.service.writeback.bill.FinApLockWBServiceHelper;
import kd.fi.arapcommon.service.writeback.bill.FinArLockWBServiceHelper;

public class PayApplyWriteBackPlugin extends AbstractWriteBackPlugIn {
	
	private static final Log logger = LogFactory.getLog(PayApplyWriteBackPlugin.class);
	
	/**
	 * Keyed by target entry id; each list gathers every commit from ap_finapbill entries to that
	 * row.
	 */
	private final Map<Long, List<DisposerInfo>> srcWriteBackFinApMap = new HashMap<Long,List<DisposerInfo>>(64);
	
	private final Map<Long, List<DisposerInfo>> srcWriteBackFinArMap = new HashMap<Long,List<DisposerInfo>>(64);
	
	private final List<String> fieldKeys = Arrays.asList("lockedamt", "planlockedamt", "planlockedamt", "e_lockedamt");
	
	/**
	 * Set during a save when a target bill has status D or E. Once true it stays true for this
	 * instance and makes afterSaveSourceBill use inverse write-back.
	 */
	private boolean isClose = false;

	@Override
	public void afterCommitAmount(AfterCommitAmountEventArgs e) {
		// Only the locked-amount fields in fieldKeys are tracked; other commits are ignored.
		if (!fieldKeys.contains(e.getSrcFieldKey())) {
			return;
		}
		String srcEntityKey = e.getSrcSubMainType().getName();
		DynamicObject srcBill = (DynamicObject) e.getSrcActiveRow().getParent();
		long sourceId = srcBill.getLong("id");
		long sourceEntryId = e.getSrcActiveRow().getLong("id");
		long tarRowId = e.getTargetRowId().getEntryId();
		BigDecimal disposeAmt = getNeedWriteBackAmount(e);
		
		if ("ap_finapbill".equals(srcEntityKey)) {
			DisposerInfo info = new DisposerInfo(sourceId, sourceEntryId, disposeAmt);
			// getOrDefault hands back a fresh list for a new row, so the put that follows is what
			// stores it.
			List<DisposerInfo> disposerInfos = srcWriteBackFinApMap.getOrDefault(tarRowId, new ArrayList<>(8));
			disposerInfos.add(info);
			srcWriteBackFinApMap.put(tarRowId, disposerInfos);
		}
		if ("ar_finarbill".equals(srcEntityKey)) {
			// Receivable amounts take the opposite sign to payable ones: for a Delete with currVal
			// 200, getNeedWriteBackAmount gives -200 and this records 200.
			DisposerInfo info = new DisposerInfo(sourceId, sourceEntryId, disposeAmt.negate());
			List<DisposerInfo> disposerInfos = srcWriteBackFinArMap.getOrDefault(tarRowId, new ArrayList<>(8));
			disposerInfos.add(info);
			srcWriteBackFinArMap.put(tarRowId, disposerInfos);
		}
	}

	@Override
	public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
		logger.info("PayApplyWriteBackPlugin afterSaveSourceBill start ");
		DynamicObject[] srcDataEntities = e.getSrcDataEntities();
		if (ObjectUtils.isEmpty(srcDataEntities)) {
			return;
		}
		// The first element's entity type decides for the whole batch, and only the map for that
		// type is applied.
		String entityName = srcDataEntities[0].getDataEntityType().getName();
		if (!"ap_finapbill".equals(entityName) && !"ar_finarbill".equals(entityName)) {
			return;
		}
		logger.info("PayApplyWriteBackPlugin afterSaveSourceBill begin writeback finAp and finAr ");
		// Delete, Invalid or a closed target selects inverse write-back for both maps.
		boolean isRelease = isRelease() || isClose;
		// process writeBackFinApMap
		Map<Long, DisposerInfo> writeBackFinApMap = ArApHelper.processWriteBackMap(srcWriteBackFinApMap);
		if (!writeBackFinApMap.isEmpty() && "ap_finapbill".equals(entityName)) {
			logger.info("PayApplyWriteBackPlugin afterSaveSourceBill writeBackFinApMap not null ");
			Set<Long> finApBillIds = writeBackFinApMap.values().stream().map(DisposerInfo::getSourceId)
					.collect(Collectors.toSet());
			CommonSettleServiceHelper.settleAddMutexCtrlInTX(finApBillIds, "ap_finapbill", false);
			if (isRelease) {
				FinApLockWBServiceHelper.inverseWriteBack(finApBillIds, writeBackFinApMap);
			} else {
				FinApLockWBServiceHelper.directWriteBack(finApBillIds, writeBackFinApMap);
			}
		}
		// process writeBackFinArMap
		Map<Long, DisposerInfo> writeBackFinArMap = ArApHelper.processWriteBackMap(srcWriteBackFinArMap);
		if (!writeBackFinArMap.isEmpty() && "ar_finarbill".equals(entityName)) {
			logger.info("PayApplyWriteBackPlugin afterSaveSourceBill writeBackFinArMap not null ");
			Set<Long> finArBillIds = writeBackFinArMap.values().stream().map(DisposerInfo::getSourceId)
					.collect(Collectors.toSet());
			CommonSettleServiceHelper.settleAddMutexCtrlInTX(finArBillIds, "ar_finarbill", false);
			if (isRelease) {
				FinArLockWBServiceHelper.inverseWriteBack(finArBillIds, writeBackFinArMap);
			} else {
				FinArLockWBServiceHelper.directWriteBack(finArBillIds, writeBackFinArMap);
			}
		}
	}
	
	/**
	 * Starts from the committed current value and negates it for Delete/Invalid, for a Save whose
	 * target bill has status C, and for UnCancel. A Save against status D or E keeps the sign but
	 * sets isClose.
	 */
	private BigDecimal getNeedWriteBackAmount(AfterCommitAmountEventArgs e) {
		BigDecimal disposeAmt = e.getCurrVal();
		// 删除/作废时逆向
		if (isRelease()) {
			disposeAmt = disposeAmt.negate();
		} else {
			// 保存时，根据目标单据状态判断是否需要释放锁定金额
			if ("save".equalsIgnoreCase(getOpType())) {
				DynamicObject targetActiveRow = e.getTargetActiveRow();
				if (targetActiveRow != null) {
					DynamicObject target = (DynamicObject) targetActiveRow.getParent();
					if ("D".equals(target.getString("billstatus")) || "E".equals(target.getString("billstatus"))) {
						isClose = true;
					}
					if ("C".equals(target.getString("billstatus"))) {
						disposeAmt = disposeAmt.negate();
					}
				}
			}
			// 反取消
			if ("UnCancel".equalsIgnoreCase(getOpType())) {
				disposeAmt = disposeAmt.negate();
			}
		}
		return disposeAmt;
	}

	/**
	 * The comparison ignores case, so both Delete and delete count.
	 */
	private boolean isRelease() {
		String opType = getOpType();
		return "delete".equalsIgnoreCase(opType) || "invalid".equalsIgnoreCase(opType);
	}

}
