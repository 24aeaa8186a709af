// Stand-in for the platform's kd.bos.formula.excel.FormulaException: a formula that can't be parsed ("parse error …") or run.
package kd.bos.formula.excel;

public class FormulaException extends RuntimeException {

    public FormulaException(String message) {
        super(message);
    }
}
