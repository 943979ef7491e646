/* Stand-in implementation of MetadataService: reads the "operations" map of the entity's metadata file and answers
   {"key":..,"type":..,"name":{"zh_CN":..}}; null when the entity or operation is unknown. */
package kd.bos.service.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.host.Meta;

public class MetadataServiceImpl implements MetadataService {
    @Override
    public String loadEntityOperationMeta(String entityNumber, String operationKey) {
        Map<String, Object> meta = Meta.raw(entityNumber);
        Object operations = meta == null ? null : meta.get("operations");
        Object op = operations instanceof Map ? ((Map<?, ?>) operations).get(operationKey) : null;
        if (!(op instanceof Map)) {
            return null;
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("key", operationKey);
        json.put("type", ((Map<?, ?>) op).get("type"));
        Object name = ((Map<?, ?>) op).get("name");
        json.put("name", Map.of("zh_CN", name == null ? operationKey : String.valueOf(name)));
        try {
            return new ObjectMapper().writeValueAsString(json);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
