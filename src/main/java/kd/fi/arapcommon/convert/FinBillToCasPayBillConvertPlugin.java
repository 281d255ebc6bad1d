/*
 * Fills the core bill type on payment-bill entries after conversion from payable bills. A first
 * pass collects the core bill ids and source payable bill ids from entries where both are set. One
 * query over the payable bills then maps each core bill id to its non-empty core bill type. A
 * second pass writes that type onto the payment entries.
 */
package kd.fi.arapcommon.convert;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 下推付款单之后，按源应付单分录回填核心单据类型
 */
public class FinBillToCasPayBillConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("cas_paybill");
        Set<Long> finApBillIds = new HashSet<>(16);
        Set<Long> coreBillIds = new HashSet<>(16);
        Map<Long, String> coreBillTypes = new HashMap<>(16);

        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                // Rows missing either the core bill id or the source bill id are left out of both
                // id sets.
                long coreBillId = row.getLong("e_corebillid");
                if (coreBillId == 0) {
                    continue;
                }
                long sourceBillId = row.getLong("e_sourcebillid");
                if (sourceBillId == 0) {
                    continue;
                }
                coreBillIds.add(coreBillId);
                finApBillIds.add(sourceBillId);
            }
        }

        // An empty id set is passed to the IN filter as is. The DataSet is closed once
        // iterated.
        try (DataSet apBills = QueryServiceHelper.queryDataSet("FinBillToCasPay", "ap_finapbill",
                "id,detailentry.corebilltype,detailentry.corebillid",
                new QFilter[]{new QFilter("id", "in", finApBillIds), new QFilter("detailentry.corebillid", "in", coreBillIds)}, null)) {

            for (Row row : apBills) {
                String coreBillType = row.getString("detailentry.corebilltype");
                if (StringUtils.isEmpty(coreBillType)) {
                    continue;
                }
                // When several payable rows share a core bill id, the last row read sets the type.
                coreBillTypes.put(row.getLong("detailentry.corebillid"), coreBillType);
            }
        }

        // This pass checks only the core bill id, so a row with no source bill id still gets a
        // type found through another row's query.
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                long coreBillId = row.getLong("e_corebillid");
                if (coreBillId == 0) {
                    continue;
                }
                String coreBillType = coreBillTypes.get(coreBillId);
                // Core bill ids with no matching type keep whatever e_corebilltype they already
                // had.
                if (coreBillType != null) {
                    row.set("e_corebilltype", coreBillType);
                }
            }
        }
    }
}
