/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp.runtime;

/**
 * One recorded link: the target row (getId) and the source row it was made from (getSId).
 */
public class BFRow {

    private BFRowId id;
    private BFRowId sId;

    public BFRow() {
    }

    public BFRow(BFRowId id, BFRowId sId) {
        this.id = id;
        this.sId = sId;
    }

    /** The downstream (target) row of the link. */
    public BFRowId getId() {
        return id;
    }

    public void setId(BFRowId id) {
        this.id = id;
    }

    /** The upstream (source) row of the link. */
    public BFRowId getSId() {
        return sId;
    }

    public void setSId(BFRowId sId) {
        this.sId = sId;
    }

    @Override
    public String toString() {
        return "BFRow[" + sId + " -> " + id + "]";
    }
}
