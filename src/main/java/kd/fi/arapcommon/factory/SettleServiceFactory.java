/*
 * Resolves a settlement type code to an implementation class name and creates an instance of it.
 * Automatic and manual settlement each have their own table. Both maps are filled once in the
 * static block with plain string keys, payable entries first and receivable entries after, and the
 * same code can map to different classes in the two maps. getService returns the automatic
 * implementation as AbstractSettleTemplate and getManualService the manual one as
 * IManualSettleService. Each throws a RuntimeException naming the code when the code is absent
 * from its own map.
 */
package kd.fi.arapcommon.factory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.IManualSettleService;

/**
 * @description 结算服务类
 */
public class SettleServiceFactory {

    /**
     * Several keys are put twice in the static block, for example arapsettle, recpaysettle,
     * payrecsettle, arpaysettle, aparsettle and aprecsettle. HashMap keeps only the
     * last put, so for these keys the later receivable-side class names are the ones used.
     */
    private static Map<String, String> serviceMap = new HashMap<>();
    /**
     * Manual-settlement classes, keyed by the same kind of codes as serviceMap but filled
     * separately. None of its 13 keys is put twice, and codes such as apverify, liqsettle or
     * baddebtloss have no manual entry.
     */
    private static Map<String, String> manualServiceMap = new HashMap<>();

