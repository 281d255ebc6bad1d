/*
 * Maps each receivable and payable bill entity key to the class name of its field model, and
 * builds the model object from that name through TypesContainer. The map is filled once in the
 * static initializer and is only read afterwards.
 */
package kd.fi.arapcommon.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * BillModelFactory 应收应付单据字段模型
 * 
 */
public class BillModelFactory {

    // 单据字段模型
    private static Map<String, String> modelMap = new HashMap<>(6);

    static {
        // 应收
        modelMap.put("ar_receivedbill", "kd.fi.arapcommon.model.ReceivedBillModel");
        modelMap.put("ar_busbill", "kd.fi.arapcommon.model.BusArBillModel");
        modelMap.put("ar_finarbill", "kd.fi.arapcommon.model.FinArBillModel");
        modelMap.put("ar_revcfmbill", "kd.fi.arapcommon.model.RevCfmBillModel");
        modelMap.put("ar_invoice", "kd.fi.arapcommon.model.ArInvoiceModel");
        // The two liquidation entity keys, this one and ap_liquidation, share one model class.
        modelMap.put("ar_liquidation", "kd.fi.arapcommon.model.LiquidationBillModel");
        // 应付
        modelMap.put("ap_paidbill", "kd.fi.arapcommon.model.PaidBillModel");
        modelMap.put("ap_busbill", "kd.fi.arapcommon.model.BusApBillModel");
        modelMap.put("ap_finapbill", "kd.fi.arapcommon.model.FinApBillModel");
        modelMap.put("ap_invoice", "kd.fi.arapcommon.model.ApInvoiceModel");
        modelMap.put("ap_liquidation", "kd.fi.arapcommon.model.LiquidationBillModel");
    }

    /**
     * 获取单据字段模型，实体key没有对应模型时抛出异常
     * 
     * @param entityKey
     *            实体key
     * @return 单据字段模型
     */
    public static BillModel getModel(String entityKey) {
        String className = modelMap.get(entityKey);
        // An unknown key raises a KDBizException whose message is formatted with that key. A null
        // key takes the same path, because HashMap.get(null) returns null when no null key was
        // stored.
        if (className == null) {
            throw new KDBizException(new ErrorCode("", ResManager.loadKDString("%s对应的实现类未找到。",
                    "GlImportFactory_0", "fi-arapcommon", entityKey)));
        }
        // The named class must extend BillModel, or this cast fails at run time.
        return (BillModel) TypesContainer.createInstance(className);
    }
}
