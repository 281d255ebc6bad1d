/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bplat.scmc.report.core;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algox.AlgoX;
import kd.bos.algox.JobSession;
import kd.bos.entity.report.ReportQueryParam;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;
import kd.bos.orm.query.QFilter;

/**
 * The state of one framework report query: the report, its configuration (a copy the handle may
 * change), the query parameter, the shown key and quantity columns, the fixed filters (on report
 * columns) and the grouping; the query job its data sets run in.
 */
public class ReportDataCtx {

    private final String reportEntity;
    private final ReportConf reportConf;
    private final ReportQueryParam queryParam;
    private final Set<String> showKeyCols = new LinkedHashSet<>();
    private final Set<String> showQtyCols = new LinkedHashSet<>();
    private final GroupPlan groupPlan = new GroupPlan();
    private Set<String> sumQtyCols4Count = new LinkedHashSet<>();
    private List<QFilter> fixedFs;
    private boolean showBlockEntity = true;
    private JobSession currentJob;

    public ReportDataCtx(String reportEntity, ReportConf reportConf, ReportQueryParam queryParam) {
        this.reportEntity = reportEntity;
        this.reportConf = reportConf;
        this.queryParam = queryParam;
        String keys = queryParam == null ? null : queryParam.getFilter().getString("showkeycols");
        String qtys = queryParam == null ? null : queryParam.getFilter().getString("showqtycols");
        for (BigTableColConf col : reportConf.getBigTableColConf()) {
            if (keys == null && "A".equals(col.getCalType())) {
                showKeyCols.add(col.getCol());
            }
            if (qtys == null && "B".equals(col.getCalType())) {
                showQtyCols.add(col.getCol());
            }
        }
        addAll(showKeyCols, keys);
        addAll(showQtyCols, qtys);
    }

    private static void addAll(Set<String> cols, String list) {
        if (list != null) {
            for (String c : list.split(",")) {
                if (!c.trim().isEmpty()) {
                    cols.add(c.trim());
                }
            }
        }
    }

    public String getReportEntity() {
        return reportEntity;
    }

    public ReportConf getReportConf() {
        return reportConf;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** A custom parameter of the query (the report form plug-in put it there in beforeQuery). */
    @SuppressWarnings("unchecked")
    public <T> T getParam(String name) {
        return queryParam == null ? null : (T) queryParam.getCustomParam().get(name);
    }

    /** The shown dimension columns: the filter's "showkeycols", else the conf's "A" columns. */
    public Set<String> getShowKeyCols() {
        return showKeyCols;
    }

    /** The shown quantity columns: the filter's "showqtycols", else the conf's "B" columns. */
    public Set<String> getShowQtyCols() {
        return showQtyCols;
    }

    /** Quantity columns summed besides the shown ones. */
    public Set<String> getSumQtyCols4Count() {
        return sumQtyCols4Count;
    }

    public void setSumQtyCols4Count(Set<String> sumQtyCols4Count) {
        this.sumQtyCols4Count = sumQtyCols4Count == null ? new LinkedHashSet<>() : sumQtyCols4Count;
    }

    /** Filters on report columns that every source block must meet; null until set. */
    public List<QFilter> getFixedFs() {
        return fixedFs;
    }

    public void setFixedFs(List<QFilter> fixedFs) {
        this.fixedFs = fixedFs;
    }

    /** Whether rows keep the source entity apart (column "entitykey" as a key column). */
    public boolean isShowBlockEntity() {
        return showBlockEntity;
    }

    public void setShowBlockEntity(boolean showBlockEntity) {
        this.showBlockEntity = showBlockEntity;
    }

    public GroupPlan getGroupPlan() {
        return groupPlan;
    }

    /** The job the query's data sets run in. */
    public JobSession getCurrentJob() {
        if (currentJob == null) {
            currentJob = AlgoX.createSession(reportEntity == null ? "report" : reportEntity);
        }
        return currentJob;
    }
}
