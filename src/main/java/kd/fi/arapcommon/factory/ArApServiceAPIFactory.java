/*
 * Maps service-name strings to implementation class names and creates the matching instance on
 * request. A static block fills one shared map with keys from three enums: settle and push
 * services, payable-invoice services, and verify relations. All typed getters therefore read the
 * same table and differ only in the interface they return. Most of them go through getService,
 * which wraps the created instance in ArApServiceProxy along with its service name;
 * getPushBillService returns the unwrapped instance instead. An unknown name raises a
 * RuntimeException that carries the name.
 */
package kd.fi.arapcommon.factory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.push.IPushBillService;
import kd.fi.arapcommon.api.settle.ISettleService;
import kd.fi.arapcommon.api.settle.IUnSettleService;
import kd.fi.arapcommon.api.settle.IUpdateSettleDateService;
import kd.fi.arapcommon.api.verify.IVerifyService;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.service.ArApServiceProxy;

/**
 * @description 应收应付服务工厂
 */
public class ArApServiceAPIFactory {

    /**
     * Each key is an enum getValue() string and each value a fully qualified class name.
     * ServiceNameEnum, ApInvoiceServiceEnum and VerifyRelationEnum all write into this one map, so
     * a value shared by two constants would keep only its last put. The map is written only in the
     * static block.
     */
    private static final Map<String, String> serviceMap = new HashMap<>();

