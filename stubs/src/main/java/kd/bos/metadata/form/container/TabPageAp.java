/* Stand-in for the host platform's TabPageAp: the design-time metadata of one tab page. */
package kd.bos.metadata.form.container;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class TabPageAp extends ControlAp<Control> {
    public TabPageAp(String key) {
        super(key);
    }
}
