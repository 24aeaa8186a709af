// Stand-in for the platform's kd.bos.entity.formula.ExpressionParameter: a formula with the model it runs on (active row, row index).
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;

public class ExpressionParameter {

    private final String expression;
    private final RowDataModel rowModel;
    private DynamicObject activeRow;
    private int rowIndex;

    public ExpressionParameter(String expression, RowDataModel rowModel) {
        this.expression = expression;
        this.rowModel = rowModel;
    }

    public String getExpression() {
        return expression;
    }

    public RowDataModel getRowModel() {
        return rowModel;
    }

    public DynamicObject getActiveRow() {
        return activeRow;
    }

    public void setActiveRow(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }
}
