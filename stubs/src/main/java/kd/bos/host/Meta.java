/* Stand-in runtime: reads the metadata files metadata/<number>.json from the class path (forms, entities, plugins, controls, operations). */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.entity.MainEntityType;

public final class Meta {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<String, Map<String, Object>> RAW = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private Meta() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized Map<String, Object> raw(String number) {
        if (number == null) {
            return null;
        }
        return RAW.computeIfAbsent(number, n -> {
            try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + n + ".json")) {
                return in == null ? null : JSON.readValue(in, LinkedHashMap.class);
            } catch (IOException e) {
                throw new IllegalStateException("bad metadata " + n, e);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public static synchronized MainEntityType entity(String number) {
        Map<String, Object> raw = raw(number);
        if (raw == null) {
            return null;
        }
        return TYPES.computeIfAbsent(number, n -> {
            Map<String, Object> fields = (Map<String, Object>) raw.getOrDefault("fields", Collections.emptyMap());
            MainEntityType type = new MainEntityType(n, (String) raw.getOrDefault("name", n), fields);
            type.getDefaults().putAll(section(raw, "defaults"));
            return type;
        });
    }

    /** A map-valued section of a metadata file ("controls", "operations", ...), never null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> section(Map<String, Object> raw, String key) {
        Object v = raw == null ? null : raw.get(key);
        return v instanceof Map ? (Map<String, Object>) v : Collections.emptyMap();
    }
}
