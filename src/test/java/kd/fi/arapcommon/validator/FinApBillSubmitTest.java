/*
 * Runs the scenario's submit step over several bills and checks per bill whether it passed, the
 * exact messages of each refused one, and the stored status afterwards. Both tests run the same
 * scenario file again from the start.
 */
package kd.fi.arapcommon.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Submitting AP finance bills (scenario finapbill-submit.json): the submit operation's validation, as the
 * bill's metadata binds it, refuses rows with a negative unit price that are not gifts.
 */
public class FinApBillSubmitTest {

    @Test
    public void negativePriceIsRefusedAndGoodBillIsSubmitted() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/finapbill-submit.json"));
        assertNull(run.step(0).getError());
        OperationResult submit = run.step(0).getValue(OperationResult.class);

        // The result is not a success as soon as any bill is refused, even while bill 2 is listed
        // among the success ids.
        assertFalse(submit.isSuccess());
        assertEquals(List.of(2L), submit.getSuccessPkIds());
        assertEquals(List.of("“明细”第2行：单价要大于等于0。"), messages(submit, 1L));
        assertEquals(List.of("“明细”第1行：含税单价要大于等于0。"), messages(submit, 3L));
        // Refused bills keep status A and only the submitted bill moves to B.
        assertEquals("A", status(1L));
        assertEquals("B", status(2L));
        assertEquals("A", status(3L));
    }

    @Test
    public void quantityAndAmountsMustShareOneSignWithOneMessageARow() throws Exception {
        OperationResult submit = Runner.run(Path.of("scenarios/finapbill-submit.json")).step(0).getValue(OperationResult.class);

        // Bill 5 names three more local-currency fields than bill 4, yet each bill gets a single
        // message for its row.
        assertEquals(List.of("“明细”第1行，数量、税额、金额、折扣额、应付金额的方向需一致，请修改。"), messages(submit, 4L));
        assertEquals(List.of("“明细”第1行，数量、税额、金额、折扣额、应付金额、税额本位币、金额本位币、应付金额本位币的方向需一致，请修改。"),
                messages(submit, 5L));
        assertEquals("A", status(4L));
    }

    /**
     * Ids are compared as text because getPkValue returns an Object whose numeric type may differ
     * from long: a Long 1 and an Integer 1 both give "1".
     */
    private static List<String> messages(OperationResult result, long billId) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (String.valueOf(billId).equals(String.valueOf(info.getPkValue()))) {
                messages.add(info.getMessage());
            }
        }
        return messages;
    }

    /**
     * Reads the stored bill after the run, so the status shows what the submit saved.
     */
    private static String status(long billId) {
        return BusinessDataServiceHelper.loadSingle(billId, "ap_finapbill").getString("billstatus");
    }
}
