/*
 * Hands JsonParseUtils built answers with errcode 0000 and checks the Date each invoice gets.
 * Compact, dashed, Chinese-unit and slashed strings, and a millisecond number, are all read as
 * dates. An empty string gives null, an answer without data gives an empty list, and an unknown
 * form raises KDBizException with the code parse_error.
 */
package kd.fi.arapcommon.business.piaozone.cv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;

/**
 * The dates of the invoice cloud's answers as the client reads them: every form the cloud writes, empty as
 * none, and an answer that does not parse as the parse error.
 */
public class JsonParseUtilsTest {

    @Test
    public void datesInEachFormTheCloudWrites() {
        String json = "{\"errcode\":\"0000\",\"data\":["
                + "{\"serialNo\":\"A\",\"invoiceDate\":\"20240301\",\"dueDate\":\"\"},"
                + "{\"serialNo\":\"B\",\"invoiceDate\":\"2024-03-01 10:20\"},"
                + "{\"serialNo\":\"C\",\"invoiceDate\":\"2024年03月01日\"},"
                + "{\"serialNo\":\"D\",\"invoiceDate\":1709258400000},"
                + "{\"serialNo\":\"E\",\"invoiceDate\":\"2024/03/01 10:20:30\"}]}";
        List<InvoiceVO> invoices = JsonParseUtils.parseInvoiceVO(json);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals("2024-03-01 00:00:00", f.format(invoices.get(0).getInvoiceDate()));
        assertNull(invoices.get(0).getDueDate());
        assertEquals("2024-03-01 10:20:00", f.format(invoices.get(1).getInvoiceDate()));
        assertEquals("2024-03-01 00:00:00", f.format(invoices.get(2).getInvoiceDate()));
        // The numeric form is compared as epoch milliseconds, so neither formatting nor the
        // default time zone is involved.
        assertEquals(1709258400000L, invoices.get(3).getInvoiceDate().getTime());
        assertEquals("2024-03-01 10:20:30", f.format(invoices.get(4).getInvoiceDate()));
        // With no data array the parser returns an empty list, not null.
        assertEquals(0, JsonParseUtils.parseInvoiceVO("{\"errcode\":\"0000\"}").size());
    }

    @Test
    public void aDateOfNoKnownFormIsTheParseError() {
        try {
            JsonParseUtils.parseInvoiceDetailReturnVO("{\"errcode\":\"0000\",\"data\":[{\"invoiceDate\":\"March 1st\"}]}");
        } catch (KDBizException e) {
            assertEquals("parse_error", e.getErrorCode().getCode());
            return;
        }
        throw new AssertionError("no parse error");
    }
}
