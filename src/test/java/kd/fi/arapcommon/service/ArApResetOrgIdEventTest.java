package kd.fi.arapcommon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * ArApResetOrgIdEventServicePlugin on the org-change reset-root event (scenario other/resetorg-event.json):
 * the base data of a view with a new root take it, on the fi and the base data routes; a view with root 0
 * and an event without views change nothing.
 */
public class ArApResetOrgIdEventTest {

    @Test
    public void baseDataOfChangedViewsTakeTheNewRoot() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/other/resetorg-event.json"));
        assertEquals("EV-1", run.step(1).getValue());
        // After step 1, AR-AG-1 still shows org 100.
        assertTrue(run.step(1).getText().contains("AR-AG-1, createorg=100, org=100"));
        @SuppressWarnings("unchecked")
        List<DynamicObject> ar = (List<DynamicObject>) run.step(3).getValue();
        // After the reset, the AR records read back in step 3 carry root 1000 in org and in
        // createorg.
        assertEquals(1000L, ar.get(0).getLong("org.id"));
        assertEquals(1000L, ar.get(1).getLong("createorg.id"));
        assertTrue(run.step(4).getText().contains("AP-AG-1, createorg=100, org=100"));
        // The base data route is matched on its text row.
        assertTrue(run.step(5).getText().contains("104CGO9KJNK5 | 1000"));
    }
}
