/*
 * Runs one scripted scenario and checks three of its steps. The first is a batch save with mixed
 * outcomes, the second is a call without a form id, and the third is a batch whose two bills share
 * an org without init settings.
 */
package kd.fi.arapcommon.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * BillSaveApi through the AP stand-in FinApBillSaveApi (scenario other/openapi-save.json): bills that pass the
 * org, rights, init and bill type checks are saved as imported; the others get their messages in request order.
 */
public class BillSaveApiTest {

    @Test
    @SuppressWarnings("unchecked")
    public void checkedBillsAreSaved() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/other/openapi-save.json"));
        ApiResult result = run.step(0).getValue(ApiResult.class);
        // isSuccess is false for the whole batch while row 1 still reports success, so the outcome
        // of each bill has to be read from the rows in getData.
        assertFalse(result.isSuccess());
        List<Map<String, Object>> rows = (List<Map<String, Object>>) result.getData();
        assertEquals(6, rows.size());
        assertEquals(true, rows.get(1).get("success"));
        assertEquals("[组织“华南公司(ORG-200)”，没有进行初始化设置。]", String.valueOf(rows.get(2).get("errors")));
        assertEquals("[“结算组织”数据不存在：名称“华北公司”。]", String.valueOf(rows.get(5).get("errors")));
        // Counting the ap_finapbill records whose billsrctype is 1 gives 2, which checks how many
        // of the six rows were persisted as imported.
        assertEquals(2, BusinessDataServiceHelper.load("ap_finapbill", "billno",
                new QFilter[] {new QFilter("billsrctype", "=", "1")}).length);
        assertEquals("formid参数不能为空", run.step(1).getValue(ApiResult.class).getMessage());
        List<Map<String, Object>> sameOrg = (List<Map<String, Object>>) run.step(2).getValue(ApiResult.class).getData();
        // The two rows are first compared with each other and then one of them with the text. This
        // proves that the second bill of the same org gets the same init message rather than an
        // empty or different list.
        assertEquals(String.valueOf(sameOrg.get(0).get("errors")), String.valueOf(sameOrg.get(1).get("errors")));
        assertEquals("[组织“华南公司(ORG-200)”，没有进行初始化设置。]", String.valueOf(sameOrg.get(1).get("errors")));
    }
}
