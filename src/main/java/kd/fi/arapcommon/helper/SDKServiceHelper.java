/*
 * Exposes static entry points that route AR/AP settlement requests, bill push requests and
 * write-off requests to services looked up by name from ArApServiceAPIFactory. Each settlement
 * entry pairs one ServiceNameEnum value with an assign flag and hands off to settle, which turns
 * the JSON text into a parameter object, runs the service and returns the SettleResult as JSON.
 * Push and write-off entries pass a service name, a source entity and, for entry-level calls, an
 * entry entity to assignBillPush or assignBillEntryPush. Those two reject blank input, convert
 * each SDK BillPushParam into an AssignBillPushParam and call an IPushBillService. No state is
 * kept between calls.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.NoAssignSettleParam;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.param.SettleResult;
import kd.fi.arapcommon.api.push.IPushBillService;
import kd.fi.arapcommon.api.settle.ISettleService;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.sdk.fi.arapcommon.param.BillPushParam;

/**
 * @Description: 应收应付系统SDK API服务帮助类
 */
public class SDKServiceHelper {

    /**
     * 应付付款结算_非指定结算
     */
    public static String apPayNoAssignSettle(String param) {
        // Every settle wrapper differs only in the enum service name and the assign flag; false
        // sends param down the NoAssignSettleParam path, so the caller's JSON must have that
        // shape.
        return settle(ServiceNameEnum.APPAYSETTLE.getValue(), param, false);
    }

    /**
     * 应付付款结算_指定结算
     */
    public static String apPayAssignSettle(String param) {
        // true sends param down the AssignSettleParam path; the same service name with the other
        // flag expects a different JSON body.
        return settle(ServiceNameEnum.APPAYSETTLE.getValue(), param, true);
    }

    /**
     * 应付应收结算_非指定结算
     */
    public static String apArNoAssignSettle(String param) {
        return settle(ServiceNameEnum.APARSETTLE.getValue(), param, false);
    }

    /**
     * 应付应收结算_指定结算
     */
    public static String apArAssignSettle(String param) {
        return settle(ServiceNameEnum.APARSETTLE.getValue(), param, true);
    }

    /**
     * 应付自结算_非指定结算
     */
    public static String apSelfNoAssignSettle(String param) {
        return settle(ServiceNameEnum.APSELFSETTLE.getValue(), param, false);
    }

    /**
     * 应付自结算_指定结算
     */
    public static String apSelfAssignSettle(String param) {
        return settle(ServiceNameEnum.APSELFSETTLE.getValue(), param, true);
    }

    /**
     * 付款收款结算_非指定结算
     */
    public static String payRecNoAssignSettle(String param) {
        return settle(ServiceNameEnum.PAYRECSETTLE.getValue(), param, false);
    }

    /**
     * 付款收款结算_指定结算
     */
    public static String payRecAssignSettle(String param) {
        return settle(ServiceNameEnum.PAYRECSETTLE.getValue(), param, true);
    }

    /**
     * 付款自结算_非指定结算
     */
    public static String paySelfNoAssignSettle(String param) {
        return settle(ServiceNameEnum.PAYSELFSETTLE.getValue(), param, false);
    }

    /**
     * 付款自结算_指定结算
     */
    public static String paySelfAssignSettle(String param) {
        return settle(ServiceNameEnum.PAYSELFSETTLE.getValue(), param, true);
    }

    /**
     * 应收收款结算_非指定结算
     */
    public static String arRecNoAssignSettle(String param) {
        return settle(ServiceNameEnum.ARRECSETTLE.getValue(), param, false);
    }

    /**
     * 应收收款结算_指定结算
     */
    public static String arRecAssignSettle(String param) {
        return settle(ServiceNameEnum.ARRECSETTLE.getValue(), param, true);
    }

    /**
     * 应收应付结算_非指定结算
     */
    public static String arApNoAssignSettle(String param) {
        return settle(ServiceNameEnum.ARAPSETTLE.getValue(), param, false);
    }

