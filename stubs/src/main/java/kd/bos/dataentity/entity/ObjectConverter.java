/* Stand-in for the host platform's ObjectConverter: converts a value to a target type. */
package kd.bos.dataentity.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ObjectConverter {
    public static Object convert(Object value, Class<?> target, boolean nullAsDefault) {
        if (value == null || "".equals(value)) {
            return nullAsDefault && target == Long.class ? 0L : null;
        }
        if (target == Long.class || target == long.class) {
            return DynamicObject.toLong(value);
        }
        if (target == Integer.class || target == int.class) {
            return (int) DynamicObject.toLong(value);
        }
        if (target == String.class) {
            return String.valueOf(value);
        }
        if (target == Date.class) {
            return toDate(value);
        }
        return value;
    }

    static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = String.valueOf(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }
}
