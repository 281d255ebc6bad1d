/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bplat.scmc.report.conf;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * A join block of a report: an entity whose rows add columns to the wide table. Rows join where
 * the join entity's fields equal report columns ("on": report column to join field); the joined
 * columns come from join fields. Without allowNotMatch, wide-table rows with no joined row drop
 * out; with it they stay with empty joined columns.
 */
public class JoinBlockConf {

    private String joinEntity;
    private final Map<String, String> onCols = new LinkedHashMap<>();
    private final Map<String, String> repoColFullSrcColMap = new LinkedHashMap<>();
    private QFilter dataFs;
    private boolean allowNotMatch;

    public String getJoinEntity() {
        return joinEntity;
    }

    public void setJoinEntity(String joinEntity) {
        this.joinEntity = joinEntity;
    }

    /** Report column to the join entity field it must equal. */
    public Map<String, String> getOnCols() {
        return onCols;
    }

    /** Report column to the join entity field that fills it. */
    public Map<String, String> getRepoColFullSrcColMap() {
        return repoColFullSrcColMap;
    }

    public QFilter getDataFs() {
        return dataFs;
    }

    public void setDataFs(QFilter dataFs) {
        this.dataFs = dataFs;
    }

    public boolean isAllowNotMatch() {
        return allowNotMatch;
    }

    public void setAllowNotMatch(boolean allowNotMatch) {
        this.allowNotMatch = allowNotMatch;
    }
}
