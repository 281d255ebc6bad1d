/*
 * Shared base for AR/AP operation plugins. It adds the FromEas validator, a decimal-range
 * validator for save and submit, and the execution-control validators, writes begin and end logs
 * around the transaction, and checks operation permission. initialize looks up the execution
 * controls for the entity and operation key and collects their validators and needed fields.
 * onPreparePropertys and onAddValidators then read that state, so initialize has to run first.
 * beforeExecuteOperationTransaction starts the log and may cancel the operation, and
 * afterExecuteOperationTransaction ends the log.
 */
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.fi.arapcommon.enums.BillOperationEnum;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.helper.BOTPConditionHelper;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OperationUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.validator.DecimalScopeValidator;
import kd.fi.arapcommon.validator.FromEasBillValidator;

/**
 * Description : arap的通用操作插件，进行一些操作的通用前置处理，如执行控制校验和操作权限校验
 *
 */
public abstract class ArapBaseOp extends AbstractOperationServicePlugIn {

    /**
     * Replaced in initialize when execution controls exist; otherwise it stays empty and no
     * control validators are added.
     */
    private List<AbstractExecControlValidator> execControlValidators = new ArrayList<>(8);
    /**
     * Fields required by the control validators and by the controls' data filters; the set removes
     * duplicates.
     */
    private final Set<String> selectors = new HashSet<>(64);

    @Override
    public void initialize(InitOperationArgs e) {
        // Without an operation key there is nothing to look controls up by, so the validator list
        // and selector set stay empty.
        if (operateMeta.get("key") == null) {
            return;
        }
        DynamicObject[] execControls = ExecCtrlHelper.getNormalExecControl(billEntityType.getName(), operateMeta.get("key").toString());
        if (ObjectUtils.isEmpty(execControls)) {
            return;
        }
        execControlValidators = ExecCtrlHelper.getExecControlValidator(execControls);
        // Must run after the validators are assigned, because it reads execControlValidators.
        getExecControlSelectors(execControls);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        if (operateMeta != null && !selectors.isEmpty()) {
            fieldKeys.addAll(selectors);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // Added whether or not operateMeta is present.
        e.addValidator(new FromEasBillValidator());
        if (operateMeta != null) {
            Object type = operateMeta.get("type");
            // Only the operation types "save" and "submit" get the decimal-range check.
            if ("save".equals(type) || "submit".equals(type)) {
                e.addValidator(new DecimalScopeValidator());
            }
            if (!execControlValidators.isEmpty()) {
                for (AbstractExecControlValidator controlValidator : execControlValidators) {
                    e.addValidator(controlValidator);
                }
            }
        }
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String opKey = e.getOperationKey();
        LogUtil.endLog(opKey, e.getDataEntities());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String opKey = e.getOperationKey();
        // The entity type is read from the first record, so the operation needs at least one
        // record.
        LogUtil.beginLog(opKey, e.getDataEntities()[0].getDynamicObjectType().getName());
        // Runs after the begin log, so a cancelled operation still has a begin entry.
        operationCheck(e);
    }

    protected void operationCheck(BeforeOperationArgs e) {
        OperateOption operation = getOption();
        // With no option or no variables, the permission check is skipped entirely.
        if (operation == null) {
            return;
        }
        if (EmptyUtils.isEmpty(operation.getVariables())) {
            return;
        }
        // When the config value ignoreapplypaycheck is "true" in any letter case, ap_payapply
        // bills skip the check.
        String ignoreApplyPayCheck = StdConfig.get("ignoreapplypaycheck");
        if ("true".equalsIgnoreCase(ignoreApplyPayCheck) && "ap_payapply".equals(e.getDataEntities()[0].getDataEntityType().getName())) {
            return;
        }
        String appId = operation.getVariables().get("appnumber");
        // Permission is checked for the app from the appnumber variable, this entity, and the enum
        // value mapped from the operation key.
        boolean operationPermission = OperationUtils.hasOperationPermission(appId, this.billEntityType.getName(), BillOperationEnum.valuesOf(e.getOperationKey()));

        if (!operationPermission) {
            // Cancelling stops the whole operation, not only the first record.
            e.setCancelMessage(ResManager.loadKDString("报账工作台下禁止使用此功能。", "ArapBaseOp_0", "fi-arapcommon", new Object[0]));
            e.setCancel(true);
        }
    }

    private void getExecControlSelectors(DynamicObject[] execControls) {
        for (AbstractExecControlValidator controlValidator : execControlValidators) {
            selectors.addAll(controlValidator.preparePropertys());
        }
        String entityName = this.billEntityType.getName();
        for (DynamicObject execControl : execControls) {
            String dataFilterJson = execControl.getString("datafilterjson_tag");
            // Adds the fields referenced by each control's filter formula in datafilterjson_tag.
            Set<String> tempSelectors = BOTPConditionHelper.getFormulaFieldsName(entityName, dataFilterJson);
            selectors.addAll(tempSelectors);
        }
    }
}
