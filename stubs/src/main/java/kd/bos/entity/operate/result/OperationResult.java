/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/**
 * The result of an operation: success, the primary keys of the bills it went through for, the
 * numbers of all bills it was run on, the validators' results and the errors the plug-ins added.
 */
public class OperationResult implements IOperationResult {

    private boolean success = true;
    private String message = "";
    private boolean showMessage = true;
    private String operateKey;
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    @Override
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    /** The live list: plug-ins may add to or clear it. */
    @Override
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** Primary key to bill number of every bill the operation was run on, the failed ones too. */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult == null ? new ValidateResultCollection() : validateResult;
    }

    /** Errors that operation plug-ins (not validators) added. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    /**
     * The plug-ins' errors followed by every validator message; a validate result that carries only
     * a summary message (no infos) contributes that message.
     */
    @Override
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(allErrorInfo);
        for (ValidateResult vr : validateResult.getValidateErrors()) {
            if (vr.getAllErrorInfo().isEmpty() && vr.getMessage() != null) {
                OperateErrorInfo info = new OperateErrorInfo();
                info.setMessage(vr.getMessage());
                info.setValidatorKey(vr.getValidatorKey());
                all.add(info);
            } else {
                all.addAll(vr.getAllErrorInfo());
            }
        }
        return all;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", message=" + message + ", successPkIds=" + successPkIds
                + ", infos=" + getAllErrorOrValidateInfo() + "}";
    }
}
