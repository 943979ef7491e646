/* Stand-in for the host platform's SchemeFilterColumn: a filter-scheme column; equal to another scheme column of the same field. */
package kd.bos.filter;

import java.util.Objects;

public class SchemeFilterColumn extends FilterColumn {
    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(((SchemeFilterColumn) o).getFieldName(), getFieldName());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getFieldName());
    }
}
