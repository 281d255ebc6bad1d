package kd.fi.arapcommon.service.archi;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The archive plug-ins through their AP/AR stand-ins (scenario other/archive.json): the bills before the
 * archive date, less those whose write-offs or settlements come on or after it; a bad date is refused.
 */
public class BillArchiPluginTest {

    @Test
    public void archivableBillsByArchiveDate() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/other/archive.json"));
        // Compared as sets, since the order of the returned ids is not fixed.
        assertEquals(Set.of(101L, 102L), new HashSet<>((List<?>) run.step(0).getValue()));
        assertEquals(Set.of(201L, 202L), new HashSet<>((List<?>) run.step(1).getValue()));
        // A date written with slashes fails to parse, and step 3 reports the parser's message.
        assertEquals("Unparseable date: \"2024/07/01\"", run.step(3).getError().getMessage());
    }
}
