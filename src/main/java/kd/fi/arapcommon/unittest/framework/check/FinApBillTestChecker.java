package kd.fi.arapcommon.unittest.framework.check;

public class FinApBillTestChecker {
}
