/* Stand-in for the host platform's MainEntityType: an entity (or entry row) type built from a metadata file. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;

public class MainEntityType implements IDataEntityType {
    private final String name;
    private final LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, Object> defaults = new LinkedHashMap<>();

    /** fields: name -> "text" | "ref:entity" | "mref:entity" | {"entry": {...}}, as in the metadata files. */
    @SuppressWarnings("unchecked")
    public MainEntityType(String name, String displayName, Map<String, Object> fields) {
        this.name = name;
        this.displayName = new LocaleString(displayName);
        add(new FieldProp("id", "long", 0, null, null));
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            String key = f.getKey();
            Object spec = f.getValue();
            int ord = properties.size();
            if (spec instanceof Map) {
                Map<String, Object> sub = new LinkedHashMap<>((Map<String, Object>) ((Map<String, Object>) spec).get("entry"));
                sub.putIfAbsent("seq", "int");
                add(new FieldProp(key, "entry", ord, null, new MainEntityType(key, key, sub)));
            } else if (String.valueOf(spec).startsWith("ref:")) {
                add(new BasedataProp(key, ord, String.valueOf(spec).substring(4)));
                add(new FieldProp(key + "_id", "refid", ord + 1, null, null));
            } else if (String.valueOf(spec).startsWith("mref:")) {
                Map<String, Object> sub = new LinkedHashMap<>();
                sub.put("fbasedataid", "ref:" + String.valueOf(spec).substring(5));
                add(new FieldProp(key, "mref", ord, null, new MainEntityType(key, key, sub)));
            } else if (!"id".equals(key)) {
                add(new FieldProp(key, String.valueOf(spec), ord, null, null));
            }
        }
    }

    private void add(IDataEntityProperty p) {
        properties.add(p);
    }

    @Override
    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The values a new record of this type starts with (the metadata's "defaults"). */
    public Map<String, Object> getDefaults() {
        return defaults;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (IDataEntityProperty p : properties) {
            all.put(p.getName(), p);
            if (p instanceof FieldProp && ((FieldProp) p).getEntryType() != null) {
                all.putAll(((FieldProp) p).getEntryType().getAllFields());
            }
        }
        return all;
    }

    /** The entry whose rows hold the field, or null for a header field (the header's own "id" among them). */
    public String entryOf(String field) {
        if (properties.containsKey(field)) {
            return null;
        }
        for (IDataEntityProperty p : properties) {
            MainEntityType rows = p instanceof FieldProp ? ((FieldProp) p).getEntryType() : null;
            if (rows != null && "entry".equals(((FieldProp) p).getKind()) && rows.getProperties().containsKey(field)) {
                return p.getName();
            }
        }
        return null;
    }

    @Override
    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }
}