    /**
     * 应收应付结算_指定结算
     */
    public static String arApAssignSettle(String param) {
        return settle(ServiceNameEnum.ARAPSETTLE.getValue(), param, true);
    }

    /**
     * 应收自结算_非指定结算
     */
    public static String arSelfNoAssignSettle(String param) {
        return settle(ServiceNameEnum.ARSELFSETTLE.getValue(), param, false);
    }

    /**
     * 应收自结算_指定结算
     */
    public static String arSelfAssignSettle(String param) {
        return settle(ServiceNameEnum.ARSELFSETTLE.getValue(), param, true);
    }

    /**
     * 收款付款结算_非指定结算
     */
    public static String recPayNoAssignSettle(String param) {
        return settle(ServiceNameEnum.RECPAYSETTLE.getValue(), param, false);
    }

    /**
     * 收款付款结算_指定结算
     */
    public static String recPayAssignSettle(String param) {
        return settle(ServiceNameEnum.RECPAYSETTLE.getValue(), param, true);
    }

    /**
     * 收款自结算_非指定结算
     */
    public static String recSelfNoAssignSettle(String param) {
        return settle(ServiceNameEnum.RECSELFSETTLE.getValue(), param, false);
    }

    /**
     * 收款自结算_指定结算
     */
    public static String recSelfAssignSettle(String param) {
        return settle(ServiceNameEnum.RECSELFSETTLE.getValue(), param, true);
    }

    /**
     * Looks up the settlement service by name on each call, then lets assign pick both the class
     * the JSON is read into and the service method that runs. The result is always serialized back
     * to a JSON string, so callers see text in and text out.
     */
    private static String settle(String serviceName, String param, boolean assign) {
        // 获取结算服务
        ISettleService settleService = ArApServiceAPIFactory.getSettleService(serviceName);
        SettleResult settleResult;
        // The flag fixes the pair (AssignSettleParam, assignSettle) or (NoAssignSettleParam,
        // settle); swapping only one half would feed a parameter of the wrong class to the
        // service.
        if (assign) {
            // 参数数据转换
            AssignSettleParam assignSettleParam = SerializationUtils.fromJsonString(param, AssignSettleParam.class);
            // 指定结算
            settleResult = settleService.assignSettle(assignSettleParam);
        } else {
            // 参数数据转换
            NoAssignSettleParam noAssignSettleParam = SerializationUtils.fromJsonString(param, NoAssignSettleParam.class);
            // 非指定结算
            settleResult = settleService.settle(noAssignSettleParam);
        }
        // Returns the service result as JSON so these entry points never expose SettleResult to
        // callers.
        return SerializationUtils.toJsonString(settleResult);
    }

    /* 单据下推 */

    /**
     * 来源单据下推财务应付
     *
     * @param sourEntity 来源单据标识
     * @param paramList  单据参数
     * @return 下推结果
     */
    public static List<Object> assignBillPushFinAp(String sourEntity, List<BillPushParam> paramList) {
        // Push wrappers take the source entity from the caller and only fix the target service;
        // the bill-level path needs a non-empty sourEntity and paramList.
        return assignBillPush(ServiceNameEnum.PUSHFINAP.getValue(), sourEntity, paramList);
    }

    /**
     * 来源单据明细下推财务应付
     *
     * @param sourEntity      来源单据标识
     * @param sourEntryEntity 来源单据明细标识
     * @param paramList       单据参数
     * @return 下推结果
     */
    public static List<Object> assignBillEntryPushFinAp(String sourEntity, String sourEntryEntity, List<BillPushParam> paramList) {
        // Entry-level push also needs a non-empty sourEntryEntity, otherwise an empty list comes
        // back without any service call.
        return assignBillEntryPush(ServiceNameEnum.PUSHFINAP.getValue(), sourEntity, sourEntryEntity, paramList);
    }

