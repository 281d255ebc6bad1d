/*
 * Stand-in for the AR application (see README.md): the concrete side that it gives the project's base class.
 */
package kd.fi.ar.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.opplugin.ClosePeriodBaseOp;

/**
 * Period close (closeperiod) of the AR init records: the checks and close records of the base class; when all
 * pass, each init's current period moves to the next period of its type.
 */
public class ArClosePeriodOp extends ClosePeriodBaseOp {

    @Override
    protected String getInitEntityKey() {
        return "ar_init";
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        if (!getOperationResult().isSuccess()) {
            return;
        }
        for (DynamicObject data : e.getDataEntities()) {
            DynamicObject init = BusinessDataServiceHelper.loadSingle(data.getPkValue(), getInitEntityKey());
            DynamicObject curPeriod = init.getDynamicObject("curperiod");
            DynamicObject[] next = BusinessDataServiceHelper.load("bd_period", "id",
                    new QFilter[]{new QFilter("periodtype", "=", curPeriod.getLong("periodtype.id")),
                            new QFilter("begindate", ">", curPeriod.getDate("enddate")),
                            new QFilter("isadjustperiod", "=", false)}, "begindate", 1);
            if (next.length > 0) {
                init.set("curperiod", next[0]);
                SaveServiceHelper.save(new DynamicObject[]{init});
            }
        }
    }
}
