/* Stand-in for the host platform's MessageBoxResult: the button that answered a confirm, with its numeric value (used as button-caption map key). */
package kd.bos.form;

public enum MessageBoxResult {
    OK(1), Cancel(2), Yes(6), No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