    /**
     * 来源单据下推财务应收
     *
     * @param sourEntity 来源单据标识
     * @param paramList  单据参数
     * @return 下推结果
     */
    public static List<Object> assignBillPushFinAr(String sourEntity, List<BillPushParam> paramList) {
        return assignBillPush(ServiceNameEnum.PUSHFINAR.getValue(), sourEntity, paramList);
    }

    /**
     * 来源单据明细下推财务应收
     *
     * @param sourEntity      来源单据标识
     * @param sourEntryEntity 来源单据明细标识
     * @param paramList       单据参数
     * @return 下推结果
     */
    public static List<Object> assignBillEntryPushFinAr(String sourEntity, String sourEntryEntity, List<BillPushParam> paramList) {
        return assignBillEntryPush(ServiceNameEnum.PUSHFINAR.getValue(), sourEntity, sourEntryEntity, paramList);
    }

    /**
     * 来源单据下推业务应付
     *
     * @param sourEntity 来源单据标识
     * @param paramList  单据参数
     * @return 下推结果
     */
    public static List<Object> assignBillPushBusAp(String sourEntity, List<BillPushParam> paramList) {
        return assignBillPush(ServiceNameEnum.PUSHBUSAP.getValue(), sourEntity, paramList);
    }

    /**
     * 来源单据明细下推业务应付
     *
     * @param sourEntity      来源单据标识
     * @param sourEntryEntity 来源单据明细标识
     * @param paramList       单据参数
     * @return 下推结果
     */
    public static List<Object> assignBillEntryPushBusAp(String sourEntity, String sourEntryEntity, List<BillPushParam> paramList) {
        return assignBillEntryPush(ServiceNameEnum.PUSHBUSAP.getValue(), sourEntity, sourEntryEntity, paramList);
    }

    /**
     * 来源单据下推业务应收
     *
     * @param sourEntity 来源单据标识
     * @param paramList  单据参数
     * @return 下推结果
     */
    public static List<Object> assignBillPushBusAr(String sourEntity, List<BillPushParam> paramList) {
        return assignBillPush(ServiceNameEnum.PUSHBUSAR.getValue(), sourEntity, paramList);
    }

    /**
     * 来源单据明细下推业务应收
     *
     * @param sourEntity      来源单据标识
     * @param sourEntryEntity 来源单据明细标识
     * @param paramList       单据参数
     * @return 下推结果
     */
    public static List<Object> assignBillEntryPushBusAr(String sourEntity, String sourEntryEntity, List<BillPushParam> paramList) {
        return assignBillEntryPush(ServiceNameEnum.PUSHBUSAR.getValue(), sourEntity, sourEntryEntity, paramList);
    }

    /* 财务单据核销*/

    /**
     * 财务应付单核销
     *
     * @param paramList 单据参数
     * @return 核销结果
     */
    public static List<Object> finApBillWriteOff(List<BillPushParam> paramList) {
        // Write-off reuses the push path with a write-off service name and fixes the source entity
        // to the bill's own entity, so the caller supplies only the parameters.
        return assignBillPush(ServiceNameEnum.FINAPWRITEOFF.getValue(), "ap_finapbill", paramList);
    }

    /**
     * 财务应收单核销
     *
     * @param paramList 单据参数
     * @return 核销结果
     */
    public static List<Object> finArBillWriteOff(List<BillPushParam> paramList) {
        return assignBillPush(ServiceNameEnum.FINARWRITEOFF.getValue(), "ar_finarbill", paramList);
    }

    /**
     * 业务应付单核销
     *
     * @param paramList 单据参数
     * @return 核销结果
     */
    public static List<Object> busApBillWoff(List<BillPushParam> paramList) {
        return assignBillPush(ServiceNameEnum.BUSAPWOFF.getValue(), "ap_busbill", paramList);
    }

    /**
     * 业务应付单核销，入口为业务应付单明细
     *
     * @param paramList 单据参数
     * @return 核销结果
     */
    public static List<Object> busApEntryWoff(List<BillPushParam> paramList) {
        // Entry-level write-off fixes both the bill entity and the entry entity name "entry" and
        // goes through assignBillEntryPush.
        return assignBillEntryPush(ServiceNameEnum.BUSAPWOFF.getValue(), "ap_busbill", "entry", paramList);
    }

