/* Stand-in for the host platform's EntryGridBindDataEvent: an entry grid (the source) bound its data. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class EntryGridBindDataEvent extends EventObject {
    public EntryGridBindDataEvent(Object source) {
        super(source);
    }
}
