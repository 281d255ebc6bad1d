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
 * The manual settle forms (scenarios settle/ap-manual-settle.json by entry row, settle/ar-manual-settle.json
 * by bill): the rows chosen on both grids are settled with their current settle amounts, dated as the form
 * says; an amount over the open amount, or of the other sign, is refused and put back.
 */
public class ManualSettleTest {

    @Test
    public void apRowsAreSettledWithTheirCurrentAmounts() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/ap-manual-settle.json"));
        assertEquals(List.of("tip: 请先选择主方和辅方需要执行结算的数据。", "tip: 输入的本次结算金额不能大于未结算金额。",
                "success: 本次结算完成，共生成2条结算记录。"), messages(run));
        assertEquals(List.of("AP-101 settled", "AP-102 settled", "PAY-201 settled", "PAY-202 partsettle",
                "ap_settlerecord manual 2024-03-20 300.00", "ap_settlerecord manual 2024-03-20 200.00"), shown(run));
    }

    @Test
    public void arBillsAreSettledWithTheirCurrentAmounts() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/ar-manual-settle.json"));
        assertEquals(List.of("tip: 输入的本次结算金额方向不能改变。", "success: 本次结算完成，共生成2条结算记录。"), messages(run));
        assertEquals(List.of("AR-301 settled", "AR-302 settled", "REC-401 settled", "REC-402 partsettle",
                "ar_settlerecord manual 2024-03-20 300.00", "ar_settlerecord manual 2024-03-20 200.00"), shown(run));
    }

    private static List<String> messages(RunResult run) {
        assertNull(run.step(0).getError());
        List<String> messages = new ArrayList<>();
        for (ViewMessage m : run.step(0).getValue(FormView.class).getMessages()) {
            messages.add(m.getKind() + ": " + m.getText());
        }
        return messages;
    }

    /** The bills' settle status, then each record's type, date and amount. */
    private static List<String> shown(RunResult run) {
        List<String> shown = new ArrayList<>();
        for (Object o : run.step(0).getShown()) {
            DynamicObject bill = (DynamicObject) o;
            String entity = bill.getDataEntityType().getName();
            shown.add(entity.endsWith("settlerecord") ? entity + " " + bill.getString("settletype") + " "
                    + bill.getDate("settledate").toInstant().toString().substring(0, 10) + " "
                    + bill.getBigDecimal("totalsettleamt").setScale(2)
                    : bill.getString("billno") + " " + bill.getString("settlestatus"));
        }
        return shown;
    }
}
