package kd.bos.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * The SQL stand-in: statements on the H2 database, transactions, and data set expressions.
 */
public class SqlStandInTest {

    @Test
    public void insertAndQueryBackThroughHandler() {
        DB.execute(DBRoute.of("ap"), "create table if not exists t_test_cfg (fid bigint, fkey varchar(50), fvalue varchar(50))");
        long id = DB.genLongId("t_test_cfg");
        DB.execute(DBRoute.of("ap"), "insert into t_test_cfg (fid, fkey, fvalue) values (?, ?, ?)", new Object[] {id, "k1", "v1"});
        String value = DB.query(DBRoute.of("ap"), "select fvalue from t_test_cfg where fid = ?", new Object[] {id}, rs -> {
            return rs.next() ? rs.getString("fvalue") : null;
        });
        assertEquals("v1", value);

        // a rolled-back transaction leaves nothing; the listener hears of it
        boolean[] rolledBack = new boolean[1];
        try (TXHandle tx = TX.requiresNew("t")) {
            TX.addCommitListener(r -> rolledBack[0] = r);
            DB.execute(DBRoute.of("ap"), "update t_test_cfg set fvalue = ? where fid = ?", new Object[] {"v2", id});
            tx.markRollback();
        }
        assertTrue(rolledBack[0]);
        SqlBuilder sb = new SqlBuilder();
        sb.append("select fkey, fvalue from t_test_cfg where ", new Object[0]).appendIn("fid", new Object[] {id, -1L});
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("ap"), sb)) {
            Row row = ds.next();
            assertEquals("v1", row.getString("FVALUE"));
            assertFalse(ds.hasNext());
        }
    }

}
