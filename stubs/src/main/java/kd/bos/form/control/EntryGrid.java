/* Stand-in for the host platform's EntryGrid control: holds its row-click and data-bind listeners (the view fires the data-bind ones) and the selected row indexes (set by the view). */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public List<EntryGridBindDataListener> getDataBindListeners() {
        return dataBindListeners;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void setSelectRows(int[] selectRows) {
        this.selectRows = selectRows == null ? new int[0] : selectRows.clone();
    }
}
