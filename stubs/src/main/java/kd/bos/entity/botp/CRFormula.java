/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp;

/**
 * A formula of a convert or settle rule: its expression (a condition on bill fields, written as a
 * QFilter expression), the description a user wrote and the description made from the expression.
 */
public class CRFormula {

    private String expression;
    private String exprDesc;
    private String exprTran;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** The description: the one given, else the one made from the expression, else "". */
    public String getExprDesc() {
        if (exprDesc != null && !exprDesc.isEmpty()) {
            return exprDesc;
        }
        return exprTran == null ? "" : exprTran;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    /** The description made from the expression. */
    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }
}
