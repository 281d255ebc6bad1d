/*
 * Runs the bill-check scenario, then reads the saved check item BC-02 back from ap_billcheck to
 * confirm its plugin class and condition expression. What the billcheck control holds is compared
 * after step 1, where it is empty, and after step 4, where two items hit. Hits are CheckInfo
 * objects, reduced to id plus link flag. The list form step 4 opens must target ap_finapbill with
 * a filter naming bill 902.
 */
package kd.fi.arapcommon.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;
import kd.fi.arapcommon.service.check.info.CheckInfo;

/**
 * The bill check items (BillCheckEdit) and the intelligent check of a bill (BillIntelligentCheckEdit),
 * scenario checks-journals/bill-check.json.
 */
public class BillCheckTest {

    @Test
    public void conditionItemIsSetUpAndTheCheckListsTheItemsThatHit() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/checks-journals/bill-check.json"));
        // Step 0 tries the item before a business object is chosen and must get this tip.
        assertTrue(run.step(0).getText().contains("tip: 请先选择业务对象。"));
        DynamicObject item = BusinessDataServiceHelper.loadSingle("ap_billcheck",
                "plugin,checkconditionexpr,checkconditionjson_tag", new QFilter[] {new QFilter("number", "=", "BC-02")});
        assertEquals("kd.fi.arapcommon.service.check.impl.CustomDefaultCheck", item.getString("plugin"));
        assertEquals("应付金额 > 10000", item.getString("checkconditionexpr"));
        // AP-904 has no twin and no bill is over 10000 yet.
        assertEquals(List.of(), data(run, 1));
        // AP-901 has AP-902 as a twin, and AP-903 was raised over 10000.
        List<?> hits = data(run, 4);
        // Item 801 hits as a link, through the twin AP-902, and BC-02 hits without one; its id is
        // read from the loaded item, so the test does not depend on the key it was saved with.
        assertEquals(List.of("801 true", item.getPkValue() + " false"), hits.stream()
                .map(i -> ((CheckInfo) i).getId() + " " + ((CheckInfo) i).isLink()).collect(Collectors.toList()));
        ListShowParameter list = (ListShowParameter) run.step(4).getValue(FormView.class).getShownForms().get(0);
        assertEquals("ap_finapbill", list.getBillFormId());
        // The filter is only matched as text, so any rendering that contains 902 passes.
        assertTrue(list.getListFilterParameter().getFilter().toString().contains("902"));
    }

    /**
     * Reads the data of the billcheck control on the step's form; the cast fails if that control
     * is not a CustomControl.
     */
    private static List<?> data(RunResult run, int step) {
        return (List<?>) ((CustomControl) run.step(step).getValue(FormView.class).getControl("billcheck")).getData();
    }
}
