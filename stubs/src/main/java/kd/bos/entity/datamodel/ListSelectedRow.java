/* Stand-in for the host platform's ListSelectedRow: one selected list row. */
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object pk;
    private final String number;

    public ListSelectedRow(Object pk, String number) {
        this.pk = pk;
        this.number = number;
    }

    public Object getPrimaryKeyValue() {
        return pk;
    }

    public String getNumber() {
        return number;
    }
}
