/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bplat.scmc.report.conf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * A source block of a report: an entity whose rows fill the wide table. Each report column comes
 * from a source field path ("entry.e_amount") or a constant (a number, or text in single quotes);
 * a data filter narrows the rows; transforms run on the block's rows before the blocks are joined.
 */
public class SrcBlockConf {

    private String srcEntity;
    private final Map<String, String> repoColFullSrcColMap = new LinkedHashMap<>();
    private QFilter dataFs;
    private boolean allowNotMatch;
    private final List<IDataXTransform> dataTransform = new ArrayList<>();

    public SrcBlockConf() {
    }

    public SrcBlockConf(String srcEntity) {
        this.srcEntity = srcEntity;
    }

    public String getSrcEntity() {
        return srcEntity;
    }

    public void setSrcEntity(String srcEntity) {
        this.srcEntity = srcEntity;
    }

    /** Report column to the source field (or constant) that fills it. */
    public Map<String, String> getRepoColFullSrcColMap() {
        return repoColFullSrcColMap;
    }

    public QFilter getDataFs() {
        return dataFs;
    }

    public void setDataFs(QFilter dataFs) {
        this.dataFs = dataFs;
    }

    /** Whether this block may have no rows; the stand-in reads every block alike and keeps the flag for the handles. */
    public boolean isAllowNotMatch() {
        return allowNotMatch;
    }

    public void setAllowNotMatch(boolean allowNotMatch) {
        this.allowNotMatch = allowNotMatch;
    }

    /** Transforms of this block's rows, in order. */
    public List<IDataXTransform> getDataTransform() {
        return dataTransform;
    }
}
