/*
 * Writes back the not-yet-written-off quantity and amounts of a source business bill when an
 * adjusting write-off bill is processed. onPreparePropertys names the fields the operation loads
 * and records whether the bill is ar_busbill, which decides which amount fields are read later.
 * beforeExecuteOperationTransaction then loads each qualifying source bill, reduces its matched
 * entries, re-totals the header and saves all changed source bills in one call. judge limits this
 * to bills created before a configured upgrade date; the date string is read once per plugin
 * instance and kept in upgradeDateStr.
 */
package kd.fi.arapcommon.opplugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;

public class WoffBillWriteBackOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(WoffBillWriteBackOp.class);
    /**
     * Cached config value: null means it has not been read yet, and an empty string means the
     * setting is absent.
     */
    private String upgradeDateStr;
    /**
     * Set in onPreparePropertys, so that hook has to run before beforeExecuteOperationTransaction
     * uses this flag to pick receivable or payable amount fields.
     */
    private boolean isAr = false;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        String name = this.billEntityType.getName();
        isAr = "ar_busbill".equals(name);
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("e_srcentryid");
        fieldKeys.add("payproperty.isbasedonamt");
        fieldKeys.add("createtime");
        fieldKeys.add("billno");
        fieldKeys.add("isadjust");
        fieldKeys.add("unwoffamt");
        fieldKeys.add("unwofflocamt");
        fieldKeys.add("e_unwoffamt");
        fieldKeys.add("e_unwofflocamt");
        fieldKeys.add("e_unwoffqty");
        fieldKeys.add("e_quantity");
        // Receivable bills carry e_recamount and e_reclocalamt, other bills e_pricetaxtotal and
        // e_pricetaxtotalbase, and the subtraction below makes the same choice.
        if (isAr) {
            fieldKeys.add("e_recamount");
            fieldKeys.add("e_reclocalamt");
        } else {
            fieldKeys.add("e_pricetaxtotal");
            fieldKeys.add("e_pricetaxtotalbase");
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> srcbillList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            String busEntityKey = dataEntity.getString("sourcebilltype");
            boolean isadjust = dataEntity.getBoolean("isadjust");
            // A bill is written back only when its source type key contains busbill, it is marked
            // as adjusting and judge accepts it; every other bill is skipped.
            if (!busEntityKey.contains("busbill") || !isadjust || !judge(dataEntity)) {
                continue;
            }
            boolean isbasedonamt = dataEntity.getBoolean("payproperty.isbasedonamt");
            DynamicObjectCollection woffEntries = dataEntity.getDynamicObjectCollection("entry");
            Long srcPk = dataEntity.getLong("sourcebillid");
            // Only the unwritten-off fields of the source bill are loaded, by its id; the entry
            // ids are what the matching below compares with e_srcentryid.
            DynamicObject srcBusBill = BusinessDataServiceHelper.loadSingle(busEntityKey, "unwoffamt,unwofflocamt,e_unwoffqty,e_unwoffamt,e_unwofflocamt", new QFilter[]{new QFilter("id", "=", srcPk)});
            DynamicObjectCollection entries = srcBusBill.getDynamicObjectCollection("entry");
            // Header totals are rebuilt from every entry of the source bill after the matched
            // entries are reduced.
            BigDecimal unwoffamt = BigDecimal.ZERO;
            BigDecimal unwofflocamt = BigDecimal.ZERO;
            // Each write-off entry is compared with every source entry, so a source entry
            // referenced by two write-off entries is reduced twice; for example, e_unwoffamt 100
            // minus e_recamount 30 leaves 70.
            for (DynamicObject woffEntry : woffEntries) {
                for (DynamicObject entry : entries) {
                    if (woffEntry.getLong("e_srcentryid") == entry.getLong("id")) {
                        // For amount-based payment properties the remaining quantity is set to 1
                        // instead of being reduced by e_quantity.
                        if (isbasedonamt) {
                            entry.set("e_unwoffqty", BigDecimal.ONE);
                        } else {
                            entry.set("e_unwoffqty", entry.getBigDecimal("e_unwoffqty").subtract(woffEntry.getBigDecimal("e_quantity")));
                        }
                        entry.set("e_unwoffamt", entry.getBigDecimal("e_unwoffamt").subtract(woffEntry.getBigDecimal(isAr ? "e_recamount" : "e_pricetaxtotal")));
                        entry.set("e_unwofflocamt", entry.getBigDecimal("e_unwofflocamt").subtract(woffEntry.getBigDecimal(isAr ? "e_reclocalamt" : "e_pricetaxtotalbase")));
                    }
                }
            }
            // Unmatched entries keep their loaded values and still count, so entries left at 70
            // and 50 give a header unwoffamt of 120.
            for (DynamicObject entry : entries) {
                unwoffamt = unwoffamt.add(entry.getBigDecimal("e_unwoffamt"));
                unwofflocamt = unwofflocamt.add(entry.getBigDecimal("e_unwofflocamt"));
            }
            srcBusBill.set("unwoffamt", unwoffamt);
            srcBusBill.set("unwofflocamt", unwofflocamt);
            srcbillList.add(srcBusBill);
        }
        // All collected source bills are saved in a single call, and nothing is saved or logged
        // when no bill qualified.
        if (!srcbillList.isEmpty()) {
            SaveServiceHelper.save(srcbillList.toArray(new DynamicObject[0]));
            logger.info("----WoffBillWriteBackOp-----success:srcbillList.size:" + srcbillList.size());
        }
    }

    /**
     * Returns true only when the bill's createtime is earlier than the upgradeDate setting parsed
     * as yyyy-MM-dd; a missing setting, a missing createtime or an unparsable date each give
     * false.
     */
    private boolean judge(DynamicObject dataEntity) {
        boolean flag = false;
        Date createtime = dataEntity.getDate("createtime");
        if (upgradeDateStr == null) {
            upgradeDateStr = StdConfig.get("upgradeDate");
            logger.info("WoffBillWriteBackOp.judge.upgradeDateStr:" + upgradeDateStr);
        }
        if (EmptyUtils.isEmpty(upgradeDateStr)) {
            // Replacing null with an empty string keeps the null check above from reading the
            // config again for later bills.
            upgradeDateStr = "";
            return false;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date upgradeDate = null;
        try {
            upgradeDate = sdf.parse(upgradeDateStr);
        } catch (ParseException parseException) {
            logger.error("context", parseException.getMessage());
        }
        if (createtime != null && upgradeDate != null && createtime.before(upgradeDate)) {
            flag = true;
        }
        return flag;
    }
}
