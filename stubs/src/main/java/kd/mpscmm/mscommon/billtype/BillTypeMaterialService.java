/*
 * Stand-in for the supply-chain common application of the host (see README.md): its bill-type material
 * service, bound in metadata/mpscmm.mscommon.BillTypeMaterialService.json. Only the members that the plug-ins call.
 */
package kd.mpscmm.mscommon.billtype;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The business types a bill type offers and the line types a business type offers, as their settings keep
 * them: a bill type ({@code bos_billtype}) lists its business types in {@code biztypeids} (JSON array text)
 * with {@code defaultbiztypeid}; a business type ({@code bd_biztype}) lists its line types in
 * {@code linetypeids} with {@code defaultlinetype} and whether that default is in use ({@code isdefaultenable}).
 */
public class BillTypeMaterialService {

    /** The bill type's business types: {bill type id: {"biztypeids", "defaultbiztypeid"}}; empty when unknown. */
    public Map<Long, JSONObject> getBizTypeByBillTypeparameterId(Long billTypeId) {
        Map<Long, JSONObject> result = new HashMap<>(2);
        DynamicObject billType = BusinessDataServiceHelper.loadSingle(billTypeId, "bos_billtype");
        if (billType != null && !billType.getString("biztypeids").isEmpty()) {
            JSONObject setting = new JSONObject();
            setting.put("biztypeids", billType.getString("biztypeids"));
            if (billType.getLong("defaultbiztypeid") != 0L) {
                setting.put("defaultbiztypeid", String.valueOf(billType.getLong("defaultbiztypeid")));
            }
            result.put(billTypeId, setting);
        }
        return result;
    }

    /** Each business type's line types: {biz type id: {"lineTypeIds", "deafaultLineType", "isDeafaultEnable"}}. */
    public Map<Long, JSONObject> getLineTypeByBillType(List<Long> bizTypeIds) {
        Map<Long, JSONObject> result = new HashMap<>(bizTypeIds.size());
        for (Long bizTypeId : bizTypeIds) {
            DynamicObject bizType = BusinessDataServiceHelper.loadSingle(bizTypeId, "bd_biztype");
            if (bizType == null) {
                continue;
            }
            JSONObject setting = new JSONObject();
            setting.put("lineTypeIds", bizType.getString("linetypeids"));
            setting.put("deafaultLineType", String.valueOf(bizType.getLong("defaultlinetype")));
            setting.put("isDeafaultEnable", String.valueOf(bizType.getBoolean("isdefaultenable")));
            result.put(bizTypeId, setting);
        }
        return result;
    }

    /**
     * The material filter of a line type: its service attribute ({@code serviceattribute} of {@code bd_linetype}),
     * which a material must carry; null when the line type has none.
     */
    public QFilter[] getQFilterByLineType(Long billTypeId, Long bizTypeId, Long lineTypeId, Boolean isPur) {
        DynamicObject lineType = BusinessDataServiceHelper.loadSingle(lineTypeId, "bd_linetype");
        if (lineType == null || lineType.getLong("serviceattribute") == 0L) {
            return null;
        }
        return new QFilter[] {new QFilter("serviceattribute", "=", lineType.getLong("serviceattribute"))};
    }
}
