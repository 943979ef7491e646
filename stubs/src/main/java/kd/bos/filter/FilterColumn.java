/* Stand-in for the host platform's FilterColumn: one field of a list's filter panel, with its default value(s). */
package kd.bos.filter;

import java.util.List;

import kd.bos.entity.filter.FilterField;

public class FilterColumn {
    private final String fieldName;
    private final FilterField filterField;
    private String defaultValue;
    private List<Object> defaultValues;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
        this.filterField = new FilterField(fieldName);
    }

    public String getFieldName() {
        return fieldName;
    }

    public FilterField getFilterField() {
        return filterField;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }
}
