/*
 * Subtracts the amounts of adjusting business bills from the unwritten-off fields of the source
 * entries they adjust, then recomputes the source bill headers. onPreparePropertys loads the
 * needed fields and picks receivable or payable from the entity name.
 * beforeExecuteOperationTransaction runs the correction unless history_writeback is "false". Only
 * adjusting bills last modified in the window judge checks are included. Entry changes are saved
 * through the service layer; header totals are rebuilt by direct SQL.
 */
package kd.fi.arapcommon.opplugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 修复历史调整业务单据回写到源业务单据的未核销金额
 */
public class DisposeUnWoffAmtOp extends AbstractOperationServicePlugIn {
    private final static Log logger = LogFactory.getLog(DisposeUnWoffAmtOp.class);
    /**
     * Configured upgrade date, read once per plugin instance and reused by later judge calls.
     */
    private String upgradeDateStr;
    /**
     * True only for ar_busbill; any other entity name selects the ap tables.
     */
    private boolean isAr = false;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> props = e.getFieldKeys();
        props.add("entry.e_amount");
        props.add("entry.e_localamt");
        props.add("entry.e_tax");
        props.add("entry.e_taxlocalamt");
        props.add("entry.e_unwoffnotaxamt");
        props.add("entry.e_unwoffnotaxlocamt");
        props.add("entry.e_unwofftax");
        props.add("entry.e_unwofftaxlocal");
        props.add("e_srcbillid");
        props.add("e_srcentryid");
        props.add("sourcebilltype");
        props.add("isadjust");
        props.add("createtime");
        props.add("modifytime");
        props.add("srcfinbillid");
        String name = billEntityType.getName();
        this.isAr = "ar_busbill".equals(name);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] busBills = e.getDataEntities();
        Map<String, String> optionVariables = operateOption.getVariables();
        String isWriteBack = null;
        if (!ObjectUtils.isEmpty(optionVariables)) {
            isWriteBack = optionVariables.get("history_writeback");
        }
        // Only the literal "false" skips the correction; a missing variable or map runs it.
        if ("false".equals(isWriteBack)) {
            return;
        }
        disPoseSrcBus(busBills);
    }

    private void disPoseSrcBus(DynamicObject[] busBills) {
        //key源业务单据行ID
        Map<Long, DisPoseParam> disPoseMap = new HashMap(2);
        Set<Long> srcBusIds = new HashSet(2);
        Set<Long> busEntryIds = new HashSet(2);
        for (DynamicObject busBill : busBills) {

            String busEntityKey = busBill.getString("sourcebilltype");
            boolean isadjust = busBill.getBoolean("isadjust");
            // Only adjusting bills whose source bill type key contains "busbill" are considered.
            if (busEntityKey.contains("busbill") && isadjust) {
                if (judge(busBill)) {
                    DynamicObjectCollection entrys = busBill.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : entrys) {
                        srcBusIds.add(entry.getLong("e_srcbillid"));
                        Long srcEntryId = entry.getLong("e_srcentryid");
                        busEntryIds.add(srcEntryId);
                        // The first adjusting entry for a source line seeds its sums and later
                        // ones add to them. For example, 100 and -30 on one source line give
                        // e_amount 70.
                        if (disPoseMap.get(srcEntryId) == null) {
                            DisPoseParam disPoseParam = new DisPoseParam();
                            disPoseParam.e_amount = entry.getBigDecimal("e_amount");
                            disPoseParam.e_localamt = entry.getBigDecimal("e_localamt");
                            disPoseParam.e_tax = entry.getBigDecimal("e_tax");
                            disPoseParam.e_taxlocamt = entry.getBigDecimal("e_taxlocalamt");
                            disPoseMap.put(srcEntryId, disPoseParam);
                        } else {
                            DisPoseParam disPoseParam = disPoseMap.get(srcEntryId);
                            disPoseParam.e_amount = disPoseParam.e_amount.add(entry.getBigDecimal("e_amount"));
                            disPoseParam.e_localamt = disPoseParam.e_localamt.add(entry.getBigDecimal("e_localamt"));
                            disPoseParam.e_tax = disPoseParam.e_tax.add(entry.getBigDecimal("e_tax"));
                            disPoseParam.e_taxlocamt = disPoseParam.e_taxlocamt.add(entry.getBigDecimal("e_taxlocalamt"));
                        }
                    }
                }
            }
        }
        // Source bills are loaded as the current entity type, so an ar bill corrects ar sources
        // and an ap bill corrects ap sources.
        DynamicObject[] srcBusBills = BusinessDataServiceHelper.load(this.billEntityType.getName(), "entry.id,entry.e_unwoffnotaxamt,entry.e_unwoffnotaxlocamt,entry.e_unwofftax,entry.e_unwofftaxlocal", new QFilter[]{new QFilter("entry.id", "in", busEntryIds)});
        for (DynamicObject srcBusBill : srcBusBills) {
            DynamicObjectCollection entrys = srcBusBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                Long entryId = entry.getLong("id");
                DisPoseParam disPoseParam = disPoseMap.get(entryId);
                if (disPoseParam != null) {
                    // Each sum is subtracted from the matching unwritten-off field, e.g. 500 less
                    // 70 leaves 430. Entries with no map entry are left unchanged.
                    entry.set("e_unwoffnotaxamt", entry.getBigDecimal("e_unwoffnotaxamt").subtract(disPoseParam.e_amount));
                    entry.set("e_unwoffnotaxlocamt", entry.getBigDecimal("e_unwoffnotaxlocamt").subtract(disPoseParam.e_localamt));
                    entry.set("e_unwofftax", entry.getBigDecimal("e_unwofftax").subtract(disPoseParam.e_tax));
                    entry.set("e_unwofftaxlocal", entry.getBigDecimal("e_unwofftaxlocal").subtract(disPoseParam.e_taxlocamt));
                }
            }
        }
        // Entries are saved before the SQL so the header sums below read the corrected entry
        // values.
        SaveServiceHelper.save(srcBusBills);
        if (srcBusIds.size() > 0) {
            String updatesql;
            if (this.isAr) {
                // Each header field is reset to the sum of the same field over its entries, for
                // every collected source bill id joined into the IN list.
                updatesql = "update t_ar_busbill a set funwoffnotaxamt=(select sum(funwoffnotaxamt) from t_ar_busbillentry b where a.fid=b.fid),funwoffnotaxlocamt=(select sum(funwoffnotaxlocamt) from t_ar_busbillentry c where a.fid =c.fid),funwofftax=(select sum(funwofftax) from t_ar_busbillentry d where a.fid =d.fid),funwofftaxlocal=(select sum(funwofftaxlocal) from t_ar_busbillentry e where a.fid =e.fid) where fid in (" + StringUtils.join(srcBusIds.toArray(), ",") + ");";
            } else {
                updatesql = "update t_ap_busbill a set funwoffnotaxamt=(select sum(funwoffnotaxamt) from t_ap_busbillentry b where a.fid=b.fid),funwoffnotaxlocamt=(select sum(funwoffnotaxlocamt) from t_ap_busbillentry c where a.fid =c.fid),funwofftax=(select sum(funwofftax) from t_ap_busbillentry d where a.fid =d.fid),funwofftaxlocal=(select sum(funwofftaxlocal) from t_ap_busbillentry e where a.fid =e.fid) where fid in (" + StringUtils.join(srcBusIds.toArray(), ",") + ");";
            }
            // Runs on the "fi" database route, outside the entity save above.
            DB.execute(new DBRoute("fi"), updatesql);
            logger.info("----DisposeUnWoffAmtOp-----success:srcBusIds.size:" + srcBusIds.size());
        }
    }

    //判断单据修改时间是否在升级日期前180天之内
    private boolean judge(DynamicObject dataEntity) {
        // The window excludes both ends. A missing configuration, a date that does not match
        // "yyyy-MM-dd HH:mm:ss", or a null modifytime all return false.
        boolean flag = false;
        Date modifytime = dataEntity.getDate("modifytime");
        if (upgradeDateStr == null) {
            this.upgradeDateStr = StdConfig.get("businvupgradeDate");
            logger.info("DisposeUnWoffAmtOp.judge.upgradeDateStr:" + upgradeDateStr);
        }
        if (EmptyUtils.isEmpty(upgradeDateStr)) {
            // Setting an empty string stops the configuration from being read again, and every
            // later call then returns false.
            this.upgradeDateStr = "";
            return false;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date upgradeDate = null;
        try {
            upgradeDate = sdf.parse(upgradeDateStr);
        } catch (ParseException parseException) {
            logger.error("context", parseException.getMessage());
        }
        if (upgradeDate == null) {
            return false;
        }
        // Lower bound of the window, 180 days before the upgrade date by DateUtils.getNextDay with
        // -180.
        Date beginDate = DateUtils.getNextDay(upgradeDate, -180);
        if ((modifytime != null) && (upgradeDate != null) && (modifytime.before(upgradeDate)) && (modifytime.after(beginDate))) {
            flag = true;
        }
        return flag;
    }

    /**
     * Running sums for one source entry. e_taxlocamt is filled from the adjusting entry's
     * e_taxlocalamt.
     */
    static class DisPoseParam {
        BigDecimal e_amount;
        BigDecimal e_localamt;
        BigDecimal e_tax;
        BigDecimal e_taxlocamt;
    }
}
