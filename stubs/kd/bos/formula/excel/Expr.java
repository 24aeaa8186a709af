// Stand-in for the platform's kd.bos.formula.excel.Expr: a parsed formula (plain recursive descent: or/and/not, comparisons,
// in / not in (list), like, + - * / &, unary -, numbers, 'text' / "text", true/false/null, variables and name(args) calls).
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.entity.function.UDFunctionVisitor;

public class Expr {

    /** A node evaluated against variable values and functions (by lower-case name). */
    public interface Node {
        Object eval(Map<String, Object> vars, Map<String, Function<Object[], Object>> funcs);
    }

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:(\\d+(?:\\.\\d+)?)|('(?:[^']|'')*')|(\"[^\"]*\")|([A-Za-z_\\u4e00-\\u9fa5][\\w.\\u4e00-\\u9fa5]*)|(<>|!=|<=|>=|==|&&|\\|\\||[-+*/&=<>(),!]))");

    private final Node root;
    private final Set<String> funcNames = new LinkedHashSet<>();
    private final List<String> tokens = new ArrayList<>();
    private int pos;

    public Expr(String formula) {
        Matcher m = TOKEN.matcher(formula);
        int at = 0;
        while (at < formula.length()) {
            if (!m.find(at) || m.start() != at || m.end() == at) {
                if (formula.substring(at).isBlank()) {
                    break;
                }
                throw new FormulaException("parse error at " + at + ": " + formula);
            }
            tokens.add(m.group().trim());
            at = m.end();
        }
        root = or();
        if (pos < tokens.size()) {
            throw new FormulaException("parse error near '" + tokens.get(pos) + "': " + formula);
        }
    }

    public Node getRoot() {
        return root;
    }

    public void accept(UDFunctionVisitor visitor) {
        funcNames.forEach(visitor::visitFunc);
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean eat(String t) {
        if (peek().equalsIgnoreCase(t)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String t) {
        if (!eat(t)) {
            throw new FormulaException("parse error: '" + t + "' expected near '" + peek() + "'");
        }
    }

    private Node or() {
        Node left = and();
        while (eat("or") || eat("||")) {
            Node l = left, r = and();
            left = (v, f) -> truth(l.eval(v, f)) || truth(r.eval(v, f));
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (eat("and") || eat("&&")) {
            Node l = left, r = not();
            left = (v, f) -> truth(l.eval(v, f)) && truth(r.eval(v, f));
        }
        return left;
    }

    private Node not() {
        if (eat("not") || eat("!")) {
            Node n = not();
            return (v, f) -> !truth(n.eval(v, f));
        }
        return compare();
    }

    private Node compare() {
        Node l = add();
        boolean neg = eat("not");
        String op = peek().toLowerCase(Locale.ROOT);
        if (!neg && !List.of("=", "==", "<>", "!=", "<", "<=", ">", ">=", "in", "like").contains(op)
                || neg && !List.of("in", "like").contains(op)) {
            if (neg) {
                throw new FormulaException("parse error: in / like expected after not");
            }
            return l;
        }
        pos++;
        Node r = add();
        Node cmp;
        switch (op) {
            case "in":
                cmp = (v, f) -> in(l.eval(v, f), r.eval(v, f));
                break;
            case "like":
                cmp = (v, f) -> like(l.eval(v, f), r.eval(v, f));
                break;
            case "=":
            case "==":
                cmp = (v, f) -> equal(l.eval(v, f), r.eval(v, f));
                break;
            case "<>":
            case "!=":
                cmp = (v, f) -> !equal(l.eval(v, f), r.eval(v, f));
                break;
            default:
                cmp = (v, f) -> order(l.eval(v, f), r.eval(v, f), op);
        }
        return neg ? (v, f) -> !truth(cmp.eval(v, f)) : cmp;
    }

    private Node add() {
        Node left = mul();
        while (true) {
            String op = peek();
            if (!List.of("+", "-", "&").contains(op)) {
                return left;
            }
            pos++;
            Node l = left, r = mul();
            left = (v, f) -> arith(l.eval(v, f), r.eval(v, f), op);
        }
    }

    private Node mul() {
        Node left = unary();
        while (true) {
            String op = peek();
            if (!List.of("*", "/").contains(op)) {
                return left;
            }
            pos++;
            Node l = left, r = unary();
            left = (v, f) -> arith(l.eval(v, f), r.eval(v, f), op);
        }
    }

    private Node unary() {
        if (eat("-")) {
            Node n = unary();
            return (v, f) -> arith(BigDecimal.ZERO, n.eval(v, f), "-");
        }
        return primary();
    }

    private Node primary() {
        String t = peek();
        if (t.isEmpty()) {
            throw new FormulaException("parse error: unexpected end");
        }
        pos++;
        char c = t.charAt(0);
        if (Character.isDigit(c)) {
            BigDecimal n = new BigDecimal(t);
            return (v, f) -> n;
        }
        if (c == '\'' || c == '"') {
            String s = t.substring(1, t.length() - 1).replace("''", c == '\'' ? "'" : "''");
            return (v, f) -> s;
        }
        if (t.equals("(")) {
            List<Node> items = new ArrayList<>();
            do {
                items.add(or());
            } while (eat(","));
            expect(")");
            if (items.size() == 1) {
                return items.get(0);
            }
            return (v, f) -> {
                List<Object> values = new ArrayList<>();
                items.forEach(i -> values.add(i.eval(v, f)));
                return values;
            };
        }
        if (!Character.isLetter(c) && c != '_') {
            throw new FormulaException("parse error near '" + t + "'");
        }
        switch (t.toLowerCase(Locale.ROOT)) {
            case "true":
                return (v, f) -> Boolean.TRUE;
            case "false":
                return (v, f) -> Boolean.FALSE;
            case "null":
                return (v, f) -> null;
            default:
        }
        if (eat("(")) {
            List<Node> args = new ArrayList<>();
            if (!eat(")")) {
                do {
                    args.add(or());
                } while (eat(","));
                expect(")");
            }
            funcNames.add(t);
            String name = t.toLowerCase(Locale.ROOT);
            return (v, f) -> {
                Function<Object[], Object> func = f.get(name);
                if (func == null) {
                    throw new FormulaException("unknown function: " + t);
                }
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = args.get(i).eval(v, f);
                }
                return func.apply(values);
            };
        }
        return (v, f) -> {
            if (!v.containsKey(t)) {
                throw new FormulaException("unknown variable: " + t);
            }
            return v.get(t);
        };
    }

    // region values

    static boolean truth(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        BigDecimal n = number(o);
        return n != null ? n.signum() != 0 : o != null && !o.toString().isEmpty() && !"false".equalsIgnoreCase(o.toString());
    }

    static BigDecimal number(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof String && ((String) o).matches("\\s*-?\\d+(\\.\\d+)?\\s*")) {
            return new BigDecimal(((String) o).trim());
        }
        return null;
    }

    private static boolean equal(Object a, Object b) {
        if (a == null || b == null) {
            return (a == null || "".equals(a)) && (b == null || "".equals(b));
        }
        BigDecimal x = number(a), y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean order(Object a, Object b, String op) {
        if (a == null || b == null) {
            return false;
        }
        BigDecimal x = number(a), y = number(b);
        int c;
        if (x != null && y != null) {
            c = x.compareTo(y);
        } else if (a instanceof Comparable && a.getClass() == b.getClass()) {
            c = ((Comparable) a).compareTo(b);
        } else {
            c = String.valueOf(a).compareTo(String.valueOf(b));
        }
        switch (op) {
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            default:
                return c >= 0;
        }
    }

    private static boolean in(Object a, Object list) {
        Collection<?> items = list instanceof Collection ? (Collection<?>) list : List.of(String.valueOf(list).split(","));
        return items.stream().anyMatch(i -> equal(a, i));
    }

    private static boolean like(Object a, Object pattern) {
        if (a == null || pattern == null) {
            return false;
        }
        String regex = Pattern.quote(pattern.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return a.toString().matches("(?s)" + regex);
    }

    private static Object arith(Object a, Object b, String op) {
        BigDecimal x = number(a), y = number(b);
        if ("&".equals(op) || "+".equals(op) && (x == null || y == null) && (a instanceof String || b instanceof String)) {
            return (a == null ? "" : a.toString()) + (b == null ? "" : b.toString());
        }
        if (x == null || y == null) {
            if (a == null || b == null) {
                return null;
            }
            throw new FormulaException("not a number: " + (x == null ? a : b));
        }
        switch (op) {
            case "+":
                return x.add(y);
            case "-":
                return x.subtract(y);
            case "*":
                return x.multiply(y);
            default:
                if (y.signum() == 0) {
                    throw new FormulaException("division by zero");
                }
                return x.divide(y, MathContext.DECIMAL64).stripTrailingZeros();
        }
    }

    // endregion
}
