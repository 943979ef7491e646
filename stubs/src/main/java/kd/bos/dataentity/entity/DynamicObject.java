/* Stand-in for the host platform's DynamicObject: one record of an entity, typed by its metadata; references resolve lazily from the in-memory store. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.Store;

public class DynamicObject {
    private final MainEntityType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(MainEntityType type) {
        this.type = type;
        values.put("id", 0L);
        if (type != null) {
            values.putAll(type.getDefaults());
        }
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Map<String, Object> values() {
        return values;
    }

    private FieldProp prop(String name) {
        IDataEntityProperty p = type == null ? null : type.getProperties().get(name);
        return p instanceof FieldProp ? (FieldProp) p : null;
    }

    public Object get(String name) {
        FieldProp p = prop(name);
        if (p != null) {
            switch (p.getKind()) {
                case "ref": {
                    Object v = values.get(name);
                    long id = toLong(values.get(name + "_id"));
                    if (v == null && id != 0L) {
                        v = Store.load(p.getRefEntity(), id);
                        values.put(name, v);
                    }
                    return v;
                }
                case "refid":
                    return toLong(values.get(name));
                case "entry":
                case "mref":
                    return values.computeIfAbsent(name, k -> new DynamicObjectCollection(p.getEntryType(), this));
                default:
                    return values.get(name);
            }
        }
        // A name the type lacks gives the raw map value or, for a dotted path, the value reached
        // through the first row or the referenced record, else null; the platform's DynamicObject
        // throws for such a name.
        if (values.containsKey(name) || !name.contains(".")) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        Object head = get(name.substring(0, dot));
        if (head instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) head;
            head = rows.isEmpty() ? null : rows.get(0);
        }
        return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        FieldProp p = prop(name);
        // A name the type lacks is stored without any check in this stub, whereas the platform
        // rejects an unknown property.
        if (p == null) {
            values.put(name, value);
            return;
        }
        switch (p.getKind()) {
            case "ref":
                if (value instanceof DynamicObject) {
                    values.put(name, value);
                    values.put(name + "_id", toLong(((DynamicObject) value).getPkValue()));
                } else {
                    values.remove(name);
                    values.put(name + "_id", toLong(value));
                }
                break;
            case "refid":
                values.remove(name.substring(0, name.length() - 3));
                values.put(name, toLong(value));
                break;
            case "entry":
            case "mref":
                DynamicObjectCollection rows = new DynamicObjectCollection(p.getEntryType(), this);
                if (value instanceof Iterable) {
                    for (Object row : (Iterable<?>) value) {
                        if (row instanceof DynamicObject) {
                            rows.add((DynamicObject) row);
                        } else {
                            rows.addNew().set("fbasedataid", row);
                        }
                    }
                }
                values.put(name, rows);
                break;
            default:
                values.put(name, convert(value, p.getKind()));
        }
    }

    static Object convert(Object v, String kind) {
        if (v == null) {
            return null;
        }
        switch (kind) {
            case "long":
                return toLong(v);
            case "int":
                return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(String.valueOf(v).trim());
            case "decimal":
                return v instanceof BigDecimal ? v : new BigDecimal(String.valueOf(v).trim());
            case "boolean":
                return v instanceof Boolean ? v : "true".equals(String.valueOf(v)) || "1".equals(String.valueOf(v));
            case "date":
                return ObjectConverter.toDate(v);
            case "text":
            case "combo":
                return v instanceof String ? v : String.valueOf(v);
            default:
                return v;
        }
    }

    static long toLong(Object v) {
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        return Long.parseLong(String.valueOf(v).trim());
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && (Boolean.TRUE.equals(v) || "true".equals(String.valueOf(v)) || "1".equals(String.valueOf(v)));
    }

    public Date getDate(String name) {
        return ObjectConverter.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    /** A deep copy: entry rows copied, resolved references dropped (their ids stay). */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getRowType(), c);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy());
                }
                c.values.put(e.getKey(), rows);
            } else if (!(v instanceof DynamicObject)) {
                c.values.put(e.getKey(), v instanceof Date ? new Date(((Date) v).getTime()) : v);
            }
        }
        return c;
    }

    @Override
    public String toString() {
        return (type == null ? "?" : type.getName()) + values;
    }
}
