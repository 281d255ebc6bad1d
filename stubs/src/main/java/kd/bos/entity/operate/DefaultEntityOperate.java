/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * A standard operation that a form invokes on its entity (the source of the form's
 * BeforeDoOperation/AfterDoOperation events). {@link #create} picks the class by operation type;
 * {@link #invokeOperation} runs it through {@link OperationServiceHelper}.
 */
public class DefaultEntityOperate {

    private final String operateKey;
    private final String type;
    private final String entityId;
    private OperateOption option;

    public DefaultEntityOperate(String operateKey, String type, String entityId, OperateOption option) {
        this.operateKey = operateKey;
        this.type = type;
        this.entityId = entityId;
        this.option = option == null ? OperateOption.create() : option;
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

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation type ("save", "submit", "audit", ...). */
    public String getType() {
        return type;
    }

    /** The entity the operation runs on. */
    public String getEntityId() {
        return entityId;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** Runs the operation on the bills (see {@code kd.bos.standin.Operations}). */
    public OperationResult invokeOperation(DynamicObject[] dataEntities) {
        return OperationServiceHelper.executeOperate(operateKey, entityId, dataEntities, option);
    }
}
