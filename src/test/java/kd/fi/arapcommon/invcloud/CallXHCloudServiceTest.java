package kd.fi.arapcommon.invcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.InvoiceCloud;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;

/**
 * The invoice cloud through CallCloudHelper on the cloud's services inside the host (scenario
 * invoice-cloud/xh-cloud.json): status, deduction flags and vouchers the cloud keeps, the released invoice
 * found again by code and number, and the messages of the mistakes.
 */
public class CallXHCloudServiceTest {

    @Test
    public void updatedReleasedVoucheredAndFound() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/invoice-cloud/xh-cloud.json"));
        // Steps 0 to 7 must all finish without an error; steps 8 and 9 are expected to fail and
        // are checked at the end.
        for (int i = 0; i < 8; i++) {
            assertNull(run.step(i).getTitle(), run.step(i).getError());
        }
        JSONObject s001 = InvoiceCloud.getInvoice("S001");
        // Joining the three fields into one string makes a single failure show all of them at
        // once.
        assertEquals("30 1 ap_invoice_1", s001.getString("expendStatus") + " " + s001.getString("deductionFlag") + " "
                + s001.getString("expenseId"));
        assertEquals("1", InvoiceCloud.getInvoice("S002").getString("expendStatus"));
        JSONObject voucher = InvoiceCloud.getExpenses().get("ap_invoice_1").getJSONArray("vouchers").getJSONObject(0);
        assertEquals("501 JZ-0001 2024-03-31", voucher.getString("vouchId") + " " + voucher.getString("vouchNo") + " "
                + voucher.getString("accountDate"));
        // Step 3 shows the two invoices in order, and only the first is expected to be synced.
        assertEquals("hassynchro", ((DynamicObject) run.step(3).getShown().get(0)).getString("synstatus"));
        assertEquals("nosynchro", ((DynamicObject) run.step(3).getShown().get(1)).getString("synstatus"));
        @SuppressWarnings("unchecked")
        List<InvoiceVO> detail = (List<InvoiceVO>) run.step(5).getValue();
        assertEquals("S001 113", detail.get(0).getSerialNo() + " " + detail.get(0).getTotalAmount());
        // Released, S002 is unused again (status 1), so the download by code and number finds it.
        assertTrue(run.step(4).getText(), run.step(4).getText().contains("\"expendStatus\":\"1\",\"invoiceAmount\":200"));

        // A TreeMap sorts the keys, so the expected text does not depend on the returned map's
        // iteration order.
        assertEquals("{billId=1, billType=ap_finapbill, entityId=ap_finapbill, orgId=100, relevanceExpenseId=[1, 2], "
                + "serialNos=[S001, S002]}", new java.util.TreeMap<>((Map<?, ?>) run.step(6).getValue()).toString());
        assertTrue(run.step(7).getText().contains("salerInfo=[{name=深圳供应商, taxNo=91440300MA5F000002}]"));

        // The two last steps fail on an unknown serial number and an unknown expense id, each
        // named in the message.
        assertEquals("发票不存在：S009", run.step(8).getError().getMessage());
        assertEquals("单据不存在：ap_invoice_2", run.step(9).getError().getMessage());
    }
}
