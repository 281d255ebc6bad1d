/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Operations;

/**
 * Runs an entity's operation on bills, as its metadata binds it (see {@link Operations}).
 */
public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /** Runs the operation on the given bills (new bills are stored by save or submit). */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return Operations.execute(operationKey, entityNumber, dataEntities, option);
    }

    /** Loads the bills by primary key from the store and runs the operation on them. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds,
            OperateOption option) {
        return Operations.execute(operationKey, entityNumber, pkIds, option);
    }
}
