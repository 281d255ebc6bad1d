/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * A check that an operation runs on its bills before the work. The operation runner
 * ({@code kd.bos.standin.Operations}) fills the bills, entity key, operation key and option, calls
 * {@link #initialize()} and then {@link #validate()}; every message added goes to
 * {@link #getValidateResult()}, and bills with an Error or FatalError message are dropped from the
 * rest of the operation.
 */
public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected String entityKey;
    protected String operateKey;
    protected String operationName;
    protected OperateOption option;
    /** The parameters of the validation as bound in the metadata ("parameter", ...). */
    protected Map<String, Object> validation = new HashMap<>();
    private ValidateResult validateResult = new ValidateResult();
    private final Set<ExtendedDataEntity> falseDataEntities = new LinkedHashSet<>();

    /** Called after the bills and keys are set, before {@link #validate()}; may narrow the bills. */
    public void initialize() {
    }

    /** Checks the bills of {@link #getDataEntities()} and adds messages for the bad ones. */
    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities == null ? new ExtendedDataEntity[0] : dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    /** The operation's name from the metadata, or "未知方法" (unknown operation) when it has none. */
    public String getOperationName() {
        return operationName == null || operationName.isEmpty() ? "未知方法" : operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public Map<String, Object> getValidation() {
        return validation;
    }

    public void setValidation(Map<String, Object> validation) {
        this.validation = validation == null ? new HashMap<>() : validation;
    }

    /** A parameter of the validation as bound in the metadata, null when absent. */
    public Object getValidationValueByKey(String key) {
        return validation.get(key);
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResult validateResult) {
        this.validateResult = validateResult;
    }

    /** The bills this validator added an Error or FatalError message for, in order. */
    public List<ExtendedDataEntity> getFalseDataEntities() {
        return Collections.unmodifiableList(new ArrayList<>(falseDataEntities));
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    /** A message of level Error. */
    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    /** Adds a message about the bill to the result; Error and FatalError mark the bill as failed. */
    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setMessage(message);
        info.setLevel(level);
        info.setValidatorKey(getClass().getName());
        if (dataEntity != null) {
            DynamicObject bill = dataEntity.getDataEntity();
            info.setPkValue(bill == null ? null : bill.getPkValue());
            info.setDataEntityIndex(dataEntity.getDataEntityIndex());
            if (level.isError()) {
                falseDataEntities.add(dataEntity);
            }
        }
        validateResult.addErrorInfo(info);
    }
}
