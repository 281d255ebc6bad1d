package kd.fi.arapcommon.unittest.scene.process.arfin;

public class FinBillBaseTest extends kd.bos.unittest.AbstractJUnitTestWithOutFormPlugIn {
}
