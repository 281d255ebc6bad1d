/*
 * Wraps BOTPRelationReaderService to read conversion links between bills and their rows. It also
 * drives a push conversion whose outcome is shown from a parent form. Each lookup method returns a
 * new empty map when the entity number, entry key, bill ids or entry ids are empty. Otherwise it
 * delegates, passing true for each *RowIds method and false for each *BillIds method. pushAndShow
 * turns bill ids into selected rows, builds PushArgs with fixed custom parameters plus the
 * caller's, calls ConvertServiceHelper.push, then opens the target bill or bills, or a report on
 * failure.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.operate.botp.Push;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.arapcommon.service.BOTPRelationReaderService;

public class BOTPNewHelper {
    public BOTPNewHelper() {
    }

    public static Map<Long, List<Long>> loadNearTargetRowIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds, String assignEntityName) {
        // assignEntityName is not checked and is passed on as given, even when null or empty.
        if (!ObjectUtils.isEmpty(entityNumber) && !ObjectUtils.isEmpty(entryKey) && !ObjectUtils.isEmpty(billIds) && !ObjectUtils.isEmpty(entryIds)) {
            BOTPRelationReaderService readerService = new BOTPRelationReaderService();
            return readerService.loadNearTargetIds(entityNumber, entryKey, billIds, entryIds, assignEntityName, true);
        } else {
            return new HashMap(8);
        }
    }

    public static Map<Long, List<Long>> loadNearTargetBillIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds, String assignEntityName) {
        if (!ObjectUtils.isEmpty(entityNumber) && !ObjectUtils.isEmpty(entryKey) && !ObjectUtils.isEmpty(billIds) && !ObjectUtils.isEmpty(entryIds)) {
            BOTPRelationReaderService readerService = new BOTPRelationReaderService();
            return readerService.loadNearTargetIds(entityNumber, entryKey, billIds, entryIds, assignEntityName, false);
        } else {
            return new HashMap(8);
        }
    }

    public static Map<Long, List<Long>> loadNearSourceBillIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds, String assignEntityName) {
        if (!ObjectUtils.isEmpty(entityNumber) && !ObjectUtils.isEmpty(entryKey) && !ObjectUtils.isEmpty(billIds) && !ObjectUtils.isEmpty(entryIds)) {
            BOTPRelationReaderService readerService = new BOTPRelationReaderService();
            return readerService.loadNearSourceIds(entityNumber, entryKey, billIds, entryIds, assignEntityName, false);
        } else {
            return new HashMap(8);
        }
    }

    /**
     * Flattens the reader's one-to-many map to a single id per key. An empty list under a key
     * would make get(0) throw.
     */
    public static Map<Long, Long> loadNearSourceRowIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds, String assignEntityName) {
        if (!ObjectUtils.isEmpty(entityNumber) && !ObjectUtils.isEmpty(entryKey) && !ObjectUtils.isEmpty(billIds) && !ObjectUtils.isEmpty(entryIds)) {
            BOTPRelationReaderService readerService = new BOTPRelationReaderService();
            Map<Long, List<Long>> tempRelationMap = readerService.loadNearSourceIds(entityNumber, entryKey, billIds, entryIds, assignEntityName, true);
            Map<Long, Long> relationMap = new HashMap(32);
            // An empty reader result still returns the freshly created map, never null.
            if (ObjectUtils.isEmpty(tempRelationMap)) {
                return relationMap;
            } else {
                Iterator iterator = tempRelationMap.entrySet().iterator();

                // each row keeps only its first source row
                while (iterator.hasNext()) {
                    Map.Entry<Long, List<Long>> entrySet = (Map.Entry) iterator.next();
                    relationMap.put(entrySet.getKey(), entrySet.getValue().get(0));
                }

                return relationMap;
            }
        } else {
            return new HashMap(8);
        }
    }

    /**
     * The all* lookups return a map nested by String key and take no assignEntityName.
     */
    public static Map<Long, Map<String, List<Long>>> loadAllSourceBillIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds) {
        if (!ObjectUtils.isEmpty(entityNumber) && !ObjectUtils.isEmpty(entryKey) && !ObjectUtils.isEmpty(billIds) && !ObjectUtils.isEmpty(entryIds)) {
            BOTPRelationReaderService readerService = new BOTPRelationReaderService();
            return readerService.loadAllSourceIds(entityNumber, entryKey, billIds, entryIds, false);
        } else {
            return new HashMap(8);
        }
    }

    public static Map<Long, Map<String, List<Long>>> loadAllSourceRowIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds) {
        if (!ObjectUtils.isEmpty(entityNumber) && !ObjectUtils.isEmpty(entryKey) && !ObjectUtils.isEmpty(billIds) && !ObjectUtils.isEmpty(entryIds)) {
            BOTPRelationReaderService readerService = new BOTPRelationReaderService();
            return readerService.loadAllSourceIds(entityNumber, entryKey, billIds, entryIds, true);
        } else {
            return new HashMap(8);
        }
    }

    public static Map<Long, Map<String, List<Long>>> loadAllTargetBillIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds) {
        if (!ObjectUtils.isEmpty(entityNumber) && !ObjectUtils.isEmpty(entryKey) && !ObjectUtils.isEmpty(billIds) && !ObjectUtils.isEmpty(entryIds)) {
            BOTPRelationReaderService readerService = new BOTPRelationReaderService();
            return readerService.loadAllTargetIds(entityNumber, entryKey, billIds, entryIds, false);
        } else {
            return new HashMap(8);
        }
    }

    public static Map<Long, Map<String, List<Long>>> loadAllTargetRowIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds) {
        if (!ObjectUtils.isEmpty(entityNumber) && !ObjectUtils.isEmpty(entryKey) && !ObjectUtils.isEmpty(billIds) && !ObjectUtils.isEmpty(entryIds)) {
            BOTPRelationReaderService readerService = new BOTPRelationReaderService();
            return readerService.loadAllTargetIds(entityNumber, entryKey, billIds, entryIds, true);
        } else {
            return new HashMap(8);
        }
    }

    /**
     * Convenience overload that passes null for both the rule id and the custom parameters.
     */
    public static boolean pushAndShow(String sourceEntity, String targetEntity, Set<Long> billids, IFormView parentView) {
        return pushAndShow(sourceEntity, targetEntity, null, billids, null, parentView);
    }

    /**
     * Convenience overload that passes null for the rule id only.
     */
    public static boolean pushAndShow(String sourceEntity, String targetEntity, Set<Long> billids, Map<String, String> customParam, IFormView parentView) {
        return pushAndShow(sourceEntity, targetEntity, null, billids, customParam, parentView);
    }

    /**
     * billids and parentView must be non-null: the first sizes the row list and the second
     * supplies the app id used twice below.
     */
    public static boolean pushAndShow(String sourceEntity, String targetEntity, String ruleId, Set<Long> billids, Map<String, String> customParam, IFormView parentView) {
        List<ListSelectedRow> selectedRows = new ArrayList(billids.size());
        Iterator billIterator = billids.iterator();

        while (billIterator.hasNext()) {
            Long billid = (Long) billIterator.next();
            // Each bill id becomes one selected row identified only by its primary key, so the
            // whole bill is pushed.
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(billid);
            selectedRows.add(row);
        }

        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(sourceEntity);
        args.setTargetEntityNumber(targetEntity);
        // A null ruleId leaves the rule unset on args.
        if (ruleId != null) {
            args.setRuleId(ruleId);
        }

        args.setHasRight(false);
        args.setSelectedRows(selectedRows);
        args.setAppId(parentView.getFormShowParameter().getAppId());
        // These fixed parameters are set on every push, and the max row count comes from
        // ArApHelper.
        args.addCustomParam("bos_max_push_rows", ArApHelper.getMaxPushRows());
        args.addCustomParam("bos_support_bigdata_aysn", "true");
        args.addCustomParam("botp_requiredatamutex", "true");
        args.addCustomParam("ishasright", "true");
        args.addCustomParam("specialdataperm_currentappid", parentView.getFormShowParameter().getAppId());
        args.addCustomParam("skipbillnovalidatorabstractcoderule", "false");
        args.addCustomParam("botp_outformula", "false");
        args.addCustomParam("botp_isstrict", "false");
        args.addCustomParam("skipbillnovalidator", "false");
        args.addCustomParam("isstrict", "false");
        args.addCustomParam("ignoreassignperson", "false");
        // Caller parameters are added last, after all the fixed ones.
        if (customParam != null) {
            Iterator paramIterator = customParam.entrySet().iterator();

            while (paramIterator.hasNext()) {
                Map.Entry<String, String> param = (Map.Entry) paramIterator.next();
                args.addCustomParam(param.getKey(), param.getValue());
            }
        }

        ConvertOperationResult result = ConvertServiceHelper.push(args);
        // Sums cached pages and saved target ids. With 0 pages and 1 id the total is 1, so a
        // single target bill is shown; with 2 pages and 1 id it is 3, so the multi-bill view is
        // used. A failed push, or a total of 0, shows the report and returns false.
        if (result.isSuccess() && result.getCachePageIds().size() + result.getTargetBillIds().size() != 0) {
            if (result.getCachePageIds().size() + result.getTargetBillIds().size() == 1) {
                Push.showTargetBill(parentView, args, result, false);
                // The form action is sent only after the target bill has been registered for
                // display.
                parentView.sendFormAction(parentView);
                return true;
            } else {
                Push.showMultiTargetBills(parentView, args, result, false);
                parentView.sendFormAction(parentView);
                return true;
            }
        } else {
            Push.showReport(parentView, args, result);
            return false;
        }
    }
}
