package com.pelvanix.query.parser;

import com.pelvanix.query.common.QueryException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses the filter of a search query:
 * <pre>
 *   expr    := and ("or" and)*
 *   and     := not ("and" not)*
 *   not     := "not" not | "(" expr ")" | "true" | "false" | compare
 *   compare := path ("=" | "!=" | "&lt;" | "&lt;=" | "&gt;" | "&gt;=" | "like") value
 *            | path ["not"] "in" "(" value ("," value)* ")"
 *            | path ["not"] "in" "(" query ")"
 *            | path "is" ["not"] "set"
 * </pre>
 * A path is property names joined by '.', a name may hold spaces ("IP Address"); a value is a
 * quoted string ('...' or "...") or a bare word or number. Keywords are case-insensitive. A query
 * in parentheses (one with "where" or "of" of its own, e.g. "vm in (vm where name = 'a')") is a
 * sub query: the path's values are compared with the keys of the objects it finds.
 */
public class ExpressionParser {

    private final String text;
    /** Where each token starts in the text. */
    private final List<Integer> starts = new ArrayList<>();
    private final List<String> tokens;
    private int pos;
    private Expression.BooleanExpression expression;

    public ExpressionParser(String text) {
        this.text = text;
        this.tokens = tokenize(text, starts);
    }

