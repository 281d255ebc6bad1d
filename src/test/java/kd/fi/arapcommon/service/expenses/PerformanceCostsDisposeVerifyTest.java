package kd.fi.arapcommon.service.expenses;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Performance costs (scenario verify-woff/performance-costs.json): verifying a sales-out row against two
 * confirmation rows shares its fee 6 : 4 (the last takes the rest); a row without a fee share gets none; after
 * an unverify the confirmation row's costs are worked out again without its record.
 */
public class PerformanceCostsDisposeVerifyTest {

    @Test
    public void feeIsSharedByTheVerifyRecords() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/verify-woff/performance-costs.json"));
        List<?> after = run.step(1).getValue(List.class);
        // The shared fee is 60 + 40 = 100, split 6 : 4. The last record gets 100 - 60.
        assertEquals(0, new BigDecimal("60").compareTo(costs(after.get(0))));
        assertEquals(0, new BigDecimal("40").compareTo(costs(after.get(1))));
        // The third row has no fee share, so its costs are zero.
        assertEquals(0, costs(after.get(2)).signum());
        // After the unverify, bill 22 is worked out again without its record and drops to zero,
        // while bill 21 keeps 60.
        assertEquals(0, costs(BusinessDataServiceHelper.loadSingle(22L, "ar_revcfmbill")).signum());
        assertEquals(0, new BigDecimal("60").compareTo(costs(BusinessDataServiceHelper.loadSingle(21L, "ar_revcfmbill"))));
    }

    private static BigDecimal costs(Object bill) {
        // Only the first entry row's costs are read.
        return ((DynamicObject) bill).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_performancecosts");
    }
}
