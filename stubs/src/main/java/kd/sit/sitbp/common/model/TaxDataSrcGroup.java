/* Stand-in for the tax base library's TaxDataSrcGroup: the outcome of one batch of a multi-thread task. */
package kd.sit.sitbp.common.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * It holds the handled records by key and the failed keys with their messages.
 */
public class TaxDataSrcGroup<K, V> {
    private final Map<K, V> data = new LinkedHashMap<>();
    private final Map<K, String> errors = new LinkedHashMap<>();

    public Map<K, V> getData() {
        return data;
    }

    public Map<K, String> getErrors() {
        return errors;
    }
}
