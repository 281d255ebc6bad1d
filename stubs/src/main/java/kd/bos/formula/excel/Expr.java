/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A parsed formula (see {@code FormulaEngine.parseFormula} for the syntax): a tree of literals,
 * variables, operators and function calls, evaluated against a map of variable values.
 */
public class Expr {

    /** Node kinds. */
    enum Kind { LITERAL, VARIABLE, UNARY, BINARY, CALL, LIST }

    final Kind kind;
    /** Literal value, variable name, operator or function name. */
    final Object value;
    final List<Expr> children;

    Expr(Kind kind, Object value, List<Expr> children) {
        this.kind = kind;
        this.value = value;
        this.children = children == null ? Collections.emptyList() : children;
    }

    /** The variable names used, in the order they first appear. */
    public Set<String> getVariables() {
        Set<String> vars = new LinkedHashSet<>();
        collectVariables(vars);
        return vars;
    }

    private void collectVariables(Set<String> vars) {
        if (kind == Kind.VARIABLE) {
            vars.add((String) value);
        }
        for (Expr c : children) {
            c.collectVariables(vars);
        }
    }

    /**
     * Evaluates the formula. A variable missing from the map is null; a function is looked up among
     * the given ones and then the built-ins IF, AND, OR, NOT, ISNULL, ABS, ROUND, LEN.
     */
    public Object eval(Map<String, Object> vars, Map<String, UDFunction> functions) {
        switch (kind) {
            case LITERAL:
                return value;
            case VARIABLE:
                return lookup(vars, (String) value);
            case LIST: {
                List<Object> list = new ArrayList<>();
                for (Expr c : children) {
                    list.add(c.eval(vars, functions));
                }
                return list;
            }
            case UNARY: {
                Object v = children.get(0).eval(vars, functions);
                if ("-".equals(value)) {
                    BigDecimal d = toDecimal(v);
                    return d == null ? null : d.negate();
                }
                return !toBoolean(v);
            }
            case BINARY:
                return evalBinary(vars, functions);
            default:
                return evalCall(vars, functions);
        }
    }

