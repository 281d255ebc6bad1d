/*
 * Builds an er_stdconfig table from key/value settings and runs getDomain and getDomain4AP on
 * KingdeeInvoiceCloudConfig through Runner.runText. The two results are compared joined by one
 * space.
 */
package kd.fi.arapcommon.business.piaozone.kingdee;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Which invoice-cloud address the settings give: the test or production host (by not_prod, https added), or
 * the issuing and AP collection addresses as written, each winning over the common one for its own calls.
 */
public class InvoiceCloudDomainTest {

    private static String[] domains(String settings) {
        // The settings are spliced raw into the JSON text, so callers pass comma-separated objects
        // with no trailing comma.
        RunResult run = Runner.runText("{\"data\": {\"er_stdconfig\": [" + settings + "]}, \"steps\": ["
                + "{\"call\": \"kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig#getDomain\"},"
                + "{\"call\": \"kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig#getDomain4AP\"}]}");
        return new String[] {run.step(0).getValue(String.class), run.step(1).getValue(String.class)};
    }

    @Test
    public void commonHostsByNotProd() {
        String hosts = "{\"key\": \"invoicecloud.domain_test\", \"value\": \"test.host\"},"
                + "{\"key\": \"invoicecloud.domain_prod\", \"value\": \" prod.host \"}";
        assertEquals("https://prod.host https://prod.host", String.join(" ", domains(hosts)));
        assertEquals("https://test.host https://test.host",
                String.join(" ", domains(hosts + ",{\"key\": \"invoicecloud.not_prod\", \"value\": \"true\"}")));
    }

    @Test
    public void ownAddressesWinForTheirCalls() {
        String settings = "{\"key\": \"invoicecloud.domain_prod\", \"value\": \"prod.host\"},"
                + "{\"key\": \"invoicecloud.domain_arissue\", \"value\": \"http://issue.host\"}";
        // The arissue address changes only getDomain and keeps its own http scheme. getDomain4AP
        // stays on the common host until apcollect is added.
        assertEquals("http://issue.host https://prod.host", String.join(" ", domains(settings)));
        settings += ",{\"key\": \"invoicecloud.domain_apcollect\", \"value\": \"https://collect.host\"}";
        assertEquals("http://issue.host https://collect.host", String.join(" ", domains(settings)));
    }
}
