/*
 * Runs bill verification for sets of main and auxiliary bill ids through one shared pipeline. Each
 * set-based entry point prepares a SettleSchemeVO and loads both bill groups through the subclass
 * hooks. It then calls verify on the template returned by getService() with the "auto" argument.
 * Finally it copies the record PKs that were collected on that same scheme into a new
 * SettleResult.
 */
package kd.fi.arapcommon.api.verify;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.api.param.NoAssignSettleParam;
import kd.fi.arapcommon.api.param.SettleResult;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public abstract class AbstractVerifyService implements IVerifyService{

	@Override
	public SettleResult verifyByBotp(Set <Long> mainBillIds, Set <Long> asstBillIds) {
		SettleSchemeVO settleSchemeVO = new SettleSchemeVO();
		// This flag is the only thing that differs from verifyByCore; the rest of the pipeline is
		// the same.
		settleSchemeVO.setOnlyByBotp(true);
		DynamicObject[] mainBills = getMainBills(mainBillIds);
		DynamicObject[] asstBills = getAsstBills(asstBillIds);
		AbstractVerifyTemplate service = getService();
		service.verify(mainBills, asstBills, settleSchemeVO,"auto");
		SettleResult settleResult = new SettleResult();
		// The PKs are read from the scheme only after verify returns, so the template has to store
		// them on the scheme object it was given.
		settleResult.setSettleRecordPKs(settleSchemeVO.getRecordPks());
		return settleResult;
	}

	@Override
	public SettleResult verifyByBotp(long mainbillId, long asstbillId) {
		return null;
	}

	@Override
	public SettleResult verifyByCore(Set <Long> mainBillIds, Set <Long> asstBillIds) {
		SettleSchemeVO settleSchemeVO = new SettleSchemeVO();
		// This method sets the core-bill flag on a fresh scheme instead of the source-bill flag;
		// every other step matches verifyByBotp.
		settleSchemeVO.setOnlyByCoreBill(true);
		DynamicObject[] mainBills = getMainBills(mainBillIds);
		DynamicObject[] asstBills = getAsstBills(asstBillIds);
		AbstractVerifyTemplate service = getService();
		service.verify(mainBills, asstBills, settleSchemeVO,"auto");
		SettleResult settleResult = new SettleResult();
		settleResult.setSettleRecordPKs(settleSchemeVO.getRecordPks());
		return settleResult;
	}

	@Override
	public SettleResult verifyByCore(long mainBillId, long asstbillId) {
		return null;
	}

	@Override
	public SettleResult settle(NoAssignSettleParam settleParam, SettleSchemeVO settleSchemeVO) {
		DynamicObject[] mainBills = getMainBills(settleParam.getMainBillIds());
		DynamicObject[] asstBills = getAsstBills(settleParam.getAsstBillIds());
		AbstractVerifyTemplate service = getService();
		service.verify(mainBills, asstBills, settleSchemeVO,"auto");
		SettleResult settleResult = new SettleResult();
		settleResult.setSettleRecordPKs(settleSchemeVO.getRecordPks());
		return settleResult;
	}

	/**
	 * The subclass hooks below decide which bill data is loaded and which template performs the
	 * matching.
	 */
	protected abstract DynamicObject[] getMainBills(Set <Long> mainBillIds);

	protected abstract DynamicObject[] getAsstBills(Set <Long> asstBillIds);

	protected abstract AbstractVerifyTemplate getService();

	protected abstract List <BillSettleVO> getMainSettleVOList(DynamicObject[] mainBills,SettleSchemeVO settleSchemeVO);

	protected abstract List <BillSettleVO> getAsstSettleVOList(DynamicObject[] asstBills,SettleSchemeVO settleSchemeVO);
}
