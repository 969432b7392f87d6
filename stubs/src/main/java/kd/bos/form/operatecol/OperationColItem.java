/*
 * Stand-in for the host platform's item (button) of an operation column cell: its operation key
 * and whether it is shown.
 */
package kd.bos.form.operatecol;

public class OperationColItem {
    private final String operationKey;
    private boolean visible = true;

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        return visible ? operationKey : operationKey + "(hidden)";
    }
}
