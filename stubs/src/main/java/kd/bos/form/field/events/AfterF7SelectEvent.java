/* Stand-in for the host platform's AfterF7SelectEvent: a base-data picker (source is the field's control) returned its choice. */
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}