    static {
        /**** 付款结算 *****/
        serviceMap.put(ServiceNameEnum.APPAYSETTLE.getValue(), "kd.fi.ap.mservice.api.settle.ApPaySettleServiceImpl");
        /**** 应付自己结算 *****/
        serviceMap.put(ServiceNameEnum.APSELFSETTLE.getValue(), "kd.fi.ap.mservice.api.settle.ApSelfSettleServiceImpl");
        /**** 付款自己结算 *****/
        serviceMap.put(ServiceNameEnum.PAYSELFSETTLE.getValue(), "kd.fi.ap.mservice.api.settle.PaySelfSettleServiceImpl");
        // Payable-side settlement against receivables and receipts. The receivable-side
        // counterparts further down are registered under the separate constants ARAPSETTLE and
        // RECPAYSETTLE.
        serviceMap.put(ServiceNameEnum.APARSETTLE.getValue(), "kd.fi.ap.mservice.api.settle.ApArSettleServiceImpl");
        serviceMap.put(ServiceNameEnum.PAYRECSETTLE.getValue(), "kd.fi.ap.mservice.api.settle.PayRecSettleServiceImpl");
        /****财务应收收款结算*****/
        serviceMap.put(ServiceNameEnum.ARRECSETTLE.getValue(), "kd.fi.ar.mservice.api.settle.ArRecSettleServiceImpl");
        /*** 应收自己结算 ****/
        serviceMap.put(ServiceNameEnum.ARSELFSETTLE.getValue(), "kd.fi.ar.mservice.api.settle.ArSelfSettleServiceImpl");
        /*** 收款自己结算 ****/
        serviceMap.put(ServiceNameEnum.RECSELFSETTLE.getValue(), "kd.fi.ar.mservice.api.settle.RecSelfSettleServiceImpl");
        /*** 应收应付结算 ****/
        serviceMap.put(ServiceNameEnum.ARAPSETTLE.getValue(), "kd.fi.ar.mservice.api.settle.ArApSettleServiceImpl");
        /*** 收款付款结算 ****/
        serviceMap.put(ServiceNameEnum.RECPAYSETTLE.getValue(), "kd.fi.ar.mservice.api.settle.RecPaySettleServiceImpl");
        /*** 更新应付结算日期 ****/
        serviceMap.put(ServiceNameEnum.APUPDATESETTLEDATE.getValue(), "kd.fi.ap.mservice.api.settle.ApUpdateSettleDateServiceImpl");
        /** 更新应收结算日期 **/
        serviceMap.put(ServiceNameEnum.ARUPDATESETTLEDATE.getValue(), "kd.fi.ar.mservice.api.settle.ArUpdateSettleDateServiceImpl");
        /********************* 推单服务 ********************/
        /** 推财务应付单 **/
        serviceMap.put(ServiceNameEnum.PUSHFINAP.getValue(), "kd.fi.ap.mservice.api.push.PushFinApBillServiceImpl");
        /** 推业务应付单 **/
        serviceMap.put(ServiceNameEnum.PUSHBUSAP.getValue(), "kd.fi.ap.mservice.api.push.PushBusApBillServiceImpl");
        /** 业务应付核销 **/
        serviceMap.put(ServiceNameEnum.BUSAPWOFF.getValue(), "kd.fi.ap.mservice.api.push.BusBillWoffServiceImpl");
        /** 推业务应收单 **/
        serviceMap.put(ServiceNameEnum.PUSHBUSAR.getValue(), "kd.fi.ar.mservice.api.push.PushBusArBillServiceImpl");
        /** 推财务应收单 **/
        serviceMap.put(ServiceNameEnum.PUSHFINAR.getValue(), "kd.fi.ar.mservice.api.push.PushFinArBillServiceImpl");
        /** 业务应收核销 **/
        serviceMap.put(ServiceNameEnum.BUSARWOFF.getValue(), "kd.fi.ar.mservice.api.push.BusBillWoffServiceImpl");
        /*** 推财务应收单(应收转移) ****/
        serviceMap.put(ServiceNameEnum.FINARTRANSFER.getValue(), "kd.fi.ar.mservice.api.push.FinArTransferServiceImpl");
        /*** 推财务应付单(应付转移) ****/
        serviceMap.put(ServiceNameEnum.FINAPTRANSFER.getValue(), "kd.fi.ap.mservice.api.push.FinApTransferServiceImpl");
        /*** 应收反结算 ***/
        serviceMap.put(ServiceNameEnum.ARUNSETTLE.getValue(), "kd.fi.ar.mservice.api.settle.ArUnSettleServiceImpl");
        /***应付反结算 ***/
        serviceMap.put(ServiceNameEnum.APUNSETTLE.getValue(), "kd.fi.ap.mservice.api.settle.ApUnSettleServiceImpl");
        /*** 推应付清算单 ***/
        serviceMap.put(ServiceNameEnum.PUSHAPLIQUIDATION.getValue(), "kd.fi.ap.mservice.api.push.PushApLiquidationBillServiceImpl");
        /*** 推应收清算单 ***/
        serviceMap.put(ServiceNameEnum.PUSHARLIQUIDATION.getValue(), "kd.fi.ar.mservice.api.push.PushArLiquidationBillServiceImpl");
        /** 推财务应付调整单 **/
        serviceMap.put(ServiceNameEnum.PUSHFINADJUSTAP.getValue(), "kd.fi.ap.mservice.api.push.FinApAdjustServiceImpl");
        /** 推财务应收调整单 **/
        serviceMap.put(ServiceNameEnum.PUSHFINADJUSTAR.getValue(), "kd.fi.ar.mservice.api.push.FinArAdjustServiceImpl");
        /** 发票签收 **/
        serviceMap.put(ServiceNameEnum.INVOICESIGN.getValue(), "kd.fi.ap.mservice.api.push.InvoiceSignServiceImpl");
        /** 应付系统核销 **/
        serviceMap.put(ServiceNameEnum.FINAPWRITEOFF.getValue(), "kd.fi.ap.mservice.api.writeoff.ApWriteOffServiceImpl");
        /** 应收系统核销 **/
        serviceMap.put(ServiceNameEnum.FINARWRITEOFF.getValue(), "kd.fi.ar.mservice.api.writeoff.ArWriteOffServiceImpl");
        /** 收入确认冲销 **/
        serviceMap.put(ServiceNameEnum.REVCFMWRITEOFF.getValue(), "kd.fi.ar.mservice.api.writeoff.RevcfmWriteOffServiceImpl");
        /** 应收付款结算 */
        serviceMap.put(ServiceNameEnum.ARPAYSETTLE.getValue(), "kd.fi.ar.mservice.api.settle.ArPaySettleServiceImpl");
        /** 应付收款结算*/
        serviceMap.put(ServiceNameEnum.APRECSETTLE.getValue(), "kd.fi.ap.mservice.api.settle.ApRecSettleServiceImpl");
        /** 收款理赔结算 **/
        serviceMap.put(ServiceNameEnum.ARRECCLAIMSETTLE.getValue(), "kd.fi.ar.mservice.api.settle.ArRecClaimSettleServiceImpl");

        /*****************************************发票****************************************************/
        /**无源头发票归集*/
        serviceMap.put(ApInvoiceServiceEnum.NOSRCCOLLECT.getValue(), "kd.fi.ap.business.invoice.collect.NoSrcCollectInvServiceImpl");
        /**财务应付单发票归集*/
        serviceMap.put(ApInvoiceServiceEnum.FINAPCOLLECT.getValue(), "kd.fi.ap.business.invoice.collect.FinApCollectInvServiceImpl");
        /**付款申请单发票归集*/
        serviceMap.put(ApInvoiceServiceEnum.PAYAPPLYCOLLECT.getValue(), "kd.fi.ap.business.invoice.collect.PayApplyCollectInvServiceImpl");
        /**替票单发票归集*/
        serviceMap.put(ApInvoiceServiceEnum.REPLACEINVCOLLECT.getValue(), "kd.fi.ap.business.invoice.collect.ReplaceApplyCollectInvServiceImpl");
        /**发票按钮分配*/
        serviceMap.put(ApInvoiceServiceEnum.ASSGININVOICE.getValue(), "kd.fi.ap.business.invoice.InvoiceAssignService");
        /**发票按钮分配差异调整*/
        serviceMap.put(ApInvoiceServiceEnum.INVOCIEADJUST.getValue(), "kd.fi.ap.business.invoice.InvoiceAdjustDiffService");
        /**发票按钮同步附件*/
        serviceMap.put(ApInvoiceServiceEnum.SYNATTACHMENT.getValue(), "kd.fi.ap.business.invoice.InvoiceSynAttachmentService");
        /**云发票解析*/
        serviceMap.put(ApInvoiceServiceEnum.CLOUDJSONRESOLVE.getValue(), "kd.fi.ap.business.invoice.Invoice4CloudResolveService");
        /**应付单据删除发票行*/
        serviceMap.put(ApInvoiceServiceEnum.APPLYDELETEINVROW.getValue(), "kd.fi.ap.business.invoice.delinv.ApplyInvEntryDeleteServiceImpl");
        /**业务应付单发票关系**/
        serviceMap.put(ApInvoiceServiceEnum.APPLYASSIGNINVOICE.getValue(), "kd.fi.ap.business.invoice.assign.ApplyAssignInvoiceServiceImpl");
        /**财务应付单发票关系保存**/
        serviceMap.put(ApInvoiceServiceEnum.FINAPASSIGNINVOICE.getValue(), "kd.fi.ap.business.invoice.assign.FinApAssignInvoiceServiceImpl");
        /**发票分配**/
        serviceMap.put(ApInvoiceServiceEnum.INVOICEASSIGNFINAP.getValue(), "kd.fi.ap.business.invoice.assign.InvoiceAssignFinApServiceImpl");
        /**应付单据删除发票行*/
        serviceMap.put(ApInvoiceServiceEnum.FINAPDELETEINVROW.getValue(), "kd.fi.ap.business.invoice.delinv.FinApInvEntryDeleteServiceImpl");
        /**替票申请单据删除发票行*/
        serviceMap.put(ApInvoiceServiceEnum.REPLACEDELETEINVROW.getValue(), "kd.fi.ap.business.invoice.delinv.ReplaceInvEntryDeleteServiceImpl");
        /**发票勾稽财务应付单**/
        serviceMap.put(ApInvoiceServiceEnum.INVOICEARTICULATEFINAP.getValue(), "kd.fi.ap.business.invoice.articulate.FinApInvoiceArticulateServiceImpl");
        /**协同发票**/
        serviceMap.put(ApInvoiceServiceEnum.COORDINATIONINVOICE.getValue(), "kd.fi.ap.business.invoice.CoordinationInvoiceService");

        /********************************************************************************************/
        //应收应付集成手工核销 采销自动核销对接

        /** 采购入库 **/
        serviceMap.put(VerifyRelationEnum.APPURIN.getValue(), "kd.fi.ap.mservice.api.verify.ApPurInVerifyServiceImpl");
        /** 采购退货 **/
        serviceMap.put(VerifyRelationEnum.APPURRETURN.getValue(), "kd.fi.ap.mservice.api.verify.ApPurOutVerifyServiceImpl");
        /** 采购收货 **/
        serviceMap.put(VerifyRelationEnum.APPURRECED.getValue(), "kd.fi.ap.mservice.api.verify.ApPurRecedAutoVerifyServiceImpl");
        /** 委外入库 **/
        serviceMap.put(VerifyRelationEnum.APOMIN.getValue(), "kd.fi.ap.mservice.api.verify.ApOminAutoVerifyServiceImpl");
        /** 委外退货 **/
        serviceMap.put(VerifyRelationEnum.APOMINRETURN.getValue(), "kd.fi.ap.mservice.api.verify.ApOmiReturnAutoVerifyServiceImpl");

        /** 销售出库 **/
        serviceMap.put(VerifyRelationEnum.ARSALOUT.getValue(), "kd.fi.ar.mservice.api.verify.ArSaloutVerifyServiceImpl");
        /** 销售退货 **/
        serviceMap.put(VerifyRelationEnum.ARSALRETURN.getValue(), "kd.fi.ar.mservice.api.verify.ArSaloutReturnVerifyServiceImpl");


    }


