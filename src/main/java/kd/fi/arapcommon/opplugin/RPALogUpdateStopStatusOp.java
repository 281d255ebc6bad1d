/*
 * Stops RPA execution log records in bulk. The validator rejects any record whose executestate is
 * not "1", the state its message calls executing. Records that pass are then marked stopped and
 * saved at the end of the operation transaction. onPreparePropertys loads the three fields that
 * these two steps read and write.
 */
package kd.fi.arapcommon.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * RPA执行日志单据，批量中止执行状态更新操作
 */
public class RPALogUpdateStopStatusOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("isstop");
        e.getFieldKeys().add("executestate");
        e.getFieldKeys().add("schemenumber");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject info = dataEntity.getDataEntity();
                    String executeState = info.getString("executestate");
                    // Any other value, including null, adds a message for that record carrying its
                    // schemenumber.
                    if (!"1".equals(executeState)) {
                        String schemeNumber = info.getString("schemenumber");
                        this.addMessage(dataEntity, ResManager.loadKDString("方案编码：%s，执行状态为执行中的数据才允许中止执行。",
                                "RPALogUpdateStopStatusOp_0", "fi-arapcommon", schemeNumber));
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] infos = e.getDataEntities();
        for(DynamicObject info : infos) {
            // Sets isstop to "1" and executestate back to "0", then saves every record in one
            // call.
            info.set("isstop", "1");
            info.set("executestate", "0");
        }
        SaveServiceHelper.save(infos);
    }
}
