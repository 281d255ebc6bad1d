/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bplat.scmc.report.conf;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration of a framework report (the report metadata's "reportconf"): the wide-table
 * columns, the source and join blocks, the data handle class and the time-out in minutes.
 */
public class ReportConf {

    private String reportEntity;
    private String handleClass;
    private int timeOut = 10;
    private final List<BigTableColConf> bigTableColConf = new ArrayList<>();
    private final List<SrcBlockConf> srcBlockConf = new ArrayList<>();
    private final List<JoinBlockConf> joinBlockConf = new ArrayList<>();

    public String getReportEntity() {
        return reportEntity;
    }

    public void setReportEntity(String reportEntity) {
        this.reportEntity = reportEntity;
    }

    /** The IReportDataHandle class, or null. */
    public String getHandleClass() {
        return handleClass;
    }

    public void setHandleClass(String handleClass) {
        this.handleClass = handleClass;
    }

    /** Minutes a query may run. */
    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public List<BigTableColConf> getBigTableColConf() {
        return bigTableColConf;
    }

    public List<SrcBlockConf> getSrcBlockConf() {
        return srcBlockConf;
    }

    public List<JoinBlockConf> getJoinBlockConf() {
        return joinBlockConf;
    }
}
