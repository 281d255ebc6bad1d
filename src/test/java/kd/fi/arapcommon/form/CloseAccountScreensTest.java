/*
 * Runs the AR close-account scenario and a shorter AP one, then inspects the list view each run
 * leaves: its messages, the pages it opened and the org rows the steps showed. On close, the first
 * opened page is the date dialog and the second the bill list of the refused org. On anti-close,
 * the second opened page is the dialog, whose date field carries a minimum and a maximum. All
 * dates are compared as yyyy-MM-dd text through the day helper.
 */
package kd.fi.arapcommon.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.DateEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;
import kd.fi.arapcommon.util.DateUtils;

/**
 * Close and anti-close from the AR close-account list and its date dialog (scenario
 * period-close/closeaccount-screens.json): the dialog proposes the month end of the latest current date
 * (close) or the last day before the current month (anti-close), and its date runs the list's operation; a
 * refused org's result row opens the bills that stopped it.
 */
public class CloseAccountScreensTest {

    /**
     * The cast throws ClassCastException for a value that is not a Date.
     */
    private static String day(Object date) {
        return DateUtils.formatString((Date) date, "yyyy-MM-dd");
    }

    @Test
    public void dialogDateRunsTheListOperation() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/period-close/closeaccount-screens.json"));

        FormView closeList = run.step(0).getValue(FormView.class);
        List<String> messages = closeList.getMessages().stream().map(m -> m.getText()).collect(Collectors.toList());
        // Only the first two messages are compared: nothing selected, then the org that is not
        // enabled.
        assertEquals(List.of("请选择要执行的数据。", "组织华北公司没有启用，无法进行关账操作。"), messages.subList(0, 2));
        FormView closeDialog = closeList.getOpenedPages().get(0);
        // The close dialog returns 2024-03-31, the month end of the latest current date, and sets
        // no minimum date.
        assertEquals("2024-03-31", day(closeDialog.getReturnData()));
        assertNull(((DateEdit) closeDialog.getControl("closedate")).getMinDate());
        ListView bills = (ListView) closeList.getOpenedPages().get(1);
        assertEquals("ar_busbill", bills.getBillFormId());
        // The refused org's bill list holds exactly one bill, id 21.
        assertEquals(List.of(21L), bills.getRows().stream().map(r -> r.get("id")).collect(Collectors.toList()));
        List<Object> closed = run.step(0).getShown();
        // After closing at 2024-03-31, the first org's current date reads 2024-04-01, the
        // following day; the second reads 2024-03-06.
        assertEquals("2024-04-01", day(((DynamicObject) closed.get(0)).getDate("currentdate")));
        assertEquals("2024-03-06", day(((DynamicObject) closed.get(1)).getDate("currentdate")));

        List<FormView> antiDialogs = run.step(1).getValue(FormView.class).getOpenedPages();
        DateEdit antiDate = (DateEdit) antiDialogs.get(1).getControl("closedate");
        // Anti-close proposes 2024-02-29, the last day before March in the leap year 2024, and
        // limits the field to 2023-12-31 through 2024-03-05.
        assertEquals("2024-02-29", day(antiDialogs.get(1).getModel().getValue("closedate")));
        assertEquals("2023-12-31", day(antiDate.getMinDate()));
        assertEquals("2024-03-05", day(antiDate.getMaxDate()));
        assertEquals("2024-03-16", day(((DynamicObject) run.step(1).getShown().get(0)).getDate("currentdate")));
        assertEquals("2024-03-06", day(((DynamicObject) run.step(1).getShown().get(1)).getDate("currentdate")));
    }

    @Test
    public void apResultRowOpensItsBills() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/period-close/closeaccount-screens-ap.json"));

        ListView bills = (ListView) run.step(0).getValue(FormView.class).getOpenedPages().get(1);
        assertEquals("ap_busbill", bills.getBillFormId());
        // The AP run opens ap_busbill with the same single bill, id 21.
        assertEquals(List.of(21L), bills.getRows().stream().map(r -> r.get("id")).collect(Collectors.toList()));
    }
}