    static {
        /**** 付款结算 ****/
        serviceMap.put("appaysettle", "kd.fi.ap.mservice.ApPaySettleService");
        /**** 应付自己结算 ****/
        serviceMap.put("apself", "kd.fi.ap.mservice.ApSelfSettleService");
        /**** 付款自己结算 ****/
        serviceMap.put("payself", "kd.fi.ap.mservice.PaySelfSettleService");
        /**** 应付核销 ****/
        serviceMap.put("apverify", "kd.fi.ap.mservice.ApVerifyService");
        /**** 清算冲应付单 ****/
        serviceMap.put("liqsettle", "kd.fi.ap.mservice.LiquidationSettleService");
        /**** 快捷付款 ****/
        serviceMap.put("paytrans", "kd.fi.ap.mservice.TranspaySettleService");
        /**** 应付应收 ****/
        serviceMap.put("aparsettle", "kd.fi.ap.mservice.ApArSettleService");
        /**** 付款收款 ****/
        serviceMap.put("payrecsettle", " kd.fi.ap.mservice.PayRecSettleService");
        /***** 收款付款未结算 ****/
        serviceMap.put("recpaysettle", "kd.fi.ap.mservice.RecPay4UnAutoSettleService");
        /***** 应收应付未结算 ****/
        serviceMap.put("arapsettle", "kd.fi.ap.mservice.ArAp4UnAutoSettleService");
        /**** 应付冲销 ****/
        serviceMap.put("apwriteoff", "kd.fi.ap.mservice.ApFinWriteOffSettleService");
        /*** 应付收款未结算 ***/
        serviceMap.put("aprecsettle", "kd.fi.ap.mservice.ApRec4UnAutoSettleService");
        /** 应付转移冲减保费 **/
        serviceMap.put("transwar", "kd.fi.ap.mservice.PremSettleService");
        /***** 应收付款未结算 ****/
        serviceMap.put("arpaysettle", "kd.fi.ap.mservice.ArPay4UnAutoSettleService");

        //手工结算
        /**** 付款结算 ****/
        manualServiceMap.put("appaysettle", "kd.fi.ap.mservice.ApPayManualSettleService");
        /**** 应付应收手工结算 ****/
        manualServiceMap.put("aparsettle", "kd.fi.ap.mservice.ApArManualSettleService");
        /**** 付款收款手工结算 ****/
        manualServiceMap.put("payrecsettle", "kd.fi.ap.mservice.PayRecManualSettleService");
        /*** 应付收款 ***/
        manualServiceMap.put("aprecsettle", "kd.fi.ap.mservice.ApRecManualSettleService");
        /*** 手工应付自己结算 **/
        manualServiceMap.put("apself", "kd.fi.ap.mservice.ApSelfManualSettleService");
        /*** 手工付款自己结算**/
        manualServiceMap.put("payself", "kd.fi.ap.mservice.PaySelfManualSettleService");


        /*****************应收******************/
        /**** 收款结算 ****/
        serviceMap.put("recsettle", "kd.fi.ar.mservice.ArReceiveSettleService");
        /*** 应收自己结算 **/
        serviceMap.put("arself", "kd.fi.ar.mservice.ArSelfSettleService");
        /*** 收款自己结算***/
        serviceMap.put("recself", "kd.fi.ar.mservice.RecSelfSettleService");
        /**** 应收转移 ****/
        serviceMap.put("artransfer", "kd.fi.ar.mservice.ArFinTransferSettleService");
        /***** 应收应付结算 ****/
        serviceMap.put("arapsettle", "kd.fi.ar.mservice.ArApSettleService");
        /**** 应收冲销 ****/
        serviceMap.put("arwriteoff", "kd.fi.ar.mservice.ArFinWriteOffSettleService");
        /** 收款付款 **/
        serviceMap.put("recpaysettle", "kd.fi.ar.mservice.RecPaySettleService");
        /**** 付款收款未结算 ****/
        serviceMap.put("payrecsettle", "kd.fi.ar.mservice.PayRec4UnAutoSettleService");
        /**** 应收付款未结算 ****/
        serviceMap.put("arpaysettle", "kd.fi.ar.mservice.ArPay4UnAutoSettleService");
        /**** 应付应收未结算 ****/
        serviceMap.put("aparsettle", "kd.fi.ar.mservice.ApAr4UnAutoSettleService");
        /**** 应付收款未结算 ****/
        serviceMap.put("aprecsettle", "kd.fi.ar.mservice.ApRec4UnAutoSettleService");
        /** 坏账损失 **/
        serviceMap.put("baddebtloss", "kd.fi.ar.mservice.BaddebtLossSettleService");
        /** 坏账收回 **/
        serviceMap.put("baddebtrecovery", "kd.fi.ar.mservice.BaddebtRecoverySettleService");
        /** 清算结算 **/
        serviceMap.put("arliqsettle", "kd.fi.ar.mservice.LiquidationSettleService");
        /** 付款清算 **/
        serviceMap.put("payclearing", "kd.fi.ap.mservice.PayClearingSettleService");
        /** 收款清算 **/
        serviceMap.put("recclearing", "kd.fi.ar.mservice.RecClearingSettleService");
        /** 应收转移冲销保费 **/
        serviceMap.put("artranswar", "kd.fi.ar.mservice.ArPremSettleService");


        /*** 手工收款结算 **/
        manualServiceMap.put("recsettle", "kd.fi.ar.mservice.ArRecManualSettleService");
        /*** 手工应收应付结算***/
        manualServiceMap.put("arapsettle", "kd.fi.ar.mservice.ArApManualSettleService");

        // Manual receipt-payment settlement. The automatic recpaysettle entry is a different
        // class, so which one runs depends on which getter the caller uses.
        manualServiceMap.put("recpaysettle", "kd.fi.ar.mservice.RecPayManualSettleService");

        // Bad-debt recovery gets a manual class, but baddebtloss exists only in serviceMap, so
        // getManualService("baddebtloss") throws.
        manualServiceMap.put("baddebtrecovery", "kd.fi.ar.mservice.BaddebtRecoveryManualSettleService");

        // This puts the payable-side liqsettle class again, so liqsettle resolves to the
        // payable-side class.
        serviceMap.put("liqsettle", "kd.fi.ap.mservice.LiquidationSettleService");

        // arpaysettle, arself and recself gain manual classes only in these last puts; since no
        // manual key repeats, their position among the manual puts changes nothing.
        manualServiceMap.put("arpaysettle", "kd.fi.ar.mservice.ArPayManualSettleService");

        manualServiceMap.put("arself", "kd.fi.ar.mservice.ArSelfManualSettleService");

        manualServiceMap.put("recself", "kd.fi.ar.mservice.RecSelfManualSettleService");
    }

    /**
     * Unlike ArApServiceAPIFactory.getService, the instance is not wrapped in a proxy. Example:
     * getService("arapsettle") finds kd.fi.ar.mservice.ArApSettleService, because that later put
     * replaced ArAp4UnAutoSettleService.
     */
    public static AbstractSettleTemplate getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // Also reached for a null name, since no null key is put.
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到。", "SettleServiceFactory_0", "fi-arapcommon"), serviceName));
        }
        // The mapped class must extend AbstractSettleTemplate, or returning the created instance
        // as that type fails with ClassCastException.
        return TypesContainer.createInstance(className);
    }

    /**
     * Looks only in manualServiceMap, so a code that works with getService can still fail here.
     * For example, getManualService("apwriteoff") throws while getService("apwriteoff") returns an
     * ApFinWriteOffSettleService.
     */
    public static IManualSettleService getManualService(String serviceName) {
        String className = manualServiceMap.get(serviceName);
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到。", "SettleServiceFactory_0", "fi-arapcommon"), serviceName));
        }
        // The created instance must implement IManualSettleService; it is returned directly from
        // the class name, with no proxy.
        return TypesContainer.createInstance(className);
    }

}
