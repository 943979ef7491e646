/* Stand-in runtime: the in-memory data store, records per entity number; saving assigns ids; queries evaluate QFilter for real. */
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<Long, DynamicObject>> DATA = new LinkedHashMap<>();
    private static long next = 100000L;

    private Store() {
    }

    public static synchronized long nextId() {
        return next++;
    }

    public static DynamicObject newObject(String entity) {
        MainEntityType type = Meta.entity(entity);
        if (type == null) {
            throw new IllegalArgumentException("unknown entity " + entity);
        }
        return new DynamicObject(type);
    }

    public static synchronized DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        long id = (Long) obj.getPkValue();
        DATA.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>()).put(id, obj.copy());
        return obj;
    }

    private static void assignIds(DynamicObject obj) {
        long id = obj.getLong("id");
        if (id == 0L) {
            obj.set("id", nextId());
        } else if (id >= next) {
            next = id + 1;
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::assignIds);
            }
        }
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        Map<Long, DynamicObject> rows = DATA.get(entity);
        if (rows == null || pk == null || "".equals(pk)) {
            return null;
        }
        DynamicObject o = rows.get(Long.valueOf(String.valueOf(pk)));
        return o == null ? null : o.copy();
    }

    public static synchronized List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject stored : DATA.getOrDefault(entity, new LinkedHashMap<>()).values()) {
            DynamicObject o = stored.copy();
            boolean ok = true;
            if (filters != null) {
                for (QFilter f : filters) {
                    ok = ok && (f == null || f.test(o));
                }
            }
            if (ok) {
                out.add(o);
            }
        }
        return out;
    }

    public static synchronized int delete(String entity, Collection<?> pks) {
        Map<Long, DynamicObject> rows = DATA.getOrDefault(entity, new LinkedHashMap<>());
        int n = 0;
        for (Object pk : pks) {
            n += rows.remove(Long.valueOf(String.valueOf(pk))) == null ? 0 : 1;
        }
        return n;
    }

    public static synchronized void clear() {
        DATA.clear();
    }

    /** Adds the records of a data file: {"entity": [{field: value, ...}, ...], ...}; base-data fields by id. */
    @SuppressWarnings("unchecked")
    public static void loadFile(File file) throws IOException {
        Map<String, List<Map<String, Object>>> all = new ObjectMapper().readValue(file, LinkedHashMap.class);
        for (Map.Entry<String, List<Map<String, Object>>> e : all.entrySet()) {
            for (Map<String, Object> row : e.getValue()) {
                save(fill(newObject(e.getKey()), row));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fill(DynamicObject o, Map<String, Object> row) {
        for (Map.Entry<String, Object> f : row.entrySet()) {
            Object v = f.getValue();
            if (v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof Map) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(f.getKey());
                for (Object r : (List<?>) v) {
                    fill(rows.addNew(), (Map<String, Object>) r);
                }
            } else {
                o.set(f.getKey(), v);
            }
        }
        return o;
    }
}
