/* Stand-in for the tax base library's SITBaseDataHelper: field names of an entity and copying field values between records. */
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;

/**
 * A record's field values are copied with its entry rows, never the primary keys.
 */
public final class SITBaseDataHelper {
    private SITBaseDataHelper() {
    }

    public static List<String> getFields(MainEntityType type) {
        return new ArrayList<>(type.getAllFields().keySet());
    }

    /** Copies every field except ignoreFields; when onlyFields is not null, just those fields. */
    public static void transferDynamicObject(DynamicObject source, DynamicObject target, Set<String> ignoreFields, Set<String> onlyFields) {
        for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
            String name = p.getName();
            String kind = p instanceof FieldProp ? ((FieldProp) p).getKind() : "";
            if ("id".equals(name) || "refid".equals(kind) || ignoreFields != null && ignoreFields.contains(name)
                    || onlyFields != null && !onlyFields.contains(name)) {
                continue;
            }
            if ("entry".equals(kind) || "mref".equals(kind)) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    transferDynamicObject(row, rows.addNew(), ignoreFields, null);
                }
            } else {
                target.set(name, source.get("ref".equals(kind) ? name + "_id" : name));
            }
        }
    }
}
