/* Stand-in for the host platform's FilterContainerInitListener: told when a filter panel sets up its columns. */
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent e);
}
