package kd.fi.arapcommon.unittest.framework.entity;

public class CasRecBillDataDetailVO {
}
