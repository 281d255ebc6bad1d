/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.formula;

import java.util.Set;

import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;

/**
 * A formula text parsed once, with the field names it uses (an empty text has none).
 */
public class BOSExpression {

    private final String expression;
    private final Expr expr;

    public BOSExpression(String expression) {
        this.expression = expression;
        // An empty filter builds an empty script: no formula, no fields.
        this.expr = expression == null || expression.trim().isEmpty() ? null : FormulaEngine.parseFormula(expression);
    }

    public String getExpression() {
        return expression;
    }

    public Expr getExpr() {
        return expr;
    }

    /** The variable (field) names the formula uses, in order of first use. */
    public Set<String> getVars() {
        return expr == null ? new java.util.LinkedHashSet<>() : expr.getVariables();
    }
}
