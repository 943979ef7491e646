/* Stand-in for the host platform's EntityMetadataCache: entity types read from the metadata files. */
package kd.bos.entity;

import kd.bos.host.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Meta.entity(number);
    }
}
