/*
 * Builds a map from business type keys to localized display names once per instance, and
 * getDisplayName looks names up in it. The constructor fills the map from the entity keys it
 * receives: settlement record keys add every settlement relation, while other keys add their bill
 * type names and, for three keys, fixed names. Two fixed entries are always added last.
 */
package kd.fi.arapcommon.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;

@KSObject
public class BizTypeDisplayNameProvider {
    /**
     * Filled only in the constructor; a key that was never added yields null from getDisplayName.
     */
    private Map<String, ILocaleString> displayNameCache = new HashMap<>();

    public BizTypeDisplayNameProvider(String... entityKeys) {
        List<String> billTypeEntityKeys = new ArrayList<>();
        boolean containsSettleRecord = false;

        for (String ek : entityKeys) {
            // Settlement record keys are not queried as bill types; they only switch on the
            // settlement relation entries below.
            if (!"ap_settlerecord".equals(ek) && !"ar_settlerecord".equals(ek)) {
                if ("ap_paidbill".equals(ek)) {
                    displayNameCache.put("ap_paidbill", new LocaleString(ResManager.loadKDString("预付单", "BizTypeDisplayNameProvider_0", "fi-arapcommon", new Object[0])));
                } else if ("ar_receivedbill".equals(ek)) {
                    displayNameCache.put("ar_receivedbill", new LocaleString(ResManager.loadKDString("预收单", "BizTypeDisplayNameProvider_1", "fi-arapcommon", new Object[0])));
                } else if ("cas_recbill".equals(ek)) {
                    // cas_recbill is cached under the business type keys SalesRec and OtherRec
                    // rather than its own entity key, but it still joins the bill type query.
                    displayNameCache.put("SalesRec", new LocaleString(ResManager.loadKDString("销售收款", "BizTypeDisplayNameProvider_2", "fi-arapcommon", new Object[0])));
                    displayNameCache.put("OtherRec", new LocaleString(ResManager.loadKDString("其他收款", "BizTypeDisplayNameProvider_3", "fi-arapcommon", new Object[0])));
                }

                billTypeEntityKeys.add(ek);
            } else {
                containsSettleRecord = true;
            }
        }

        if (!billTypeEntityKeys.isEmpty()) {
            // Bill types are read by billformid and cached under their number after the fixed
            // names, so a number equal to an earlier key replaces that name.
            QFilter[] filters = new QFilter[]{new QFilter("billformid", "in", billTypeEntityKeys)};
            Map<Object, DynamicObject> billTypeMap = BusinessDataServiceHelper.loadFromCache("bos_billtype", "name,number", filters);
            for (DynamicObject billType : billTypeMap.values()) {
                this.displayNameCache.put(billType.getString("number"), billType.getLocaleString("name"));
            }
        }

        if (containsSettleRecord) {
            for (SettleRelationEnum relation : SettleRelationEnum.values()) {
                this.displayNameCache.put(relation.getValue(), new LocaleString(relation.getName()));
            }
        }

        // These two entries are added whatever keys were passed, even none, and they come after
        // all others, so they replace any entry with the same key.
        displayNameCache.put("BusAdjust", new LocaleString(ResManager.loadKDString("暂估红冲单", "BizTypeDisplayNameProvider_4", "fi-arapcommon", new Object[0])));
        displayNameCache.put("adjustExchange", new LocaleString(ResManager.loadKDString("期末调汇", "BizTypeDisplayNameProvider_5", "fi-arapcommon", new Object[0])));
    }

    @KSMethod
    public ILocaleString getDisplayName(String bizType) {
        return displayNameCache.get(bizType);
    }

}
