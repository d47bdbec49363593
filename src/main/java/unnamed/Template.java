package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A small script over Num variables. Each source line is run in order when setVars gives the
 * variables, then the callback is told:
 *   [cond]line    the line runs only when cond is not 0
 *   name=expr     sets a variable (a value with commas is kept as a list)
 *   text          a text line; each {expr} in it is replaced by its value
 * Expressions have integers, variable names, + - * / ( ) and the tests &lt; &gt; = (1 or 0).
 */
public final class Template {
    private String[] source;
    /**
     * Values are Num for a single expression, or the raw String when the value had a comma.
     */
    private Hashtable vars = new Hashtable();
    private Vector text = new Vector();
    private FightListener callback;
    private String expr;
    private int pos;

    public final void load(String path) {
        source = ConfigFile.readLines(path);
    }

    public final void setSource(String[] lines) {
        source = lines;
    }

    /** Clears the variables, the text and the callback; the source stays. */
    public final void reset() {
        vars.clear();
        text.removeAllElements();
        callback = null;
    }

    public final void setCallback(FightListener callback) {
        this.callback = callback;
    }

    /** Copies the variables, runs the source and calls the callback. */
    public final void setVars(Hashtable values) {
        // Given values are added over the ones already kept; only reset clears old names.
        for (Enumeration e = values.keys(); e.hasMoreElements();) {
            Object k = e.nextElement();
            vars.put(k, values.get(k));
        }
        for (int i = 0; source != null && i < source.length; i++) {
            // A failing line is printed and skipped; the lines after it still run.
            try {
                run(source[i]);
            } catch (RuntimeException e) {
                System.out.println("template line " + source[i] + ": " + e);
            }
        }
        if (callback != null) {
            callback.done(this);
        }
    }

    private void run(String line) {
        if (line.startsWith("[")) {
            int e = line.indexOf(']');
            // A line with '[' but no ']' throws here and is skipped by setVars.
            if (evaluate(line.substring(1, e), vars).value == 0) {
                return;
            }
            // The rest is trimmed, so "[x] y=1" still counts as an assignment.
            line = line.substring(e + 1).trim();
        }
        int p = line.indexOf('=');
        String name = p > 0 ? line.substring(0, p).trim() : "";
        // A line is an assignment whenever its text before the first '=' is a name; isName("") is
        // true, hence the length check.
        if (name.length() > 0 && isName(name)) {
            String v = line.substring(p + 1).trim();
            // A list is stored unevaluated; getInts evaluates its parts against the variables at
            // that later time.
            vars.put(name, v.indexOf(',') < 0 ? (Object) evaluate(v, vars) : v);
        } else {
            StringBuffer sb = new StringBuffer();
            int s = 0, a;
            while ((a = line.indexOf('{', s)) >= 0) {
                int b = line.indexOf('}', a);
                // A name holding a list is pasted as written; anything else is evaluated. A '{'
                // with no '}' makes b -1 and throws.
                Object o = vars.get(line.substring(a + 1, b).trim());
                sb.append(line.substring(s, a)).append(o instanceof String ? o : evaluate(line.substring(a + 1, b), vars));
                s = b + 1;
            }
            text.addElement(sb.append(line.substring(s)).toString());
        }
    }

    private static boolean isName(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Letters and '_' anywhere, digits only after the first character.
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' || i > 0 && c >= '0' && c <= '9')) {
                return false;
            }
        }
        return true;
    }

    /** The value of a variable: a Num, or the first of a list; def when not set. */
    public final int getInt(String name, int def) {
        int[] v = getInts(name);
        return v == null ? def : v[0];
    }

    /** A variable as a list of ints, or null when not set. */
    public final int[] getInts(String name) {
        Object o = vars.get(name);
        if (o instanceof Num) {
            return new int[] { ((Num) o).value };
        }
        if (o == null) {
            return null;
        }
        // Each part may be any expression; an unset or list variable in it throws.
        String[] parts = GameUtil.split((String) o, ",");
        int[] v = new int[parts.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = evaluate(parts[i], vars).value;
        }
        return v;
    }

    public final String[] getText() {
        String[] s = new String[text.size()];
        text.copyInto(s);
        return s;
    }

    /** Evaluates an expression over vars (Num values); a bad expression throws. */
    public final Num evaluate(String s, Hashtable vars) {
        // unary reads this.vars, so the table is swapped in for this call and put back even when
        // parsing throws.
        Hashtable saved = this.vars;
        this.vars = vars;
        expr = s;
        pos = 0;
        try {
            int v = compare();
            // Text left over throws, e.g. "1 2".
            if (peek() != 0) {
                throw new IllegalArgumentException(s);
            }
            return new Num(v);
        } finally {
            this.vars = saved;
        }
    }

    private char peek() {
        while (pos < expr.length() && expr.charAt(pos) == ' ') {
            pos++;
        }
        return pos < expr.length() ? expr.charAt(pos) : 0;
    }

    /**
     * Comparisons bind loosest and do not chain: "1+1=2" is 1, "1<2<3" leaves "<3" and throws,
     * "(1<2)<3" is 1.
     */
    private int compare() {
        int a = sum();
        char c = peek();
        if (c == '<' || c == '>' || c == '=') {
            pos++;
            int b = sum();
            return (c == '<' ? a < b : c == '>' ? a > b : a == b) ? 1 : 0;
        }
        return a;
    }

    private int sum() {
        int a = product();
        for (char c; (c = peek()) == '+' || c == '-';) {
            pos++;
            // Left to right: "5-2-1" is 2.
            a = c == '+' ? a + product() : a - product();
        }
        return a;
    }

    private int product() {
        int a = unary();
        for (char c; (c = peek()) == '*' || c == '/';) {
            pos++;
            // Java int division truncates toward 0 ("-7/2" is -3); dividing by 0 throws
            // ArithmeticException.
            a = c == '*' ? a * unary() : a / unary();
        }
        return a;
    }

    private int unary() {
        char c = peek();
        if (c == '-') {
            pos++;
            return -unary();
        }
        if (c == '(') {
            pos++;
            int v = compare();
            if (peek() != ')') {
                throw new IllegalArgumentException(expr);
            }
            pos++;
            return v;
        }
        int start = pos;
        // A token starting with a digit takes digits only; otherwise it grows while it is still a
        // name, so "3a" stops after "3".
        while (pos < expr.length() && (isName(expr.substring(start, pos + 1)) || c >= '0' && c <= '9' && expr.charAt(pos) >= '0' && expr.charAt(pos) <= '9')) {
            pos++;
        }
        String t = expr.substring(start, pos);
        // Empty token, as in "1+" or ")".
        if (t.length() == 0) {
            throw new IllegalArgumentException(expr);
        }
        if (c >= '0' && c <= '9') {
            // A number too large for an int throws NumberFormatException.
            return Integer.parseInt(t);
        }
        Object o = vars.get(t);
        if (!(o instanceof Num)) {
            throw new IllegalArgumentException(t);
        }
        return ((Num) o).value;
    }
}
