/* Stand-in for the host platform's EntryGridBindDataListener: told each time an entry grid binds data. */
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    void entryGridBindData(EntryGridBindDataEvent e);
}
