/*
 * Gathers the outcome of one check. bills starts as an empty, mutable list, so AbstractDataCheck
 * appends failures through getBills, and setBills replaces that list outright.
 */
package kd.fi.arapcommon.check.base;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次巡查的结果：异常单据列表，以及插件无法执行时的提示信息
 */
public class CheckResult {

    /**
     * 异常单据
     */
    private List<AbnormalBillInfo> bills = new ArrayList<>(16);

    /**
     * 执行失败信息，为空表示巡查已执行
     */
    private String message;

    public List<AbnormalBillInfo> getBills() {
        return bills;
    }

    public void setBills(List<AbnormalBillInfo> bills) {
        this.bills = bills;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
