package kd.fi.arapcommon.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The settings screens of area other, each opened as its caller opens it (scenarios in scenarios/other/).
 */
public class SettingsScreensTest {

    private static RunResult run(String scenario) throws Exception {
        // The path is resolved against the working directory, so these tests must run from the
        // project root.
        return Runner.run(Path.of("scenarios/other/" + scenario));
    }

    /** ArapBaseOp (through ApBillOp): the expense workbench (dhc) may not audit finance payables. */
    @Test
    public void workbenchAuditIsCancelled() throws Exception {
        RunResult run = run("arapbaseop.json");
        // Step 0's audit is cancelled with the workbench message, while step 1 audits both bills.
        assertEquals("报账工作台下禁止使用此功能。", run.step(0).getValue(OperationResult.class).getMessage());
        assertEquals(2, run.step(1).getValue(OperationResult.class).getSuccessPkIds().size());
    }

    /** SysParamPlugin fills the default condition and takes the one ConditionEditPlugin returns. */
    @Test
    public void parameterConditionsComeFromTheDialog() throws Exception {
        RunResult run = run("sysparam-condition.json");
        FormView opened = run.step(0).getValue(FormView.class);
        // startsWith is used because the default condition text continues past its first clause.
        assertTrue(((String) opened.getModel().getValue("ar0042_condition")).startsWith("源单类型 等于 销售订单"));
        FormView form = run.step(1).getValue(FormView.class);
        assertEquals("billno 以……开始 ARB and 来源单据类型 等于 sm_salorder", form.getModel().getValue("ar0041_condition"));
        assertTrue(((String) form.getModel().getValue("ar0041_conditionvalue")).contains("\"fieldName\":\"sourcebilltype\""));
        Object cleared = form.getModel().getValue("ar0042_conditionvalue");
        // A cleared value may come back as null or as an empty string; either passes.
        assertTrue(cleared == null || "".equals(cleared));
        // The parameter is stored as the string "1", not as a number.
        assertEquals("1", form.getModel().getValue("ar_004"));
    }

    /** AppCacheLockFormPlugin lists a business key's locks, filters by bill number and clears the selected one. */
    @Test
    public void cacheLocksAreListedAndCleared() throws Exception {
        RunResult run = run("appcache-lock.json");
        FormView form = run.step(1).getValue(FormView.class);
        DynamicObjectCollection rows = form.getModel().getEntryEntity("entry");
        // The order matters: BP-021 is listed before AP-012.
        assertEquals(Arrays.asList("BP-021", "AP-012"), Arrays.asList(rows.get(0).getString("billno"), rows.get(1).getString("billno")));
        // Step 2 tries to clear with no business chosen and only gets the tip.
        assertTrue(run.step(2).getText().contains("tip: 请选择业务。"));
    }

    /** FinBillPrintPlugin prints the counterparty type by its name. */
    @Test
    public void counterpartyTypePrintsAsName() throws Exception {
        String text = run("finbill-print.json").step(0).getText();
        // The type prints by name while the counterparty stays its id, 501 or 601.
        assertTrue(text.contains("AP-011, asstacttype=供应商, asstact=501"));
        assertTrue(text.contains("AP-012, asstacttype=客户, asstact=601"));
    }

    /** BillFieldMappingEdit puts each mapped field's place; a new row waits for the empty one. */
    @Test
    public void mappedFieldsGetTheirPlaces() throws Exception {
        RunResult run = run("billfieldmapping.json");
        DynamicObjectCollection rows = run.step(0).getValue(FormView.class).getModel().getEntryEntity("entry");
        DynamicObject amount = rows.get(0);
        assertEquals("detailentry", amount.getString("e_srcfieldsite"));
        assertEquals("entry", amount.getString("e_targetfieldsite"));
        // The second mapped field is placed on the bill head, named by its entity.
        assertEquals("ap_finapbill", rows.get(1).getString("e_srcfieldsite"));
        // Step 1 adds a row while one still has an empty value, and the step fails with this
        // message.
        assertEquals("请填写分录中的空值之后再新增分录行。", run.step(1).getError().getMessage());
    }

