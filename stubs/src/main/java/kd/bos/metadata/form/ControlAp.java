/* Stand-in for the host platform's ControlAp: the design-time metadata of a control, known by its key. */
package kd.bos.metadata.form;

public abstract class ControlAp<T> {
    private final String key;

    protected ControlAp(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
