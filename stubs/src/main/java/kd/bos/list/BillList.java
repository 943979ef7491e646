/* Stand-in for the host platform's BillList control: the rows of a list page; each member delegates to the page's ListView. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private ListView listView() {
        return (ListView) getView();
    }

    public void refresh() {
        listView().refresh();
    }

    public Object getFocusRowPkId() {
        return listView().getFocusRowPkId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return listView().getSelectedRows();
    }

    public int queryBillDataCount() {
        return listView().queryCount();
    }
}
