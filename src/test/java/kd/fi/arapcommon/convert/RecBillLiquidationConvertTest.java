package kd.fi.arapcommon.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Received bills pushed to AR liquidation bills (scenario push-writeback/recbill-liquidation.json):
 * CasRecBillToLqdBillConvertPlugin keeps the partial-receipt rows of the org and refuses a bill over the
 * clearing range; LqdLocAmtConvertPlugin converts the rows to the base currency and totals the head.
 */
public class RecBillLiquidationConvertTest {

    /**
     * Every value is read from the scenario's steps by position, so reordering the steps in the
     * JSON breaks these checks.
     */
    @Test
    public void partialRowsLiquidatedInBaseCurrencyOverRangeRefused() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/recbill-liquidation.json"));

        // Targets are read by position, so the scenario's bill order decides which target is the
        // USD bill.
        List<DynamicObject> targets = run.step(0).getValue(ConvertOperationResult.class).getTargets();
        assertEquals(2, targets.size());
        DynamicObject usd = targets.get(0);
        // compareTo ignores scale, so 1403.5 and 1403.50 both pass where BigDecimal.equals would
        // fail.
        assertEquals(0, new BigDecimal("1403.5").compareTo(
                usd.getDynamicObjectCollection("entryentity").get(1).getBigDecimal("e_lqdlocalamt")));
        assertEquals(0, new BigDecimal("3503.5").compareTo(usd.getBigDecimal("liquidationlocalamt")));
        // RB-102's row of a receiving type without partial receipt is not liquidated
        assertEquals(1, targets.get(1).getDynamicObjectCollection("entryentity").size());
        assertEquals(0, new BigDecimal("400").compareTo(targets.get(1).getBigDecimal("liquidationamt")));

        // Step 1 pushes the bill over the clearing range; the whole push is refused, so only the
        // success flag and message are checked.
        ConvertOperationResult refused = run.step(1).getValue(ConvertOperationResult.class);
        assertFalse(refused.isSuccess());
        assertEquals("收款单RB-103清理失败：未结算金额不能大于收款处理的清理范围，如需继续清理，请修改配置工具-系统参数-应收-收款清理范围。",
                refused.getMessage());
    }
}
