/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

/**
 * How a convert rule groups source bills into target bills (bill group-by fields; none: one
 * target per source bill) and source entry rows into target entry rows (mode and field).
 */
public class GroupByPolicy {

    private final List<String> billGroupByFields = new ArrayList<>();
    private GroupByMode groupByMode2 = GroupByMode.NO_MERGE;
    private String groupByField2;

    /** Source header fields whose equal values put source bills into one target bill. */
    public List<String> getBillGroupByFields() {
        return billGroupByFields;
    }

    public GroupByMode getGroupByMode2() {
        return groupByMode2;
    }

    public void setGroupByMode2(GroupByMode groupByMode2) {
        this.groupByMode2 = groupByMode2;
    }

    public String getGroupByField2() {
        return groupByField2;
    }

    public void setGroupByField2(String groupByField2) {
        this.groupByField2 = groupByField2;
    }
}
