package kd.fi.arapcommon.api.helper;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * A customer's receivable balance (scenario other/customer-ar-balance.json).
 */
public class CustomerArBalanceQuerierTest {

    @Test
    public void balanceOfOneCustomerOrgAndCurrency() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/other/customer-ar-balance.json"));
        JSONObject balance = (JSONObject) run.step(0).getValue();
        // Open audited finance bills 500 (overdue) + 300; 70 more unaudited; business bill 120 (not the
        // adjusting one); received 60 + 15 on the advance and 200 on the part-receivable collection.
        assertEquals(0, new BigDecimal("800").compareTo(balance.getBigDecimal("finbalance")));
        // 870 = 800 + 70 unaudited.
        assertEquals(0, new BigDecimal("870").compareTo(balance.getBigDecimal("finbalancecontainsunaudit")));
        // Only the 500 bill is overdue.
        assertEquals(0, new BigDecimal("500").compareTo(balance.getBigDecimal("overduefinbalance")));
        // 920 = 800 + the 120 business bill; the adjusting business bill is left out.
        assertEquals(0, new BigDecimal("920").compareTo(balance.getBigDecimal("finandbusbalance")));
        // 275 = 60 + 15 on the advance + 200 on the part-received collection.
        assertEquals(0, new BigDecimal("275").compareTo(balance.getBigDecimal("receivedbalance")));
    }
}
