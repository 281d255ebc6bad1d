/*
 * Manages six condition fields on an AR/AP parameter form. Clicking one opens a modal condition
 * editor over the fields of a bill entity; the JSON the editor returns is checked against that
 * entity, stored in the paired field, and its description is shown in the clicked field. Each
 * condition key K is paired with the field K + "value", which holds the JSON, and click,
 * closedCallBack and propertyChanged all rely on that naming. A new record on an "ar_parameter"
 * form gets a default ar0042 condition. propertyChanged clears the JSON when a description is
 * emptied and keeps the settlement fields from staying empty.
 */
package kd.fi.arapcommon.form;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CheckResult;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.fi.arapcommon.service.buswoff.BusWoffHelper;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;

public class SysParamPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // These six keys must match the cases in click and handleCondition; a key registered here
        // but missing there is clicked without effect.
        addClickListeners("ar002_condition", "ar0041_condition", "ar0042_condition", "ap002_condition",
                "ap0041_condition", "ap0042_condition");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();

        // ar002 and ap002 open the botp_condition editor over financial bills, while the 0041/0042
        // keys open ap_condition over business bills. The key passed as sourceCtrlKey comes back
        // as the callback action id.
        switch (key) {
            case "ar002_condition":
                showConditionForm("botp_condition", "ar_finarbill",
                        "ar002_condition", "ar002_conditionvalue");
                break;
            case "ap002_condition":
                showConditionForm("botp_condition", "ap_finapbill",
                        "ap002_condition", "ap002_conditionvalue");

                break;
            case "ar0041_condition":
            case "ar0042_condition":
                showConditionForm("ap_condition", "ar_busbill", key, key + "value");

                break;
            case "ap0041_condition":
            case "ap0042_condition":
                showConditionForm("ap_condition", "ap_busbill", key, key + "value");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String conditionValKey = "ar0042_conditionvalue";
        // The check is a substring match, so any entity id containing "ar_parameter" qualifies.
        // The default is applied only when no JSON is stored yet, so a saved condition is never
        // overwritten.
        if (getView().getEntityId().contains("ar_parameter")) {
            String conditionJson = (String) getModel().getValue(conditionValKey);
            if (ObjectUtils.isEmpty(conditionJson)) {
                conditionJson = BusWoffHelper.getDefaultConditionValue(conditionValKey);
                if (!ObjectUtils.isEmpty(conditionJson)) {
                    // The default goes through the same check as editor output; if it fails, an
                    // error notification is shown and neither field is set.
                    fillCondition(conditionJson, "ar_busbill", "ar0042_condition", conditionValKey);
                }
            }
        }
    }
    @SuppressWarnings("Duplicates")
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //发票参数-发票独立审核字段显隐性设置
        if ("true".equals(StdConfig.get("isHiddenArInvoice"))) {
            getView().setVisible(false, "costadjustsetting11134", "ar_001");
        }
        if (getView().getEntityId().contains("ar_parameter")) {
            if ("true".equals(StdConfig.get("busPaysecurityUseTolerance"))) {
                getView().setVisible(false, "ar_035", "ar_036");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the first entry of the change set supplies the old and new values.
        ChangeData changeData = e.getChangeSet()[0];
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        String key = e.getProperty().getName();

        if ("ar002_condition".equals(key) || "ar0041_condition".equals(key) || "ar0042_condition".equals(key)
                || "ap002_condition".equals(key) || "ap0041_condition".equals(key) || "ap0042_condition".equals(key)) {
            // The field's current value is read back from the model; once a description is
            // emptied, its JSON is cleared as well, so no hidden condition stays in force.
            String effectCondition = (String) getModel().getValue(key);
            if (StringUtils.isEmpty(effectCondition)) {
                getModel().setValue(key + "value", null);
            }
        }

        // 客户启用新结算体系时只能选择结算体系2，否则值为空时恢复原值
        if ("ap_003".equals(key) || "ar_003".equals(key)) {
            // With the new settlement system any choice other than "2" is forced back to "2"; for
            // example, picking "1" writes "2". Otherwise, only an empty value is undone by
            // restoring oldValue.
            boolean newCustomerUseNewSettle = SettleVersionServiceHelper.isNewCustomerUseNewSettle();
            if (newCustomerUseNewSettle) {
                if (!"2".equals(newValue)) {
                    getModel().setValue(key, "2");
                }
            }else {
                if (EmptyUtils.isEmpty(newValue)) {
                    getModel().setValue(key, oldValue);
                }
            }
        }

        // 值为空时恢复原值
        if (("ap_004".equals(key) || "ar_004".equals(key)) && EmptyUtils.isEmpty(newValue)) {
            // Keeps ap_004 and ar_004 from being left empty: an empty new value is replaced by the
            // previous one.
            getModel().setValue(key, oldValue);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        String returnData = (String) closedCallBackEvent.getReturnData();
        handleCondition(actionId, returnData);
    }

    private void handleCondition(String actionId, String returnData) {
        // A closed editor that returns nothing, such as a cancel, leaves both fields as they were.
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }

        String billEntityName = null;

        // Uses the same key-to-entity mapping as click. Callbacks with any other action id leave
        // billEntityName null and are ignored.
        switch (actionId) {
            case "ar002_condition":
                billEntityName = "ar_finarbill";
                break;
            case "ap002_condition":
                billEntityName = "ap_finapbill";
                break;
            case "ar0041_condition":
            case "ar0042_condition":
                billEntityName = "ar_busbill";
                break;
            case "ap0041_condition":
            case "ap0042_condition":
                billEntityName = "ap_busbill";
                break;
            default:
                break;
        }

        if (billEntityName == null) {
            return;
        }

        fillCondition(returnData, billEntityName, actionId, actionId + "value");

    }

    private void fillCondition(String conditionJson, String entityNumber, String sourceCtrlKey, String sourceCtrlVal) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);

        CheckResult checkResult = new CheckResult();
        // The JSON is deserialized and validated against the bill entity's metadata; on failure
        // the check messages are shown and the model is not changed.
        CRCondition condition = SerializationUtils.fromJsonString(conditionJson,
                CRCondition.class);
        condition.check(dataEntityType, null, checkResult);

        if (!checkResult.isPass()) {
            getView().showErrorNotification(checkResult.getMessages().toString());
            return;
        }

        String exprDesc = condition.getExprDesc();
        // 条件描述为空时清空条件值
        if (StringUtils.isEmpty(exprDesc)) {
            getModel().setValue(sourceCtrlVal, null);
        } else {
            getModel().setValue(sourceCtrlVal, conditionJson);
        }

        getModel().setValue(sourceCtrlKey, exprDesc);
    }

    private void showConditionForm(String formId, String entityNumber, String sourceCtrlKey, String sourceCtrlVal) {
        // The stored JSON, or null when there is none, is passed as "formula" so the editor opens
        // with the current condition.
        String conditionJson = (String) getModel().getValue(sourceCtrlVal);

        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        // The bill's property tree is serialized into "treenodes" so the editor can offer that
        // entity's fields.
        TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, null);
        String fieldNodes = SerializationUtils.toJsonString(
                srcBillNode);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("onlyheadfield", "false");
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        // The callback's action id is the condition key, which closedCallBack hands to
        // handleCondition to pick the entity and target fields.
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }
}
