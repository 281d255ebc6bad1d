/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;

/**
 * An operation plug-in: the metadata binds it to an entity's operation, and the operation runner
 * ({@code kd.bos.standin.Operations}) raises its events in this order: initialize,
 * onPreparePropertys, onAddValidators, (validators), beforeExecuteOperationTransaction,
 * beginOperationTransaction, (the work of the operation type), endOperationTransaction,
 * afterExecuteOperationTransaction, onReturnOperation.
 */
public abstract class AbstractOperationServicePlugIn {

    /** The operation as bound in the metadata: "key", "type", "name" and the other keys given there. */
    protected Map<String, Object> operateMeta = new HashMap<>();
    protected MainEntityType billEntityType;
    protected OperationResult operationResult;
    protected OperateOption operateOption;

    /** Sets what the events read; called by the runner before {@link #initialize}. */
    public void setContext(MainEntityType billEntityType, Map<String, Object> operateMeta, OperateOption option,
            OperationResult operationResult) {
        this.billEntityType = billEntityType;
        this.operateMeta = operateMeta == null ? new HashMap<>() : operateMeta;
        this.operateOption = option;
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return operateOption;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    public Map<String, Object> getOperateMeta() {
        return operateMeta;
    }

    public void initialize(InitOperationArgs e) {
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public void onReturnOperation(ReturnOperationArgs e) {
    }
}
