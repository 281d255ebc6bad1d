/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.formula;

import java.util.HashMap;
import java.util.Map;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaParser;
import kd.bos.formula.excel.UDFunction;

/**
 * Parses and runs formulas (syntax in {@link FormulaParser}).
 */
public final class FormulaEngine {

    private FormulaEngine() {
    }

    public static Expr parseFormula(String formula) {
        return FormulaParser.parse(formula);
    }

    /** The variable (field) names the formula uses, each once, in order of first use. */
    public static String[] extractVariables(String formula) {
        return parseFormula(formula).getVariables().toArray(new String[0]);
    }

    /** Evaluates the parsed formula with the variable values and the functions it may call. */
    public static Object execExcelFormula(Expr expr, Map<String, Object> values, UDFunction[] functions) {
        Map<String, UDFunction> byName = new HashMap<>();
        if (functions != null) {
            for (UDFunction f : functions) {
                byName.put(f.getName().toUpperCase(), f);
            }
        }
        return expr.eval(values, byName);
    }

    /** Parses and evaluates in one step. */
    public static Object execExcelFormula(String formula, Map<String, Object> values, UDFunction[] functions) {
        return execExcelFormula(parseFormula(formula), values, functions);
    }
}
