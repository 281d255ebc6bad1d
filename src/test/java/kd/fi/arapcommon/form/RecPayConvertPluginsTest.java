package kd.fi.arapcommon.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Internal trade, receivables of one org pushed to payables of the other (scenario
 * push-writeback/recpay-coordination.json): RecPaycoordinPlugin sets the internal org, its supplier for the
 * selling org and the receivable's core bill; RecPayInternalOrgPlugin and RecPayPutCorePlugin take the core
 * bill from the purchase order linked to the sales order, and clear it where there is none.
 */
public class RecPayConvertPluginsTest {

    @Test
    public void internalOrgSupplierAndCoreBills() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/recpay-coordination.json"));

        DynamicObject coordin = target(run, 1, 0);
        assertTrue(coordin.getBoolean("relationpay"));
        assertEquals(300L, coordin.getLong("org.id"));
        assertEquals(701L, coordin.getLong("asstact.id"));
        assertEquals(0, BigDecimal.ONE.compareTo(coordin.getBigDecimal("exchangerate")));
        assertEquals("SO-001", row(coordin).getString("corebillno"));

        DynamicObject internal = target(run, 2, 0);
        assertEquals(300L, internal.getLong("payorg.id"));
        assertEquals("pm_purorderbill", row(internal).getString("corebilltype"));

        long purOrderId = run.step(0).getValue(ConvertOperationResult.class).getTargets().get(0).getLong("id");
        assertEquals(purOrderId, row(target(run, 3, 0)).getLong("corebillid"));
        assertNull(row(target(run, 3, 1)).getString("corebillno"));
    }

    private static DynamicObject target(RunResult run, int step, int index) {
        List<DynamicObject> targets = run.step(step).getValue(ConvertOperationResult.class).getTargets();
        return targets.get(index);
    }

    private static DynamicObject row(DynamicObject bill) {
        return bill.getDynamicObjectCollection("detailentry").get(0);
    }
}
