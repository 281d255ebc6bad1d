package kd.fi.arapcommon.service.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.CodeEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Operation logs (scenario other/oplog.json): BillEditLogPlugin's logs reach OpLogConsumer through the queue
 * and are stored as ap_oplog; OpLogEdit shows a log's JSON pretty-printed, other text as it is, and deletes
 * logs older than 180 days.
 */
public class OpLogTest {

    @Test
    public void logsGoThroughTheQueueAndShowOnTheLogForm() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/other/oplog.json"));
        // bizobj ap_invoice leaves out logs of other objects.
        DynamicObject[] logs = BusinessDataServiceHelper.load("ap_oplog", "billno,opname,opdesc_tag",
                new QFilter[] {new QFilter("bizobj", "=", "ap_invoice")});
        assertEquals(2, logs.length);
        // The load gives no order, so the property-change log is picked by its opname.
        DynamicObject fx = "fxpropertyChanged".equals(logs[0].getString("opname")) ? logs[0] : logs[1];
        assertEquals("INV-L01", fx.getString("billno"));
        assertTrue(fx.getString("opdesc_tag").contains("\"generateValue\":120"));
        // A newline in the text shows the JSON was reformatted, and the value check shows nothing
        // was lost.
        String pretty = ((CodeEdit) run.step(3).getValue(FormView.class).getControl("codeeditap")).getText();
        assertTrue(pretty.contains("\n") && pretty.contains("\"generateValue\":120"));
        // Text that is not JSON is shown unchanged.
        assertEquals("审核通过（未存单据数据）",
                ((CodeEdit) run.step(4).getValue(FormView.class).getControl("codeeditap")).getText());
        // Log 503 has been deleted by the age cleanup.
        assertNull(BusinessDataServiceHelper.loadSingle(503L, "ap_oplog"));
    }
}
