/*
 * After a bill conversion, this plugin rewrites each generated target bill. It takes the internal
 * organisation linked to the source bill's asstact partner and uses it to fill the target's org
 * and role-specific org fields. It then looks up a counterpart partner for asstact and relinks
 * every entry's core-bill fields. For each target bill, afterConvert reloads the source by
 * sourcebillid, sets the org fields, and passes the bill to putCoreByAp or putCoreByAr depending
 * on the source entity key. Both helpers follow BOTP links from a core entry id to an order whose
 * entry settle org equals the target org, and clear the core fields when none matches. The other
 * overrides only call their superclass.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BizPartnerHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 转换后按往来户对应的内部组织填充目标单组织、往来户及核心单据信息
 */
@Deprecated
public class RecPayInternalOrgPlugin extends AbstractConvertPlugIn {
    private static final Log logger = LogFactory.getLog(RecPayInternalOrgPlugin.class);

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        // 获取生成的目标单集合
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // 根据单据标识获取生成的单据
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().getName());
        // Each target bill is handled on its own, with one source load and one partner lookup,
        // plus per-entry queries inside the helpers.
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject TargetEntity = entity.getDataEntity();
            // The source bill is loaded from storage under the source main entity key, so asstact
            // and org below are read from the saved source record.
            DynamicObject source = BusinessDataServiceHelper.loadSingle(TargetEntity.get("sourcebillid"), this.getSrcMainType().getName());
            DynamicObject orgObject = BizPartnerHelper.getinternalOrg(source.getDynamicObject("asstact"));
            // The internal org's primary key is passed as the counterpart org to the partner
            // lookups below.
            Long orgPk = (Long)orgObject.getPkValue();
            // org is set unconditionally and must be set before putCoreByAp/putCoreByAr run,
            // because both read org.id from the target to compare against each candidate order's
            // entry settle org.
            TargetEntity.set("org", orgObject);
            DynamicObject custsupper = null;

            // For ap_finapbill sources the target's recorg, salesorg and billtype fields are used;
            // any other source uses payorg, purorg and billtypeid instead.
            if (this.getSrcMainType().getName().equals("ap_finapbill")) {
                // Each org role is copied only when the internal org carries the matching flag;
                // otherwise the field keeps whatever the conversion mapped into it.
                if (orgObject.getBoolean("fisbankroll")) {
                    TargetEntity.set("recorg", orgObject);
                }
                if (orgObject.getBoolean("fissale")) {
                    TargetEntity.set("salesorg", orgObject);
                }
                // When the target bill type equals ARFIN_OTR, the partner comes from
                // getbizPartnerorder with issupplier; otherwise it comes from getbizPartner with
                // iscustomer. Both calls receive the source org id and the internal org id.
                if (TargetEntity.getDynamicObject("billtype").getPkValue().equals(BillTypeConsts.ARFIN_OTR)) {
                    custsupper = BizPartnerHelper.getbizPartnerorder((Long)source.getDynamicObject("org").getPkValue(), orgPk, "issupplier");
                } else {
                    custsupper = BizPartnerHelper.getbizPartner((Long)source.getDynamicObject("org").getPkValue(), orgPk, "iscustomer");
                }
            } else {
                if (orgObject.getBoolean("fisbankroll")) {
                    TargetEntity.set("payorg", orgObject);
                }
                if (orgObject.getBoolean("fispurchase")) {
                    TargetEntity.set("purorg", orgObject);
                }
                // This is the mirror of the branch above, keyed on APFIN_OTR, with the iscustomer
                // and issupplier flags swapped.
                if (TargetEntity.getDynamicObject("billtypeid").getPkValue().equals(BillTypeConsts.APFIN_OTR)) {
                    custsupper = BizPartnerHelper.getbizPartnerorder((Long)source.getDynamicObject("org").getPkValue(), orgPk, "iscustomer");
                } else {
                    custsupper = BizPartnerHelper.getbizPartner((Long)source.getDynamicObject("org").getPkValue(), orgPk, "issupplier");
                }
                // Only this branch also copies the partner's name into asstactname.
                if (custsupper != null) {
                    TargetEntity.set("asstactname", custsupper.getString("name"));
                }
            }
            // When no partner is found, asstact and asstacttype keep their converted values.
            // Otherwise asstacttype takes the partner's entity type name, so it agrees with the
            // object placed in asstact.
            if (custsupper != null) {
                TargetEntity.set("asstacttype", custsupper.getDataEntityType().getName());
                TargetEntity.set("asstact", custsupper);
            }
            // 内部结算订单上推下推填充对应单据编号
            if(this.getSrcMainType().getName().equals("ar_finarbill")){
                // An ar_finarbill source goes to putCoreByAp, which walks detailentry; every other
                // source goes to putCoreByAr, which walks entry.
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
        // This is the settle org that a matching sales order entry must carry; it depends on
        // afterConvert having already set org.
        long orgId = targetEntity.getDynamicObject("org").getLong("id");
        for(Iterator iterator = entryColl.iterator(); iterator.hasNext();){
            DynamicObject targentry = (DynamicObject)iterator.next();
            // Stays true until a matching order is written; if still true at the end, the entry's
            // core fields are cleared.
            boolean pushnull = true;
            String corebillno = targentry.getString("e_corebillno"); //采购单编号
            String corebilltype = targentry.getString("e_corebilltype");//采购单类型
            int corebillentryseq = targentry.getInt("e_corebillentryseq"); //行号
            long corebillentryid = targentry.getLong("corebillentryid"); //上游业务来源表单分录ID
            // Fallback used only when no entry id is stored and the bill number, bill type and a
            // nonzero seq are all present. It queries the entity named by e_corebilltype and takes
            // the first row's entry id. Example: id 0, number set, seq 3 gives one query; seq 0
            // skips it, the id stays 0, and the entry is cleared below.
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
                // Loads the BOTP target rows linked downstream from this id, treated as a
                // pm_purorderbill billentry row.
                List<BFRow> listBfRow = BOTPHelper.loadTargetRowIds("pm_purorderbill", "billentry", new Long[] {corebillentryid});
                for (final BFRow taRow : listBfRow) {
                    // A row qualifies only if it has an id with a table id, its source entry id
                    // equals the looked-up id, and its table maps to the sm_salorder entity.
                    if (!ObjectUtils.isEmpty(taRow.getId()) && !ObjectUtils.isEmpty(taRow.getId().getTableId())
                            && taRow.getSId().getEntryId().equals(corebillentryid)
                            && "sm_salorder".equals(BOTPHelper.getEntiKeyById(taRow.getId().getTableId()))){
                        DynamicObjectCollection coreEntryColl = QueryServiceHelper.query("sm_salorder",
                                "id,billno,billentry.seq,billentry.id,billentry.entrysettleorg",
                                new QFilter[] { new QFilter("id", "=", taRow.getId().getBillId())
                                        .and(new QFilter("billentry.id", "=", taRow.getId().getEntryId())) });
                        // The query filters on both bill id and entry id, so the first row is that
                        // exact sales order entry with its seq and settle org.
                        DynamicObject salobject = coreEntryColl.get(0);
                        // The first qualifying order whose entry settle org equals the target org
                        // is used. Its number, id, seq, entry id and type overwrite the entry's
                        // core fields, and the scan stops.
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
            // With no match, all five core fields are reset, with nulls for the text fields and
            // zeros for the ids and seq, so no mapped link from conversion remains on the entry.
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
        // This is the target org id that each linked purchase order entry's settle org must equal.
        long orgId = targetEntity.getDynamicObject("org").getLong("id");
        for(Iterator iterator = detailentryColl.iterator(); iterator.hasNext();){
            DynamicObject targentry = (DynamicObject)iterator.next();
            boolean pushnull = true;
            String corebillno = targentry.getString("corebillno"); //销售单编号
            String corebilltype = targentry.getString("corebilltype");//销售单类型
            int corebillentryseq = targentry.getInt("corebillentryseq"); //行号
            long corebillentryid = targentry.getLong("corebillentryid"); //上游业务来源表单分录ID
            // Unlike putCoreByAr, this fallback always queries sm_salorder by corebillno and
            // corebillentryseq and runs whenever the stored id is zero, without first checking
            // that the number or seq are set.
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
                // Follows the links downstream from the sales order entry, in the reverse
                // direction of putCoreByAr, and accepts only rows whose table maps to
                // pm_purorderbill.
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
                        // The match rule is the same settle-org equality, but detailentry rows use
                        // the core field names without the e_ prefix.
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
            // Cleared the same way when the id stayed zero or no linked purchase order matched.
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
     * This override and the two after it add nothing beyond the superclass call.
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
