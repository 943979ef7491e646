/* Stand-in for the host platform's RowClickEventListener: marks a listener of entry-grid row clicks (the plugins define no row-click method, so none is declared). */
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
