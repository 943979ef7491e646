/* Stand-in for the host platform's BasedataProp: a reference to a record of another entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends FieldProp {
    public BasedataProp(String name, int ordinal, String refEntity) {
        super(name, "ref", ordinal, refEntity, null);
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }

    public IDataEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(getRefEntity());
    }
}
