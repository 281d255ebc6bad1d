package kd.fi.arapcommon.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.ViewMessage;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The AP manual settle form (scenario settle/ap-manual-settle.json): the rows chosen on both grids are
 * settled with their current settle amounts, dated as the form says; an amount over the open amount is
 * refused and put back.
 */
public class ManualSettleTest {

    @Test
    public void theChosenRowsAreSettledWithTheirCurrentAmounts() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/ap-manual-settle.json"));
        assertNull(run.step(0).getError());
        List<String> messages = new ArrayList<>();
        for (ViewMessage m : run.step(0).getValue(FormView.class).getMessages()) {
            messages.add(m.getKind() + ": " + m.getText());
        }
        assertEquals(List.of("tip: 请先选择主方和辅方需要执行结算的数据。", "tip: 输入的本次结算金额不能大于未结算金额。",
                "success: 本次结算完成，共生成2条结算记录。"), messages);
        List<String> amounts = new ArrayList<>();
        for (Object o : run.step(0).getShown()) {
            DynamicObject bill = (DynamicObject) o;
            if (bill.getDataEntityType().getName().equals("ap_settlerecord")) {
                amounts.add(bill.getString("settletype") + " " + bill.getDate("settledate").toInstant().toString().substring(0, 10)
                        + " " + bill.getBigDecimal("totalsettleamt").setScale(2));
            } else {
                amounts.add(bill.getString("billno") + " " + bill.getString("settlestatus"));
            }
        }
        assertEquals(List.of("AP-101 settled", "AP-102 settled", "PAY-201 settled", "PAY-202 partsettle",
                "manual 2024-03-20 300.00", "manual 2024-03-20 200.00"), amounts);
    }
}
