/* Stand-in for the host platform's list data provider: one page of the list's rows under its current filter. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private List<DynamicObject> rows = new ArrayList<>();
    private List<ListField> listFields = new ArrayList<>();
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    public void init(List<DynamicObject> rows, List<ListField> listFields, List<QFilter> filters, String orderBy) {
        this.rows = rows;
        this.listFields = listFields;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    /**
     * Slices the rows given to init in memory, from start for at most limit rows; the platform's
     * provider queries the database for each page instead.
     */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (int i = start; i < rows.size() && i < start + limit; i++) {
            page.add(rows.get(i));
        }
        return page;
    }

    protected boolean isOnlyPK4SelectedAllRows() {
        return true;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public List<QFilter> getQFilters() {
        return filters;
    }

    public String getOrderByExpr() {
        return orderBy;
    }
}
