/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.metadata.entity.report;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.ReportColumn;

/**
 * Makes report columns.
 */
public class ReportColumnFactory {

    /** An amount column of the field, in the currency of the currency field. */
    public static ReportColumn createAmountColumn(LocaleString caption, String fieldKey, String currencyField) {
        ReportColumn c = new ReportColumn();
        c.setCaption(caption);
        c.setFieldKey(fieldKey);
        c.setFieldType("amount");
        c.setCurrencyField(currencyField);
        return c;
    }

    /** A text column of the field. */
    public static ReportColumn createTextColumn(LocaleString caption, String fieldKey) {
        ReportColumn c = new ReportColumn();
        c.setCaption(caption);
        c.setFieldKey(fieldKey);
        c.setFieldType("text");
        return c;
    }
}
