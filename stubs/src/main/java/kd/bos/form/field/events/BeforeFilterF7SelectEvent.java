/* Stand-in for the host platform's BeforeFilterF7SelectEvent: a list filter-panel picker is about to open for a field that references an entity; its filters are live. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private final String fieldName;
    private final String refEntityId;
    private List<QFilter> qfilters;

    public BeforeFilterF7SelectEvent(Object source, String fieldName, String refEntityId, List<QFilter> qfilters) {
        super(source);
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
        this.qfilters = qfilters;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void setQfilters(List<QFilter> qfilters) {
        this.qfilters = qfilters == null ? new ArrayList<>() : new ArrayList<>(qfilters);
    }
}
