package kd.fi.arapcommon.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * GlImportSchemeExecuteOp, GlImportValidator and GlImportSchemeList on ar_glimportscheme (scenario
 * import-upgrade-task/glimport-execute.json): the GL balances of the scheme's accounts, by balance direction, become
 * opening finance and received bills with import records and a log; executing again replaces them; an org without
 * AR initialization is refused.
 */
public class GlImportExecuteTest {

    @Test
    public void balancesBecomeOpeningBills() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/import-upgrade-task/glimport-execute.json"));
        String first = run.step(0).getText();
        assertTrue(first, first.contains("execute: success - 数据导入共3张，成功3张，失败0张。"));
        assertTrue(first, first.contains("billsrctype=3, isperiod=true, asstact=202, currency=2, exchangerate=7.2, recamount=200, reclocalamt=1440"));
        assertTrue(first, first.contains("asstact=202, rectype=91, recamount=300"));
        assertTrue(first, first.contains("executestatus=2, succcount=3, isexception=false"));
        assertFalse(first, first.contains("asstact=203"));
        String again = run.step(1).getText();
        assertTrue(again, again.contains("tip: 请选择单条数据操作。"));
        assertTrue(again, again.contains("confirm: 结算组织：华东公司 已存在从科目应收账款,预收账款导入的期初单据"));
        assertEquals(again, 2, again.split("ar_finarbill ").length - 1);
        assertTrue(again, again.contains("asstact=201, recamount=1000"));
        String refused = run.step(2).getText();
        assertTrue(refused, refused.contains("结算组织：华南公司 没有进行初始化设置，请维护。"));
    }

    /** An audited bill blocks only its own account: another account's unaudited bill of the same type is replaced. */
    @Test
    public void auditedBillBlocksOnlyItsOwnAccount() throws Exception {
        String json = Files.readString(Path.of("scenarios/import-upgrade-task/glimport-execute.json")).replace(
                "\"ar_glimportscheme\": [", "\"ar_receivedbill\": [{\"id\": 801, \"billno\": \"RB-801\", \"org\": 100, \"billstatus\": \"C\"},"
                + " {\"id\": 802, \"billno\": \"RB-802\", \"org\": 100, \"billstatus\": \"A\"}],"
                + " \"ar_glimportbill\": [{\"org\": 100, \"account\": 61, \"entitykey\": \"ar_receivedbill\", \"billid\": 801},"
                + " {\"org\": 100, \"account\": 62, \"entitykey\": \"ar_receivedbill\", \"billid\": 802}], \"ar_glimportscheme\": [");
        String text = Runner.runText(json).step(0).getText();
        assertTrue(text, text.contains("数据导入共2张，成功1张，失败1张。"));
        assertFalse(text, text.contains("RB-802"));
    }

    /** AP side: opening payables are saved while AP initialization is unfinished; a failed row's reason reaches the log. */
    @Test
    public void creditBalancesBecomeOpeningPayables() throws Exception {
        String text = Runner.run(Path.of("scenarios/import-upgrade-task/glimport-ap.json")).step(0).getText();
        assertTrue(text, text.contains("财务应付单数据导入共3张，成功2张，失败1张。失败原因：1.应付金额超过系统允许的最大值"));
        assertTrue(text, text.contains("isperiod=true, asstact=302, currency=2, exchangerate=7.1, pricetaxtotal=50, pricetaxtotalbase=355"));
        assertTrue(text, text.contains("executestatus=2, succcount=2, isexception=true"));
    }
}
