/* Stand-in for the HR base library's HRJSONUtils: parses JSON text into a typed container, e.g. ["5001"] into an ArrayList of Long. */
package kd.hr.hbp.common.util;

import java.io.IOException;
import java.util.Collection;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class HRJSONUtils {
    private static final ObjectMapper JSON = new ObjectMapper();

    private HRJSONUtils() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(String json, Class<?> containerType, Class<?> elementType) throws IOException {
        JavaType type = Collection.class.isAssignableFrom(containerType)
                ? JSON.getTypeFactory().constructCollectionType((Class<? extends Collection<?>>) containerType, elementType)
                : JSON.getTypeFactory().constructType(containerType);
        return (T) JSON.readValue(json, type);
    }
}
