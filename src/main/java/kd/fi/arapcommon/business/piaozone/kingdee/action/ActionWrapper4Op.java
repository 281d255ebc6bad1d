/*
 * Wraps another IAction so that a failed call is reported through a shared OperationResult instead
 * of being thrown. execute and desc pass straight through to the wrapped action. executeResponse
 * runs the action, parses its JSON reply into an ActionResponse, and on a missing or unsuccessful
 * reply adds an Error-level entry keyed by the bill's primary key. When a bill object was
 * supplied, it also resets that bill's status.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 针对直接使用operationResult的操作，包装相应的信息，失败写入到错误信息里
 */
public class ActionWrapper4Op implements IAction {

    private IAction action;
    /**
     * Owned by the caller; executeResponse only appends errors to it, so the caller decides
     * whether to abort.
     */
    private OperationResult operationResult;
    private Object pkValue;
    private String billno;
    private String bizName;  //显示信息，拼在错误信息中

    private DynamicObject inv; // 如果该对象不为空，错误时，将其单据状态置为暂存。

    /**
     * With this constructor inv and bizName stay null, so a failure records an error but never
     * changes a bill status.
     */
    public ActionWrapper4Op(IAction action, OperationResult operationResult, Object pkValue, String billno) {
        this.action = action;
        this.operationResult = operationResult;
        this.pkValue = pkValue;
        this.billno = billno;
    }

    /**
     * 构造
     * @param action 实际指令
     * @param operationResult 操作结果
     * @param inv 单据
     */
    public ActionWrapper4Op(IAction action, OperationResult operationResult, DynamicObject inv) {
        this.action = action;
        this.operationResult = operationResult;
        // Primary key and bill number are read from inv, so inv must not be null here.
        this.pkValue = inv.getPkValue();
        this.billno = inv.getString("billno");
        this.inv = inv;
    }

    /**
     * 构造
     * @param action 实际指令
     * @param operationResult 操作结果
     * @param inv 单据
     * @param bizName 显示信息
     */
    public ActionWrapper4Op(IAction action, OperationResult operationResult, DynamicObject inv, String bizName) {
        this(action, operationResult, inv);
        this.bizName = bizName;
    }

    @Override
    public String execute() {
        return action.execute();
    }

    @Override
    public String desc() {
        return action.desc();
    }

    /**
     * Calls the wrapped action's execute again on its own, so invoking both execute and
     * executeResponse runs the action twice.
     */
    public ActionResponse executeResponse() {
        String execute = action.execute();
        ActionResponse actionResponse = JSON.parseObject(execute, ActionResponse.class);
        if (actionResponse == null || !actionResponse.success()) {
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setPkValue(pkValue);

            // If parsing produced no object, the message is the localized "%s：执行失败" text filled
            // with desc(); otherwise the server's description is used.
            String message = actionResponse == null ?
                    ResManager.loadKDString("%s：执行失败", "ActionWrapper4Op_0", "fi-arapcommon",
                            this.desc()) : actionResponse.getDescription();

            // 在原始信息前面添加单据编号，以及业务显示信息（如有）
            if(StringUtils.isEmpty(bizName)){
                // Example: billno "AP-001" and description "x" give "AP-001: x"; with bizName "B"
                // the next branch gives "AP-001: B,x".
                errorInfo.setMessage(billno.concat(": ").concat(message));
            }else {
                errorInfo.setMessage(billno.concat(": ").concat(bizName).concat(",").concat(message));
            }
            errorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(errorInfo);

            if (inv != null) {  // 可以为空
                // Only sets the field on the in-memory object; nothing here saves it.
                inv.set("billstatus", BillStatusEnum.SAVE.getValue());
            }

        }

        return actionResponse;
    }
}
