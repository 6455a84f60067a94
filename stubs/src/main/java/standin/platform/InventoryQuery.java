// Stand-in: a stand-in for the IoT platform's server, written for the gateway's calls.
package standin.platform;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * The inventory query language, as far as the gateway uses it: `field op value` with eq, ne, gt,
 * ge, lt, le; has(fragment); and, or and parentheses. Field names may be quoted ('owner'), values
 * are quoted ('a''b' holds a quote) or bare words. An eq value with `*` is a glob, in which `[;/]`
 * is a character class. Times compare as instants; `lastUpdated.date` reads `lastUpdated`. A leading
 * `$filter=` is dropped, as is a trailing `$orderby=…`.
 */
final class InventoryQuery {

    private final List<Token> tokens = new ArrayList<>();
    private int pos;

    private InventoryQuery(String text) {
        tokenize(text);
    }

    /** Parses the query into a test on a managed object, or fails with 400. */
    static Predicate<Map<String, Object>> parse(String query) {
        String text = query.trim();
        if (text.startsWith("$filter=")) {
            text = text.substring("$filter=".length());
        }
        // The platform sorts results by the $orderby clause; here the clause is cut off, so
        // results stay in the order the objects were created.
        int orderBy = text.indexOf("$orderby=");
        if (orderBy >= 0) {
            text = text.substring(0, orderBy);
        }
        InventoryQuery parser = new InventoryQuery(text);
        if (parser.tokens.isEmpty()) {
            return mo -> true;
        }
        Predicate<Map<String, Object>> result = parser.or();
        if (parser.pos < parser.tokens.size()) {
            throw parser.error("unexpected '" + parser.tokens.get(parser.pos).text + "'");
        }
        return result;
    }

    private Predicate<Map<String, Object>> or() {
        Predicate<Map<String, Object>> left = and();
        while (nextIsWord("or")) {
            pos++;
            left = left.or(and());
        }
        return left;
    }

    private Predicate<Map<String, Object>> and() {
        Predicate<Map<String, Object>> left = factor();
        while (nextIsWord("and")) {
            pos++;
            left = left.and(factor());
        }
        return left;
    }

    private Predicate<Map<String, Object>> factor() {
        Token token = take();
        if (token.isSymbol("(")) {
            Predicate<Map<String, Object>> inner = or();
            expect(")");
            return inner;
        }
        if (!token.quoted && token.text.equalsIgnoreCase("has") && pos < tokens.size() && tokens.get(pos).isSymbol("(")) {
            pos++;
            String fragment = take().text;
            expect(")");
            return mo -> mo.get(fragment) != null;
        }
        if (token.symbol) {
            throw error("unexpected '" + token.text + "'");
        }
        String field = token.text;
        String op = take().text.toLowerCase();
        String value = take().text;
        // The platform's query language also has forms such as not(...) and bygroupid(...); here
        // those and any operator but the six below fail with 400.
        switch (op) {
            case "eq":
                return mo -> equalsValue(resolve(mo, field), value);
            case "ne":
                return mo -> !equalsValue(resolve(mo, field), value);
            case "gt":
                return mo -> compare(resolve(mo, field), value, c -> c > 0);
            case "ge":
                return mo -> compare(resolve(mo, field), value, c -> c >= 0);
            case "lt":
                return mo -> compare(resolve(mo, field), value, c -> c < 0);
            case "le":
                return mo -> compare(resolve(mo, field), value, c -> c <= 0);
            default:
                throw error("unknown operator '" + op + "'");
        }
    }

    /** Reads a field; a dotted name walks into fragments, and `x.date` of a plain time reads x. */
    static Object resolve(Map<String, Object> mo, String field) {
        if (mo.containsKey(field)) {
            return mo.get(field);
        }
        Object current = mo;
        for (String part : field.split("\\.")) {
            if (current instanceof Map) {
                current = ((Map<?, ?>) current).get(part);
            } else if (current instanceof String && part.equals("date")) {
                return current;
            } else {
                return null;
            }
        }
        return current;
    }

    private static boolean equalsValue(Object actual, String value) {
        if (actual instanceof List) {
            return ((List<?>) actual).stream().anyMatch(item -> equalsValue(item, value));
        }
        if (actual == null || actual instanceof Map) {
            return false;
        }
        String text = String.valueOf(actual);
        return value.indexOf('*') >= 0 ? glob(value).matcher(text).matches() : text.equals(value);
    }

    /** Compares as times, else as numbers, else as text; a missing or structured field never matches. */
    private static boolean compare(Object actual, String value, IntPredicate test) {
        if (actual == null || actual instanceof Map || actual instanceof List) {
            return false;
        }
        String text = String.valueOf(actual);
        Instant left = Call.parseTime(text);
        Instant right = Call.parseTime(value);
        if (left != null && right != null) {
            return test.test(left.compareTo(right));
        }
        try {
            return test.test(new BigDecimal(text).compareTo(new BigDecimal(value)));
        } catch (NumberFormatException e) {
            return test.test(text.compareTo(value));
        }
    }

    /** `*` is any run of characters and `[…]` a set of characters; everything else is literal. */
    static Pattern glob(String value) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            int close = c == '[' ? value.indexOf(']', i + 1) : -1;
            if (c == '*') {
                regex.append(".*");
            } else if (close > i + 1) {
                regex.append('[');
                for (char member : value.substring(i + 1, close).toCharArray()) {
                    regex.append(Character.isLetterOrDigit(member) ? "" : "\\").append(member);
                }
                regex.append(']');
                i = close;
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    private void tokenize(String text) {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')') {
                tokens.add(new Token(String.valueOf(c), false, true));
                i++;
            } else if (c == '\'') {
                StringBuilder value = new StringBuilder();
                i++;
                while (true) {
                    if (i >= text.length()) {
                        throw error("unclosed quote");
                    }
                    if (text.charAt(i) == '\'') {
                        if (i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                            value.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    value.append(text.charAt(i++));
                }
                tokens.add(new Token(value.toString(), true, false));
            } else {
                int start = i;
                while (i < text.length() && !Character.isWhitespace(text.charAt(i))
                        && text.charAt(i) != '(' && text.charAt(i) != ')') {
                    i++;
                }
                tokens.add(new Token(text.substring(start, i), false, false));
            }
        }
    }

    private boolean nextIsWord(String word) {
        if (pos >= tokens.size()) {
            return false;
        }
        Token token = tokens.get(pos);
        return !token.quoted && !token.symbol && token.text.equalsIgnoreCase(word);
    }

    private Token take() {
        if (pos >= tokens.size()) {
            throw error("unexpected end");
        }
        return tokens.get(pos++);
    }

    private void expect(String symbol) {
        if (!take().isSymbol(symbol)) {
            throw error("'" + symbol + "' expected");
        }
    }

    private Call.Failure error(String message) {
        return new Call.Failure(400, "badQuery", "Query: " + message);
    }

    private static final class Token {
        final String text;
        final boolean quoted;
        final boolean symbol;

        Token(String text, boolean quoted, boolean symbol) {
            this.text = text;
            this.quoted = quoted;
            this.symbol = symbol;
        }

        boolean isSymbol(String s) {
            return symbol && text.equals(s);
        }
    }
}
