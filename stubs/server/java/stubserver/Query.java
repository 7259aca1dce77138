// Stand-in for the BaaS backend's user query language (where, params, orderBy), used by tests and the start command.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A where is conditions joined by AND and OR (AND binds tighter): path op value, or a where in brackets. */
final class Query {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:(\\?)|'((?:[^']|'')*)'|(-?\\d+(?:\\.\\d+)?)(?![\\w.])|(<>|<=|>=|=|<|>)|([A-Za-z_][\\w.]*)|([()]))\\s*");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?");

    private record Cond(String[] path, String op, JsonElement value) implements Predicate<JsonObject> {
        public boolean test(JsonObject doc) {
            JsonElement v = resolve(doc, path);
            if (v == null) {
                return false;
            }
            if (op.equals("contains")) {
                if (v.isJsonArray()) {
                    for (JsonElement e : v.getAsJsonArray()) {
                        if (e.isJsonPrimitive() && compare(e, value) == 0) {
                            return true;
                        }
                    }
                    return false;
                }
                return v.isJsonPrimitive() && v.getAsString().contains(value.getAsString());
            }
            if (!v.isJsonPrimitive()) {
                return false;
            }
            int c = compare(v, value);
            switch (op) {
                case "=": return c == 0;
                case "<>": return c != 0;
                case "<": return c < 0;
                case ">": return c > 0;
                case "<=": return c <= 0;
                default: return c >= 0;
            }
        }
    }

    private Query() {
    }

    /** The matching rule of a where; an empty where matches everything. */
    static Predicate<JsonObject> where(String where, JsonArray params) {
        if (where == null || where.isBlank()) {
            return doc -> true;
        }
        Iterator<JsonElement> param = params == null ? new JsonArray().iterator() : params.iterator();
        int[] at = {0};
        Predicate<JsonObject> rule = anyOf(where, TOKEN.matcher(where), at, param);
        if (at[0] < where.length()) {
            throw new IllegalArgumentException("unmatched ) at " + at[0] + " in " + where);
        }
        return rule;
    }

    /** The where from at[0] up to its end or an unmatched ")", where at[0] is left. */
    private static Predicate<JsonObject> anyOf(String where, Matcher m, int[] at, Iterator<JsonElement> param) {
        List<List<Predicate<JsonObject>>> anyOf = new ArrayList<>();
        List<Predicate<JsonObject>> allOf = new ArrayList<>();
        anyOf.add(allOf);
        int pos = at[0];
        while (pos < where.length()) {
            if ("(".equals(word(m, where, pos, 6))) {
                at[0] = m.end();
                allOf.add(anyOf(where, m, at, param));
                if (!")".equals(word(m, where, at[0], 6))) {
                    throw new IllegalArgumentException(") expected at " + at[0] + " in " + where);
                }
            } else {
                String path = word(m, where, pos, 5);
                if (path == null || path.equalsIgnoreCase("AND") || path.equalsIgnoreCase("OR")) {
                    throw new IllegalArgumentException("path expected at " + pos + " in " + where);
                }
                pos = m.end();
                String op = word(m, where, pos, 4);
                if (op == null && "contains".equalsIgnoreCase(word(m, where, pos, 5))) {
                    op = "contains";
                }
                if (op == null) {
                    throw new IllegalArgumentException("operator expected at " + pos + " in " + where);
                }
                pos = m.end();
                if (word(m, where, pos, 0) == null) {
                    throw new IllegalArgumentException("value expected at " + pos + " in " + where);
                }
                JsonElement value;
                if (m.group(1) != null) {
                    if (!param.hasNext()) {
                        throw new IllegalArgumentException("too few params for " + where);
                    }
                    value = param.next();
                } else if (m.group(2) != null) {
                    value = new JsonPrimitive(m.group(2).replace("''", "'"));
                } else if (m.group(3) != null) {
                    value = new JsonPrimitive(new BigDecimal(m.group(3)));
                } else {
                    throw new IllegalArgumentException("value expected at " + pos + " in " + where);
                }
                allOf.add(new Cond(path.split("\\."), op, value));
            }
            pos = m.end();
            if (pos < where.length() && !")".equals(word(m, where, pos, 6))) {
                String join = word(m, where, pos, 5);
                if ("OR".equalsIgnoreCase(join)) {
                    allOf = new ArrayList<>();
                    anyOf.add(allOf);
                } else if (!"AND".equalsIgnoreCase(join)) {
                    throw new IllegalArgumentException("AND or OR expected at " + pos + " in " + where);
                }
                pos = m.end();
            } else if (pos < where.length()) {
                break;
            }
        }
        at[0] = pos;
        return doc -> anyOf.stream().anyMatch(group -> group.stream().allMatch(c -> c.test(doc)));
    }

    /** "path [ASC|DESC]"; missing values come last. Null for an empty orderBy. */
    static Comparator<JsonObject> order(String orderBy) {
        String[] words = orderBy == null ? new String[0] : orderBy.trim().split("\\s+");
        if (words.length == 0 || words[0].isEmpty()) {
            return null;
        }
        if (words.length > 2 || (words.length == 2 && !words[1].matches("(?i)ASC|DESC"))) {
            throw new IllegalArgumentException("bad orderBy " + orderBy);
        }
        String[] path = words[0].split("\\.");
        boolean desc = words.length == 2 && words[1].equalsIgnoreCase("DESC");
        return (a, b) -> {
            JsonElement x = resolve(a, path);
            JsonElement y = resolve(b, path);
            x = x != null && x.isJsonPrimitive() ? x : null;
            y = y != null && y.isJsonPrimitive() ? y : null;
            if (x == null || y == null) {
                return x == y ? 0 : x == null ? 1 : -1;
            }
            return desc ? compare(y, x) : compare(x, y);
        };
    }

    /** The next token if it starts at pos and is of the group wanted (0: any value group 1-3). */
    private static String word(Matcher m, String where, int pos, int group) {
        m.region(pos, where.length());
        if (!m.lookingAt()) {
            return null;
        }
        if (group == 0) {
            return m.group(1) != null || m.group(2) != null || m.group(3) != null ? "" : null;
        }
        return m.group(group);
    }

    private static JsonElement resolve(JsonObject doc, String[] path) {
        JsonElement e = doc;
        for (String key : path) {
            if (!e.isJsonObject()) {
                return null;
            }
            e = e.getAsJsonObject().get(key);
            if (e == null || e.isJsonNull()) {
                return null;
            }
        }
        return e;
    }

    /** As numbers when both are, else as text (a boolean's text is true or false). */
    private static int compare(JsonElement a, JsonElement b) {
        String x = a.getAsString();
        String y = b.getAsString();
        if (!a.getAsJsonPrimitive().isBoolean() && !b.getAsJsonPrimitive().isBoolean()
                && NUMBER.matcher(x).matches() && NUMBER.matcher(y).matches()) {
            return new BigDecimal(x).compareTo(new BigDecimal(y));
        }
        return x.compareTo(y);
    }
}
