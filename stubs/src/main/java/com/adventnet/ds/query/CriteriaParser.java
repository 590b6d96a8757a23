// Part of the stand-in for the application framework's Criteria (not served by any registry):
// reads a criteria from its text form, the form Criteria.toString writes, e.g.
// ((ArchivePolicy.TABLE_NAME = 'X') AND (NOT (Events.TIME < 1000) OR (Events.ID IN (1, 2)))).
// Operators: = != <> > >= < <= LIKE, NOT LIKE, IN, NOT IN, IS NULL, IS NOT NULL, STARTS_WITH,
// ENDS_WITH, CONTAINS, NOT_CONTAINS, BETWEEN a AND b, NOT_BETWEEN a AND b. Values: 'text' (quotes
// doubled inside), numbers, true, false, null, (lists), or another Table.COLUMN.
package com.adventnet.ds.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class CriteriaParser {

    private final String text;
    private final boolean caseSensitive;
    private int pos;

    private CriteriaParser(String text, boolean caseSensitive) {
        this.text = text;
        this.caseSensitive = caseSensitive;
    }

    static Criteria parse(String text, boolean caseSensitive) {
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("No criteria text");
        }
        CriteriaParser p = new CriteriaParser(text, caseSensitive);
        Criteria c = p.expression();
        p.skip();
        if (p.pos < text.length()) {
            throw p.error("Unexpected text");
        }
        return c;
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException(what + " at " + pos + " in criteria: " + text);
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    /** Consumes the keyword (any case, whole word) when it comes next. */
    private boolean keyword(String word) {
        skip();
        int end = pos + word.length();
        if (end <= text.length() && text.regionMatches(true, pos, word, 0, word.length())
                && (end == text.length() || !isIdentifierPart(text.charAt(end)))) {
            pos = end;
            return true;
        }
        return false;
    }

    private boolean symbol(String s) {
        skip();
        if (text.startsWith(s, pos)) {
            pos += s.length();
            return true;
        }
        return false;
    }

    private static boolean isIdentifierPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    private Criteria expression() {
        Criteria c = term();
        while (keyword("OR")) {
            c = c.or(term());
        }
        return c;
    }

    private Criteria term() {
        Criteria c = factor();
        while (keyword("AND")) {
            c = c.and(factor());
        }
        return c;
    }

    private Criteria factor() {
        if (keyword("NOT")) {
            return factor().negate();
        }
        skip();
        if (symbol("(")) {
            Criteria c = expression();
            if (!symbol(")")) {
                throw error("Missing )");
            }
            return c;
        }
        return comparison();
    }

    private String identifier() {
        skip();
        if (pos < text.length() && text.charAt(pos) == '"') {
            int end = text.indexOf('"', pos + 1);
            if (end < 0) {
                throw error("Unclosed name");
            }
            String s = text.substring(pos + 1, end);
            pos = end + 1;
            return s;
        }
        int start = pos;
        while (pos < text.length() && isIdentifierPart(text.charAt(pos))) {
            pos++;
        }
        if (start == pos) {
            throw error("Name expected");
        }
        return text.substring(start, pos);
    }

    private Column column() {
        String first = identifier();
        if (symbol(".")) {
            return Column.getColumn(first, identifier());
        }
        return Column.getColumn(null, first);
    }

    private Criteria comparison() {
        Column column = column();
        int op;
        if (symbol("!=") || symbol("<>")) {
            op = QueryConstants.NOT_EQUAL;
        } else if (symbol(">=")) {
            op = QueryConstants.GREATER_EQUAL;
        } else if (symbol("<=")) {
            op = QueryConstants.LESS_EQUAL;
        } else if (symbol(">")) {
            op = QueryConstants.GREATER_THAN;
        } else if (symbol("<")) {
            op = QueryConstants.LESS_THAN;
        } else if (symbol("=")) {
            op = QueryConstants.EQUAL;
        } else if (keyword("IS")) {
            boolean not = keyword("NOT");
            if (!keyword("NULL")) {
                throw error("NULL expected");
            }
            return new Criteria(column, null, not ? QueryConstants.NOT_EQUAL : QueryConstants.EQUAL, caseSensitive);
        } else if (keyword("NOT")) {
            if (keyword("LIKE")) {
                op = QueryConstants.NOT_LIKE;
            } else if (keyword("IN")) {
                op = QueryConstants.NOT_IN;
            } else {
                throw error("LIKE or IN expected");
            }
        } else if (keyword("LIKE")) {
            op = QueryConstants.LIKE;
        } else if (keyword("IN")) {
            op = QueryConstants.IN;
        } else if (keyword("STARTS_WITH")) {
            op = QueryConstants.STARTS_WITH;
        } else if (keyword("ENDS_WITH")) {
            op = QueryConstants.ENDS_WITH;
        } else if (keyword("NOT_CONTAINS")) {
            op = QueryConstants.NOT_CONTAINS;
        } else if (keyword("CONTAINS")) {
            op = QueryConstants.CONTAINS;
        } else if (keyword("NOT_BETWEEN")) {
            op = QueryConstants.NOT_BETWEEN;
        } else if (keyword("BETWEEN")) {
            op = QueryConstants.BETWEEN;
        } else {
            throw error("Operator expected");
        }
        Object value;
        if (op == QueryConstants.BETWEEN || op == QueryConstants.NOT_BETWEEN) {
            Object low = literal();
            if (!keyword("AND")) {
                throw error("AND expected");
            }
            value = new Object[] {low, literal()};
        } else if (op == QueryConstants.IN || op == QueryConstants.NOT_IN) {
            if (!symbol("(")) {
                throw error("( expected");
            }
            List<Object> values = new ArrayList<>();
            if (!symbol(")")) {
                do {
                    values.add(literal());
                } while (symbol(","));
                if (!symbol(")")) {
                    throw error(") expected");
                }
            }
            value = values.toArray();
        } else {
            skip();
            char ch = pos < text.length() ? text.charAt(pos) : 0;
            if (Character.isLetter(ch) || ch == '_' || ch == '"') {
                int save = pos;
                String word = identifier().toLowerCase(Locale.ENGLISH);
                pos = save;
                value = "true".equals(word) || "false".equals(word) || "null".equals(word) ? literal() : column();
            } else {
                value = literal();
            }
        }
        return new Criteria(column, value, op, caseSensitive);
    }

    private Object literal() {
        skip();
        if (pos >= text.length()) {
            throw error("Value expected");
        }
        char ch = text.charAt(pos);
        if (ch == '\'') {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (true) {
                if (pos >= text.length()) {
                    throw error("Unclosed text");
                }
                char c = text.charAt(pos++);
                if (c == '\'') {
                    if (pos < text.length() && text.charAt(pos) == '\'') {
                        sb.append('\'');
                        pos++;
                    } else {
                        break;
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
        if (keyword("null")) {
            return null;
        }
        if (keyword("true")) {
            return Boolean.TRUE;
        }
        if (keyword("false")) {
            return Boolean.FALSE;
        }
        int start = pos;
        if (ch == '-' || ch == '+') {
            pos++;
        }
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        String number = text.substring(start, pos);
        if (number.isEmpty() || "-".equals(number) || "+".equals(number)) {
            throw error("Value expected");
        }
        BigDecimal n = new BigDecimal(number);
        if (n.scale() <= 0) {
            try {
                return n.longValueExact();
            } catch (ArithmeticException e) {
                return n;
            }
        }
        return n;
    }

    /** The text form of a criteria, as parse reads it. */
    static String format(Criteria c) {
        StringBuilder sb = new StringBuilder();
        if (c.isNegated()) {
            sb.append("NOT ");
        }
        if (c.isCompound()) {
            sb.append('(').append(format(c.getLeftCriteria())).append(' ').append(c.getOperator()).append(' ')
                    .append(format(c.getRightCriteria())).append(')');
            return sb.toString();
        }
        sb.append('(').append(columnText(c.getColumn())).append(' ');
        Object v = c.getValue();
        int op = c.getComparator();
        if (v == null && (op == QueryConstants.EQUAL || op == QueryConstants.NOT_EQUAL)) {
            return sb.append(op == QueryConstants.EQUAL ? "IS NULL)" : "IS NOT NULL)").toString();
        }
        String[] names = {"=", "!=", "LIKE", "NOT LIKE", ">=", ">", "<=", "<", "IN", "NOT IN", "STARTS_WITH", "ENDS_WITH",
            "CONTAINS", "NOT_CONTAINS", "BETWEEN", "NOT_BETWEEN"};
        sb.append(op >= 0 && op < names.length ? names[op] : "op" + op).append(' ');
        if (v instanceof DerivedColumn) {
            sb.append('(').append(((DerivedColumn) v).getSubQuery()).append(')');
        } else if (v instanceof Column) {
            sb.append(columnText((Column) v));
        } else if (op == QueryConstants.BETWEEN || op == QueryConstants.NOT_BETWEEN) {
            List<Object> b = com.adventnet.db.api.SQLBuilder.valuesOf(v);
            sb.append(literalText(b.isEmpty() ? null : b.get(0))).append(" AND ").append(literalText(b.size() < 2 ? null : b.get(1)));
        } else if (v != null && (v.getClass().isArray() && !(v instanceof byte[]) || v instanceof java.util.Collection)
                || op == QueryConstants.IN || op == QueryConstants.NOT_IN) {
            sb.append('(');
            boolean first = true;
            for (Object o : com.adventnet.db.api.SQLBuilder.valuesOf(v)) {
                sb.append(first ? "" : ", ").append(literalText(o));
                first = false;
            }
            sb.append(')');
        } else {
            sb.append(literalText(v));
        }
        return sb.append(')').toString();
    }

    private static String columnText(Column c) {
        if (c == null) {
            return "?";
        }
        if (c instanceof Function || c instanceof DerivedColumn || c instanceof CaseExpression) {
            return c.toString();
        }
        String name = c.getColumnName() != null ? c.getColumnName() : String.valueOf(c.getColumnIndex());
        return c.getTableAlias() == null ? name : c.getTableAlias() + "." + name;
    }

    private static String literalText(Object v) {
        if (v == null || v.equals(null)) {
            return "null";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof java.util.Date) {
            return String.valueOf(((java.util.Date) v).getTime());
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }
}
