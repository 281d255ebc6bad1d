/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row with the tree of its downstream rows: each target node holds its own targets in turn.
 */
public class BFRowLinkDownNode {

    private BFRowId rowId;
    private final Map<BFRowId, BFRowLinkDownNode> tNodes = new LinkedHashMap<>();

    public BFRowLinkDownNode() {
    }

    public BFRowLinkDownNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public void setRowId(BFRowId rowId) {
        this.rowId = rowId;
    }

    /** The direct target rows, each with its own targets. */
    public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
        return tNodes;
    }

    @Override
    public String toString() {
        return "DownNode[" + rowId + ", targets=" + tNodes.size() + "]";
    }
}
