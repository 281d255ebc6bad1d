/*
 * Forwards the given payment bills unchanged to ApplyPayWBFinBillServiceHelper.directWriteBack,
 * adding no logic of its own.
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.writeback.helper.ApplyPayWBFinBillServiceHelper;

@Deprecated
public class ApplyPayOPDisposeHelper {

    public void sourceBillDisposeMaterial(DynamicObject[] payBills) {
        ApplyPayWBFinBillServiceHelper.directWriteBack(payBills);
    }

}
