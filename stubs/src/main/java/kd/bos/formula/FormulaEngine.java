// Stand-in for the host platform: the formula engine, on the shared expression evaluator.
package kd.bos.formula;

import java.util.Map;

import kd.bos.orm.query.Expression;

public final class FormulaEngine {
    private FormulaEngine() {
    }

    /** The variable names (field paths) the formula reads, each once, in order of appearance. */
    public static String[] extractVariables(String formula) {
        return Expression.parse(formula).paths().toArray(new String[0]);
    }

    /** Evaluates the formula with its variables taken from the map; a missing variable is null. */
    public static Object execExcelFormula(String formula, Map<String, Object> variables) {
        return Expression.parse(formula).eval(variables::get, null);
    }
}
