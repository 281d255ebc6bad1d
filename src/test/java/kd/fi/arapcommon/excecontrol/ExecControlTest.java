/*
 * Replays execution-control scenarios, plus one scenario built inline as JSON. The tests assert on
 * OperationResult success ids and on per-bill messages collected by the messages helper from
 * FinApBillValidationTest. Most tests index steps by position, so reordering steps in a scenario
 * file breaks them. The edit-form test drives a FormView directly through Forms, setting a field
 * and opening the F7 picker to read its list filter.
 */
package kd.fi.arapcommon.excecontrol;

import static kd.fi.arapcommon.validator.FinApBillValidationTest.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Forms;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Execution controls (scenarios/validate/execcontrol.json): a rule of arap_execcontrol, once audited and
 * enabled, adds its validator to the operation of its business object, for the bills its data filter
 * matches; saving rules registers the business rules of pay bills and of deletes.
 */
public class ExecControlTest {

    @Test
    public void auditedRuleRefusesMatchingBillsOnly() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/validate/execcontrol.json"));

        // Only steps 0 and 6 are checked here; at step 6 bills 31 and 33 pass, while 32 gets three
        // missing-field messages in this order.
        assertTrue(run.step(0).getValue(OperationResult.class).isSuccess());
        OperationResult submit = run.step(6).getValue(OperationResult.class);
        assertEquals(List.of(31L, 33L), submit.getSuccessPkIds());
        assertEquals(List.of("请填写“款项性质”。", "“明细”第1行，请填写“基本单位”。", "“明细”第1行，请填写“基本数量”。"),
                messages(submit, 32L));
    }

    @Test
    public void savingRulesRegistersTheirBusinessRules() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/validate/execcontrol.json"));

        // Steps 2 and 3 each return a list with one registered business rule name.
        assertEquals(List.of("ArApExecControl"), run.step(2).getValue());
        assertEquals(List.of("BillDeleteProcessSettleRecord"), run.step(3).getValue());
    }

    @Test
    public void paymentApplicationsOverTheSourceBillAreRefused() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/validate/payapply.json"));

        // Bill 71 is refused for a missing field at step 0; the over-payment check is reached at
        // step 4, after step 2 succeeds.
        assertEquals(List.of("请填写“付款币别”。"), messages(run.step(0).getValue(OperationResult.class), 71L));
        assertTrue(run.step(2).getValue(OperationResult.class).isSuccess());
        OperationResult second = run.step(4).getValue(OperationResult.class);
        assertEquals(List.of(), second.getSuccessPkIds());
        // The refused bill's id is read from the first error entry rather than written into the
        // test, and messages looks it up by that value.
        assertEquals(List.of("存在超额付款风险，分录第1行上游财务应付单AP-601所关联的付款申请单核准金额折结算币总和大于财务应付单的应付金额，请检查。"),
                messages(second, (Long) second.getAllErrorOrValidateInfo().get(0).getPkValue()));
    }

    @Test
    public void quantitiesOverThePurchaseInboundBillAndAmountBasedQuantitiesAreRefused() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/validate/qtyexcess.json"));

        // Finance payable 91 claims 9 base units against PI-801's 8 left after returns, so only 93
        // passes; business bill 95 claims 6 against PI-802's 5.
        OperationResult fin = run.step(0).getValue(OperationResult.class);
        assertEquals(List.of(93L), fin.getSuccessPkIds());
        assertEquals(List.of("存在超额下推风险，分录第1行上游采购入库单PI-801所关联的财务应付单基本数量[9]总和大于采购入库单的基本数量-已退库基本数量[8]，请检查。"),
                messages(fin, 91L));
        OperationResult bus = run.step(1).getValue(OperationResult.class);
        assertEquals(List.of(98L), bus.getSuccessPkIds());
        assertEquals(List.of("存在超额下推风险，分录第1行上游采购入库单PI-802所关联的暂估应付单基本数量[6]总和大于采购入库单的基本数量-已退库基本数量[5]，请检查。"),
                messages(bus, 95L));
        // Bill 97 fails a separate rule: on an amount-based business its quantity must be ±1.
        assertEquals(List.of("金额基准业务，单据数量需为±1，请检查。"), messages(bus, 97L));
        assertTrue(run.step(2).getValue(OperationResult.class).isSuccess());
    }

    @Test
    public void revaluationBillsCountTheFinancePayablesAlsoWhenNoOtherProvisionalPayableIsStored() throws Exception {
        // PI-701 has 5 base units and finance payable 75 already takes all 5, so revaluation bill
        // 76 adds 1 for a total of 6 over 5 and is refused. Bill 77 pushes 4 of PI-702's 10 and
        // passes. Bill 76 has no link rows and reaches PI-701 only through e_srcbillid and
        // e_srcentryid.
        String json = "{\"user\": 10, \"org\": 100, \"data\": {"
                + "\"bos_org\": [{\"id\": 100, \"number\": \"ORG-100\", \"name\": \"华东公司\"}],"
                + "\"bos_entityobject\": [{\"id\": \"ap_busbill\", \"number\": \"ap_busbill\", \"name\": \"暂估应付单\"}],"
                + "\"im_purinbill\": [{\"id\": 71, \"billno\": \"PI-701\", \"billentry\": [{\"id\": 711, \"baseqty\": 5, \"entrysettleorg\": 100}]},"
                + " {\"id\": 72, \"billno\": \"PI-702\", \"billentry\": [{\"id\": 721, \"baseqty\": 10, \"entrysettleorg\": 100}]}],"
                + "\"arap_execcontrol\": [{\"id\": 2, \"number\": \"EC-Q2\", \"name\": \"暂估应付单超额下推\", \"status\": \"C\", \"enable\": true,"
                + " \"apptype\": \"ap\", \"bizobj\": \"ap_busbill\", \"ctrltype\": \"error\", \"ctrlmode\": \"plugin\", \"ctrlpoint\": \",submit,\","
                + " \"plugin\": \"kd.fi.arapcommon.validator.BusApQtyExcessValidator\"}],"
                + "\"ap_finapbill\": [{\"id\": 75, \"billno\": \"FA-701\", \"org\": 100, \"sourcebilltype\": \"im_purinbill\", \"billstatus\": \"C\","
                + " \"detailentry\": [{\"id\": 751, \"e_baseunitqty\": 5, \"e_sourcebillid\": 71, \"e_sourcebillentryid\": 711,"
                + " \"detailentry_lk\": [{\"detailentry_lk_stableid\": \"im_purinbill.billentry\", \"detailentry_lk_sbillid\": 71, \"detailentry_lk_sid\": 711}]}]}],"
                + "\"ap_busbill\": [{\"id\": 76, \"billno\": \"BR-701\", \"org\": 100, \"sourcebilltype\": \"im_purinbill\", \"isrevaluation\": true,"
                + " \"entry\": [{\"id\": 761, \"e_baseunitqty\": 1, \"e_srcbillid\": 71, \"e_srcentryid\": 711}]},"
                + " {\"id\": 77, \"billno\": \"BQ-702\", \"org\": 100, \"sourcebilltype\": \"im_purinbill\","
                + " \"entry\": [{\"id\": 771, \"e_baseunitqty\": 4, \"e_srcbillid\": 72, \"e_srcentryid\": 721,"
                + " \"entry_lk\": [{\"entry_lk_stableid\": \"im_purinbill.billentry\", \"entry_lk_sbillid\": 72, \"entry_lk_sid\": 721}]}]}]},"
                + "\"steps\": [{\"operate\": \"submit\", \"entity\": \"ap_busbill\", \"ids\": [76, 77]}]}";
        // runText takes the scenario as a string rather than a path; its only step submits bills
        // 76 and 77.
        OperationResult submit = Runner.runText(json).step(0).getValue(OperationResult.class);

        assertEquals(List.of(77L), submit.getSuccessPkIds());
        assertEquals(List.of("存在超额下推风险，分录第1行上游采购入库单PI-701所关联的暂估应付单基本数量[6]总和大于采购入库单的基本数量-已退库基本数量[5]，请检查。"),
                messages(submit, 76L));
    }

    @Test
    public void editFormTakesTheDataFilterFromTheConditionFormOfTheBusinessObject() throws Exception {
        FormView view = Runner.run(Path.of("scenarios/validate/execcontrol-edit.json")).step(0).getValue(FormView.class);

        // The form first warns that no business object is chosen, yet still shows the stored data
        // filter, both as text and inside its JSON tag.
        assertEquals("请先选择业务对象。", view.getMessages().get(0).getText());
        assertEquals("应付金额 > 100", view.getModel().getValue("datafilter"));
        assertTrue(((String) view.getModel().getValue("datafilterjson_tag")).contains("pricetaxtotal > 100"));
        assertTrue(view.getShownForms().get(0).getCustomParams().get("treenodes").toString().contains("\"id\":\"pricetaxtotal\""));

        // Switching the application type to ar clears bizobj, and the bizobj F7 picker is then
        // limited to the AR object numbers in its first filter.
        Forms.setValue(view, "apptype", "ar");
        assertEquals(null, view.getModel().getValue("bizobj"));
        ListShowParameter picker = (ListShowParameter) Forms.beforeF7Select(view, "bizobj", -1).getFormShowParameter();
        assertEquals("number in [ar_busbill, ar_finarbill, ar_revcfmbill, ar_invoice, cas_recbill, ar_liquidation, ar_baddebtlossbill, ar_receivedbill]",
                picker.getListFilterParameter().getQFilters().get(0).toString());
    }

    @Test
    public void pushedBillsMayNotMixInRowsEnteredByHand() throws Exception {
        // Bill 52 mixes linked rows with rows entered by hand and is refused; bills 53 and 54
        // pass.
        OperationResult submit = Runner.run(Path.of("scenarios/validate/alldraw.json")).step(0).getValue(OperationResult.class);

        assertEquals(List.of(53L, 54L), submit.getSuccessPkIds());
        assertEquals(List.of("关联生成的单据，不允许存在非关联生成的行，请检查。"), messages(submit, 52L));
    }
}
