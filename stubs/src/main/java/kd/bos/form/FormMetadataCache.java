/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.form.operate.webapi.FormOperationWebApi;
import kd.bos.standin.MetadataFiles;

/**
 * Form settings read from the metadata files.
 */
public class FormMetadataCache {

    /**
     * The configuration of a form: its entity is the metadata's "entity" (a list or form bound to a bill),
     * else the form's own key; its caption is "name"; its default show type "showtype" (else a new tab).
     */
    public static FormConfig getFormConfig(String formId) {
        FormConfig config = new FormConfig();
        config.setFormId(formId);
        JSONObject meta = MetadataFiles.get(formId);
        String entity = meta == null ? null : meta.getString("entity");
        config.setEntityTypeId(entity == null || entity.isEmpty() ? formId : entity);
        String name = meta == null ? null : meta.getString("name");
        config.setCaption(new LocaleString(name == null ? formId : name));
        String showType = meta == null ? null : meta.getString("showtype");
        if (showType != null && !showType.isEmpty()) {
            config.setShowType(ShowType.valueOf(showType));
        }
        return config;
    }

    /** The web API that runs the entity's operation on bills sent as maps. */
    public static AbstractOperateWebApi getFormOperationApi(String entityTypeId, String operateKey) {
        return new FormOperationWebApi(operateKey);
    }
}
