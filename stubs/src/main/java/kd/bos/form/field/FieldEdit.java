/* Stand-in for the host platform's FieldEdit control: a field editor; setMustInput prints "mustinput <key>=<bool>". */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        send("mustinput", getKey() + "=" + mustInput);
    }
}
