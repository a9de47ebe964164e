// Stand-in for the host platform: the small expression evaluator shared by filters, select expressions and formulas.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class Expression {
    private interface Node { Object eval(Ctx c); }
    private record Ctx(Function<String, Object> paths, Object[] params, Map<String, Function<Object[], Object>> functions) {}
    private record Tok(char kind, String text, int pos) {} // kind: n number, s string, i identifier/path, o operator, e end

    private final String text;
    private final List<Tok> toks = new ArrayList<>();
    private final Set<String> paths = new LinkedHashSet<>();
    private int at;
    private int paramCount;
    private final Node root;

    private Expression(String text) {
        if (text == null) throw new IllegalArgumentException("Syntax error: expression is null");
        this.text = text;
        tokenize();
        root = parseOr();
        if (peek().kind != 'e') throw error(peek());
    }

    public static Expression parse(String text) {
        return new Expression(text);
    }

    public static Object eval(String text, Function<String, Object> paths, Object[] params) {
        return parse(text).eval(paths, params);
    }

    public Object eval(Function<String, Object> paths, Object[] params) {
        return eval(paths, params, Collections.emptyMap());
    }

    public Object eval(Function<String, Object> paths, Object[] params, Map<String, Function<Object[], Object>> functions) {
        return root.eval(new Ctx(paths, params, functions == null ? Collections.emptyMap() : functions));
    }

    public Set<String> paths() {
        return Collections.unmodifiableSet(paths);
    }

    public static boolean truthy(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return toDecimal((Number) v).signum() != 0;
        if (v instanceof String) return !((String) v).isEmpty() && !"false".equalsIgnoreCase((String) v);
        return v != null;
    }

    // ---- tokenizer ----

    private void tokenize() {
        int i = 0, n = text.length();
        while (i < n) {
            char ch = text.charAt(i);
            if (Character.isWhitespace(ch)) { i++; continue; }
            int start = i;
            if (Character.isDigit(ch) || (ch == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1)))) {
                while (i < n && Character.isDigit(text.charAt(i))) i++;
                if (i < n && text.charAt(i) == '.') {
                    i++;
                    if (i >= n || !Character.isDigit(text.charAt(i))) throw error(start);
                    while (i < n && Character.isDigit(text.charAt(i))) i++;
                }
                toks.add(new Tok('n', text.substring(start, i), start));
            } else if (ch == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) throw error(start);
                    char c = text.charAt(i++);
                    if (c == '\'') {
                        if (i < n && text.charAt(i) == '\'') { sb.append('\''); i++; } else break;
                    } else sb.append(c);
                }
                toks.add(new Tok('s', sb.toString(), start));
            } else if (Character.isLetter(ch) || ch == '_') {
                while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '.')) i++;
                toks.add(new Tok('i', text.substring(start, i), start));
            } else {
                String two = i + 1 < n ? text.substring(i, i + 2) : "";
                if (two.equals("!=") || two.equals("<>") || two.equals(">=") || two.equals("<=")) {
                    toks.add(new Tok('o', two, start));
                    i += 2;
                } else if ("=<>+-*/(),?".indexOf(ch) >= 0) {
                    toks.add(new Tok('o', String.valueOf(ch), start));
                    i++;
                } else throw error(start);
            }
        }
        toks.add(new Tok('e', "", n));
    }

    // ---- parser ----

    private Tok peek() { return toks.get(at); }
    private Tok next() { return toks.get(at++); }
    private boolean isOp(String... ops) {
        Tok t = peek();
        if (t.kind != 'o') return false;
        for (String op : ops) if (op.equals(t.text)) return true;
        return false;
    }
    private boolean isWord(String w) { return peek().kind == 'i' && peek().text.equalsIgnoreCase(w); }
    private void expect(String op) { if (!isOp(op)) throw error(peek()); next(); }
    private IllegalArgumentException error(Tok t) { return error(t.pos); }
    private IllegalArgumentException error(int pos) {
        return new IllegalArgumentException("Syntax error at position " + pos + " in expression: " + text);
    }

    private Node parseOr() {
        Node l = parseAnd();
        while (isWord("or")) {
            next();
            Node a = l, b = parseAnd();
            l = c -> truthy(a.eval(c)) || truthy(b.eval(c));
        }
        return l;
    }

    private Node parseAnd() {
        Node l = parseCmp();
        while (isWord("and")) {
            next();
            Node a = l, b = parseCmp();
            l = c -> truthy(a.eval(c)) && truthy(b.eval(c));
        }
        return l;
    }

    private Node parseCmp() {
        Node l = parseAdd();
        while (isOp("=", "!=", "<>", ">", "<", ">=", "<=")) {
            String op = next().text;
            Node a = l, b = parseAdd();
            l = c -> compare(op, a.eval(c), b.eval(c));
        }
        return l;
    }

    private Node parseAdd() {
        Node l = parseMul();
        while (isOp("+", "-")) {
            char op = next().text.charAt(0);
            Node a = l, b = parseMul();
            l = c -> arith(op, a.eval(c), b.eval(c));
        }
        return l;
    }

    private Node parseMul() {
        Node l = parseUnary();
        while (isOp("*", "/")) {
            char op = next().text.charAt(0);
            Node a = l, b = parseUnary();
            l = c -> arith(op, a.eval(c), b.eval(c));
        }
        return l;
    }

    private Node parseUnary() {
        if (isOp("-")) {
            next();
            Node a = parseUnary();
            return c -> { Object v = a.eval(c); return v == null ? null : num(v).negate(); };
        }
        return parsePrimary();
    }

    private Node parsePrimary() {
        Tok t = next();
        switch (t.kind) {
            case 'n': { BigDecimal v = new BigDecimal(t.text); return c -> v; }
            case 's': { String v = t.text; return c -> v; }
            case 'o':
                if (t.text.equals("?")) {
                    int idx = paramCount++;
                    return c -> {
                        if (c.params == null || idx >= c.params.length) throw new IllegalArgumentException("Missing parameter #" + (idx + 1) + " for expression: " + text);
                        return c.params[idx];
                    };
                }
                if (t.text.equals("(")) {
                    Node inner = parseOr();
                    expect(")");
                    return inner;
                }
                throw error(t);
            case 'i': return parseName(t);
            default: throw error(t);
        }
    }

    private Node parseName(Tok t) {
        String name = t.text, lower = name.toLowerCase(Locale.ROOT);
        switch (lower) {
            case "null": return c -> null;
            case "true": return c -> Boolean.TRUE;
            case "false": return c -> Boolean.FALSE;
            case "case": return parseCase();
            case "and": case "or": case "when": case "then": case "else": case "end": throw error(t);
            default: break;
        }
        if (isOp("(") && name.indexOf('.') < 0) {
            next();
            List<Node> args = new ArrayList<>();
            if (!isOp(")")) {
                args.add(parseOr());
                while (isOp(",")) { next(); args.add(parseOr()); }
            }
            expect(")");
            return c -> call(name, args, c);
        }
        String[] segs = name.split("\\.", -1);
        if (segs.length > 3) throw error(t);
        for (String s : segs) if (s.isEmpty()) throw error(t);
        paths.add(name);
        return c -> {
            if (c.paths == null) throw new IllegalArgumentException("No path resolver for '" + name + "' in expression: " + text);
            return c.paths.apply(name);
        };
    }

    /** "case when c1 then v1 [when c2 then v2 ...] [else v] end": the value of the first true condition, else v (or null). */
    private Node parseCase() {
        List<Node[]> branches = new ArrayList<>();
        while (isWord("when")) {
            next();
            Node condition = parseOr();
            if (!isWord("then")) throw error(peek());
            next();
            branches.add(new Node[]{condition, parseOr()});
        }
        if (branches.isEmpty()) throw error(peek());
        Node otherwise = null;
        if (isWord("else")) {
            next();
            otherwise = parseOr();
        }
        if (!isWord("end")) throw error(peek());
        next();
        Node fallback = otherwise;
        return c -> {
            for (Node[] branch : branches) {
                if (truthy(branch[0].eval(c))) return branch[1].eval(c);
            }
            return fallback == null ? null : fallback.eval(c);
        };
    }

    // ---- evaluation helpers ----

    private Object call(String name, List<Node> argNodes, Ctx c) {
        Object[] args = new Object[argNodes.size()];
        for (int i = 0; i < args.length; i++) args[i] = argNodes.get(i).eval(c);
        Function<Object[], Object> f = c.functions.get(name);
        if (f == null) {
            for (Map.Entry<String, Function<Object[], Object>> e : c.functions.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) { f = e.getValue(); break; }
            }
        }
        if (f != null) return f.apply(args);
        if (name.equalsIgnoreCase("abs")) {
            if (args.length != 1) throw new IllegalArgumentException("abs takes one argument in expression: " + text);
            return args[0] == null ? null : num(args[0]).abs();
        }
        throw new IllegalArgumentException("Unknown function '" + name + "' in expression: " + text);
    }

    private Object arith(char op, Object a, Object b) {
        if (a == null || b == null) return null;
        if (op == '+' && (a instanceof String || b instanceof String)) return str(a) + str(b);
        BigDecimal x = num(a), y = num(b);
        switch (op) {
            case '+': return x.add(y);
            case '-': return x.subtract(y);
            case '*': return x.multiply(y);
            default:
                if (y.signum() == 0) throw new ArithmeticException("Division by zero in expression: " + text);
                BigDecimal r = x.divide(y, 10, RoundingMode.HALF_UP).stripTrailingZeros();
                return r.scale() < 0 ? r.setScale(0) : r;
        }
    }

    private static Boolean compare(String op, Object a, Object b) {
        if (a == null || b == null) {
            if (op.equals("=")) return a == null && b == null;
            if (op.equals("!=") || op.equals("<>")) return (a == null) != (b == null);
            return false;
        }
        if (a instanceof Boolean && b instanceof Number) a = (Boolean) a ? BigDecimal.ONE : BigDecimal.ZERO;
        if (b instanceof Boolean && a instanceof Number) b = (Boolean) b ? BigDecimal.ONE : BigDecimal.ZERO;
        BigDecimal x = a instanceof Number ? toDecimal((Number) a) : b instanceof Number ? parseDecimal(a) : null;
        BigDecimal y = b instanceof Number ? toDecimal((Number) b) : a instanceof Number ? parseDecimal(b) : null;
        int r;
        boolean eq;
        if (x != null && y != null) {
            r = x.compareTo(y);
            eq = r == 0;
        } else if (a instanceof Date && b instanceof Date) {
            r = Long.compare(((Date) a).getTime(), ((Date) b).getTime());
            eq = r == 0;
        } else if (a instanceof Boolean && b instanceof Boolean) {
            r = Boolean.compare((Boolean) a, (Boolean) b);
            eq = r == 0;
        } else {
            String s = str(a), t = str(b);
            r = s.compareTo(t);
            eq = s.equals(t);
        }
        switch (op) {
            case "=": return eq;
            case "!=": case "<>": return !eq;
            case ">": return r > 0;
            case "<": return r < 0;
            case ">=": return r >= 0;
            default: return r <= 0;
        }
    }

    private static String str(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    private static BigDecimal parseDecimal(Object v) {
        if (!(v instanceof String)) return null;
        String s = ((String) v).trim();
        if (s.isEmpty()) return null;
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private BigDecimal num(Object v) {
        if (v instanceof Number) return toDecimal((Number) v);
        if (v instanceof Boolean) return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        BigDecimal d = parseDecimal(v);
        if (d == null) throw new IllegalArgumentException("Not a number: '" + v + "' in expression: " + text);
        return d;
    }

    private static BigDecimal toDecimal(Number n) {
        if (n instanceof BigDecimal) return (BigDecimal) n;
        if (n instanceof BigInteger) return new BigDecimal((BigInteger) n);
        if (n instanceof Double || n instanceof Float) return new BigDecimal(n.toString());
        if (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte) return BigDecimal.valueOf(n.longValue());
        return new BigDecimal(n.toString());
    }
}
