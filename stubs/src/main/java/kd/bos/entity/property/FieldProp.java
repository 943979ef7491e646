/* Stand-in for the host platform's field properties: a typed property read from the metadata file ("text", "ref:<entity>", ...). */
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final int ordinal;
    private final String refEntity;
    private final MainEntityType entryType;

    public FieldProp(String name, String kind, int ordinal, String refEntity, MainEntityType entryType) {
        this.name = name;
        this.kind = kind;
        this.ordinal = ordinal;
        this.refEntity = refEntity;
        this.entryType = entryType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public MainEntityType getEntryType() {
        return entryType;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    @Override
    public Object getValue(Object entity) {
        return ((DynamicObject) entity).get(name);
    }

    @Override
    public void setValue(Object entity, Object value) {
        ((DynamicObject) entity).set(name, value);
    }

    @Override
    public Class<?> getPropertyType() {
        switch (kind) {
            case "long":
            case "refid":
                return Long.class;
            case "int":
                return Integer.class;
            case "decimal":
                return BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "date":
                return Date.class;
            case "ref":
                return DynamicObject.class;
            case "entry":
            case "mref":
                return DynamicObjectCollection.class;
            default:
                return String.class;
        }
    }
}
