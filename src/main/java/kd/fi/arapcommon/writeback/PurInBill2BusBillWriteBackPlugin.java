/*
 * Rejects write-back to purchase inbound bills (im_purinbill) that already feed another downstream
 * ap_busbill. beforeTrack records the primary keys of qualifying target bills in a per-thread set.
 * afterReadSourceBill then loads the source bills' downstream links and drops the ids recorded for
 * the current batch. It also drops revaluation, adjustment and ap_busbill_purfee_BT_S bills, and
 * throws a KDBizException if any ap_busbill is left. The check runs only if beforeTrack has
 * already stored ids on the same thread, and afterReadSourceBill clears the thread-local on both
 * the passing and the failing path.
 */
package kd.fi.arapcommon.writeback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeTrackEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 暂估应付单反写采购入库单插件，校验采购入库单是否已生成另外的暂估应付单
 */
public class PurInBill2BusBillWriteBackPlugin  extends AbstractWriteBackPlugIn {

    /**
     * Filled by beforeTrack and read by afterReadSourceBill; it is removed after the check so ids
     * from one write-back do not carry into a later call on the same thread.
     */
    private static ThreadLocal<Set<Long>> hasApBusBillThreadLocal = new ThreadLocal<>();

    @Override
    public void preparePropertys(PreparePropertysEventArgs e) {
        super.preparePropertys(e);
        // These four fields are the ones beforeTrack reads to decide whether a target bill takes
        // part in the check.
        e.getFieldKeys().add("sourcebilltype");
        e.getFieldKeys().add("isrevaluation");
        e.getFieldKeys().add("billtype");
        e.getFieldKeys().add("isadjust");
    }

    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        super.beforeReadSourceBill(e);
        e.getFieldKeys().add("hasapbusbill");
    }

    @Override
    public void beforeTrack(BeforeTrackEventArgs e) {
        super.beforeTrack(e);
        DynamicObject entity = e.getDataEntity();
        boolean isRevaluation = entity.getBoolean("isrevaluation");
        String srcBillType = entity.getString("sourcebilltype");
        String billType = entity.getString("billtype.number");
        boolean isAdjust = entity.getBoolean("isadjust");
        // Only ordinary bills take part: adjustments, revaluations, the ap_busbill_purfee_BT_S
        // type and any bill not sourced from im_purinbill are skipped.
        if (!isAdjust && !isRevaluation && !"ap_busbill_purfee_BT_S".equals(billType)&&"im_purinbill".equals(srcBillType)) {
            // Reuses the set already on this thread, so each tracked bill of one batch accumulates
            // into it; a new set is made only when none exists.
            Set<Long> tarBillIds = hasApBusBillThreadLocal.get();
            if (tarBillIds == null) {
                tarBillIds = new HashSet<>(4);
            }
            hasApBusBillThreadLocal.set(tarBillIds);
            tarBillIds.add((Long) entity.getPkValue());
        }
    }

    @Override
    public void afterReadSourceBill(AfterReadSourceBillEventArgs e) {
        super.afterReadSourceBill(e);
        DynamicObject[] srcDataEntities = e.getSrcDataEntities();
        if (srcDataEntities == null) {
            return;
        }
        // Null means beforeTrack recorded no qualifying bill on this thread, so there is nothing
        // to check.
        Set<Long> apBusBillId = hasApBusBillThreadLocal.get();
        if (apBusBillId == null) {
            return;
        }
        List<Long> ids = new ArrayList<>(srcDataEntities.length);
        for (DynamicObject srcDataEntity : srcDataEntities) {
            ids.add((Long) srcDataEntity.getPkValue());
        }
        Set<Long> linkDownApBusBillIds = getLinkDownApBusBillIds(ids);
        // Removes the bills being written back now, so only other bills remain; e.g. links to
        // bills 10 and 11 with 10 in the batch leaves {11}.
        linkDownApBusBillIds.removeAll(apBusBillId);
        QFilter filter = new QFilter("id", "in", linkDownApBusBillIds);
        DataSet apBusBills = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ap_busbill", "id,isrevaluation,isadjust,billtype.number", filter.toArray(), null);
        while (apBusBills.hasNext()) {
            Row apBusBill = apBusBills.next();
            boolean isRevaluation = apBusBill.getBoolean("isrevaluation");
            String billType = apBusBill.getString("billtype.number");
            boolean isAdjust = apBusBill.getBoolean("isadjust");
            // The exempt kinds match the filter in beforeTrack, so revaluation, adjustment and
            // purchase-fee bills never count as a competing bill.
            if (isRevaluation || isAdjust || "ap_busbill_purfee_BT_S".equals(billType)) {
                linkDownApBusBillIds.remove(apBusBill.getLong("id"));
            }
        }
        // Any id left is a second ordinary ap_busbill on the same inbound bill; the thread-local
        // is cleared before throwing so the failure leaves no stale ids.
        if (linkDownApBusBillIds.size() > 0) {
            hasApBusBillThreadLocal.remove();
            // 反写失败，采购入库单已生成另外1张暂估应付单。
            throw new KDBizException(ResManager.loadKDString("反写失败，采购入库单已生成另外1张暂估应付单。",
                    "PurInBill2BusBillWriteBackPlugin_0", "fi-arapcommon", new Object[0]));
        }
        hasApBusBillThreadLocal.remove();
    }

    /**
     * 查找暂估应付单
     * 
     * @param srcBillIds 采购入库单id
     * @return 生成的暂估应付单id
     */
    private Set<Long> getLinkDownApBusBillIds(List<Long> srcBillIds) {
        List<BFRow> bfRows =
            BFTrackerServiceHelper.loadBillLinkDown("im_purinbill", srcBillIds.toArray(new Long[] {}), true);
        // Each link row's main table id is mapped to an entity number, and only ap_busbill rows
        // are kept; the set turns several rows of one bill into a single id.
        Set<Long> linkDownBillIds = new HashSet<>(bfRows.size());
        // 根据tableId 判断下游单据是否为暂估应付单
        for (BFRow tarBfRow : bfRows) {
            BFRowId rowId = tarBfRow.getId();
            Long mainTableId = rowId.getMainTableId();
            ConvertDataService reader = new ConvertDataService();
            TableDefine tableDefine = reader.loadTableDefine(mainTableId);
            String entityNumber = tableDefine.getEntityNumber();
            if ("ap_busbill".equals(entityNumber)) {
                linkDownBillIds.add(rowId.getBillId());
            }
        }
        return linkDownBillIds;
    }
}
