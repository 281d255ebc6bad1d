/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses the formula syntax into an {@link Expr}. Operators, loosest first: OR / ||; AND / &amp;&amp;;
 * NOT / !; comparisons = == &lt;&gt; != &lt; &lt;= &gt; &gt;=, [NOT] IN (a, b), [NOT] LIKE 'x%',
 * IS [NOT] NULL; &amp; (text join); + -; * /; unary minus. Operands: numbers, 'text' or "text",
 * TRUE, FALSE, NULL, function calls name(a, b) and variables (field names, dots allowed, such as
 * entry.amount). Keywords are case-insensitive.
 */
public final class FormulaParser {

    private final String src;
    private int pos;

    private FormulaParser(String src) {
        this.src = src;
    }

    public static Expr parse(String formula) {
        FormulaParser p = new FormulaParser(formula == null ? "" : formula);
        Expr e = p.parseOr();
        p.skipSpace();
        if (p.pos < p.src.length()) {
            throw p.error("unexpected text");
        }
        return e;
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException(what + " at " + pos + " in formula: " + src);
    }

    private void skipSpace() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
            pos++;
        }
    }

    /** Consumes a symbol operator if it comes next. */
    private boolean symbol(String s) {
        skipSpace();
        if (src.startsWith(s, pos)) {
            pos += s.length();
            return true;
        }
        return false;
    }

    /** Consumes a keyword (whole word, any case) if it comes next. */
    private boolean keyword(String k) {
        skipSpace();
        int end = pos + k.length();
        if (end <= src.length() && src.substring(pos, end).equalsIgnoreCase(k)
                && (end == src.length() || !isIdentPart(src.charAt(end)))) {
            pos = end;
            return true;
        }
        return false;
    }

    private static boolean isIdentStart(char c) {
        return Character.isLetter(c) || c == '_' || c == '$';
    }

    private static boolean isIdentPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.';
    }

    private static Expr binary(String op, Expr l, Expr r) {
        return new Expr(Expr.Kind.BINARY, op, Arrays.asList(l, r));
    }

    private Expr parseOr() {
        Expr l = parseAnd();
        while (keyword("OR") || symbol("||")) {
            l = binary("OR", l, parseAnd());
        }
        return l;
    }

    private Expr parseAnd() {
        Expr l = parseNot();
        while (keyword("AND") || symbol("&&")) {
            l = binary("AND", l, parseNot());
        }
        return l;
    }

    private Expr parseNot() {
        int save = pos;
        if (keyword("NOT") || (symbol("!") && !src.startsWith("=", pos))) {
            return new Expr(Expr.Kind.UNARY, "NOT", Arrays.asList(parseNot()));
        }
        pos = save;
        return parseComparison();
    }

    private Expr parseComparison() {
        Expr l = parseConcat();
        int save = pos;
        if (keyword("IS")) {
            boolean not = keyword("NOT");
            if (!keyword("NULL")) {
                throw error("NULL expected");
            }
            return binary(not ? "<>" : "=", l, new Expr(Expr.Kind.LITERAL, null, null));
        }
        pos = save;
        boolean not = keyword("NOT");
        if (keyword("IN")) {
            if (!symbol("(")) {
                throw error("( expected");
            }
            List<Expr> items = new ArrayList<>();
            if (!symbol(")")) {
                do {
                    items.add(parseOr());
                } while (symbol(","));
                if (!symbol(")")) {
                    throw error(") expected");
                }
            }
            return binary(not ? "NOT IN" : "IN", l, new Expr(Expr.Kind.LIST, null, items));
        }
        if (keyword("LIKE")) {
            return binary(not ? "NOT LIKE" : "LIKE", l, parseConcat());
        }
        pos = save;
        String[][] ops = {{"<>", "<>"}, {"!=", "<>"}, {"==", "="}, {"<=", "<="}, {">=", ">="}, {"=", "="},
            {"<", "<"}, {">", ">"}};
        for (String[] op : ops) {
            if (symbol(op[0])) {
                return binary(op[1], l, parseConcat());
            }
        }
        return l;
    }

    private Expr parseConcat() {
        Expr l = parseAdd();
        while (true) {
            skipSpace();
            if (src.startsWith("&&", pos) || !symbol("&")) {
                return l;
            }
            l = binary("&", l, parseAdd());
        }
    }

    private Expr parseAdd() {
        Expr l = parseMul();
        while (true) {
            if (symbol("+")) {
                l = binary("+", l, parseMul());
            } else if (symbol("-")) {
                l = binary("-", l, parseMul());
            } else {
                return l;
            }
        }
    }

    private Expr parseMul() {
        Expr l = parseUnary();
        while (true) {
            if (symbol("*")) {
                l = binary("*", l, parseUnary());
            } else if (symbol("/")) {
                l = binary("/", l, parseUnary());
            } else {
                return l;
            }
        }
    }

    private Expr parseUnary() {
        if (symbol("-")) {
            return new Expr(Expr.Kind.UNARY, "-", Arrays.asList(parseUnary()));
        }
        return parsePrimary();
    }

    private Expr parsePrimary() {
        skipSpace();
        if (pos >= src.length()) {
            throw error("operand expected");
        }
        char c = src.charAt(pos);
        if (c == '(') {
            pos++;
            Expr e = parseOr();
            if (!symbol(")")) {
                throw error(") expected");
            }
            return e;
        }
        if (c == '\'' || c == '"') {
            return new Expr(Expr.Kind.LITERAL, readString(c), null);
        }
        if (Character.isDigit(c) || (c == '.' && pos + 1 < src.length() && Character.isDigit(src.charAt(pos + 1)))) {
            int start = pos;
            while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) {
                pos++;
            }
            return new Expr(Expr.Kind.LITERAL, new BigDecimal(src.substring(start, pos)), null);
        }
        if (isIdentStart(c)) {
            int start = pos;
            while (pos < src.length() && isIdentPart(src.charAt(pos))) {
                pos++;
            }
            String name = src.substring(start, pos);
            if (symbol("(")) {
                List<Expr> args = new ArrayList<>();
                if (!symbol(")")) {
                    do {
                        args.add(parseOr());
                    } while (symbol(","));
                    if (!symbol(")")) {
                        throw error(") expected");
                    }
                }
                return new Expr(Expr.Kind.CALL, name, args);
            }
            if ("true".equalsIgnoreCase(name) || "false".equalsIgnoreCase(name)) {
                return new Expr(Expr.Kind.LITERAL, Boolean.valueOf(name.toLowerCase()), null);
            }
            if ("null".equalsIgnoreCase(name)) {
                return new Expr(Expr.Kind.LITERAL, null, null);
            }
            return new Expr(Expr.Kind.VARIABLE, name, null);
        }
        throw error("unexpected '" + c + "'");
    }

    /** Reads a quoted text; a doubled quote stands for one quote. */
    private String readString(char quote) {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (pos < src.length()) {
            char c = src.charAt(pos++);
            if (c == quote) {
                if (pos < src.length() && src.charAt(pos) == quote) {
                    sb.append(quote);
                    pos++;
                } else {
                    return sb.toString();
                }
            } else {
                sb.append(c);
            }
        }
        throw error("unclosed text");
    }
}
