/* Stand-in for the tax base library's BaseDataConverter: null-safe conversion of a value to a simple type. */
package kd.sit.sitbp.common.util.datatype;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;

/**
 * The value may be cached, JSON-decoded or from a model. A base-data value (a record, or a map with "id") converts to
 * its id; an empty text gives null; a type it does not know passes the value through.
 */
public final class BaseDataConverter {
    private BaseDataConverter() {
    }

    public static Object convert(Object value, Class<?> targetType) {
        if (value instanceof DynamicObject && targetType != DynamicObject.class) {
            value = ((DynamicObject) value).getPkValue();
        } else if (value instanceof Map && !Map.class.isAssignableFrom(targetType)) {
            value = ((Map<?, ?>) value).get("id");
        }
        if (value == null || targetType == null || targetType.isInstance(value)) {
            return value;
        }
        String text = String.valueOf(value).trim();
        if (targetType == String.class) {
            return text;
        }
        if (text.isEmpty()) {
            return null;
        }
        if (targetType == Long.class || targetType == long.class) {
            return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(text).longValue();
        }
        if (targetType == Integer.class || targetType == int.class) {
            return value instanceof Number ? ((Number) value).intValue() : new BigDecimal(text).intValue();
        }
        if (targetType == BigDecimal.class) {
            return new BigDecimal(text);
        }
        if (targetType == Boolean.class || targetType == boolean.class) {
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        if (targetType == Date.class) {
            return ObjectConverter.convert(value, Date.class, false);
        }
        return value;
    }
}
