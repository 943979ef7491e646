/* Stand-in for the host platform's list view: a list page of one entity; rows queried from the store under the plugins' filters. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Client;
import kd.bos.host.Store;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final ControlFilters controlFilters = new ControlFilters();
    private Object focus;
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();

    public ListView(FormShowParameter param, FormView parent, Map<String, Object> meta, String entityId) {
        super(param, parent, meta, entityId);
    }

    @Override
    protected String pluginsKey() {
        return "listPlugins";
    }

    public void fireList(Consumer<AbstractListPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void loadData() {
        List<FilterColumn> common = new ArrayList<>();
        for (Object f : (List<Object>) controlMeta("filtercontainerap").getOrDefault("filterColumns", new ArrayList<>())) {
            common.add(new FilterColumn(String.valueOf(f)));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, common);
        fireList(p -> p.filterContainerInit(args));
        FilterContainer container = getControl("filtercontainerap");
        if (container != null) {
            FilterContainerInitEvent e = new FilterContainerInitEvent(container, common, new ArrayList<>());
            new ArrayList<>(container.getInitListeners()).forEach(l -> l.filterContainerInit(e));
        }
        // the columns the plugins kept
        commonFilterColumns.addAll(common);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public Object getFocusRowPkId() {
        return focus;
    }

    public void select(List<Long> ids) {
        selected.clear();
        for (Long id : ids) {
            DynamicObject row = Store.load(entityId, id);
            selected.add(new ListSelectedRow(id, row == null ? null : row.getString("number")));
        }
        focus = ids.isEmpty() ? null : ids.get(0);
    }

    /** The list shows its rows when it opens. */
    @Override
    protected void start(boolean makeCurrent) {
        super.start(makeCurrent);
        if (page(getPageId()) == this) {
            provide(new String[1], new ArrayList<>());
        }
    }

    /** The user searches in the filter panel: the field's values (none: no condition) are kept, the plugins told, the rows queried again. */
    public void search(String field, List<Object> values) {
        if (values.isEmpty()) {
            controlFilters.getFilters().remove(field);
        } else {
            controlFilters.getFilters().put(field, new ControlFilter(values));
        }
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(getControl("filtercontainerap"));
        fireList(p -> p.filterContainerSearchClick(args));
        provide(new String[1], new ArrayList<>());
    }

    /** The list is built and bound again, its filter panel too: filter container init, the bind events and the data provider run again. */
    public void refresh() {
        if (isClosed()) {
            return;
        }
        Client.show(getPageId(), "refresh", null);
        commonFilterColumns.clear();
        loadData();
        EventObject evt = new EventObject(this);
        fire(p -> p.beforeBindData(evt));
        fire(p -> p.afterBindData(evt));
        provide(new String[1], new ArrayList<>());
    }

    public int queryCount() {
        return queryRows(new String[1]).size();
    }

    /** The rows under the list parameter's filters and the plugins' setFilter; orderBy receives the plugins' order. */
    public List<DynamicObject> queryRows(String[] orderBy) {
        return queryRows(orderBy, new ArrayList<>());
    }

    private List<DynamicObject> queryRows(String[] orderBy, List<QFilter> used) {
        List<QFilter> filters = new ArrayList<>();
        if (param instanceof ListShowParameter) {
            ListFilterParameter listFilter = ((ListShowParameter) param).getListFilterParameter();
            if (listFilter.getFilter() != null) {
                filters.add(listFilter.getFilter());
            }
            filters.addAll(listFilter.getQFilters());
        }
        SetFilterEvent e = new SetFilterEvent(this, null, filters);
        fireList(p -> p.setFilter(e));
        orderBy[0] = e.getOrderBy();
        used.addAll(e.getQFilters());
        // the filter panel's values: a row matches one of the values of each field
        controlFilters.getFilters().forEach((field, f) -> used.add(new QFilter(field, "in", f.getValue())));
        List<DynamicObject> rows = Store.query(entityId, used.toArray(new QFilter[0]));
        if (e.getOrderBy() != null) {
            Comparator<DynamicObject> order = null;
            for (String part : e.getOrderBy().split(",")) {
                String[] kv = part.trim().split("\\s+");
                // Each order field is sorted by its string value, so numbers order as text (10
                // before 9), unlike the platform, which passes the order expression to the
                // database query.
                Comparator<DynamicObject> c = Comparator.comparing(r -> r.getString(kv[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
                c = kv.length > 1 && "desc".equalsIgnoreCase(kv[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            rows.sort(order);
        }
        return rows;
    }

    /** The rows as the plugins shape them: the columns (keys receives them), then the data provider over the queried rows. */
    @SuppressWarnings("unchecked")
    private DynamicObjectCollection provide(String[] orderBy, List<String> keys) {
        List<QFilter> used = new ArrayList<>();
        List<DynamicObject> rows = queryRows(orderBy, used);
        List<IListColumn> columns = new ArrayList<>();
        for (Object key : (List<Object>) meta.getOrDefault("listColumns", new ArrayList<>())) {
            columns.add(new Column(String.valueOf(key)));
        }
        BeforeCreateListColumnsArgs colArgs = new BeforeCreateListColumnsArgs(this, columns);
        fireList(p -> p.beforeCreateListColumns(colArgs));
        BeforeCreateListDataProviderArgs provArgs = new BeforeCreateListDataProviderArgs(this, new ListDataProvider());
        fireList(p -> p.beforeCreateListDataProvider(provArgs));
        ListDataProvider provider = provArgs.getListDataProvider();
        List<ListField> fields = new ArrayList<>();
        for (IListColumn c : colArgs.getListColumns()) {
            keys.add(((Column) c).getListFieldKey());
            fields.add(new ListField(((Column) c).getListFieldKey()));
        }
        provider.init(rows, fields, used, orderBy[0]);
        return provider.getData(0, 10000);
    }

    /** Prints the rows as the plugins shape them: filter columns, order, columns, then one line per row with each cell's text. */
    public void show() {
        String[] orderBy = new String[1];
        List<String> keys = new ArrayList<>();
        DynamicObjectCollection data = provide(orderBy, keys);
        for (FilterColumn f : commonFilterColumns) {
            // each common filter column: its default and the filters of its value list (filterColumnSetFilter)
            SetFilterEvent fe = new SetFilterEvent(this, f.getFieldName(), new ArrayList<>());
            fireList(p -> p.filterColumnSetFilter(fe));
            StringBuilder sb = new StringBuilder();
            fe.getQFilters().forEach(q -> sb.append(sb.length() == 0 ? "" : " ; ").append(q));
            Client.show(getPageId(), "filtercolumn", f.getFieldName() + " default=" + (f.getDefaultValues() == null ? f.getDefaultValue()
                    : f.getDefaultValues()) + " [" + sb + "]");
        }
        if (orderBy[0] != null) {
            Client.show(getPageId(), "orderby", orderBy[0]);
        }
        Client.show(getPageId(), "columns", String.join(",", keys));
        for (DynamicObject row : data) {
            StringBuilder line = new StringBuilder(String.valueOf(row.getPkValue()));
            for (String key : keys) {
                Object raw = row.get(key);
                PackageDataEvent e = new PackageDataEvent(new ColumnDesc(key), row, raw instanceof DynamicObject
                        ? ((DynamicObject) raw).getString("name") : raw);
                fireList(p -> p.packageData(e));
                Object text = e.getFormatValue() instanceof java.util.Date ? String.format("%tF", e.getFormatValue()) : e.getFormatValue();
                line.append(" | ").append(key).append('=').append(text == null ? "" : text);
            }
            Client.show(getPageId(), "row", line.toString());
        }
    }

    /** The user clicks the hyperlink of a row: billListHyperLinkClick, then unless cancelled the row is picked (lookup) or its card opens. */
    public void link(Long id) {
        focus = id;
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl("billlistap")));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel() && param instanceof ListShowParameter && ((ListShowParameter) param).isLookUp()) {
            // a picker list: the row is picked and returned to the opener
            select(List.of(id));
            returnDataToParent(selected);
            close();
        } else if (!args.isCancel()) {
            BaseShowParameter card = new BaseShowParameter();
            card.setFormId(entityId);
            card.setPkId(id);
            card.setStatus(OperationStatus.EDIT);
            showForm(card);
        }
    }

    /** A column of the list; its key is the field it shows. */
    public static class Column implements IListColumn {
        private final String key;

        public Column(String key) {
            this.key = key;
        }

        @Override
        public String getListFieldKey() {
            return key;
        }
    }
}
