package kd.fi.arapcommon.service.writeback.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The lock write-backs onto finance bills that the AR/AP applications call (scenario callers/finbill-writebacks.json):
 * payment applications by their change, liquidations old and new, transfers, premiums and the entry lock services.
 */
public class CallersFinBillWriteBackTest {

    @Test
    public void locksFollowTheCallersBills() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/callers/finbill-writebacks.json"));
        // payment applications: PA-301's 120 locked on AP-101's plan, PA-302 cut from 100 to 60 on the red AR-201
        assertAmt("120", plan(shown(run, 0, 101), 0, "planlockedamt"));
        assertAmt("-60", plan(shown(run, 0, 201), 0, "planlockedamt"));
        assertAmt("0", plan(shown(run, 2, 201), 0, "planlockedamt"));
        // status D: nothing written back
        assertAmt("120", plan(shown(run, 3, 101), 0, "planlockedamt"));
        // liquidations: LQ-401 (old) 50 on AP-101's plan, LQ-402 (new) 100 on AP-102's first plan row; then released
        assertAmt("170", plan(shown(run, 4, 101), 0, "planlockedamt"));
        assertAmt("100", plan(shown(run, 4, 102), 0, "planlockedamt"));
        assertAmt("0", plan(shown(run, 5, 102), 0, "planlockedamt"));
        assertAmt("60", plan(shown(run, 6, 202), 0, "planlockedamt"));
        // transfer-all: AP-104 (new version) locked on its row and both plan rows
        DynamicObject ap104 = shown(run, 8, 104);
        assertAmt("250", ap104.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("lockedamt"));
        assertAmt("150", plan(ap104, 1, "planlockedamt"));
        // AR transfers: AR-203's rows by their transfer rows, its plan by the total
        DynamicObject ar203 = shown(run, 9, 203);
        assertAmt("100", ar203.getDynamicObjectCollection("entry").get(1).getBigDecimal("e_lockedamt"));
        assertAmt("250", plan(ar203, 0, "planlockedamt"));
        // premiums and exit premiums (the caller saves): printed as written back
        assertTrue(run.step(11).getText().contains("lockedamt=20, unlockamt=180"));
        assertTrue(run.step(13).getText().contains("planlockedamt=0, unplanlockamt=100"));
        assertTrue(run.step(16).getText().contains("planlockedamt=100, unplanlockamt=500"));
        assertTrue(run.step(18).getText().contains("lockedamt=166.67, unlockamt=33.33"));
    }

    @Test
    public void apExitPremiumSkipsARowDimensionWithoutPlan() {
        // ap_003 1: the rows are split first (300 / 100 of 80); dimension 8 has no plan row, its 20 stays on its row
        String text = exitPremium("ap", "ap_finapbill", "detailentry", "1",
                "{\"id\": 11, \"e_pricetaxtotal\": 300, \"unlockamt\": 300, \"e_splitdimensionid\": 7},"
                        + " {\"id\": 12, \"e_pricetaxtotal\": 100, \"unlockamt\": 100, \"e_splitdimensionid\": 8}",
                "{\"id\": 15, \"planpricetax\": 300, \"unplanlockamt\": 300, \"p_splitdimensionid\": 7}",
                "detailentry.lockedamt");
        assertTrue(text, text.contains("(id 11): lockedamt=60") && text.contains("(id 12): lockedamt=20")
                && text.contains("(id 15): planlockedamt=60"));
    }

    @Test
    public void arExitPremiumSkipsAPlanDimensionWithoutRows() {
        // ar_003 2: the plan rows are split first (300 / 100 of 80); dimension 8 has no row, its 20 stays on its plan row
        String text = exitPremium("ar", "ar_finarbill", "entry", "2",
                "{\"id\": 11, \"e_recamount\": 300, \"e_unlockamt\": 300, \"e_splitdimensionid\": 7}",
                "{\"id\": 15, \"planpricetax\": 300, \"unplanlockamt\": 300, \"p_splitdimensionid\": 7},"
                        + " {\"id\": 16, \"planpricetax\": 100, \"unplanlockamt\": 100, \"p_splitdimensionid\": 8}",
                "entry.e_lockedamt");
        assertTrue(text, text.contains("(id 11): e_lockedamt=60") && text.contains("(id 15): planlockedamt=60")
                && text.contains("(id 16): planlockedamt=20"));
    }

    @Test
    public void settleOverflowOfTheLastRowKeepsFixedAmountsOnce() {
        // 120 fixed settled (40 + 80) plus 50: the last row takes 20 of its 25 share, the first row the other 5
        String row = "{\"id\": %d, \"e_pricetaxtotal\": 100, \"e_pricetaxtotalbase\": 100, \"e_fixlockedamt\": %d,"
                + " \"e_fixsettleedamt\": %d, \"settledamt\": %d, \"unsettleamt\": %d}";
        String json = "{\"user\": 10, \"org\": 100, \"data\": {\"ap_finapbill\": [{\"id\": 1, \"billno\": \"AP-1\","
                + " \"org\": 100, \"exchangerate\": 1, \"detailentry\": [" + String.format(row, 11, 40, 40, 40, 60) + ", "
                + String.format(row, 12, 80, 80, 80, 20) + "]}]},"
                + " \"steps\": [{\"call\": \"kd.fi.arapcommon.service.writeback.decorate.DetailEntrySettleWriteBacker#directWriteBack\","
                + " \"new\": [\"ap_finapbill\"], \"args\": [{\"$entity\": \"ap_finapbill\", \"id\": 1}, 50], \"out\": [0],"
                + " \"fields\": [\"detailentry.settledamt\", \"detailentry.unsettleamt\", \"detailentry.settledamtbase\"]}]}";
        String text = Runner.runText(json).step(0).getText();
        assertTrue(text, text.contains("(id 11): settledamt=70, unsettleamt=30, settledamtbase=70")
                && text.contains("(id 12): settledamt=100, unsettleamt=0, settledamtbase=100"));
    }

    /** One new-version bill of org 100 (settle parameter given) and an exit premium of 80 occupied on it. */
    private static String exitPremium(String app, String entity, String entry, String param, String rows, String plans,
            String rowField) {
        String json = "{\"user\": 10, \"org\": 100, \"data\": {"
                + "\"bos_org\": [{\"id\": 100, \"number\": \"ORG-100\", \"name\": \"华东公司\"}],"
                + "\"bd_currency\": [{\"id\": 1, \"number\": \"CNY\", \"name\": \"人民币\", \"amtprecision\": 2}],"
                + "\"standin_param\": [{\"app\": \"" + app + "\", \"org\": 100, \"paramkey\": \"" + app + "_003\", \"paramvalue\": \""
                + param + "\"}],"
                + "\"" + entity + "\": [{\"id\": 1, \"billno\": \"EP-1\", \"org\": 100, \"currency\": 1, \"settleversion\": \"1\","
                + " \"" + entry + "\": [" + rows + "], \"planentity\": [" + plans + "]}]},"
                + "\"steps\": [{\"call\": \"kd.fi.arapcommon.service.writeback.helper.Fin"
                + (app.equals("ap") ? "Ap" : "Ar") + "ExitPremiumWBServiceHelper#occupy\","
                + " \"args\": [{\"$entity\": \"" + entity + "\", \"id\": 1}, 80], \"out\": [0],"
                + " \"fields\": [\"" + rowField + "\", \"planentity.planlockedamt\"]}]}";
        return Runner.runText(json).step(0).getText();
    }

    private static DynamicObject shown(RunResult run, int step, long id) {
        return run.step(step).getShown().stream().map(o -> (DynamicObject) o).filter(b -> b.getLong("id") == id)
                .findFirst().orElseThrow();
    }

    private static BigDecimal plan(DynamicObject bill, int row, String field) {
        return bill.getDynamicObjectCollection("planentity").get(row).getBigDecimal(field);
    }

    private static void assertAmt(String expected, BigDecimal actual) {
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo(actual));
    }
}
