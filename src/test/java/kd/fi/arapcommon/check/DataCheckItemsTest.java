/*
 * Each test runs a health-check scenario and reads the stored ap_healthcheck result by id through
 * findings(). findings() requires executestatus success and returns "billno: message" lines,
 * sorted so that write order does not matter. Two tests rewrite a scenario's JSON text before
 * running it, adding a more-filter condition ahead of the OK click, to show that every clause of
 * that condition narrows the check. The settled-amount test reads ap_datacheckresult instead and
 * checks both the bill count and the abnormal bills.
 */
package kd.fi.arapcommon.check;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Runner;

/**
 * The journal, settle, verify and write-off health checks (scenarios/checks-journals/health-check-*.json, run by
 * DataCheckTask from the items' plug-ins) and the settled-amount data check (data-check-settleamt.json, run by
 * DataCheckExecTask): each lists the bills that break its rule, with the message, and only those.
 */
public class DataCheckItemsTest {

    /** The findings of a health check as "billno: message", sorted. */
    private static List<String> findings(long healthCheckId) {
        DynamicObject check = BusinessDataServiceHelper.loadSingle(healthCheckId, "ap_healthcheck");
        // Requiring success makes a failed run fail here, rather than pass as an empty or partial
        // list.
        assertEquals("success", check.getString("executestatus"));
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : check.getDynamicObjectCollection("entry")) {
            rows.add(row.getString("e_billno") + ": " + row.getString("e_errormessage"));
        }
        // Sorting lets the result be compared with a fixed List.of in any row order.
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void journalsWithoutSourceAndBillsWithoutOrWithTwoJournals() throws Exception {
        Runner.run(Path.of("scenarios/checks-journals/health-check-journals.json"));

        // Checks 31 to 33 each list only the bills that break their rule; bills that pass produce
        // no row.
        assertEquals(List.of("JN-3041: 单据状态不正确。", "JN-3991: 未找到单据信息。"), findings(31));
        assertEquals(List.of("AP-302: 未找到流水记录。", "AP-303: 流水记录不唯一。"), findings(32));
        assertEquals(List.of("SR-312: 辅单分录第1行未生成流水，单据编号： PAY-502。", "SR-313: 主单分录未生成流水。"), findings(33));
    }

    @Test
    public void settleRecordsAndPaidBillsNotSettled() throws Exception {
        Runner.run(Path.of("scenarios/checks-journals/health-check-settle.json"));

        assertEquals(List.of("SR-412: 结算记录已被红冲。", "SR-413: 结算记录主方单据未找到。", "SR-414: 辅方单据第2行单据未找到。"),
                findings(41));
        assertEquals(List.of("SR-413: 主单结算币为空。", "SR-414: 主单本次结算金额与辅单合计不相等。"), findings(42));
        assertEquals(List.of("AP-312: 存在没有结算的下游单据。"), findings(43));
    }

    @Test
    public void journalCheckKeepsEveryClauseOfTheMoreCondition() throws Exception {
        // more condition: (编号 starts with JN-30 and 来源单据 != 304) or 编号 = JN-3991
        String condition = "{\"filterCondition\": {\"filterRow\": ["
                + "{\"fieldName\": \"billno\", \"compareType\": \"60\", \"value\": [{\"value\": \"JN-30\"}]},"
                + "{\"logic\": \"0\", \"fieldName\": \"sourcebillid\", \"compareType\": \"83\", \"value\": [{\"value\": \"304\"}]},"
                + "{\"logic\": \"1\", \"fieldName\": \"billno\", \"compareType\": \"67\", \"value\": [{\"value\": \"JN-3991\"}]}]}}";
        // The replacements must match the scenario text exactly. If a target string changes,
        // replace does nothing and the scenario runs unfiltered. The condition and entity number
        // are inserted before the btnok click so they are set when the check starts.
        Runner.runText(Files.readString(Path.of("scenarios/checks-journals/health-check-journals.json"))
                .replace("\"ids\": [31, 32, 33]", "\"ids\": [31]")
                .replace("{\"click\": \"btnok\"}", "{\"set\": \"morefilterval_tag\", \"value\": " + JSON.toJSONString(condition)
                        + "}, {\"set\": \"entitynumber\", \"value\": \"ap_journal\"}, {\"click\": \"btnok\"}"));

        // JN-3041 starts with JN-30, so it can only have dropped out through the source-bill
        // clause. JN-3991 is kept by the or-branch.
        assertEquals(List.of("JN-3991: 未找到单据信息。"), findings(31));
    }

    @Test
    public void settleChecksKeepEveryClauseOfTheMoreCondition() throws Exception {
        // more condition: 编号 = SR-412 or 编号 = SR-414
        String condition = "{\"filterCondition\": {\"filterRow\": ["
                + "{\"fieldName\": \"billno\", \"compareType\": \"67\", \"value\": [{\"value\": \"SR-412\"}]},"
                + "{\"logic\": \"1\", \"fieldName\": \"billno\", \"compareType\": \"67\", \"value\": [{\"value\": \"SR-414\"}]}]}}";
        // The ids list is left as written here, and only the condition and entity number are added
        // before btnok.
        Runner.runText(Files.readString(Path.of("scenarios/checks-journals/health-check-settle.json"))
                .replace("{\"click\": \"btnok\"}", "{\"set\": \"morefilterval_tag\", \"value\": " + JSON.toJSONString(condition)
                        + "}, {\"set\": \"entitynumber\", \"value\": \"ap_settlerecord\"}, {\"click\": \"btnok\"}"));

        // SR-413 is dropped from check 41, and SR-412 and SR-414 pass the or-condition.
        assertEquals(List.of("SR-412: 结算记录已被红冲。", "SR-414: 辅方单据第2行单据未找到。"), findings(41));
        // The filter applies to check 42 as well, so its SR-413 finding goes too.
        assertEquals(List.of("SR-414: 主单本次结算金额与辅单合计不相等。"), findings(42));
    }

    @Test
    public void verifyRecordMaterialsAndEstimatesNotWrittenOff() throws Exception {
        Runner.run(Path.of("scenarios/checks-journals/health-check-verify-woff.json"));

        // Check 51 flags material on the assistant bill's second row, and check 52 flags an
        // estimate whose source finance bill is missing.
        assertEquals(List.of("VR-602: 辅方单据第2行物料不唯一"), findings(51));
        assertEquals(List.of("BB-322: 未找到源财务单。"), findings(52));
    }

    @Test
    public void settledAmountsAgainstTheSettleRecordsLeavingOutTransfers() throws Exception {
        Runner.run(Path.of("scenarios/checks-journals/data-check-settleamt.json"));

        DynamicObject item = BusinessDataServiceHelper.loadSingle(72L, "ap_datacheckresult")
                .getDynamicObjectCollection("entry").get(0);
        // e_billcount counts the bills examined. The abnormal ones are read from subentry in
        // stored order and compared unsorted, unlike findings().
        assertEquals(4, item.getInt("e_billcount"));
        List<String> abnormal = new ArrayList<>();
        for (DynamicObject row : item.getDynamicObjectCollection("subentry")) {
            abnormal.add(row.getString("s_billno"));
        }
        assertEquals(List.of("AP-702", "AP-704"), abnormal);
    }
}
