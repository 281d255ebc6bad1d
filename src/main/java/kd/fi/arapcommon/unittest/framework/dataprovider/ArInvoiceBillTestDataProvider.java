package kd.fi.arapcommon.unittest.framework.dataprovider;

public class ArInvoiceBillTestDataProvider {
}
