/*
 * Edits the single custom-validation parameter "inittype" through the parameter form's model.
 * showValidation loads the stored JSON parameter string into the form field. checkValidation
 * refuses to go on while the field is empty. returnValidation turns the field back into a JSON
 * object string and stores it on the validation.
 */
package kd.fi.arapcommon.validation;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.entity.validation.CustValidation;
import kd.bos.metadata.entity.validation.CustValidationParamPlugin;

public class InitiValidateOpt extends CustValidationParamPlugin {
    public InitiValidateOpt() {
    }

    /**
     * Returns false and appends the localized prompt when the inittype value is empty per
     * ObjectUtils.isEmpty; otherwise it accepts without touching the builder.
     */
    public boolean checkValidation(StringBuilder msgBuilder) {
        Object inittype = this.getModel().getValue("inittype");
        if (ObjectUtils.isEmpty(inittype)) {
            msgBuilder.append(ResManager.loadKDString("请填写“初始化标识”。", "InitiValidateOpt_0", "fi-arapcommon", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void showValidation(CustValidation validation) {
        super.showValidation(validation);
        Map<String, Object> mapParam = new HashMap<>();
        String paramValue = validation.getParameter();
        // A blank parameter leaves the map empty, so the lookup below yields null and the field is
        // set to null instead of keeping an earlier value.
        if (StringUtils.isNotBlank(paramValue)) {
            mapParam = SerializationUtils.fromJsonString(paramValue, Map.class);
        }

        String inittype = (String) mapParam.get("inittype");
        this.getModel().setValue("inittype", inittype);
    }

    @Override
    protected void returnValidation(CustValidation validation) {
        super.returnValidation(validation);
        // 自定义的参数信息，只支持string，可以用json格式。
        Map<String, Object> mapParam = new HashMap<>();
        String inittype = (String) this.getModel().getValue("inittype");
        // A null field is left out, so the stored parameter becomes the JSON of an empty map
        // rather than one holding a null entry.
        if (inittype != null) {
            mapParam.put("inittype", inittype);
        }
        String paramValue = SerializationUtils.toJsonString(mapParam);
        validation.setParameter(paramValue);
    }

}
