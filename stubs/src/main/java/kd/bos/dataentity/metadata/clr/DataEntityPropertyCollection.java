/* Stand-in for the host platform's DataEntityPropertyCollection: the properties of a type, by name and in order. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection implements Iterable<IDataEntityProperty> {
    private final Map<String, IDataEntityProperty> props = new LinkedHashMap<>();

    public void add(IDataEntityProperty p) {
        props.put(p.getName(), p);
    }

    public boolean containsKey(String name) {
        return props.containsKey(name);
    }

    public IDataEntityProperty get(String name) {
        return props.get(name);
    }

    public int size() {
        return props.size();
    }

    @Override
    public Iterator<IDataEntityProperty> iterator() {
        return new ArrayList<>(props.values()).iterator();
    }
}