    private static Object lookup(Map<String, Object> vars, String name) {
        if (vars == null) {
            return null;
        }
        if (vars.containsKey(name)) {
            return vars.get(name);
        }
        for (Map.Entry<String, Object> e : vars.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    private Object evalBinary(Map<String, Object> vars, Map<String, UDFunction> functions) {
        String op = (String) value;
        if ("AND".equals(op)) {
            return toBoolean(children.get(0).eval(vars, functions)) && toBoolean(children.get(1).eval(vars, functions));
        }
        if ("OR".equals(op)) {
            return toBoolean(children.get(0).eval(vars, functions)) || toBoolean(children.get(1).eval(vars, functions));
        }
        Object l = children.get(0).eval(vars, functions);
        Object r = children.get(1).eval(vars, functions);
        switch (op) {
            case "&":
                return (l == null ? "" : String.valueOf(l)) + (r == null ? "" : String.valueOf(r));
            case "+":
            case "-":
            case "*":
            case "/":
                return arithmetic(op, l, r);
            case "=":
                return valueEquals(l, r);
            case "<>":
                return !valueEquals(l, r);
            case "<":
                return compare(l, r) < 0;
            case "<=":
                return compare(l, r) <= 0;
            case ">":
                return compare(l, r) > 0;
            case ">=":
                return compare(l, r) >= 0;
            case "IN":
            case "NOT IN": {
                boolean found = false;
                for (Object item : (List<?>) r) {
                    if (valueEquals(l, item)) {
                        found = true;
                        break;
                    }
                }
                return "IN".equals(op) == found;
            }
            case "LIKE":
            case "NOT LIKE": {
                String regex = likeToRegex(r == null ? "" : String.valueOf(r));
                boolean m = l != null && String.valueOf(l).matches(regex);
                return "LIKE".equals(op) == m;
            }
            default:
                throw new IllegalStateException("unknown operator " + op);
        }
    }

    private Object evalCall(Map<String, Object> vars, Map<String, UDFunction> functions) {
        String name = (String) value;
        UDFunction f = functions == null ? null : functions.get(name.toUpperCase());
        List<Object> args = new ArrayList<>();
        if (f == null && "IF".equalsIgnoreCase(name)) {
            boolean c = toBoolean(children.get(0).eval(vars, functions));
            int i = c ? 1 : 2;
            return i < children.size() ? children.get(i).eval(vars, functions) : null;
        }
        for (Expr c : children) {
            args.add(c.eval(vars, functions));
        }
        if (f != null) {
            return f.call(args.toArray());
        }
        switch (name.toUpperCase()) {
            case "AND":
                return args.stream().allMatch(Expr::toBoolean);
            case "OR":
                return args.stream().anyMatch(Expr::toBoolean);
            case "NOT":
                return !toBoolean(args.get(0));
            case "ISNULL":
            case "ISBLANK":
                return args.get(0) == null || String.valueOf(args.get(0)).isEmpty();
            case "ABS": {
                BigDecimal d = toDecimal(args.get(0));
                return d == null ? null : d.abs();
            }
            case "ROUND": {
                BigDecimal d = toDecimal(args.get(0));
                int scale = args.size() > 1 ? toDecimal(args.get(1)).intValue() : 0;
                return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
            }
            case "LEN":
                return args.get(0) == null ? 0 : String.valueOf(args.get(0)).length();
            default:
                throw new IllegalArgumentException("unknown function " + name);
        }
    }

    private static Object arithmetic(String op, Object l, Object r) {
        BigDecimal a = toDecimal(l);
        BigDecimal b = toDecimal(r);
        if (a == null) {
            a = BigDecimal.ZERO;
        }
        if (b == null) {
            b = BigDecimal.ZERO;
        }
        switch (op) {
            case "+":
                return a.add(b);
            case "-":
                return a.subtract(b);
            case "*":
                return a.multiply(b);
            default:
                return a.divide(b, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        }
    }

    /** A referenced object stands for its primary key; numbers compare by value. */
    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v;
    }

    static boolean valueEquals(Object l, Object r) {
        l = normalize(l);
        r = normalize(r);
        if (l == null || r == null) {
            return (l == null || "".equals(l)) && (r == null || "".equals(r));
        }
        BigDecimal a = toDecimalOrNull(l);
        BigDecimal b = toDecimalOrNull(r);
        if (a != null && b != null && (l instanceof Number || r instanceof Number)) {
            return a.compareTo(b) == 0;
        }
        if (l instanceof Boolean || r instanceof Boolean) {
            return toBoolean(l) == toBoolean(r);
        }
        if (l instanceof Date && r instanceof Date) {
            return ((Date) l).getTime() == ((Date) r).getTime();
        }
        return String.valueOf(l).equals(String.valueOf(r));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object l, Object r) {
        l = normalize(l);
        r = normalize(r);
        BigDecimal a = toDecimalOrNull(l);
        BigDecimal b = toDecimalOrNull(r);
        if (a != null && b != null) {
            return a.compareTo(b);
        }
        if (l == null || r == null) {
            return l == null ? (r == null ? 0 : -1) : 1;
        }
        if (l instanceof Comparable && l.getClass().isInstance(r)) {
            return ((Comparable) l).compareTo(r);
        }
        return String.valueOf(l).compareTo(String.valueOf(r));
    }

    static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = String.valueOf(v).trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    private static BigDecimal toDecimal(Object v) {
        BigDecimal d = toDecimalOrNull(normalize(v));
        if (d == null && v != null && !"".equals(v)) {
            throw new IllegalArgumentException("not a number: " + v);
        }
        return d;
    }

    private static BigDecimal toDecimalOrNull(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static String likeToRegex(String pattern) {
        StringBuilder sb = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                sb.append(".*");
            } else if (c == '_') {
                sb.append('.');
            } else {
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        switch (kind) {
            case LITERAL:
                return value instanceof String ? "'" + value + "'" : String.valueOf(value);
            case VARIABLE:
                return (String) value;
            case UNARY:
                return value + "(" + children.get(0) + ")";
            case BINARY:
                return "(" + children.get(0) + " " + value + " " + children.get(1) + ")";
            case LIST:
                return children.toString();
            default:
                return value + children.toString();
        }
    }
}
