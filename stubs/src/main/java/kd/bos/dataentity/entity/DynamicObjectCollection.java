/* Stand-in for the host platform's DynamicObjectCollection: the rows of an entry or a query result. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.entity.MainEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final transient MainEntityType rowType;

    public DynamicObjectCollection() {
        this.rowType = null;
    }

    /**
     * This stub ignores parent; the platform collection keeps it as the rows' owner.
     */
    public DynamicObjectCollection(MainEntityType rowType, DynamicObject parent) {
        this.rowType = rowType;
    }

    public DynamicObjectCollection(MainEntityType rowType, Collection<DynamicObject> rows) {
        super(rows);
        this.rowType = rowType;
    }

    public MainEntityType getRowType() {
        return rowType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        row.set("seq", size() + 1);
        add(row);
        return row;
    }
}
