/*
 * Stand-in for the host platform's QFilter: a condition "property op value" (and its and-ed conditions), evaluated against
 * records; it goes to and from JSON (SerializationUtils) as its fields.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class QFilter {
    private final String property;
    private final String op;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    @JsonCreator
    public QFilter(@JsonProperty("property") String property, @JsonProperty("op") String op, @JsonProperty("value") Object value) {
        this.property = property;
        this.op = op.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            ands.add(other);
        }
        return this;
    }

    public QFilter and(String property, String op, Object value) {
        return and(new QFilter(property, op, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Evaluates the condition in memory against one record, together with its and-ed conditions;
     * the platform's QFilter is instead turned into a database query condition by the ORM.
     */
    public boolean test(DynamicObject row) {
        if (!testSelf(row)) {
            return false;
        }
        for (QFilter f : ands) {
            if (!f.test(row)) {
                return false;
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject row) {
        List<Object> actual = new ArrayList<>();
        if (!resolve(row, property, actual)) {
            actual = Collections.singletonList(property);
        }
        boolean negative = "!=".equals(op) || "<>".equals(op) || "not in".equals(op);
        boolean any = false;
        for (Object a : actual) {
            any = any || compare(a);
        }
        return negative != any;
    }

    /** Collects the values of a path; false when the path names no property (then it is a literal). */
    private static boolean resolve(DynamicObject row, String path, List<Object> out) {
        if (row.getDataEntityType() == null || row.getDataEntityType().getProperties().containsKey(path)
                || row.values().containsKey(path)) {
            out.add(row.get(path));
            return true;
        }
        int dot = path.indexOf('.');
        if (dot < 0 || !row.getDataEntityType().getProperties().containsKey(path.substring(0, dot))) {
            return false;
        }
        Object head = row.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObjectCollection) {
            for (DynamicObject r : (DynamicObjectCollection) head) {
                resolve(r, rest, out);
            }
        } else if (head instanceof DynamicObject) {
            resolve((DynamicObject) head, rest, out);
        } else {
            out.add(null);
        }
        return true;
    }

    private boolean compare(Object actual) {
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        switch (op) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return same(actual, value);
            case "in":
            case "not in":
                for (Object v : values(value)) {
                    if (same(actual, v)) {
                        return true;
                    }
                }
                return false;
            case ">":
                return order(actual, value) > 0;
            case ">=":
                return order(actual, value) >= 0;
            case "<":
                return order(actual, value) < 0;
            case "<=":
                return order(actual, value) <= 0;
            default:
                throw new IllegalArgumentException("operator " + op);
        }
    }

    private static Collection<?> values(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long x : (long[]) v) {
                l.add(x);
            }
            return l;
        }
        return Collections.singletonList(v);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == null && b == null || "".equals(a) || "".equals(b) || Long.valueOf(0L).equals(a) && b == null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return order(a, b) == 0;
    }

    private static boolean truth(Object o) {
        return Boolean.TRUE.equals(o) || "true".equals(String.valueOf(o)) || "1".equals(String.valueOf(o));
    }

    private static int order(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object o) {
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof Date) {
            return BigDecimal.valueOf(((Date) o).getTime());
        }
        try {
            return new BigDecimal(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(op).append(' ');
        Object v = value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
        sb.append(v instanceof String ? "'" + v + "'" : v instanceof Date ? String.format("%tF", v) : String.valueOf(v));
        for (QFilter f : ands) {
            sb.append(" and ").append(f);
        }
        return sb.toString();
    }
}