    /** ApproverSettingList shows the current node and at most three approvers. */
    @Test
    public void approverColumnShowsTheCurrentNodeAndApprovers() throws Exception {
        ListView list = run("approver-list.json").step(0).getValue(ListView.class);
        List<Object> approvers = list.getDynamicTexts().get("approver");
        // The format is the node name, a slash, then the approvers joined by commas.
        assertEquals("部门审批/李经理,王经理", approvers.get(0));
        // With more than three approvers, three are shown followed by "...".
        assertEquals("财务审批/赵会计,钱会计,孙会计...", approvers.get(1));
        // A row with no current node shows null.
        assertNull(approvers.get(2));
    }

    /** RelationInfoPlugin lists FA-201's two revenue confirmations and opens the first; a new bill hides the page. */
    @Test
    public void relatedBillsAreListedAndOpened() throws Exception {
        RunResult run = run("relation-info.json");
        FormView bill = run.step(2).getValue(FormView.class);
        DynamicObjectCollection rows = bill.getModel().getEntryEntity("relationentry");
        assertEquals(2, rows.size());
        assertEquals("下游单据", rows.get(0).getString("relationname"));
        assertEquals("ar_revcfmbill", rows.get(0).getString("billtag"));
        // The first related bill is the one opened.
        assertEquals("ar_revcfmbill", bill.getShownForms().get(0).getFormId());
        // Step 3's bill has no related bills, so its entry is empty.
        assertEquals(0, run.step(3).getValue(FormView.class).getModel().getEntryEntity("relationentry").size());
        // Step 4 is a new bill, whose relation tab is hidden.
        assertEquals(Boolean.FALSE, run.step(4).getValue(FormView.class).getVisible("relationtab"));
    }

    /** BillTypePlugin offers the bill type's business types and their line types, fills and clears rows. */
    @Test
    public void businessAndLineTypesFollowTheBillType() throws Exception {
        RunResult run = run("billtype-plugin.json");
        String text = run.step(0).getText();
        // Business types are filtered to the bill type's one id, and line types to that type's two
        // ids.
        assertTrue(text.contains("list filter: [id in [301]]"));
        assertTrue(text.contains("list filter: [id in [401, 402]]"));
        assertTrue(text.contains("fbasedataid = 501"));
        DynamicObjectCollection rows = run.step(0).getValue(FormView.class).getModel().getEntryEntity("detailentry");
        // Row 0's expense item is cleared, while row 1 gets line type 401.
        assertNull(rows.get(0).get("expenseitem"));
        assertEquals(401L, rows.get(1).getLong("linetype.id"));
        // In step 1 the filter falls back to id = 0.
        assertTrue(run.step(1).getText().contains("list filter: [id = 0]"));
        assertEquals(Boolean.FALSE, run.step(2).getValue(FormView.class).getVisible("biztype"));
    }

    /** The filter schemes of the manual settle form: saved, made the default (its relation preset), checked. */
    @Test
    public void filterSchemesAreSavedAndDefaulted() throws Exception {
        RunResult run = run("filterscheme.json");
        // The saved scheme is stored for formid ap_handsettle as the default and keeps its
        // relation preset.
        assertTrue(run.step(1).getText().contains("name=按单号, formid=ap_handsettle, isdefault=true"));
        assertTrue(run.step(1).getText().contains("\"settlerelation\":\"aparsettle\""));
        assertEquals("aparsettle", run.step(2).getValue(FormView.class).getModel().getValue("settlerelation"));
        // Steps 3 and 4 fail: one has no scheme chosen and the other has an empty name.
        assertEquals("请先选择方案。", run.step(3).getError().getMessage());
        assertEquals("保存方案失败，名称不能为空。", run.step(4).getError().getMessage());
    }
}
