/*
 * Runs the transfer scenario once, then loads the stored AP bills back through
 * BusinessDataServiceHelper, so the checks cover what was saved and not what a step returned.
 */
package kd.fi.arapcommon.service.fin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * TransferAllService through the AP stand-in (scenario other/transferall.json): transfer bills split by the source
 * bills' shares, the sources locked; an org that cannot save the transfer bills is refused and nothing changes.
 */
public class TransferAllServiceTest {

    @Test
    public void sourceBillsAreSplitOverTheTransferRows() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/other/transferall.json"));
        // Selects the transfer bill made from source bill 2 for counterparty 502; exactly one must
        // exist.
        DynamicObject[] fromT2 = BusinessDataServiceHelper.load("ap_finapbill", "id",
                new QFilter[] {new QFilter("sourcebillid", "=", 2L), new QFilter("asstact", "=", 502L)});
        assertEquals(1, fromT2.length);
        assertEquals(0, new BigDecimal("100").compareTo(fromT2[0].getBigDecimal("pricetaxtotal")));
        // The tax-inclusive total is 100 and the amount is 90, and the status is checked as B.
        assertEquals(0, new BigDecimal("90").compareTo(fromT2[0].getBigDecimal("amount")));
        assertEquals("B", fromT2[0].getString("billstatus"));
        DynamicObject source = BusinessDataServiceHelper.loadSingle(2L, "ap_finapbill");
        // The source's first detail row must show 120 locked.
        assertEquals(0, new BigDecimal("120").compareTo(source.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("lockedamt")));
        assertTrue(run.step(1).getText().contains("该组织未结束初始化，无法保存。"));
        // No bill references source 3, so the refused save left nothing stored.
        assertEquals(0, BusinessDataServiceHelper.load("ap_finapbill", "id", new QFilter[] {new QFilter("sourcebillid", "=", 3L)}).length);
    }
}
