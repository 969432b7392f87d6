/*
 * Stand-in for the host platform's form status.
 */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW;

    /** The status as a number: its position, ADDNEW 0, EDIT 1, VIEW 2. */
    public int getValue() {
        return ordinal();
    }
}
