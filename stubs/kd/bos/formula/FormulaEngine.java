// Stand-in for the platform's kd.bos.formula.FormulaEngine: the variables (field paths) an expression uses.
package kd.bos.formula;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormulaEngine {

    private static final Pattern NAME = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|([A-Za-z_][A-Za-z0-9_.]*)");
    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "null", "true", "false", "is", "in", "like");

    private FormulaEngine() {
    }

    public static String[] extractVariables(String expression) {
        Set<String> names = new LinkedHashSet<>();
        Matcher m = NAME.matcher(expression);
        while (m.find()) {
            if (m.group(1) != null && !KEYWORDS.contains(m.group(1).toLowerCase())) {
                names.add(m.group(1));
            }
        }
        return names.toArray(new String[0]);
    }
}
