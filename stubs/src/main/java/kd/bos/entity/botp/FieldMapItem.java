/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp;

/**
 * One field mapping of a convert rule: the target field and where its value comes from, either a
 * source field (convert type "SourceField"), a constant (convert type "Formula", the constant's
 * text as the formula) or a formula over the source row's fields (convert type "Formula").
 */
public class FieldMapItem {

    /** Convert type of a mapping that copies a source field. */
    public static final String SOURCE_FIELD = "SourceField";
    /** Convert type of a mapping that sets a constant. */
    public static final String FORMULA = "Formula";

    private String targetFieldKey;
    private String sourceFieldKey;
    private String convertType = SOURCE_FIELD;
    private String formula;
    private Object constValue;
    private boolean calculated;

    public FieldMapItem() {
    }

    /** A mapping that copies sourceFieldKey into targetFieldKey. */
    public FieldMapItem(String targetFieldKey, String sourceFieldKey) {
        this.targetFieldKey = targetFieldKey;
        this.sourceFieldKey = sourceFieldKey;
    }

    /** A mapping that sets a constant value into targetFieldKey. */
    public static FieldMapItem ofConst(String targetFieldKey, Object value) {
        FieldMapItem item = new FieldMapItem(targetFieldKey, null);
        item.convertType = FORMULA;
        item.constValue = value;
        item.formula = value == null ? "null" : String.valueOf(value);
        return item;
    }

    /** A mapping that computes targetFieldKey by a formula over the source row's fields. */
    public static FieldMapItem ofFormula(String targetFieldKey, String formula) {
        FieldMapItem item = new FieldMapItem(targetFieldKey, null);
        item.convertType = FORMULA;
        item.formula = formula;
        item.calculated = true;
        return item;
    }

    /** Whether the formula is computed from the source row (else a "Formula" mapping is a constant). */
    public boolean isCalculated() {
        return calculated;
    }

    public String getTargetFieldKey() {
        return targetFieldKey;
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public String getConvertType() {
        return convertType;
    }

    public String getFormula() {
        return formula;
    }

    /** The constant that a "Formula" mapping sets. */
    public Object getConstValue() {
        return constValue;
    }

    @Override
    public String toString() {
        return targetFieldKey + " <- " + (SOURCE_FIELD.equals(convertType) ? sourceFieldKey : formula);
    }
}
