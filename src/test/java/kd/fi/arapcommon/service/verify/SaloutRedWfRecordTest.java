package kd.fi.arapcommon.service.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Red sales-out write-off records (scenario verify-woff/salout-red-wfrecord.json): auditing a write-off bill
 * makes one red record of its source's record and gives the verified amounts back (a second write-off bill
 * makes none); unauditing it hands the red record to the write-off engine through
 * ArSaloutDisposeUnVerifyECService and clears the source record's flag.
 */
public class SaloutRedWfRecordTest {

    @Test
    public void auditMakesTheRedRecordAndUnauditDisposesOfIt() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/verify-woff/salout-red-wfrecord.json"));
        assertEquals(2, ((List<?>) run.step(2).getValue()).size());
        DynamicObject bill = (DynamicObject) ((List<?>) run.step(3).getValue()).get(0);
        assertEquals(0, new BigDecimal("1130").compareTo(bill.getBigDecimal("unverifyamount")));
        assertEquals("unverify", bill.getString("verifystatus"));

        DynamicObject[] records = BusinessDataServiceHelper.load("ar_saloutwfrecord", "id", new QFilter[0]);
        assertEquals(1, records.length);
        DynamicObject row = records[0].getDynamicObjectCollection("entry").get(0);
        assertFalse(row.getBoolean("e_iswrittenoff"));
        assertFalse(row.getBoolean("e_hadwrittenoff"));
        assertTrue(run.step(5).getText().contains("unaudit: success"));
    }
}
