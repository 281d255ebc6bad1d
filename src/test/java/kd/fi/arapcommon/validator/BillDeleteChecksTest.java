package kd.fi.arapcommon.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The delete checks the AP application adds (scenario settle/bill-delete-checks.json): a finance payable
 * named by a verify record is kept, unless it is a written-off bill; an invoice held by an unfinished
 * invoice-cloud transaction is kept, one held only by a transaction of another kind is deleted.
 */
public class BillDeleteChecksTest {

    @Test
    public void billsWithVerifyRecordsAreKept() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/bill-delete-checks.json"));
        OperationResult delete = run.step(0).getValue(OperationResult.class);
        // AP-501 is kept because a verify record names it. 502 and 503 pass, one of them as a
        // written-off bill.
        assertEquals(List.of(502L, 503L), delete.getSuccessPkIds());
        assertTrue(run.step(0).getText(), run.step(0).getText().contains("AP-501 (id 501): Error: 单据存在核销记录，无法删除。"));
        // One payable is left, AP-501, which holds as long as the scenario stores just these
        // three.
        assertEquals(1, QueryServiceHelper.query("ap_finapbill", "id", new QFilter[0]).size());
        assertEquals(List.of(702L), run.step(1).getValue(OperationResult.class).getSuccessPkIds());
        assertTrue(run.step(1).getText(), run.step(1).getText().contains("INV-701 (id 701): Error: 存在未完成的分布式事务"));
        // INV-701 is held by an unfinished invoice-cloud transaction. INV-702's transaction is of
        // another kind, so it is deleted.
        assertEquals(1, QueryServiceHelper.query("ap_invoice", "id", new QFilter[0]).size());
    }
}
