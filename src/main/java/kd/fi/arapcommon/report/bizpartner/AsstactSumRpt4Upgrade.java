/*
 * Backfills use-org rows for suppliers and customers when the "upgrade" operation finishes on this
 * report. It starts from the customer and supplier keys that BizPartnerHelper returns for business
 * partners. It reads the distinct org, type and asstact combinations from the payable and
 * receivable journals and merges them per type into lists of {org, asstact} maps. For each type it
 * inserts into the matching use-org table every pair that is not already there, then shows either
 * the total inserted or a tip that nothing needed upgrading.
 */
package kd.fi.arapcommon.report.bizpartner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.BizPartnerHelper;

public class AsstactSumRpt4Upgrade extends AbstractReportFormPlugin {
    private static final Log logger = LogFactory.getLog(AsstactSumRpt4Upgrade.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // The cast assumes the event source is an AbstractOperate; any other source throws
        // ClassCastException.
        AbstractOperate op = (AbstractOperate) e.getSource();
        String key = op.getOperateKey();
        if ("upgrade".equals(key)) {
            // 数据升级
            upgrade();
        }
    }

    private void upgrade() {
        // 取商务伙伴对应的客户、供应商
        List<Long> cusAndSupPks = BizPartnerHelper.getCusAndSupPksByPartners(null);
        // Keys are "bd_supplier" and "bd_customer", and either may be absent when no journal row
        // has that type.
        Map<String, List<Map<String, Long>>> cusSupMap = getCusSupMap(cusAndSupPks);
        // 数据升级
        doUpgrade(cusSupMap);
    }

