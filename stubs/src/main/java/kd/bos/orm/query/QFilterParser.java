/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a condition text into a QFilter (see QFilter.of): conditions "path op value" joined by and / or (and
 * binds closer), in parentheses; values are ?, numbers, 'texts', true, false, null or lists "(v1, v2)".
 */
class QFilterParser {

    private final List<String> tokens = new ArrayList<>();
    private final Object[] params;
    private int pos;
    private int param;

    QFilterParser(String text, Object[] params) {
        this.params = params == null ? new Object[0] : params;
        tokenize(text == null ? "" : text);
    }

    QFilter parse() {
        QFilter f = orExpr();
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + tokens.get(pos) + "' in the filter text");
        }
        return f;
    }

    private void tokenize(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (i < s.length()) {
                    if (s.charAt(i) == '\'' && i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                        sb.append('\'');
                        i += 2;
                    } else if (s.charAt(i) == '\'') {
                        i++;
                        break;
                    } else {
                        sb.append(s.charAt(i++));
                    }
                }
                tokens.add(sb.toString());
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-' && i + 1 < s.length()
                    && Character.isDigit(s.charAt(i + 1)) && isValueStart()) {
                int start = i++;
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_'
                        || s.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(s.substring(start, i));
            } else if ((c == '!' || c == '<' || c == '>') && i + 1 < s.length()
                    && (s.charAt(i + 1) == '=' || c == '<' && s.charAt(i + 1) == '>')) {
                tokens.add(s.substring(i, i + 2));
                i += 2;
            } else {
                tokens.add(String.valueOf(c));
                i++;
            }
        }
    }

    private boolean isValueStart() {
        if (tokens.isEmpty()) {
            return true;
        }
        String last = tokens.get(tokens.size() - 1);
        return "(".equals(last) || ",".equals(last) || last.matches("[=<>!]+") || "in".equalsIgnoreCase(last);
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private boolean accept(String word) {
        if (word.equalsIgnoreCase(peek())) {
            pos++;
            return true;
        }
        return false;
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("The filter text ends too early");
        }
        return tokens.get(pos++);
    }

    private QFilter orExpr() {
        QFilter f = andExpr();
        while (accept("or")) {
            f.or(andExpr());
        }
        return f;
    }

    private QFilter andExpr() {
        QFilter f = primary();
        while (accept("and")) {
            f.and(primary());
        }
        return f;
    }

    private QFilter primary() {
        if (accept("(")) {
            QFilter f = orExpr();
            if (!accept(")")) {
                throw new IllegalArgumentException("A ')' is missing in the filter text");
            }
            return f;
        }
        String property = next();
        String cp = next().toLowerCase();
        if ("not".equals(cp)) {
            cp = "not " + next().toLowerCase();
        } else if ("is".equals(cp)) {
            cp = accept("not") ? "is not null" : "is null";
            next();
            return new QFilter(property, cp, null);
        }
        Object value;
        if (cp.endsWith("in")) {
            List<Object> list = new ArrayList<>();
            if (!accept("(")) {
                value = value();
                return new QFilter(property, cp, value);
            }
            if (!accept(")")) {
                do {
                    list.add(value());
                } while (accept(","));
                if (!accept(")")) {
                    throw new IllegalArgumentException("A ')' is missing after the list in the filter text");
                }
            }
            value = list;
        } else {
            value = value();
        }
        return new QFilter(property, cp, value);
    }

    private Object value() {
        String t = next();
        if ("?".equals(t)) {
            if (param >= params.length) {
                throw new IllegalArgumentException("The filter text has more ? than parameters");
            }
            return params[param++];
        }
        if (t.startsWith("'")) {
            return t.substring(1);
        }
        if ("null".equalsIgnoreCase(t)) {
            return null;
        }
        if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
            return Boolean.valueOf(t);
        }
        if (t.matches("-?\\d+")) {
            return Long.valueOf(t);
        }
        if (t.matches("-?\\d*\\.\\d+")) {
            return new BigDecimal(t);
        }
        return t;
    }
}
