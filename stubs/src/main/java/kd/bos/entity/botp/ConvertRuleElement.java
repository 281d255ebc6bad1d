/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A convert rule as its metadata file describes it ("kind": "convertrule"): source and target
 * entity, convert plug-ins, entry map (target entry to source entry), field map, grouping, a
 * source filter and whether the pushed bills are saved at once.
 */
public class ConvertRuleElement {

    private String id;
    private String name;
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private boolean enabled = true;
    private boolean autoSave;
    private String filterExpression;
    private final List<String> plugins = new ArrayList<>();
    private final Map<String, String> entryMap = new LinkedHashMap<>();
    private final FieldMapPolicy fieldMapPolicy = new FieldMapPolicy();
    private final GroupByPolicy groupByPolicy = new GroupByPolicy();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** A rule in normal use: enabled. */
    public boolean isNormual() {
        return enabled;
    }

    /** Whether a push by this rule saves the target bills itself. */
    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    /** The rule's own condition on the source rows (a QFilter expression), or null. */
    public String getFilterExpression() {
        return filterExpression;
    }

    public void setFilterExpression(String filterExpression) {
        this.filterExpression = filterExpression;
    }

    /** The convert plug-in class names, in order. */
    public List<String> getPlugins() {
        return plugins;
    }

    /** Target entry key to the source entry key whose rows it is made from. */
    public Map<String, String> getEntryMap() {
        return entryMap;
    }

    public FieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }

    public GroupByPolicy getGroupByPolicy() {
        return groupByPolicy;
    }

    @Override
    public String toString() {
        return "ConvertRule[" + id + ": " + sourceEntityNumber + " -> " + targetEntityNumber + "]";
    }
}
