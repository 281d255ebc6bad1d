package kd.fi.arapcommon.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Unverify of sales-out write-off records (scenario verify-woff/unverify.json): a record of the older model
 * is unverified through ar_verifyrecord, giving both bills their quantities and amounts back and removing
 * it; a written-off record is refused.
 */
public class VerifyRecordUnVerifyTest {

    @Test
    public void oldModelRecordIsUnverifiedAndAWrittenOffOneRefused() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/verify-woff/unverify.json"));
        OperationResult result = run.step(0).getValue(OperationResult.class);
        // Only record 31 succeeds; the write-off record is refused in the same operation.
        assertEquals("[31]", result.getSuccessPkIds().toString());
        // The refusal must be the first entry of getAllErrorOrValidateInfo.
        assertEquals("核销序号“2”，冲销的核销记录无法反核销。", result.getAllErrorOrValidateInfo().get(0).getMessage());

        // A null load proves the unverified record was removed, not just flagged.
        assertNull(BusinessDataServiceHelper.loadSingle(31L, "ar_verifyrecord"));
        DynamicObject rev = BusinessDataServiceHelper.loadSingle(21L, "ar_revcfmbill");
        // compareTo ignores scale, so 678 and 678.00 both pass; equals would not.
        assertEquals(0, new BigDecimal("678").compareTo(rev.getBigDecimal("unverifyamount")));
        assertEquals(0, new BigDecimal("6").compareTo(rev.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unverifyqty")));
        DynamicObject salout = BusinessDataServiceHelper.loadSingle(1L, "im_saloutbill");
        // The sales-out bill gets its quantity back on the row, not on the head.
        assertEquals(0, new BigDecimal("8").compareTo(
                salout.getDynamicObjectCollection("billentry").get(0).getBigDecimal("unverifyqty")));
    }
}
