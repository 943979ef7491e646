/* Stand-in for the host platform's IDataEntityType: the type of a record. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    Object createInstance();

    DataEntityPropertyCollection getProperties();
}
