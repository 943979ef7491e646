/* Stand-in for the host platform's FilterContainerSearchClickArgs: the user ran a search in a list's filter panel (source is the filter container). */
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerSearchClickArgs extends EventObject {
    public FilterContainerSearchClickArgs(Object source) {
        super(source);
    }
}
