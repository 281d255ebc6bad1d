/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * A standard operation that a form invokes on its entity (the source of the form's
 * BeforeDoOperation/AfterDoOperation events). {@link #create} picks the class by operation type;
 * {@link #invokeOperation} runs it through {@link OperationServiceHelper}.
 */
public class DefaultEntityOperate extends FormOperate {

    public DefaultEntityOperate(String operateKey, String type, String entityId, OperateOption option) {
        setOperateKey(operateKey);
        setType(type);
        setEntityId(entityId);
        setOption(option == null ? OperateOption.create() : option);
    }

    /** Save for type "save", Submit for "submit", SubmitAndNew for "submitandnew", else this class. */
    public static DefaultEntityOperate create(String operateKey, String type, String entityId, OperateOption option) {
        String t = type == null ? "" : type.toLowerCase();
        switch (t) {
            case "save":
                return new Save(operateKey, type, entityId, option);
            case "submit":
                return new Submit(operateKey, type, entityId, option);
            case "submitandnew":
                return new SubmitAndNew(operateKey, type, entityId, option);
            default:
                return new DefaultEntityOperate(operateKey, type, entityId, option);
        }
    }

    /** Runs the operation on the bills (see {@code kd.bos.standin.Operations}). */
    public OperationResult invokeOperation(DynamicObject[] dataEntities) {
        return OperationServiceHelper.executeOperate(getOperateKey(), getEntityId(), dataEntities, getOption());
    }
}
