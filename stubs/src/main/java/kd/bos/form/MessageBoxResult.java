/*
 * Stand-in for the host platform's message box answers, each with its number.
 */
package kd.bos.form;

public enum MessageBoxResult {
    Yes(6), No(7), Cancel(2), OK(1);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
