/*
 * Rewrites the business-description column of a journal table in slices, as a step that runs after
 * an upgrade's SQL script. afterExecuteSqlWithResult calls upgrade, which sets the route and query
 * fields inherited from the split handler and runs its execute. Each slice of rows then reaches
 * doProcess, which keeps the rows that carry a source bill type, works out a description for each
 * one and writes them all in one batch update inside its own transaction. Payment and receipt
 * journals take their description from the bill's type record. Settlement journals are traced
 * through the settlement record to the bill it settled. Subclasses supply the table name and the
 * query.
 */
package kd.fi.arapcommon.upgrade.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.support.util.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.journal.BizDescriptionEnum;
import kd.fi.arapcommon.upgrade.AbstractSplitHandle;
import kd.fi.arapcommon.util.EmptyUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Arapcommon模块的BOS升级服务基类。
 * <p>
 * 适用于arap-common模块，应收，应付流水的业务描述字段更新。<br>
 * <p>
 * <code> <pre>
 * 重点提示：
 * 1.继承此类必须实现{@link #getJournalTableName()}方法。
 * </pre></code>
 *
 */
public class BizDescriptionBaseUpgrade extends AbstractSplitHandle implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(BizDescriptionBaseUpgrade.class);

    /** 升级数据总条数 1百万条 */
    public static final int UPGRADE_CNT = 1000000;

    /** 具体的流水表名，需子类继承后实现 */
    protected String journalTableName;

    /**
     * Subclasses either override this or set journalTableName before upgrade runs; with neither,
     * the null field raises a KDBizException, so upgrade stops before any query is built.
     */
    public String getJournalTableName() {
        if (this.journalTableName == null) {
            throw new KDBizException(ResManager.loadKDString("子类要覆盖该方法，获取流水表名。",
                    "BizDescriptionBaseUpgrade_0", "fi-arapcommon"));
        }
        return this.journalTableName;
    }

    // ------------------------- 补丁升级 -------------------------

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        logger.info("---upgrade.params[ver={}, iteration={}, dbKey={}, sqlFileName={}]",
                ver, iteration, dbKey, sqlFileName);
        // The log stays empty on success. Any exception from upgrade is caught and its stack trace
        // text becomes the log, while the result is still marked successful either way.
        String log = "";
        try {
            this.upgrade();
        } catch (Exception e) {
            log = ArApHelper.getStackTraceMessage(e);
        }
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        upgradeResult.setLog(log);
        return upgradeResult;
    }

    public String upgrade() {
        // Reading through the getter stores the table name in the field that execute later joins
        // into its update statement.
        this.journalTableName = this.getJournalTableName();
        // dbRoute and sql are inherited fields that the split handler's execute reads, so both
        // must be set before the call below.
        this.dbRoute = DBRouteConst.AP;
        // The query returned here must yield the columns fid, fsourcebilltype, fsourcebillid,
        // fsourceentryid and fbillno, because getJournals and buildJournal read the rows by those
        // names.
        this.sql = getSql(journalTableName);
        Map<String, Object> rusult = this.execute();
        // Only the "message" entry of the handler's result map is passed back.
        return (String) rusult.get("message");
    }

    protected String getSql(String journalTableName) {
        return null;
    }

    /**
     * Hands the one-million cap held in UPGRADE_CNT to the split handler.
     */
    @Override
    protected int getUpgradeCnt() {
        return UPGRADE_CNT;
    }

    // ------------------------- 分批处理 -------------------------

    @Override
    protected Map<String, Object> doProcess(DataSet subDataSet) {
        // Only "exeCnt" is put, holding the number of journal rows sent for update in this slice.
        Map<String, Object> subResult = new HashMap<>(2);

        // 过滤出来带源单类型的流水
        List<Map<String, Object>> journals = this.getJournals(subDataSet);
        journals.size();

        // 执行升级
        int updateCnt = this.doUpgrade(journals);
        subResult.put("exeCnt", updateCnt);
        return subResult;
    }

    // ------------------------- 数据升级 -------------------------

    private int doUpgrade(List<Map<String, Object>> journals) {
        int updateCnt = 0;
        // Each slice's updates run in the handle from TX.requiresNew, so a failing slice is rolled
        // back on its own.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 根据分组更新BizDescription值
                updateCnt = this.execute(journals);
            } catch (Exception e) {
                logger.error("---upgrade.error", e);
                String log = ArApHelper.getStackTraceMessage(e);
                // Marking rollback before rethrowing discards this slice's batch update. The
                // KDBizException carries the stack trace text and propagates out of doProcess.
                tx.markRollback();
                throw new KDBizException(log);
            }
        }
        return updateCnt;
    }

    /**
     * Groups the slice's journals by source bill type and dispatches each group by its key. Types
     * other than the six handled keys produce no parameters and are left unchanged. Every branch
     * yields pairs of {description, journal fid} that match the two placeholders of the update
     * statement.
     */
    private int execute(List<Map<String, Object>> journals) {
        int updateCnt = 0;
        // 按照单据类型分组
        Map<String, List<Map<String, Object>>> journalMap = journals.stream()
                .collect(Collectors.groupingBy(j -> (String) j.get("sourcebilltype")));

        // 准备好更新参数
        List<Object[]> updateParams = new ArrayList<>(64);
        for (Map.Entry<String, List<Map<String, Object>>> entry : journalMap.entrySet()) {
            String key = entry.getKey();
            List<Map<String, Object>> journalList = entry.getValue();
            // The set removes repeated bill ids, so each IN list names a bill only once.
            Set<Long> idSet = journalList.stream()
                    .map(m -> (Long) m.get("sourcebillid"))
                    .collect(Collectors.toSet());
            if ("cas_paybill".equals(key) || "ap_paidbill".equals(key)) {
                List<Object[]> payParams = this.getBizDescription4Pay(key, idSet, journalList);
                if (!payParams.isEmpty()) {
                    updateParams.addAll(payParams);
                }
            } else if ("cas_recbill".equals(key) || "ar_receivedbill".equals(key)) {
                List<Object[]> recParams = this.getBizDescription4Rec(key, idSet, journalList);
                if (!recParams.isEmpty()) {
                    updateParams.addAll(recParams);
                }
            } else if ("ap_settlerecord".equals(key) || "ar_settlerecord".equals(key)) {
                // Settlement records are queried once per group and shared by the main and
                // auxiliary passes below.
                List<Map<String, Object>> settles = this.getSettles(key, idSet);

                // 主档核销流水
                List<Map<String, Object>> mainJournals =
                        journalList.stream().filter(j -> EmptyUtils.isEmpty(j.get("sourceentryid")))
                                .collect(Collectors.toList());
                // Main settlement journals, those without a source entry id, are matched on the
                // record head, so their lookup map lists the heads' main bill ids keyed by main
                // bill entity.
                if (!ObjectUtils.isEmpty(mainJournals)) {
                    Map<String, List<Long>> mainSettleMap = settles.stream()
                            .collect(Collectors.groupingBy(s -> (String) s.get("billentity"),
                                    Collectors.mapping(s -> (Long) s.get("mainbillid"), Collectors.toList())));
                    List<Object[]> upMainJournals = this.getBizDescription4Settle(mainJournals, mainSettleMap, settles, true);
                    if (!upMainJournals.isEmpty()) {
                        updateParams.addAll(upMainJournals);
                    }
                }

                // 辅助核销流水
                List<Map<String, Object>> asstJournals =
                        journalList.stream().filter(j -> EmptyUtils.isNotEmpty(j.get("sourceentryid")))
                                .collect(Collectors.toList());
                if (!ObjectUtils.isEmpty(asstJournals)) {
                    // Auxiliary journals are matched by entry, so the map lists entry bill ids
                    // keyed by entry bill entity. Rows without an entry bill entity, such as a
                    // head with no entries from the left join, are dropped first.
                    Map<String, List<Long>> asstSettleMap = settles.stream()
                            .filter(s -> EmptyUtils.isNotEmpty(s.get("e_billentity")))
                            .collect(Collectors.groupingBy(s -> (String) s.get("e_billentity"),
                                    Collectors.mapping(s -> (Long) s.get("e_billid"), Collectors.toList())));
                    List<Object[]> upAsstJournals = this.getBizDescription4Settle(asstJournals, asstSettleMap, settles, false);
                    if (!upAsstJournals.isEmpty()) {
                        updateParams.addAll(upAsstJournals);
                    }
                }
            }
        }
        if (!updateParams.isEmpty()) {
            // Only journals that received a description are updated; a slice with none runs no SQL
            // and reports zero.
            String updateSql = "update " + this.journalTableName + " SET fbizdescription = ? WHERE fid = ?";
            DB.executeBatch(DBRouteConst.AP, updateSql, updateParams);
            // The count is the number of parameter arrays sent, not a row count reported back by
            // the database.
            updateCnt = updateParams.size();
        }
        return updateCnt;
    }

    // ------------------------- 流水更新构建 -------------------------

    // 根据核销记录构建流水修改参数
    private List<Object[]> getBizDescription4Settle(List<Map<String, Object>> journals,
                                                    Map<String, List<Long>> settleMap,
                                                    List<Map<String, Object>> settles,
                                                    boolean isMain) {
        // Loads the bill types for every bill named in the lookup map in four queries, then
        // resolves each journal by scanning the settlement rows in order.
        List<Object[]> upJournals = new ArrayList<>(64);

        // 查询付款单信息
        List<Long> payPks = settleMap.get("cas_paybill");
        DataSet paybills = this.getPayDataSet("cas_paybill", payPks);
        List<Long> paidPks = settleMap.get("ap_paidbill");
        DataSet paidbills = this.getPayDataSet("ap_paidbill", paidPks);
        // The union lets getBizDescription search both payment tables through one DataSet; the
        // receipt union below works the same way.
        DataSet payUnion = paybills.union(paidbills);

        // 查询收款单信息
        List<Long> recPks = settleMap.get("cas_recbill");
        DataSet recbills = this.getRecDataSet("cas_recbill", recPks);
        List<Long> prePks = settleMap.get("ar_receivedbill");
        DataSet prebills = this.getRecDataSet("ar_receivedbill", prePks);
        DataSet recUnion = recbills.union(prebills);

        for (Map<String, Object> journal : journals) {
            String bizDescription = null;
            // Main journals match the record head id against sourcebillid and use the head's main
            // bill. Auxiliary ones match sourceentryid against the entry id and use that entry's
            // bill. The first matching row wins; because the left join gives one row per entry, a
            // head with three entries appears three times, but each copy carries the same main
            // bill.
            if (isMain) {
                Long sourceBillId = (Long) journal.get("sourcebillid");
                for (Map<String, Object> settle : settles) {
                    // 如果单据ID能找到，就取对应的单据类型去查单据信息
                    if (sourceBillId.equals(settle.get("id"))) {
                        bizDescription = this.getBizDescription(
                                (String) settle.get("billentity"),
                                (Long) settle.get("mainbillid"),
                                payUnion, recUnion);
                        break;
                    }
                }
            } else {
                Long sourceEntryId = (Long) journal.get("sourceentryid");
                for (Map<String, Object> settle : settles) {
                    // 如果分录ID能找到，就取对应的单据类型去查单据信息
                    if (sourceEntryId.equals(settle.get("entryid"))) {
                        bizDescription = this.getBizDescription(
                                (String) settle.get("e_billentity"),
                                (Long) settle.get("e_billid"),
                                payUnion, recUnion);
                        break;
                    }
                }
            }
            // A journal with no matching settlement row is skipped rather than given the default.
            if (bizDescription != null) {
                upJournals.add(new Object[]{bizDescription, journal.get("id")});
            }
        }
        return upJournals;
    }

    // 根据查询得到的单据信息获取对应的业务描述
    private String getBizDescription(String billEntity, Long billId, DataSet paybills, DataSet recbills) {
        // fin_woff remains when the entity is neither a payment nor a receipt bill, or when the
        // bill is not found. For example, a paid bill whose type has fbiztype "202" gives
        // paid_woff. A bill that is found but has an empty type comes back from findBizType as "",
        // not null, so it becomes pay_woff.
        String bizDescription = BizDescriptionEnum.fin_woff.name();
        if ("cas_paybill".equals(billEntity) || "ap_paidbill".equals(billEntity)) {
            String bizType = this.findBizType(billId, paybills);
            if (bizType != null) {
                bizDescription = "202".equals(bizType) ?
                        BizDescriptionEnum.paid_woff.name() :
                        BizDescriptionEnum.pay_woff.name();
            }
        } else if ("cas_recbill".equals(billEntity) || "ar_receivedbill".equals(billEntity)) {
            // The receipt side mirrors the payment side: "101" gives received_woff, and any other
            // found type gives rec_woff.
            String bizType = this.findBizType(billId, recbills);
            if (bizType != null) {
                bizDescription = "101".equals(bizType) ?
                        BizDescriptionEnum.received_woff.name() :
                        BizDescriptionEnum.rec_woff.name();
            }
        }
        return bizDescription;
    }

    // 从单据数据集里获取对应的单据类型
    private String findBizType(Long sourceBillId, DataSet dataSet) {
        String bizType = null;
        // Scans a copy so the shared DataSet can be searched again for the next journal. The
        // method returns null only when no row carries the id.
        for (Row row : dataSet.copy()) {
            if (!sourceBillId.equals(row.getLong("fid"))) continue;
            bizType = row.getString("fbiztype");
            if (EmptyUtils.isEmpty(bizType)) {
                // A missing or empty type is normalised to "" so the caller can tell "found
                // without a type" apart from "not found".
                bizType = "";
            }
            break;
        }
        return bizType;
    }

    // 查询核销记录
    private List<Map<String, Object>> getSettles(String entityKey, Set<Long> idSet) {
        // AR settlement records are read from the AR route under t_ar tables, and all others from
        // AP under t_ap; one flag chooses both the route and the prefix.
        boolean isAr = "ar_settlerecord".equals(entityKey);
        String prefix = isAr ? "t_ar" : "t_ap";
        List<Map<String, Object>> settles = new ArrayList<>(16);
        StringBuilder sql = new StringBuilder();
        sql.append("select head.fid, head.fmainbillentity fbillentity, head.fmainbillid, ");
        sql.append("entry.fentryid, entry.fbillentity e_billentity, entry.fbillid ");
        sql.append("from ").append(prefix).append("_settlerecord head ");
        // The left join keeps a head with no entries as a single row whose entry columns are
        // empty.
        sql.append("left join ").append(prefix).append("_settlerecordentry entry on entry.fid = head.fid ");
        // The ids are Longs joined by commas straight into the IN list, so {5, 9} gives "in
        // (5,9)".
        sql.append("where head.fid in (").append(StringUtils.join(idSet, ',')).append(')');
        DataSet settleRecords = DB.queryDataSet("getSettles", isAr ? DBRouteConst.AR : DBRouteConst.AP, sql.toString());
        for (Row row : settleRecords) {
            Map<String, Object> settle = this.buildSettle(row);
            settles.add(settle);
        }
        return settles;
    }

    /**
     * The keys set here are the ones that execute and getBizDescription4Settle read back.
     */
    private Map<String, Object> buildSettle(Row row) {
        Map<String, Object> settle = new HashMap<>(16);
        settle.put("id", row.getLong("fid"));
        settle.put("billentity", row.getString("fbillentity"));
        settle.put("mainbillid", row.getLong("fmainbillid"));
        settle.put("entryid", row.getLong("fentryid"));
        settle.put("e_billentity", row.getString("e_billentity"));
        settle.put("e_billid", row.getLong("fbillid"));
        return settle;
    }

    // 返回对应的业务描述
    private List<Object[]> getBizDescription4Rec(String entityKey, Set<Long> idSet, List<Map<String, Object>> journalList) {
        List<Object[]> upJournals = new ArrayList<>(64);
        DataSet recbills = this.getRecDataSet(entityKey, idSet);
        // When no bill row came back, no journal is examined and the list stays empty.
        if (recbills.hasNext()) {
            for (Map<String, Object> journal : journalList) {
                Long sourceBillId = (Long) journal.get("sourcebillid");
                String bizDescription = null;
                // A fresh copy is scanned per journal. Type "101" gives received; anything else
                // gives rec, including a null fbiztype from the left join.
                for (Row recbill : recbills.copy()) {
                    if (sourceBillId.equals(recbill.getLong("fid"))) {
                        bizDescription = "101".equals(recbill.getString("fbiztype")) ?
                                BizDescriptionEnum.received.name() : BizDescriptionEnum.rec.name();
                        break;
                    }
                }
                if (bizDescription != null) {
                    upJournals.add(new Object[]{bizDescription, journal.get("id")});
                }
            }
        }
        return upJournals;
    }

    // 返回对应的业务描述
    private List<Object[]> getBizDescription4Pay(String entityKey, Set<Long> idSet, List<Map<String, Object>> journalList) {
        List<Object[]> upJournals = new ArrayList<>(64);
        DataSet paybills = this.getPayDataSet(entityKey, idSet);
        if (paybills.hasNext()) {
            for (Map<String, Object> journal : journalList) {
                Long sourceBillId = (Long) journal.get("sourcebillid");
                String bizDescription = null;
                for (Row paybill : paybills.copy()) {
                    if (sourceBillId.equals(paybill.getLong("fid"))) {
                        // Type "202" gives paid; any other value, null included, gives pay.
                        bizDescription = "202".equals(paybill.getString("fbiztype")) ?
                                BizDescriptionEnum.paid.name() : BizDescriptionEnum.pay.name();
                        break;
                    }
                }
                if (bizDescription != null) {
                    upJournals.add(new Object[]{bizDescription, journal.get("id")});
                }
            }
        }
        return upJournals;
    }

    /**
     * Both payment tables are read on the AP route and share the payment type table. A bill whose
     * type id has no match still returns, with a null fbiztype.
     */
    private DataSet getPayDataSet(String entityKey, Collection<Long> pks) {
        StringBuilder sql = new StringBuilder();
        sql.append("select pay.fid as fid, ptype.fbiztype as fbiztype ");
        if ("cas_paybill".equals(entityKey)) {
            sql.append("from t_cas_paymentbill pay ");
        } else {
            sql.append("from t_ap_paidbill pay ");
        }
        sql.append("left join t_cas_paymentbilltype ptype on ptype.fid = pay.fpaymenttypeid ");
        sql.append("where pay.fid in (").append(StringUtils.join(pks, ',')).append(')');
        return DB.queryDataSet("getPayBill", DBRouteConst.AP, sql.toString());
    }

    private DataSet getRecDataSet(String entityKey, Collection<Long> pks) {
        StringBuilder sql = new StringBuilder();
        sql.append("select rec.fid as fid, rtype.fbiztype as fbiztype ");
        // The two receipt tables name their type column differently, so the join condition changes
        // with the table. Both are read on the AR route.
        if ("cas_recbill".equals(entityKey)) {
            sql.append("from t_cas_receivingbill rec ");
            sql.append("left join T_CAS_ReceivingBillType rtype on rtype.fid = rec.FReceivingTypeID ");
        } else {
            sql.append("from t_ar_receivedbill rec ");
            sql.append("left join T_CAS_ReceivingBillType rtype on rtype.fid = rec.frectypeid ");
        }
        sql.append("where rec.fid in (").append(StringUtils.join(pks, ',')).append(')');
        return DB.queryDataSet("getRecBill", DBRouteConst.AR, sql.toString());
    }

    // 查询数据集里带单据类型的流水
    private List<Map<String, Object>> getJournals(DataSet subDataSet) {
        List<Map<String, Object>> journals = new ArrayList<>(64);
        for (Row row : subDataSet) {
            // Rows without a source bill type are dropped here, so every journal has a non-empty
            // key for the grouping in execute.
            if (EmptyUtils.isNotEmpty(row.getString("fsourcebilltype"))) {
                Map<String, Object> journal = this.buildJournal(row);
                journals.add(journal);
            }
        }
        return journals;
    }

    // 构建流水格式
    private Map<String, Object> buildJournal(Row row) {
        Map<String, Object> journal = new HashMap<>(5);
        journal.put("id", row.getLong("fid"));
        journal.put("sourcebilltype", row.getString("fsourcebilltype"));
        journal.put("sourcebillid", row.getLong("fsourcebillid"));
        // Whether sourceentryid is empty decides if a settlement journal is treated as main or
        // auxiliary.
        journal.put("sourceentryid", row.getLong("fsourceentryid"));
        journal.put("billno", row.getString("fbillno"));
        return journal;
    }
}
