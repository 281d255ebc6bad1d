/*
 * Records links between source bills and target bills by inserting rows into link tables. The
 * constructor resolves the table definitions of both bill types and the database route of the
 * target type. Each public saveRelation overload reduces its input to primary keys and builds one
 * RelationRow per source–target pair, giving each row a fresh global id. The private saveRelation
 * then writes the business link rows on the target route, and afterwards writes the
 * T_BOTP_BillTracker rows on the basedata route under a new transaction.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * 这里用于构建上下游单据关联关系
 */
public class BillRelationBuilder {


    /**
     * Table ids of these two definitions are written as the source and target table ids in every
     * row, in both the tracker and the link tables.
     */
    private TableDefine sourceTableDefine;
    private TableDefine targetTableDefine;
    /**
     * Kept so that the link set can be reloaded from the target bill type on each save.
     */
    private String targetBillType;
    /**
     * Built from the target entity's DB route key; the business link tables are written through
     * this route.
     */
    private DBRoute targetDbRoute;

    public BillRelationBuilder(String sourceBillType, String targetBillType) {
        // The bill type is passed as both arguments to loadTableDefine.
        sourceTableDefine = ConvertMetaServiceHelper.loadTableDefine(sourceBillType, sourceBillType);
        targetTableDefine = ConvertMetaServiceHelper.loadTableDefine(targetBillType, targetBillType);

        MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType(targetBillType);
        String dbRouteKey = targetEntityType.getDBRouteKey();
        this.targetDbRoute = new DBRoute(dbRouteKey);

        this.targetBillType = targetBillType;
    }

    /**
     * 保存上下游关联关系
     *
     * @param sourceBill T_BOTP_BillTracker  FSBILLID
     * @param targetBill T_BOTP_BillTracker  FTBILLID
     */
    public void saveRelation(DynamicObject sourceBill, DynamicObject targetBill) {
        // Primary keys are cast to Long, so a bill whose key is of another type fails here with
        // ClassCastException.
        Long sourcePk = (Long) sourceBill.getPkValue();
        Long targetPk = (Long) targetBill.getPkValue();
        saveRelation(sourcePk, Collections.singletonList(targetPk));
    }

    /**
     * 保存上下游关联关系
     *
     * @param sourceBills T_BOTP_BillTracker  FSBILLID
     * @param targetBill  T_BOTP_BillTracker  FTBILLID
     */
    public void saveRelation(Collection<DynamicObject> sourceBills, DynamicObject targetBill) {
        // Keys are collected in iteration order; for example, three source bills yield three rows
        // that all point at the same target.
        List<Long> sourcePks = new ArrayList<>(sourceBills.size());
        for (DynamicObject sourceBill : sourceBills) {
            sourcePks.add((Long) sourceBill.getPkValue());
        }
        saveRelation(sourcePks, (Long) targetBill.getPkValue());
    }


    /**
     * 保存上下游关联关系
     *
     * @param sourcePks T_BOTP_BillTracker  FSBILLID
     * @param targetPk  T_BOTP_BillTracker FTBILLID
     */
    public void saveRelation(Collection<Long> sourcePks, Long targetPk) {
        // Table ids are read once and shared by every row built below.
        Long sourceTableId = sourceTableDefine.getTableId();
        Long targetTableId = targetTableDefine.getTableId();

        List<RelationRow> rows = new ArrayList<>(sourcePks.size());
        for (Long sourcePk : sourcePks) {
            // Each pair gets its own global id, which later becomes FID in T_BOTP_BillTracker.
            long pk = DBServiceHelper.genGlobalLongId();
            RelationRow row = new RelationRow(pk, sourcePk, sourceTableId, targetTableId, targetPk);
            rows.add(row);
        }
        saveRelation(rows);
    }


    /**
     * 保存上下游关联关系
     *
     * @param sourcePk T_BOTP_BillTracker FSBILLID
     * @param targetPks  T_BOTP_BillTracker FTBILLID
     */
    public void saveRelation(Long sourcePk, Collection<Long> targetPks) {
        // Mirror of the overload above: one source fans out to several targets, so targetPks {7,
        // 8} give two rows with the same source key.
        Long sourceTableId = sourceTableDefine.getTableId();
        Long targetTableId = targetTableDefine.getTableId();

        List<RelationRow> rows = new ArrayList<>(targetPks.size());
        for (Long targetPk : targetPks) {
            long pk = DBServiceHelper.genGlobalLongId();
            RelationRow row = new RelationRow(pk, sourcePk, sourceTableId, targetTableId, targetPk);
            rows.add(row);
        }
        saveRelation(rows);

    }

    private void saveRelation(List<RelationRow> rows) {
        // The link set's tracker table becomes tc, and the table name of its first item becomes
        // lk; no other item's table is written.
        LinkSetElement loadLinkSet = ConvertMetaServiceHelper.loadLinkSet( targetBillType);
        saveBizRelation(rows, loadLinkSet.getTrackerTable(), loadLinkSet.getItems().get(0).getTableName());
        // 系统关联记录在独立的新事务中保存
        try (TXHandle h = TX.requiresNew()) {
            saveSysRelation(rows);
        }
    }

