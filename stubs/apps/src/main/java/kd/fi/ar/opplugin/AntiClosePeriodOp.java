/*
 * Stand-in for the AR application (see README.md): its anti-close of a period (anticloseperiod) on the init
 * records (ar_init; the AP side binds the same on ap_init).
 */
package kd.fi.ar.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.service.CloseRecordService;
import kd.fi.arapcommon.util.DateUtils;

/**
 * Each data names an org and the period to reopen (curperiod): the org's init record takes that period as its
 * current period, and the org's close records from that period on are dropped.
 */
public class AntiClosePeriodOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String initKey = getBillEntityType().getName();
        CloseRecordService closeRecordService = new CloseRecordService(initKey.substring(0, 2));
        for (DynamicObject data : e.getDataEntities()) {
            long orgId = data.getLong("org.id");
            DynamicObject init = BusinessDataServiceHelper.loadSingle(new InitHelper(orgId, initKey).getInitId(), initKey);
            DynamicObject period = BusinessDataServiceHelper.loadSingle(data.getLong("curperiod.id"), "bd_period");
            init.set("curperiod", period);
            SaveServiceHelper.save(new DynamicObject[]{init});
            closeRecordService.deleteCloseRecordByAntiClose(orgId, DateUtils.getLastDay(period.getDate("begindate"), 1));
        }
    }
}