    private void doUpgrade(Map<String, List<Map<String, Long>>> cusSupMap) {
        // 供应商
        List<Map<String, Long>> supplierList = cusSupMap.get("bd_supplier");
        // supplierList can be null here; upgradeUseOrg then inserts nothing and returns 0.
        int supplierCnt = upgradeUseOrg("bd_supplier", supplierList);
        // 客户
        List<Map<String, Long>> customerList = cusSupMap.get("bd_customer");
        int customerCnt = upgradeUseOrg("bd_customer", customerList);

        // Only when both counts are 0 does the user get the "nothing to upgrade" tip instead of
        // the success message.
        int count = supplierCnt + customerCnt;
        if (count != 0) {
            String message = String.format(ResManager.loadKDString("数据升级成功，共升级 %s 条。",
                    "AsstactSumRpt4Upgrade_0", "fi-arapcommon", new Object[] {}), count);
            this.getView().showSuccessNotification(message);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有需要升级的数据。",
                    "AsstactSumRpt4Upgrade_1", "fi-arapcommon", new Object[] {}));
        }
    }

    /**
     * Returns the number of pairs queued for insert; any entityKey other than "bd_customer" writes
     * to the supplier table.
     */
    private int upgradeUseOrg(String entityKey, List<Map<String, Long>> asstactList) {
        int insertCnt = 0;
        if (asstactList != null && asstactList.size() > 0) {
            Set<Long> asstactPks = asstactList.stream().map(m -> m.get("asstact")).collect(Collectors.toSet());
            logger.info("--- asstactPks =  " + asstactPks);

            String tableName = "T_BD_Supplier_U";
            if ("bd_customer".equals(entityKey)) {
                tableName = "T_BD_Customer_U";
            }

            // Existing use orgs per data id, so pairs already in the table are skipped; ids with
            // no rows have no entry.
            Map<Long, List<Long>> supUseMap = getUseOrgs(tableName, asstactPks);

            List<Object[]> params = new ArrayList<>(8);
            List<String> uniqueParams = new ArrayList<>(8);
            for (Map<String, Long> map : asstactList) {
                Long asstactPk = map.get("asstact");
                Long orgPk = map.get("org");
                List<Long> orgList = supUseMap.get(asstactPk);
                // For example, asstact 100 with org 7 gives "100_7", so the same pair arriving
                // from both AP and AR journals is queued once.
                String uniqueKey = asstactPk + "_" + orgPk;
                if (orgList == null) {
                    // orgList为空通常就直接insert了，但为避免有重复数据，此处再判断一下
                    if (!uniqueParams.contains(uniqueKey)) {
                        uniqueParams.add(uniqueKey);
                        Object[] param = {asstactPk, orgPk};
                        params.add(param);
                    }
                } else {
                    // A pair is queued only if the org is not yet a use org of that asstact and
                    // the pair was not queued earlier in this loop.
                    if (!orgList.contains(orgPk) && !uniqueParams.contains(uniqueKey)) {
                        uniqueParams.add(uniqueKey);
                        Object[] param = {asstactPk, orgPk};
                        params.add(param);
                    }
                }
            }
            if (!params.isEmpty()) {
                // The count is the number of queued pairs, not an affected-row count reported by
                // the database.
                insertCnt = params.size();
                DB.executeBatch(DBRouteConst.BASEDATA,
                        "INSERT INTO " + tableName + "(fdataid, fcreateorgid, fuseorgid) VALUES (?, NULL, ?)", params);
                logger.info("--- 共insert " + tableName + ", insertCnt = " + insertCnt);
            }
        }
        return insertCnt;
    }

    /**
     * The caller passes a non-empty set, so the comma-joined IN list always has at least one id.
     */
    private Map<Long, List<Long>> getUseOrgs(String tableName, Set<Long> asstactList) {
        Map<Long, List<Long>> dataMap = new HashMap<>(8);
        String sql = "Select FDataId, FUseOrgId From " + tableName + " Where FDataId IN ("
                + StringUtils.join(asstactList.toArray(), ',') + ")";
        try (DataSet ds = DB.queryDataSet("getUseOrgs", DBRouteConst.BASEDATA, sql)) {
            for (Row data : ds) {
                Long key = data.getLong("FDataId");
                List<Long> list = dataMap.get(key);
                // The first row for a data id creates its list; later rows for the same id append
                // to it.
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(data.getLong("FUseOrgId"));
                dataMap.put(key, list);
            }
        }
        return dataMap;
    }

    /**
     * Queries the payable journal and then the receivable journal, and keeps only the types that
     * produced rows.
     */
    private Map<String, List<Map<String, Long>>> getCusSupMap(List<Long> cusAndSupPks) {
        Map<String, List<Map<String, Long>>> cusSupMap = new HashMap<>(2);
        // 应付流水
        Map<String, List<Map<String, Long>>> apMap = getCusSupMap("ap_journal", cusAndSupPks);
        // 应收流水
        Map<String, List<Map<String, Long>>> arMap = getCusSupMap("ar_journal", cusAndSupPks);
        // 供应商
        List<Map<String, Long>> supplierList = merge(apMap, arMap, "bd_supplier");
        if (supplierList != null) {
            cusSupMap.put("bd_supplier", supplierList);
        }
        // 客户
        List<Map<String, Long>> customerList = merge(apMap, arMap, "bd_customer");
        if (customerList != null) {
            cusSupMap.put("bd_customer", customerList);
        }
        return cusSupMap;
    }

    private List<Map<String, Long>> merge(Map<String, List<Map<String, Long>>> apMap,
                                          Map<String, List<Map<String, Long>>> arMap,
                                          String asstActType) {
        // Returns null when neither journal has rows of this type, and callers check for that.
        List<Map<String, Long>> asstactList = null;
        List<Map<String, Long>> apList = apMap.get(asstActType);
        List<Map<String, Long>> arList = arMap.get(asstActType);
        if (apList != null && arList == null) {
            asstactList = apList;
        } else if (apList == null && arList != null) {
            asstactList = arList;
        } else if (apList != null && arList != null) {
            // The receivable entries are appended into the payable list in place, so apMap's list
            // is changed too; duplicates across the two journals are removed later in
            // upgradeUseOrg.
            apList.addAll(arList);
            asstactList = apList;
        }
        return asstactList;
    }

    private Map<String, List<Map<String, Long>>> getCusSupMap(String journalEntity, List<Long> cusAndSupPks) {
        Map<String, List<Map<String, Long>>> cusSupMap = new HashMap<>(2);
        // Limits journal rows to the partner-linked keys and to the supplier and customer types.
        QFilter qFilter = new QFilter("asstact", "in", cusAndSupPks);
        qFilter.and(new QFilter("asstacttype", "in",
                Arrays.asList("bd_supplier", "bd_customer")));
        // Grouping on all three selected fields yields one row per distinct org, type and asstact
        // combination.
        try (DataSet ds = QueryServiceHelper.queryDataSet("asstact.getJournals", journalEntity,
                "org, asstacttype, asstact", new QFilter[] {qFilter}, null)
                .groupBy(new String[] {"org", "asstacttype", "asstact"})
                .finish()) {
            for (Row data : ds) {
                String key = data.getString("asstacttype");
                List<Map<String, Long>> list = cusSupMap.get(key);
                if (list == null) {
                    list = new ArrayList<>();
                }
                // Each entry holds just the org and the asstact; the type is carried by the map
                // key.
                Map<String, Long> m = new HashMap<>(2);
                m.put("org", data.getLong("org"));
                m.put("asstact", data.getLong("asstact"));
                list.add(m);
                cusSupMap.put(key, list);
            }
        }
        return cusSupMap;
    }
}
