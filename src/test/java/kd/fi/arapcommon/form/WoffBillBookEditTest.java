package kd.fi.arapcommon.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.form.FormView;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The write-off date dialog (scenario verify-woff/woffbill-book.json): "previous" gives each bill the month
 * end of its date; a changed close date asks first and then works from the stored close date.
 */
public class WoffBillBookEditTest {

    @Test
    public void monthEndDatesAreReturnedToTheParent() throws Exception {
        // The scenario runs three steps in order: the unchanged close date, the changed close date
        // with its confirmation, then the needSettle1 dates.
        RunResult run = Runner.run(Path.of("scenarios/verify-woff/woffbill-book.json"));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

        FormView same = run.step(0).getValue(FormView.class);
        assertTrue(same.isClosed());
        List<JSONObject> dates = dates(same);
        assertEquals("2024-03-31", day.format(dates.get(0).getDate("bookdate")));
        // 2024 is a leap year, so February ends on the 29th; a 28 here would mean the month end
        // ignored the year.
        assertEquals("2024-02-29", day.format(dates.get(1).getDate("bizdate")));

        FormView changed = run.step(1).getValue(FormView.class);
        // The confirmation is looked for in the whole run's text, so this shows only that the
        // question was asked, not which step asked it.
        assertTrue(run.getText(), run.getText().contains("检测到ORG-100组织的关账日期发生变化"));
        List<JSONObject> confirmed = dates(changed);
        assertEquals(2, confirmed.size());
        assertEquals("2024-04-30", day.format(confirmed.get(0).getDate("bizdate")));

        // needSettle1 takes each bill's date from billorgdate, keyed by the bill id as text
        List<JSONObject> settled = dates(run.step(2).getValue(FormView.class));
        assertEquals("2024-03-31", day.format(settled.get(0).getDate("bookdate")));
        assertEquals("2024-01-31", day.format(settled.get(1).getDate("bizdate")));
    }

    /**
     * The return data is a map whose "bizdate" entry holds a JSON array as text, one object per
     * bill; the tests read the bills by position.
     */
    private static List<JSONObject> dates(FormView view) {
        Map<?, ?> data = (Map<?, ?>) view.getReturnData();
        return JSON.parseArray((String) data.get("bizdate"), JSONObject.class);
    }
}