    /**
     * Typed wrapper over getService. The declared return type fixes T, so a name mapped to a class
     * whose proxy result is not an ISettleService fails with ClassCastException on this return
     * rather than inside getService.
     */
    public static ISettleService getSettleService(String serviceName) {
        return getService(serviceName);
    }

    /**
     * Same lookup as getSettleService, used for the keys registered from VerifyRelationEnum.
     */
    public static IVerifyService getVerifyService(String serviceName) {
        return getService(serviceName);
    }

    /**
     * Any key works here as long as the proxy result implements IUpdateSettleDateService; the two
     * update-settle-date entries are the ones registered for it.
     */
    public static IUpdateSettleDateService getUpdateSettleDateService(String serviceName){
        return getService(serviceName);
    }

    /**
     * Repeats getService's lookup and error, but skips ArApServiceProxy. Callers get the instance
     * created from the class name directly, without the service name bound to it.
     */
    public static IPushBillService getPushBillService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到。", "SettleServiceFactory_0", "fi-arapcommon"), serviceName));
        }
        return TypesContainer.createInstance(className);
    }

    /**
     * 获取应收应付反结算服务
     */
    public static IUnSettleService getUnSettleService(String serviceName) {
        // Resolves the unsettle keys (ARUNSETTLE, APUNSETTLE) through the same proxy path as the
        // other typed getters.
        return getService(serviceName);
    }

    /**
     * Shared resolver. It looks up the class name, creates an instance through TypesContainer, and
     * returns what ArApServiceProxy.createObj produces for that instance and serviceName. Example:
     * getSettleService(ServiceNameEnum.ARRECSETTLE.getValue()) finds ArRecSettleServiceImpl and
     * returns its proxy result typed as ISettleService.
     */
    public static <T> T getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // Also reached for a null serviceName, since no null key is put. The message reuses the
        // SettleServiceFactory_0 resource key, so both factories show the same text.
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到。", "SettleServiceFactory_0", "fi-arapcommon"), serviceName));
        }
        // The proxy receives the service name along with the target instance. The cast to T is
        // unchecked, so the type is only checked where the caller assigns or returns the result.
        return (T) new ArApServiceProxy(TypesContainer.createInstance(className), serviceName).createObj();
    }
}
