/*
 * Post-processes prepaid and prereceived bills at the end of the operation transaction. The
 * operated bills are reloaded with org, rate table and base currency. A bill missing a rate table
 * or base currency takes it from its organization's init record, which is loaded once for all
 * collected org ids. Journals are then pushed for the bills, and the bills are saved.
 */
package kd.fi.arapcommon.eas.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.journal.JournalService;

/**
 * 预付单、预收单迁移后处理。
 *
 */
public class PrePaidReceivedAfterProcess4EasOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(PrePaidReceivedAfterProcess4EasOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        logger.info("PrePaidReceivedAfterProcess4EasOp endOperationTransaction begin.");

        // Reloaded bills replace the event entities; later updates, the journals and the save use
        // these objects.
        DynamicObject[] dataEntities = getBills(e);

        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject dataEntity : dataEntities) {
            orgIds.add(dataEntity.getLong("org.id"));
        }
        Map<Long, DynamicObject> initObjMap = getInitObjMap(orgIds);

        for (DynamicObject dataEntity : dataEntities) {
            long orgId = dataEntity.getLong("org.id");
            DynamicObject initObj = initObjMap.get(orgId);
            // Bills of an org with no init record are left unchanged but still get journals and
            // are saved.
            if (initObj != null) {
                // Only empty references are filled, so values already on the bill are kept.
                if (dataEntity.getDynamicObject("exratetable") == null) {
                    dataEntity.set("exratetable", initObj.getDynamicObject("exratetable"));
                }
                if (dataEntity.getDynamicObject("basecurrency") == null) {
                    dataEntity.set("basecurrency", initObj.getDynamicObject("standardcurrency"));
                }
            }
        }

        //推送并保存流水
        JournalService journalService = new JournalService();
        // Journals are pushed after the defaults are filled and before the save.
        journalService.pushAndSaveJournals(dataEntities);

        //保存数据
        SaveServiceHelper.save(dataEntities);
        logger.info("PrePaidReceivedAfterProcess4EasOp endOperationTransaction end.");
    }

    private DynamicObject[] getBills(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> billIds = Arrays.stream(dataEntities).map(bill -> bill.getLong("id")).collect(Collectors.toList());
        return BusinessDataServiceHelper.load(billEntityType.getName(), String.join(",", getSelector()),
                new QFilter[]{new QFilter("id", "in", billIds)});
    }

    //获取组织的初始化配置
    private Map<Long, DynamicObject> getInitObjMap(Set<Long> orgIds) {
        // Entity names starting with ar read ar_init; any other name falls back to ap_init.
        boolean isAr = billEntityType.getName().startsWith("ar");
        DynamicObject[] initObjs = BusinessDataServiceHelper.load(isAr ? "ar_init" : "ap_init",
                "exratetable,standardcurrency,org", new QFilter[]{new QFilter("org", "in", orgIds)});
        Map<Long, DynamicObject> initObjMap = new HashMap<>(8);
        for (DynamicObject initObj : initObjs) {
            // If two init records share an org, the later one loaded replaces the earlier.
            initObjMap.put(initObj.getLong("org.id"), initObj);
        }
        return initObjMap;
    }

    /**
     * Only the three fields the defaulting step reads are loaded; a field needed later must be
     * added here.
     */
    private List<String> getSelector() {
        List<String> selector = new ArrayList<>(64);
        selector.add("org");
        selector.add("exratetable");
        selector.add("basecurrency");
        return selector;
    }

}
