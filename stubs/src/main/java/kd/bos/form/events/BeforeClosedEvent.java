/* Stand-in for the host platform's BeforeClosedEvent: raised before a page closes (source is the view). */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
