package kd.fi.arapcommon.unittest.scene.process.settle;

public class ManualSettleUnitTestHelper {
}
