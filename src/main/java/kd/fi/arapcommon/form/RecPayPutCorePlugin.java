/*
 * After conversion, this plugin relinks each generated target bill's entries to the
 * internal-settlement order on the other side, and leaves the bill header untouched. afterConvert
 * sends ar_finarbill sources to putCoreByAp, which walks detailentry from sales order to purchase
 * order links. All other sources go to putCoreByAr, which walks entry from purchase order to sales
 * order links. Each helper resolves the entry's core entry id, from the stored value or by bill
 * number and row seq. It follows BOTP target rows from that id and keeps the first order whose
 * entry settle org equals the target's org. Entries with no such order have their five core fields
 * cleared. The other overrides only call their superclass.
 */
package kd.fi.arapcommon.form;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateTargetEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 转换后为目标单分录填充内部结算对应的核心单据信息
 */
@Deprecated
public class RecPayPutCorePlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        // 获取生成的目标单集合
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // 根据单据标识获取生成的单据
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().getName());
        // Only bills of the target main entity type are visited, and each one is modified in
        // place.
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject TargetEntity = entity.getDataEntity();
            // 内部结算订单上推下推填充对应单据编号
            if(this.getSrcMainType().getName().equals("ar_finarbill")){
                putCoreByAp(TargetEntity);
            }else{
                putCoreByAr(TargetEntity);
            }
        }

    }
    //内部应收上推对应单据编号
    private void putCoreByAr(DynamicObject targetEntity){
        //获取分录
        DynamicObjectCollection entryColl = targetEntity.getDynamicObjectCollection("entry");
        // This is the target org id against which every candidate sales order entry's
        // entrysettleorg is compared.
        long orgId = targetEntity.getDynamicObject("org").getLong("id");
        for(Iterator iterator = entryColl.iterator(); iterator.hasNext();){
            DynamicObject targentry = (DynamicObject)iterator.next();
            boolean pushnull = true;
            String corebillno = targentry.getString("e_corebillno"); //采购单编号
            String corebilltype = targentry.getString("e_corebilltype");//采购单类型
            int corebillentryseq = targentry.getInt("e_corebillentryseq"); //行号
            long corebillentryid = targentry.getLong("corebillentryid"); //上游业务来源表单分录ID
            // Fallback when no entry id was mapped; it needs a bill number, a bill type naming the
            // entity to query, and a nonzero seq. Example: type pm_purorderbill, number set and
            // seq 2 queries that entity's billentry at seq 2. A blank type skips the query, and
            // the entry ends up cleared.
            if(corebillentryid == 0L && !StringUtils.isEmpty(corebillno)
                    && !StringUtils.isEmpty(corebilltype) && corebillentryseq != 0){   //如果没有回填，则根据单据类型编号行号 获取corebillentryid
                DynamicObjectCollection coreEntryColl = QueryServiceHelper.query(corebilltype,
                        "id,billno,billentry.id",
                        new QFilter[] { new QFilter("billno", "=", corebillno)
                                .and(new QFilter("billentry.seq", "=", corebillentryseq))});
                if (coreEntryColl.size() > 0) {
                    corebillentryid = coreEntryColl.get(0).getLong("billentry.id");
                }
            }
            //通过corebillentryid 有可能可以找到2个销售订单,根据销售订单分录的结算组织判断精准匹配是哪个销售订单的。
            if (corebillentryid != 0L) {
                // Loads the BOTP rows downstream of the purchase order entry; the filtering
                // happens in the loop below.
                List<BFRow> listBfRow = BOTPHelper.loadTargetRowIds("pm_purorderbill", "billentry", new Long[] {corebillentryid});
                for (final BFRow taRow : listBfRow) {
                    // Skips rows without ids, rows sourced from a different entry, and rows whose
                    // table is not sm_salorder.
                    if (!ObjectUtils.isEmpty(taRow.getId()) && !ObjectUtils.isEmpty(taRow.getId().getTableId())
                            && taRow.getSId().getEntryId().equals(corebillentryid)
                            && "sm_salorder".equals(BOTPHelper.getEntiKeyById(taRow.getId().getTableId()))){
                        DynamicObjectCollection coreEntryColl = QueryServiceHelper.query("sm_salorder",
                                "id,billno,billentry.seq,billentry.id,billentry.entrysettleorg",
                                new QFilter[] { new QFilter("id", "=", taRow.getId().getBillId())
                                        .and(new QFilter("billentry.id", "=", taRow.getId().getEntryId())) });
                        // The filter on bill id and entry id makes the first row that exact sales
                        // order entry.
                        DynamicObject salobject = coreEntryColl.get(0);
                        // Settle org equality chooses among several linked orders. The first match
                        // fills the core fields and ends the scan.
                        if(salobject.getLong("billentry.entrysettleorg")==orgId){
                            targentry.set("e_corebillno",salobject.getString("billno"));
                            targentry.set("corebillid",salobject.getLong("id"));
                            targentry.set("e_corebillentryseq",salobject.getInt("billentry.seq"));
                            targentry.set("corebillentryid",salobject.getLong("billentry.id"));
                            targentry.set("e_corebilltype","sm_salorder");
                            pushnull = false;
                            break;
                        }
                    }
                }
            }
            // Reached when the id stayed zero or no linked sales order matched; the reset leaves
            // the entry with no core link.
            if(pushnull){
                targentry.set("e_corebillno",null);
                targentry.set("corebillid",0L);
                targentry.set("e_corebillentryseq",0);
                targentry.set("corebillentryid",0L);
                targentry.set("e_corebilltype",null);
            }
        }
    }
    //内部应付上推对应单据编号
    private void putCoreByAp(DynamicObject targetEntity){
        //获取分录
        DynamicObjectCollection detailentryColl = targetEntity.getDynamicObjectCollection("detailentry");
        long orgId = targetEntity.getDynamicObject("org").getLong("id");
        for(Iterator iterator = detailentryColl.iterator(); iterator.hasNext();){
            DynamicObject targentry = (DynamicObject)iterator.next();
            boolean pushnull = true;
            String corebillno = targentry.getString("corebillno"); //销售单编号
            String corebilltype = targentry.getString("corebilltype");//销售单类型
            int corebillentryseq = targentry.getInt("corebillentryseq"); //行号
            long corebillentryid = targentry.getLong("corebillentryid"); //上游业务来源表单分录ID
            // Runs on any zero id and queries sm_salorder by corebillno and corebillentryseq
            // without checking them first. With no hit, the id stays zero and the entry is
            // cleared.
            if(corebillentryid == 0L){   //如果没有回填，则根据单据编号行号 获取corebillentryid
                DynamicObjectCollection coreEntryColl = QueryServiceHelper.query("sm_salorder",
                        "id,billno,billentry.id,billentry.seq",
                        new QFilter[] { new QFilter("billno", "=", corebillno)
                                .and(new QFilter("billentry.seq", "=", corebillentryseq)) });
                if (coreEntryColl.size() > 0) {
                    corebillentryid = coreEntryColl.get(0).getLong("billentry.id");
                }
            }
            if (corebillentryid != 0L) {
                // Reverse direction: rows downstream of the sales order entry are kept only if
                // their table maps to pm_purorderbill.
                List<BFRow> listBfRow = BOTPHelper.loadTargetRowIds("sm_salorder", "billentry", new Long[] {corebillentryid});
                for (final BFRow taRow : listBfRow) {
                    if (!ObjectUtils.isEmpty(taRow.getId())  && !ObjectUtils.isEmpty(taRow.getId().getTableId())
                            && taRow.getSId().getEntryId().equals(corebillentryid)
                            && "pm_purorderbill".equals(BOTPHelper.getEntiKeyById(taRow.getId().getTableId()))){
                        DynamicObjectCollection coreEntryColl = QueryServiceHelper.query("pm_purorderbill",
                                "id,billno,billentry.seq,billentry.id,billentry.entrysettleorg",
                                new QFilter[] { new QFilter("id", "=", taRow.getId().getBillId())
                                        .and(new QFilter("billentry.id", "=", taRow.getId().getEntryId())) });
                        DynamicObject purorder = coreEntryColl.get(0);
                        // Same settle-org match as putCoreByAr, but it writes to the unprefixed
                        // core fields used on detailentry rows.
                        if(purorder.getLong("billentry.entrysettleorg")==orgId){
                            targentry.set("corebillno",purorder.getString("billno"));
                            targentry.set("corebillid",purorder.getLong("id"));
                            targentry.set("corebillentryseq",purorder.getInt("billentry.seq"));
                            targentry.set("corebillentryid",purorder.getLong("billentry.id"));
                            targentry.set("corebilltype","pm_purorderbill");
                            pushnull = false;
                            break;
                        }
                    }
                }
            }
            // Same reset as putCoreByAr, applied to the detailentry field names.
            if(pushnull){
                targentry.set("corebillno",null);
                targentry.set("corebillid",0L);
                targentry.set("corebillentryseq",0);
                targentry.set("corebillentryid",0L);
                targentry.set("corebilltype",null);
            }
        }
    }

    /**
     * This override and the two after it only pass through to the superclass.
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
    }

    @Override
    public void beforeCreateTarget(BeforeCreateTargetEventArgs e) {
        super.beforeCreateTarget(e);
    }

    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
    }
}
