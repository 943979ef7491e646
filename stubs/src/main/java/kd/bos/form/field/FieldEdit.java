/* Stand-in for the host platform's FieldEdit control: a field editor; setMustInput keeps the flag and prints "mustinput <key>=<bool>". */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        send("mustinput", getKey() + "=" + mustInput);
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