    private void saveSysRelation(List<RelationRow> rows) {
        // Each row becomes one six-parameter array, bound by position to the placeholders in
        // column order.
        List<Object[]> batchParameters = new ArrayList<>(rows.size());

        for (RelationRow row : rows) {
            List<SqlParameter> params = new ArrayList<>();
            params.add(new SqlParameter(":FID", java.sql.Types.BIGINT, row.Id));
            params.add(new SqlParameter(":FSTABLEID", java.sql.Types.BIGINT, row.sTableId));
            params.add(new SqlParameter(":FSBILLID", java.sql.Types.BIGINT, row.sBillid));
            params.add(new SqlParameter(":FTTABLEID", java.sql.Types.BIGINT, row.tTableId));
            params.add(new SqlParameter(":FTBILLID", java.sql.Types.BIGINT, row.tbillId));
            // Each row is stamped with the current time, sent with type DATE.
            params.add(new SqlParameter(":FCREATETIME", java.sql.Types.DATE, new Date()));
            batchParameters.add(params.toArray(new SqlParameter[params.size()]));
        }
        String sBuilder = "INSERT INTO T_BOTP_BillTracker" +
                " (FID, FSTABLEID, FSBILLID, FTTABLEID, FTBILLID, FCREATETIME)" +
                " VALUES (?, ?, ?, ?, ?, ?)";
        // These rows go to DBRoute.basedata, not to the target route used for the business tables.
        DB.executeBatch(DBRoute.basedata, sBuilder, batchParameters);
    }

    /**
     * tc names the tracker table and lk names the link entry table. Each row gets two new ids:
     * id_tc becomes the tracker row's FID, and id_lk becomes the link row's FPKId.
     */
    private void saveBizRelation(List<RelationRow> rows, String tc, String lk) {
        List<Object[]> tcBatchParameters = new ArrayList<>(64);
        List<Object[]> lkBatchParameters = new ArrayList<>(64);
        List<Object[]> deleteBatchParameters = new ArrayList<>(64);
        for (RelationRow row : rows) {
            Long id_tc = DBServiceHelper.genGlobalLongId();
            List<SqlParameter> params_tc = new ArrayList<>(64);
            params_tc.add(new SqlParameter(":FID", java.sql.Types.BIGINT, id_tc));
            params_tc.add(new SqlParameter(":FTBillId", java.sql.Types.BIGINT, row.tbillId));
            params_tc.add(new SqlParameter(":FTTableId", java.sql.Types.BIGINT, row.tTableId));
            // Links are kept at bill level, so FTId repeats the target bill id and FSId repeats
            // the source bill id.
            params_tc.add(new SqlParameter(":FTId", java.sql.Types.BIGINT, row.tbillId));
            params_tc.add(new SqlParameter(":FSBillId", java.sql.Types.BIGINT, row.sBillid));
            params_tc.add(new SqlParameter(":FSTableId", java.sql.Types.BIGINT, row.sTableId));
            params_tc.add(new SqlParameter(":FSId", java.sql.Types.BIGINT, row.sBillid));
            tcBatchParameters.add(params_tc.toArray(new SqlParameter[params_tc.size()]));

            Long id_lk = DBServiceHelper.genGlobalLongId();
            List<SqlParameter> params_lk = new ArrayList<>(64);
            // The link row hangs under the target bill: its FId is the target bill id, and FSeq is
            // fixed at 1.
            params_lk.add(new SqlParameter(":FId", java.sql.Types.BIGINT, row.tbillId));
            params_lk.add(new SqlParameter(":FPKId", java.sql.Types.BIGINT, id_lk));
            params_lk.add(new SqlParameter(":FSeq", java.sql.Types.INTEGER, 1));
            params_lk.add(new SqlParameter(":FSTableId", java.sql.Types.BIGINT, row.sTableId));
            params_lk.add(new SqlParameter(":FSBillId", java.sql.Types.BIGINT, row.sBillid));
            params_lk.add(new SqlParameter(":FSId", java.sql.Types.BIGINT, row.sBillid));
            lkBatchParameters.add(params_lk.toArray(new SqlParameter[params_lk.size()]));

            // The delete is keyed by the same id_lk that the link insert uses, so each link row is
            // deleted by its FPKId before it is inserted.
            deleteBatchParameters.add(new SqlParameter[]{new SqlParameter(":FPKId", java.sql.Types.BIGINT, id_lk)});
        }

        String sBuilder_tc = "INSERT INTO " + tc +
                " (FID, FTBillId, FTTableId,FTId,FSBillId,FSTableId,FSId)" +
                " VALUES (?, ?,?,?, ?,?,?)";
        // Statements run in this order on the target route: tracker inserts, then link deletes,
        // then link inserts.
        DB.executeBatch(this.targetDbRoute, sBuilder_tc, tcBatchParameters);

        String delete_lk = "delete from  " + lk + " where  FPKId= ?";
        DB.executeBatch(this.targetDbRoute, delete_lk, deleteBatchParameters);

        String sBuilder_lk = "INSERT INTO " + lk +
                " (FId, FPKId, FSeq,FSTableId,FSBillId,FSId)" +
                " VALUES (?, ?,?,?, ?,?)";
        DB.executeBatch(targetDbRoute, sBuilder_lk, lkBatchParameters);
    }


    /**
     * One source–target pair. Id is the T_BOTP_BillTracker FID; the s fields describe the source
     * and the t fields the target. The constructor takes them in the order id, sBillid, sTableId,
     * tTableId, tbillId.
     */
    private static class RelationRow {

        public RelationRow(Long id, Long sBillid, Long sTableId, Long tTableId, Long tbillId) {
            Id = id;
            this.sBillid = sBillid;
            this.sTableId = sTableId;
            this.tTableId = tTableId;
            this.tbillId = tbillId;
        }

        private Long Id;
        private Long sBillid;
        private Long sTableId;
        private Long tTableId;
        private Long tbillId;
    }
}
