/*
 * Submits two bills in one call. The bound validator rejects the zero-amount bill, so the result
 * fails overall, while the other bill is stored with status B and listed among the success ids.
 */
package kd.bos.standin.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Store;

/**
 * The operation runner: the metadata file test resources/metadata/standin_opbill.json binds
 * {@link PositiveAmountValidator} to the submit of standin_opbill; the test only names the operation.
 */
public class OperationsTest {

    @Before
    public void clear() {
        Store.clear();
    }

    private static DynamicObject bill(String billNo, String amount) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("standin_opbill");
        bill.set("billno", billNo);
        bill.set("amount", new BigDecimal(amount));
        return bill;
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    public void submitRunsTheBoundValidatorAndSetsStatusB() {
        DynamicObject good = bill("OP-1", "100");
        DynamicObject bad = bill("OP-2", "0");
        OperationResult result = OperationServiceHelper.executeOperate("submit", "standin_opbill",
                new DynamicObject[] {good, bad}, OperateOption.create());

        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("单据 OP-2 的金额必须大于零（submit）。"), messages(result));
        assertEquals(Arrays.asList(good.getPkValue()), result.getSuccessPkIds());
        assertEquals("B", BusinessDataServiceHelper.loadSingle(good.getPkValue(), "standin_opbill").getString("billstatus"));
        assertEquals("OP-1", result.getBillNos().get(good.getPkValue()));
        // The failed bill left the operation: it was never stored.
        assertTrue(Store.load("standin_opbill", new Object[] {bad.getPkValue()}).isEmpty());
    }

}
