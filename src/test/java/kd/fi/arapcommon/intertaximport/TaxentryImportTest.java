package kd.fi.arapcommon.intertaximport;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The tax rows of the tax-entry imports (scenario import-upgrade-task/taxentry-import.json): each tax row rated by
 * its tax code's rates and its tax added to the row; a rate other than the code's, or no number, refused.
 */
public class TaxentryImportTest {

    @Test
    public void taxRowsAreRatedAndAWrongRateRefused() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/import-upgrade-task/taxentry-import.json"));
        String ap = run.step(0).getText();
        assertTrue(ap, ap.contains("row 3: failed - 第1行单据体中税码税率信息填写错误。"));
        assertTrue(ap, ap.contains("billno=APT-2, isperiod=true, amount=130, tax=18, pricetaxtotal=148"));
        assertTrue(ap, ap.contains("subentryentity.s_tax=[13, 5], subentryentity.s_deductible=[13, 2]"));
        String ar = run.step(1).getText();
        assertTrue(ar, ar.contains("row 2: failed - 第1行单据体中税码税率信息填写错误。"));
        assertTrue(ar, ar.contains("e_amount=600, e_tax=30, e_recamount=630, subentryentity.s_taxrateid=[92]"));
        String bus = run.step(2).getText();
        assertTrue(bus, bus.contains("row 2: failed - 第1行单据体中税率信息填写错误。"));
        assertTrue(bus, bus.contains("billno=ARBT-1, recamount=226"));
    }

    @Test
    public void anInPriceTaxKeepsTheNetPriceToThePricePrecision() throws Exception {
        JSONObject scenario = JSON.parseObject(Files.readString(Path.of("scenarios/import-upgrade-task/taxentry-import.json")));
        scenario.getJSONObject("data").getJSONArray("bd_currency").getJSONObject(0).put("priceprecision", 4);
        scenario.getJSONObject("data").getJSONArray("gte_tax_rate").getJSONObject(0).put("includetax", true);
        scenario.getJSONArray("steps").getJSONObject(2).getJSONArray("rows").getJSONObject(0)
                .getJSONArray("entry").getJSONObject(0).put("e_quantity", 100);
        String bus = Runner.runText(scenario.toJSONString()).step(2).getText();
        // 40 / 1.13 = 35.3982 a unit, so 100 units give a tax base of 3539.82 and a tax of 460.18.
        assertTrue(bus, bus.contains("subentryentity.s_taxbase=[3539.82], subentryentity.s_tax=[460.18]"));
    }
}
