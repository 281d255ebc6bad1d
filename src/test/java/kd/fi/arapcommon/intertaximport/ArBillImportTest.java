/*
 * Runs the AR finance and business bill import scenario through Runner and checks each step's
 * report for refused rows with their messages and for the field values of saved bills. The second
 * test edits the scenario with fastjson so that every row of the finance import carries a
 * different mistake.
 */
package kd.fi.arapcommon.intertaximport;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * ArFinBillTaxentryImport and ArBusBillTaxentryImport with the AR side of BillImportPlugin (scenario
 * import-upgrade-task/ar-bill-import.json): discounts worked out per row, a row without quantity or receiving
 * org refused, the good rows saved.
 */
public class ArBillImportTest {

    @Test
    public void financeAndBusinessBillsAreImported() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/import-upgrade-task/ar-bill-import.json"));
        // Step 0 imports finance bills and step 1 business bills; refused rows report their
        // exception text after "row N: failed -".
        String fin = run.step(0).getText();
        assertTrue(fin, fin.contains("row 3: failed - java.lang.Exception: 第1行分录：请补充“数量”。"));
        assertTrue(fin, fin.contains("billno=AR-IMP-2, billsrctype=1, asstacttype=bd_customer, asstact=201, recamount=90"));
        assertTrue(fin, fin.contains("e_baseunit=401, e_amount=50, e_discountamount=10"));
        // An empty currency number takes the default CNY.
        assertTrue(fin, fin.contains("billno=AR-IMP-4, billsrctype=1, asstacttype=bd_customer, asstact=201, recamount=70"));
        String bus = run.step(1).getText();
        assertTrue(bus, bus.contains("row 2: failed - java.lang.Exception: 请补充“收款组织”。"));
        assertTrue(bus, bus.contains("billno=ARB-IMP-1, billsrctype=1, asstact=201, recamount=68"));
        assertTrue(bus, bus.contains("e_amount=32, e_discountamount=8"));
    }

    @Test
    public void eachMistakenRowIsRefusedWithItsOwnMessage() throws Exception {
        JSONObject scenario = JSON.parseObject(Files.readString(Path.of("scenarios/import-upgrade-task/ar-bill-import.json")));
        // ORG-200 is added with fisbankroll false so that rows can point at an org that exists in
        // the data.
        scenario.getJSONObject("data").getJSONArray("bos_org")
                .add(JSON.parseObject("{\"id\": 200, \"number\": \"ORG-200\", \"name\": \"华南公司\", \"fisbankroll\": false}"));
        JSONArray rows = scenario.getJSONArray("steps").getJSONObject(0).getJSONArray("rows");
        // Rows 1 to 4 each get one change: no bill date, ORG-200 as receiving org, an unknown
        // pricing unit, and ORG-200 again.
        rows.getJSONObject(0).remove("bizdate");
        rows.getJSONObject(1).put("recorg", JSON.parseObject("{\"number\": \"ORG-200\"}"));
        rows.getJSONObject(2).getJSONArray("entry").getJSONObject(0).put("e_measureunit", JSON.parseObject("{\"number\": \"BOX\"}"));
        rows.getJSONObject(3).put("recorg", JSON.parseObject("{\"number\": \"ORG-200\"}"));
        String fin = Runner.runText(scenario.toJSONString()).step(0).getText();
        assertTrue(fin, fin.contains("row 1: failed - java.lang.Exception: 请补充“单据日期”。"));
        assertTrue(fin, fin.contains("row 2: failed - java.lang.Exception: 编码“收款组织”不存在。"));
        assertTrue(fin, fin.contains("row 3: failed - java.lang.Exception: 分录第1行：计价单位编码不存在。"));
        // Rows 2 and 4 carry the same change and get the same message, each reported on its own
        // row.
        assertTrue(fin, fin.contains("row 4: failed - java.lang.Exception: 编码“收款组织”不存在。"));
    }
}