    /**
     * Parses the filter of the input from its token at start on; a leading "where" there is
     * skipped ("where name = 'a'" parses as "name = 'a'"). The type and data model are those the
     * filter is written for: {@link QueryParser#getPropUsedFromExpr} checks its properties against them.
     */
    public ExpressionParser(QueryParser.Input input, int start,
            com.pelvanix.model.protobufs.ObjectType objectType, com.pelvanix.model.datamodel.DataModel dataModel) {
        this.text = input.getText();
        this.tokens = tokenize(text, starts);
        this.pos = start;
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("where")) {
            pos++;
        }
    }

    /**
     * @throws QueryException (SYNTAX_ERROR) when the text is not a filter
     */
    public void parse() {
        expression = parseOr();
        if (pos < tokens.size()) {
            throw syntax("Unexpected " + tokens.get(pos));
        }
    }

    public Expression.BooleanExpression getExpression() {
        return expression;
    }

    private Expression.BooleanExpression parseOr() {
        Expression.BooleanExpression left = parseAnd();
        while (isKeyword("or")) {
            pos++;
            left = new Expression.OrExpression(left, parseAnd());
        }
        return left;
    }

    private Expression.BooleanExpression parseAnd() {
        Expression.BooleanExpression left = parseNot();
        while (isKeyword("and")) {
            pos++;
            left = new Expression.AndExpression(left, parseNot());
        }
        return left;
    }

    private Expression.BooleanExpression parseNot() {
        if (isKeyword("not")) {
            pos++;
            return new Expression.NotExpression(parseNot());
        }
        if (is("(")) {
            pos++;
            Expression.BooleanExpression inner = parseOr();
            expect(")");
            return inner;
        }
        if ((isKeyword("true") || isKeyword("false")) && (pos + 1 >= tokens.size() || isBoundary(tokens.get(pos + 1)))) {
            return new Expression.ConstBooleanExpression(Boolean.parseBoolean(tokens.get(pos++).toLowerCase(Locale.ROOT)));
        }
        return parseCompare();
    }

    private boolean isBoundary(String token) {
        String t = token.toLowerCase(Locale.ROOT);
        return t.equals(")") || t.equals("and") || t.equals("or");
    }

    private Expression.BooleanExpression parseCompare() {
        StringBuilder path = new StringBuilder();
        while (pos < tokens.size() && !isOperatorStart()) {
            String t = tokens.get(pos++);
            if (path.length() > 0 && !t.equals(".") && path.charAt(path.length() - 1) != '.') {
                path.append(' ');
            }
            path.append(t);
        }
        if (path.length() == 0 || pos >= tokens.size()) {
            throw syntax("Expected a comparison");
        }
        Expression.VariableExpression variable = new Expression.VariableExpression(path.toString());
        if (isKeyword("is")) {
            pos++;
            boolean set = true;
            if (isKeyword("not")) {
                pos++;
                set = false;
            }
            expectKeyword("set");
            return new Expression.ExistsExpression(variable, set);
        }
        if (isKeyword("not") || isKeyword("in")) {
            boolean negated = isKeyword("not");
            if (negated) {
                pos++;
            }
            expectKeyword("in");
            expect("(");
            int close = subQueryEnd();
            if (close >= 0) {
                String subQuery = text.substring(starts.get(pos), starts.get(close)).trim();
                pos = close + 1;
                return new Expression.NestedQueryBinaryExpression(variable,
                        negated ? Expression.BinaryOp.NOT_IN : Expression.BinaryOp.IN,
                        new Expression.SubQueryExpression(subQuery));
            }
            List<Expression.ConstantExpression> values = new ArrayList<>();
            if (!is(")")) {
                values.add(parseValue());
                while (is(",")) {
                    pos++;
                    values.add(parseValue());
                }
            }
            expect(")");
            return new Expression.BaseBinaryExpression(variable,
                    negated ? Expression.BinaryOp.NOT_IN : Expression.BinaryOp.IN, new Expression.ListConstantExpression(values));
        }
        String op = tokens.get(pos++).toLowerCase(Locale.ROOT);
        Expression.BinaryOp binaryOp;
        switch (op) {
            case "=": binaryOp = Expression.BinaryOp.EQ; break;
            case "!=": binaryOp = Expression.BinaryOp.NEQ; break;
            case "<": binaryOp = Expression.BinaryOp.LT; break;
            case "<=": binaryOp = Expression.BinaryOp.LE; break;
            case ">": binaryOp = Expression.BinaryOp.GT; break;
            case ">=": binaryOp = Expression.BinaryOp.GE; break;
            case "like": binaryOp = Expression.BinaryOp.LIKE; break;
            default: throw syntax("Unknown operator " + op);
        }
        return new Expression.BaseBinaryExpression(variable, binaryOp, parseValue());
    }

    private Expression.ConstantExpression parseValue() {
        if (pos >= tokens.size()) {
            throw syntax("Expected a value");
        }
        String t = tokens.get(pos++);
        if (t.length() >= 2 && (t.charAt(0) == '\'' || t.charAt(0) == '"')) {
            return new Expression.StringConstantExpression(t.substring(1, t.length() - 1), true);
        }
        return new Expression.StringConstantExpression(t, false);
    }

    /**
     * @return the index of the ")" that closes the parenthesis before the current token when what
     * lies between is a query (it has "where" or "of" outside parentheses of its own), else -1
     */
    private int subQueryEnd() {
        boolean query = false;
        int depth = 0;
        for (int i = pos; i < tokens.size(); i++) {
            String t = tokens.get(i);
            if (t.equals("(")) {
                depth++;
            } else if (t.equals(")")) {
                if (depth == 0) {
                    return query ? i : -1;
                }
                depth--;
            } else if (depth == 0 && (t.equalsIgnoreCase("where") || t.equalsIgnoreCase("of"))) {
                query = true;
            }
        }
        return -1;
    }

    private boolean isOperatorStart() {
        String t = tokens.get(pos).toLowerCase(Locale.ROOT);
        return t.equals("=") || t.equals("!=") || t.equals("<") || t.equals("<=") || t.equals(">") || t.equals(">=")
                || t.equals("like") || t.equals("in") || t.equals("is")
                || (t.equals("not") && pos + 1 < tokens.size() && tokens.get(pos + 1).equalsIgnoreCase("in"));
    }

    private boolean is(String token) {
        return pos < tokens.size() && tokens.get(pos).equals(token);
    }

    private boolean isKeyword(String keyword) {
        return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(keyword);
    }

    private void expect(String token) {
        if (!is(token)) {
            throw syntax("Expected " + token);
        }
        pos++;
    }

    private void expectKeyword(String keyword) {
        if (!isKeyword(keyword)) {
            throw syntax("Expected " + keyword);
        }
        pos++;
    }

    private QueryException syntax(String message) {
        return new QueryException(QueryException.Status.SYNTAX_ERROR, message + " at token " + pos + " of " + tokens);
    }

    /**
     * Splits into quoted strings (quotes kept, \' escapes), operators, '(', ')', ',', '.' and words;
     * adds where each token starts to starts.
     */
    static List<String> tokenize(String text, List<Integer> starts) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder().append(c);
                int j = i + 1;
                while (j < text.length() && text.charAt(j) != c) {
                    if (text.charAt(j) == '\\' && j + 1 < text.length()) {
                        j++;
                    }
                    sb.append(text.charAt(j++));
                }
                if (j >= text.length()) {
                    throw new QueryException(QueryException.Status.SYNTAX_ERROR, "Unterminated string in " + text);
                }
                starts.add(i);
                tokens.add(sb.append(c).toString());
                i = j + 1;
            } else if (c == '!' || c == '<' || c == '>') {
                if (i + 1 < text.length() && text.charAt(i + 1) == '=') {
                    starts.add(i);
                    tokens.add(text.substring(i, i + 2));
                    i += 2;
                } else {
                    starts.add(i);
                    tokens.add(String.valueOf(c));
                    i++;
                }
            } else if (c == '=' || c == '(' || c == ')' || c == ',' || c == '.') {
                starts.add(i);
                tokens.add(String.valueOf(c));
                i++;
            } else {
                int j = i;
                while (j < text.length() && !Character.isWhitespace(text.charAt(j)) && ("'\"!<>=(),.".indexOf(text.charAt(j)) < 0
                        || isDecimalPoint(text, i, j, tokens))) {
                    j++;
                }
                starts.add(i);
                tokens.add(text.substring(i, j));
                i = j;
            }
        }
        return tokens;
    }

    /** True when the '.' at "at" continues a number begun at start and is followed by a digit. */
    private static boolean isDecimalPoint(String text, int start, int at, List<String> tokens) {
        if (text.charAt(at) != '.' || at + 1 >= text.length() || !Character.isDigit(text.charAt(at + 1))
                || (!tokens.isEmpty() && tokens.get(tokens.size() - 1).equals("."))) {
            return false;
        }
        int k = start;
        if (k < at && text.charAt(k) == '-') {
            k++;
        }
        if (k == at) {
            return false;
        }
        for (; k < at; k++) {
            if (!Character.isDigit(text.charAt(k))) {
                return false;
            }
        }
        return true;
    }
}
