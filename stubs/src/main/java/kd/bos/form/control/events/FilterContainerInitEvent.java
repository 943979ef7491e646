/* Stand-in for the host platform's FilterContainerInitEvent: the live common and scheme filter columns of a filter panel being set up. */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {
    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> schemeFilterColumns;

    public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns, List<FilterColumn> schemeFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
        this.schemeFilterColumns = schemeFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    /** The common column of that field, else the scheme column; null when neither has it. */
    public FilterColumn getFilterColumn(String fieldName) {
        for (List<FilterColumn> columns : List.of(commonFilterColumns, schemeFilterColumns)) {
            for (FilterColumn column : columns) {
                if (fieldName.equals(column.getFieldName())) {
                    return column;
                }
            }
        }
        return null;
    }
}
