/*
 * Shows a stored operation-log record in a code editor and requests cleanup of old log records
 * each time data is bound. The text comes from opdesc_tag when opname is propertyChanged and from
 * billinfo_tag otherwise. Text that parses as JSON is pretty-printed before display; other text is
 * shown unchanged. Cleanup deletes ap_oplog rows whose optime is before a cutoff derived from the
 * current date and 180. It runs as a one-off task keyed delete.oplog, with the request context
 * carried along.
 */
package kd.fi.arapcommon.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.CodeEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.arapcommon.util.DateUtils;

public class OpLogEdit extends AbstractBillPlugIn {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String opName = (String) getModel().getValue("opname");
        String jsonString = (String) ("propertyChanged".equals(opName) ? this.getModel().getValue("opdesc_tag") : this.getModel().getValue("billinfo_tag"));
        CodeEdit codeEdit = (CodeEdit) this.getView().getControl("codeeditap");
        // Defaults to the raw text, so anything that fails the JSON check below still appears in
        // the editor as stored.
        String jsonStr = jsonString;
        if (isJson(jsonString)) {
            jsonStr = getJsonStr(opName, jsonString);
        }
        codeEdit.setText(jsonStr);

        // 执行在一次性任务中:删除180天前的操作日志
        ThreadPools.executeOnceIncludeRequestContext("delete.oplog",
            () -> DeleteServiceHelper.delete("ap_oplog", new QFilter[]{new QFilter("optime", "<", DateUtils.getLastDay(new Date(), 180))}));
    }

    private String getJsonStr(String opName, String jsonString) {
        // PrettyFormat indents the output, WriteMapNullValue keeps keys whose value is null, and
        // WriteDateUseDateFormat writes dates as formatted text rather than numbers.
        return JSON.toJSONString(JSONObject.parse(jsonString), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
    }

    private boolean isJson(String jsonText) {
        boolean retval = false;
        try {
            // Any exception thrown while parsing makes the text count as non-JSON, so it is
            // displayed without reformatting.
            JSONObject.parseObject(jsonText, new TypeReference<Object>() {
            }, new Feature[0]);
            retval = true;
        } catch (Exception ex) {
            retval = false;
        }
        return retval;
    }
}
