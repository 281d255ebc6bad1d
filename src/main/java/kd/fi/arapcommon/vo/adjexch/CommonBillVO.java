/*
 * Pairs a bill id, fixed at construction, with entry ids that callers add through the live getter.
 * LinkedHashSet keeps them in insertion order and drops repeated ids.
 */
package kd.fi.arapcommon.vo.adjexch;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 参与调汇的单据：单据 id 及其参与调汇的分录 id
 */
public class CommonBillVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 单据 id
     */
    private long id;

    /**
     * 参与调汇的分录 id
     */
    private Set<Long> entryIds = new LinkedHashSet<>(8);

    public CommonBillVO(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public Set<Long> getEntryIds() {
        return entryIds;
    }
}