    /**
     * 业务应收单核销
     *
     * @param paramList 单据参数
     * @return 核销结果
     */
    public static List<Object> busArBillWoff(List<BillPushParam> paramList) {
        return assignBillPush(ServiceNameEnum.BUSARWOFF.getValue(), "ar_busbill", paramList);
    }

    /**
     * 业务应收单核销，入口为业务应收单明细
     *
     * @param paramList 单据参数
     * @return 核销结果
     */
    public static List<Object> busArEntryWoff(List<BillPushParam> paramList) {
        return assignBillEntryPush(ServiceNameEnum.BUSARWOFF.getValue(), "ar_busbill", "entry", paramList);
    }

    /**
     * Shared bill-level push path: guard, convert, look up the service by name, then delegate. The
     * service's returned list is passed back unchanged.
     */
    private static List<Object> assignBillPush(String serviceName, String sourEntity, List<BillPushParam> paramList) {
        // A blank service name, blank source entity or empty parameter list stops the call before
        // any conversion or service lookup.
        if (ObjectUtils.isEmpty(serviceName)
                || ObjectUtils.isEmpty(sourEntity)
                || ObjectUtils.isEmpty(paramList)) {
            // Returns a new empty mutable list rather than null, so callers can iterate the result
            // without a null check.
            return new ArrayList<>(2);
        }
        // Conversion runs before the service lookup; it relies on the guard above, which ensures
        // paramList is not empty.
        List<AssignBillPushParam> pushParams = sdkPushParamConvert(paramList);
        IPushBillService service = ArApServiceAPIFactory.getPushBillService(serviceName);
        return service.assignBillPush(sourEntity, pushParams);
    }

    /**
     * Same flow as assignBillPush but also requires the entry entity, and calls the service's
     * entry-level method with it.
     */
    private static List<Object> assignBillEntryPush(String serviceName, String sourEntity, String sourEntryEntity, List<BillPushParam> paramList) {
        if (ObjectUtils.isEmpty(serviceName)
                || ObjectUtils.isEmpty(sourEntity)
                || ObjectUtils.isEmpty(sourEntryEntity)
                || ObjectUtils.isEmpty(paramList)) {
            return new ArrayList<>(2);
        }
        List<AssignBillPushParam> pushParams = sdkPushParamConvert(paramList);
        IPushBillService service = ArApServiceAPIFactory.getPushBillService(serviceName);
        return service.assignBillEntryPush(sourEntity, sourEntryEntity, pushParams);
    }

    /**
     * Copies each SDK parameter field by field into the internal parameter type. The output has
     * the same size and order as the input; for example, three BillPushParam items become three
     * AssignBillPushParam items at the same positions.
     */
    private static List<AssignBillPushParam> sdkPushParamConvert(List<BillPushParam> paramList) {
        List<AssignBillPushParam> pushParams = new ArrayList<>(paramList.size());
        for (BillPushParam billPushParam : paramList) {
            // The source bill id goes in through the constructor and the rest through setters; a
            // field added to BillPushParam is dropped unless a matching setter call is added here.
            AssignBillPushParam pushParam = new AssignBillPushParam(billPushParam.getSourBillId());
            pushParam.setSourBillEntryId(billPushParam.getSourBillEntryId());
            pushParam.setTarFieldValueMap(billPushParam.getTarFieldValueMap());
            pushParam.setTarInvEntrys(billPushParam.getTarInvEntrys());
            pushParam.setTransferType(billPushParam.getTransferType());
            pushParam.setAdjustPushArgsMap(billPushParam.getAdjustPushArgsMap());
            pushParam.setReCalculate(billPushParam.isReCalculate());
            pushParams.add(pushParam);
        }
        return pushParams;
    }

}
