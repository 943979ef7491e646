/* Stand-in for the host platform's MetadataService: operation metadata of an entity as JSON text. */
package kd.bos.service.metadata;

public interface MetadataService {
    String loadEntityOperationMeta(String entityNumber, String operationKey);
}
