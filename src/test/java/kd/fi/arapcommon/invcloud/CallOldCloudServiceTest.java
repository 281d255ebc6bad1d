package kd.fi.arapcommon.invcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * The invoice cloud through CallCloudHelper on the standard interface (scenario invoice-cloud/old-cloud.json):
 * what the save, update, deduction and release calls leave in the cloud, and the messages of the mistakes.
 */
public class CallOldCloudServiceTest {

    @Test
    public void savedUpdatedReleasedAndQueried() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/invoice-cloud/old-cloud.json"));
        // The first seven steps must pass; each step's title is the failure message.
        for (int i = 0; i < 7; i++) {
            assertNull(run.step(i).getTitle(), run.step(i).getError());
        }
        @SuppressWarnings("unchecked")
        List<InvoiceVO> found = (List<InvoiceVO>) run.step(3).getValue();
        // The three fields are joined with spaces so one assertion shows them all.
        assertEquals("S001 30 1", found.get(0).getSerialNo() + " " + found.get(0).getExpendStatus() + " "
                + found.get(0).getCanBeDeduction());
        assertEquals("S002 1", found.get(1).getSerialNo() + " " + found.get(1).getExpendStatus());
        assertEquals("[S001]", InvoiceCloud.getExpenses().get("ap_invoice_1").get("serialNos").toString());
        assertFalse(InvoiceCloud.getExpenses().containsKey("ap_invoice_2"));
        // The voucher of INV-001 reached the cloud and the invoice is synchronised; INV-002's bill is gone there.
        JSONObject voucher = InvoiceCloud.getExpenses().get("ap_invoice_1").getJSONArray("vouchers").getJSONObject(0);
        // The voucher's accounting date of 2024-03-31 falls in its period, 2024-03.
        assertEquals("501 JZ-0001 2024-03 2024-03-31", voucher.getString("vouchId") + " " + voucher.getString("vouchNo")
                + " " + voucher.getString("period") + " " + voucher.getString("accountDate"));
        assertEquals("hassynchro", ((DynamicObject) run.step(4).getShown().get(0)).getString("synstatus"));
        assertEquals("nosynchro", ((DynamicObject) run.step(4).getShown().get(1)).getString("synstatus"));

        // AP-011's two invoices: the first one's key and both as related expenses; the assistant gets a new key.
        Map<?, ?> view = (Map<?, ?>) run.step(5).getValue();
        // billNumber is the first invoice's key, and serialNo holds both serial numbers as a JSON
        // array.
        assertEquals("ap_invoice_1 [\"S001\",\"S002\"]", view.get("billNumber") + " " + view.get("serialNo"));
        assertTrue(view.get("showInvoiceUrlReqParam").toString().contains("\"relevanceExpenseId\":\"ap_invoice_1,ap_invoice_2\""));
        assertTrue(run.step(6).getText().contains("showed form er_invoicecloudpage_pc {actionType=selectInvoice"));

        // Steps 7 to 10 must fail; each message names the invoice, bill or organisation that was
        // not found.
        assertEquals("发票不存在：S009", run.step(7).getError().getMessage());
        assertEquals("单据不存在：ap_invoice_2", run.step(8).getError().getMessage());
        assertEquals("发票不存在：S404", run.step(9).getError().getMessage());
        assertEquals("组织：华南公司 ，未对接发票云，不允许操作。", run.step(10).getError().getMessage());
    }
}
