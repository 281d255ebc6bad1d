/*
 * Immutable pair of a bill id and one of its entry ids. It is the element type of the lists that
 * loadDimensionMapping groups under each dimension value.
 */
package kd.fi.arapcommon.service.rpascheme.entity;

/**
 * 可结算的单据分录：单据id与分录id
 */
public class BillEntryInfo {

    /** 单据id */
    private final Long id;

    /** 分录id */
    private final Long entryId;

    public BillEntryInfo(Long id, Long entryId) {
        this.id = id;
        this.entryId = entryId;
    }

    public Long getId() {
        return id;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public String toString() {
        return "BillEntryInfo{id=" + id + ", entryId=" + entryId + '}';
    }
}
