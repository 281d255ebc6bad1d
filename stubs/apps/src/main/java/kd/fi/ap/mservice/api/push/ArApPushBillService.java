/*
 * Stand-in for the AR and AP applications (see README.md): what their push and write-off services share, the
 * concrete side of AbstractPushBillService. The services differ only in their keys: the service name, the
 * target entity and the convert rule they push by when the caller names none.
 */
package kd.fi.ap.mservice.api.push;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.push.AbstractPushBillService;

/** A push service of the AR or AP application, by its service name (ServiceNameEnum). */
public abstract class ArApPushBillService extends AbstractPushBillService {

    /** Service name -> target entity. */
    private static final Map<String, String> TARGETS = Map.of(
            "pushfinap", "ap_finapbill", "pushfinadjustap", "ap_finapbill", "pushbusap", "ap_busbill",
            "busapwoff", "ap_busbill", "pushfinar", "ar_finarbill", "pushbusar", "ar_busbill", "busarwoff", "ar_busbill",
            "finapwriteoff", "ap_finapbill", "finarwriteoff", "ar_finarbill", "pushfinadjustar", "ar_finarbill");

    /** Service name / source entity -> the convert rule pushed by when the caller names none. */
    private static final Map<String, String> RULES = Map.of(
            "pushfinap/ap_busbill", "764222085420581888", "pushfinar/ar_busbill", "674365182167762944",
            "pushbusap/im_purinbill", "727233134134847488", "pushbusar/im_saloutbill", "727376405603593216",
            "busapwoff/ap_busbill", "712748085842822144", "busarwoff/ar_busbill", "697561685841434624",
            "finapwriteoff/ap_finapbill", "520819751337865216", "finarwriteoff/ar_finarbill", "516550166468103168",
            "pushfinadjustar/ar_finarbill", "646772185041512448");

    /** The push arguments of the call (the parameters' adjustPushArgsMap), handed to the convert service. */
    private Map<String, String> pushArgs = new HashMap<>(2);

    /** Called by the base constructor: depends only on the subclass's constant service name. */
    @Override
    protected String getTargetEntity() {
        return TARGETS.get(getServiceName());
    }

    @Override
    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList, String ruleId) {
        takePushArgs(paramList);
        return super.assignBillPush(sourEntity, paramList, ruleId == null ? rule(sourEntity) : ruleId);
    }

    @Override
    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity,
            List<AssignBillPushParam> paramList, String ruleId) {
        takePushArgs(paramList);
        return super.assignBillEntryPush(sourEntity, sourEntryEntity, paramList, ruleId == null ? rule(sourEntity) : ruleId);
    }

    @Override
    protected Map<String, String> getPushArgsMap() {
        return new HashMap<>(pushArgs);
    }

    private String rule(String sourEntity) {
        return RULES.get(getServiceName() + "/" + sourEntity);
    }

    /** The bills of one call are pushed together, so their arguments make one map. */
    private void takePushArgs(List<AssignBillPushParam> paramList) {
        pushArgs = new HashMap<>(2);
        if (paramList != null) {
            for (AssignBillPushParam param : paramList) {
                if (param.getAdjustPushArgsMap() != null) {
                    pushArgs.putAll(param.getAdjustPushArgsMap());
                }
            }
        }
    }
}
