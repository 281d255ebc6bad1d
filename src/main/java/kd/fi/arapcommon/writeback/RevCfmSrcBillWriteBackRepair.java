/*
 * Repairs historical ar_busbill source bills after a write-back by handing their ids to a repair
 * service. afterSaveSourceBill keeps each saved ar_busbill that UpgradeConfigHelper.isHistoryBill
 * reports as history for the BIZ_V5.0.018_DataUpgrade key. It sorts each one into an amount-based
 * or a quantity-based id set by payproperty.isbasedonamt. finishWriteBack then registers a
 * repairBusArBills call through ECServiceHelper inside a new transaction, if either set is
 * non-empty. The two sets are instance state, so afterSaveSourceBill must run before
 * finishWriteBack on the same plugin instance.
 */
package kd.fi.arapcommon.writeback;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.FinishWriteBackEventArgs;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.helper.UpgradeConfigHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;

/**
 * 对升级前的历史暂估应收单，按isbasedonamt属性分组后调用修复服务，修复不完整的字段值
 */
public class RevCfmSrcBillWriteBackRepair extends AbstractWriteBackPlugIn {

    private static final Log logger = LogFactory.getLog(RevCfmSrcBillWriteBackRepair.class);

    /**
     * Holds the ids of history bills whose payment property is amount-based; the next set holds
     * the rest. Both are filled by afterSaveSourceBill and passed whole to the repair service.
     */
    private Set<Long> busArBaseAmtbillIds = new HashSet<>(2);
    private Set<Long> busArBaseQtybillIds = new HashSet<>(2);

    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        super.beforeReadSourceBill(e);
        List<String> lst = e.getFieldKeys();
        lst.add("id");
        // createtime feeds the history check, and payproperty feeds the amount/quantity split in
        // afterSaveSourceBill.
        lst.add("createtime");
        lst.add("payproperty");
    }

    /**
     * 源单保存后，收集需要修复的历史暂估应收单id。
     */
    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        super.afterSaveSourceBill(e);
        DynamicObject[] srcDataEntities = e.getSrcDataEntities();
        for (DynamicObject srcBill : srcDataEntities) {
            String name = srcBill.getDataEntityType().getName();
            if ("ar_busbill".equals(name)
                    && UpgradeConfigHelper.isHistoryBill("BIZ_V5.0.018_DataUpgrade", srcBill.getDate("createtime"))) {
                if (srcBill.getBoolean("payproperty.isbasedonamt")) {
                    busArBaseAmtbillIds.add(srcBill.getLong("id"));
                } else {
                    busArBaseQtybillIds.add(srcBill.getLong("id"));
                }
            }
        }
    }

    @Override
    public void finishWriteBack(FinishWriteBackEventArgs e) {
        super.finishWriteBack(e);
        // Skips the transaction and the service registration when no history bill was collected.
        if (busArBaseAmtbillIds.size() > 0 || busArBaseQtybillIds.size() > 0) {
            invokeRepairService();
        }
    }

    private void invokeRepairService() {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // A fresh global id gives each registration its own uniquekey.
                long uniqueKey = DB.genGlobalLongId();
                CommonParam param = new CommonParam();
                param.put("uniquekey", uniqueKey);
                param.put("methodName", "repairBusArBills");
                param.put("busArBaseAmtbillIds", busArBaseAmtbillIds);
                param.put("busArBaseQtybillIds", busArBaseQtybillIds);
                logger.info("invoke.DataUpgradeRepairService.repairBills begin");
                // 开始监控并注册回调服务
                ECServiceHelper.beginAndRegister("arap_dataupgrade_repair", "ar_busar_repaircfmqty", "fi", "ar",
                        "DataUpgradeRepairService", param, "");
            } catch (Exception ex) {
                // Marks the new transaction for rollback so a failed registration is not
                // committed, then rethrows so the write-back sees the failure.
                tx.markRollback();
                throw ex;
            }
        }
    }

    @Override
    public void beforeSaveSourceBill(BeforeSaveSourceBillEventArgs e) {
        DynamicObject[] srcBills = e.getSrcDataEntities();
    }

}
