/*
 * Runs the biz-bill info scenario in each of three tests. AP results are checked as maps from bill
 * id to lists of invoice JSON objects, and AR results keyed the same way. The later steps are
 * checked for errors and for specific fields. Each test reruns the whole scenario, so no test
 * depends on another test's run.
 */
package kd.fi.arapcommon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The biz-bill info services (scenario other/bizbill-info.json): the invoices of AP bills with their
 * contract, depreciation method and cloud file, and the VAT invoices linked from AR bills.
 */
public class GetBizBillInfoTest {

    @Test
    @SuppressWarnings("unchecked")
    public void invoicesOfBills() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/other/bizbill-info.json"));
        Map<Long, List<JSONObject>> ap = (Map<Long, List<JSONObject>>) run.step(0).getValue();
        // Bill 41's first invoice carries contract PC-001, a depreciation method and a file path.
        // Bill 42 has exactly one invoice, flagged red with the string "true". Bill 43 gets no key
        // at all rather than an empty list.
        JSONObject inv = ap.get(41L).get(0);
        assertEquals("PC-001", inv.getString("contractnumber"));
        assertEquals("平均年限法", inv.getString("DepreciationMethodsOfFixedAssetsAndAmortizationMethodsOfIntangibleAssets"));
        assertEquals("xbrl/S101.xml", inv.getString("fileurl"));
        assertEquals("true", ap.get(42L).get(0).getString("isredinvoice"));
        assertEquals(1, ap.get(42L).size());
        assertFalse(ap.containsKey(43L));
        // AR bill 201 links two invoices, the first carrying the given seqno. Bill 202 is absent,
        // and step 3 yields null.
        Map<Long, List<JSONObject>> ar = (Map<Long, List<JSONObject>>) run.step(2).getValue();
        assertEquals(2, ar.get(201L).size());
        assertEquals("310023113100020001", ar.get(201L).get(0).getString("seqno"));
        assertFalse(ar.containsKey(202L));
        assertNull(run.step(3).getValue());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void assetBillWhoseReceiptHasNoCard() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/other/bizbill-info.json"));
        // Steps 4 and 5 must both finish without error. In both, bill 41 keeps its depreciation
        // method while bill 45's is null.
        for (int i = 4; i <= 5; i++) {
            assertNull(run.step(i).getError());
            Map<Long, List<JSONObject>> ap = (Map<Long, List<JSONObject>>) run.step(i).getValue();
            assertEquals("平均年限法", ap.get(41L).get(0).getString("DepreciationMethodsOfFixedAssetsAndAmortizationMethodsOfIntangibleAssets"));
            assertNull(ap.get(45L).get(0).getString("DepreciationMethodsOfFixedAssetsAndAmortizationMethodsOfIntangibleAssets"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void ticketWithNoInvoiceCode() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/other/bizbill-info.json"));
        // Step 6 returns the e-invoice id under einvoiceid and step 7 under EInvoiceID. JSONObject
        // looks up keys exactly, so each step is read with its own spelling.
        assertNull(run.step(6).getError());
        Map<Long, List<JSONObject>> ap = (Map<Long, List<JSONObject>>) run.step(6).getValue();
        assertEquals("2100E", ap.get(44L).get(0).getString("einvoiceid"));
        assertNull(run.step(7).getError());
        ap = (Map<Long, List<JSONObject>>) run.step(7).getValue();
        assertEquals("2100E+", ap.get(44L).get(0).getString("EInvoiceID"));
    }
}
