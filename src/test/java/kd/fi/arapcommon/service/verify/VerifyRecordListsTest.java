package kd.fi.arapcommon.service.verify;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The AR verify record lists (scenario verify-woff/verify-record-lists.json): a click on a row's bill number opens the bill of that record row (found
 * through the selected row's entry key); a click on a row that is not selected opens nothing.
 */
public class VerifyRecordListsTest {

    @Test
    public void recordRowsOpenTheirBills() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/verify-woff/verify-record-lists.json"));
        ListView list = run.step(0).getValue(ListView.class);
        // The shown forms are in click order.
        List<FormShowParameter> shown = list.getShownForms();
        assertEquals("im_saloutbill", shown.get(0).getFormId());
        // The pk is the bill id of the record row, not the record's own id.
        assertEquals(42L, ((BillShowParameter) shown.get(0)).getPkId());
        assertEquals("ar_finarbill", shown.get(1).getFormId());
        assertEquals(2L, ((BillShowParameter) shown.get(1)).getPkId());
        // The first common filter offers two choices.
        assertEquals(2, ((CommonFilterColumn) list.getCommonFilterColumns().get(0)).getComboItems().size());
        // A click on a row that is not selected opens nothing.
        assertEquals(0, run.step(1).getValue(ListView.class).getShownForms().size());
        assertEquals(24L, shownPk(run, 2));
        assertEquals(51L, shownPk(run, 3));
    }

    private static Object shownPk(RunResult run, int step) {
        // Only the first form the step opened is read.
        return ((BillShowParameter) run.step(step).getValue(ListView.class).getShownForms().get(0)).getPkId();
    }
}
