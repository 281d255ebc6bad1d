/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.standin.BotpMeta;

/**
 * A rule condition: a filter grid's condition (rows of field, compare type and value) and,
 * besides it, a formula expression; both must hold.
 */
public class CRCondition extends CRFormula {

    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    /**
     * Checks the condition against an entity: every field a filter row names must be a field of the
     * bill head or of an entry ("entry.field") of the entity. What is wrong goes into result.
     */
    public void check(MainEntityType entityType, Object option, CheckResult result) {
        if (filterCondition == null || entityType == null) {
            return;
        }
        String entity = entityType.getName();
        List<SimpleFilterRow> rows = filterCondition.getFilterRow();
        if (rows == null) {
            return;
        }
        for (SimpleFilterRow row : rows) {
            String field = row.getFieldName();
            if (field != null && !field.isEmpty() && !BotpMeta.hasField(entity, field)) {
                result.addMessage(String.format("条件中的字段%s不是%s的字段。", field, entity));
            }
        }
    }
}
