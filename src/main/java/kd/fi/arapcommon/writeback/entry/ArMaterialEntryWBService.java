/*
 * Picks the material-entry disposers that run for one entry write-back, based on the write-back
 * type in the parameter. It also records, in the inherited entryDisposerMap, the amount each
 * disposer receives.
 */
package kd.fi.arapcommon.writeback.entry;

import kd.fi.arapcommon.enums.EntryWBTypeEnum;
import kd.fi.arapcommon.service.fin.ArMaterialEntryDisposer;
import kd.fi.arapcommon.service.fin.ArMaterialEntrySettleDisposer;
import kd.fi.arapcommon.service.fin.ArMaterialEntrySettleLocalDisposer;
import kd.fi.arapcommon.service.fin.EntryDisposer;

/**
 * ArMaterialEntryWBService作为实现EntryWBBaseService抽象类，分录回写参数初始化调用支持本币的ArMaterialEntryDisposer/ArMaterialEntrySettleDisposer/ArMaterialEntrySettleLocalDisposer
 */
public class ArMaterialEntryWBService extends EntryWBBaseService {

	@Override
	protected void initDisposer(EntryWBParam param) {
		// Base initialisation runs before any disposer is added here.
		super.initDisposer(param);
		// A null parameter adds nothing, and so does a write-back type other than push or settle.
		if (param != null) {
			if (EntryWBTypeEnum.PUSH.getValue().equals(param.getWbType())) {
				// 下推
				EntryDisposer lockDisposer = new ArMaterialEntryDisposer();
				entryDisposerMap.put(lockDisposer, param.getWbAmt());

			} else if (EntryWBTypeEnum.SETTLE.getValue().equals(param.getWbType())) {
				// 核销
				if (param.isNeedWBLock()) {
					EntryDisposer lockDisposer = new ArMaterialEntryDisposer();
					entryDisposerMap.put(lockDisposer, param.getWbAmt());

				}
				// Settle always adds this disposer with the transaction amount and the local
				// disposer with the local-currency amount. The lock disposer above is added only
				// when a lock is requested, so settle yields two or three map entries.
				EntryDisposer settleDisposer = new ArMaterialEntrySettleDisposer();
				entryDisposerMap.put(settleDisposer, param.getWbAmt());
				EntryDisposer settleLocalDisposer = new ArMaterialEntrySettleLocalDisposer();
				entryDisposerMap.put(settleLocalDisposer, param.getWbLocalAmt());
			}
		}
	}

}
