package kd.fi.arapcommon.unittest.framework.helper;

public class SalOutBillTestHelper {
}
