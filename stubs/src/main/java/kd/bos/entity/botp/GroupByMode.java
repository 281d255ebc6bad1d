/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp;

/**
 * How a convert rule merges source entry rows into target entry rows: 0 merges all rows of a
 * target bill, 1 keeps one target row per source row, 2 merges rows with equal values of a field.
 */
public enum GroupByMode {
    MERGE_ALL(0), NO_MERGE(1), BY_FIELD(2);

    private final int value;

    GroupByMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static GroupByMode of(int value) {
        for (GroupByMode m : values()) {
            if (m.value == value) {
                return m;
            }
        }
        return NO_MERGE;
    }
}
