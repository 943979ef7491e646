/* Stand-in for the host platform's form data model: holds the form's record, tracks changes and raises propertyChanged. */
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject data;
    private int initDepth;
    private final Set<String> changed = new LinkedHashSet<>();
    private final Consumer<PropertyChangedArgs> listener;

    protected AbstractFormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> listener) {
        this.type = type;
        this.listener = listener;
        this.data = new DynamicObject(type);
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
        changed.clear();
    }

    @Override
    public void setValue(String field, Object value) {
        String entry = type.entryOf(field);
        if (entry != null) {
            setValue(field, value, 0);
            return;
        }
        write(data, field, value, -1);
    }

    @Override
    public void setValue(String field, Object value, int row) {
        String entry = type.entryOf(field);
        write(entry == null ? data : getEntryRowEntity(entry, row), field, value, row);
    }

    private void write(DynamicObject target, String field, Object value, int row) {
        Object old = target.get(field);
        target.set(field, value);
        if (initDepth > 0) {
            return;
        }
        changed.add(field);
        IDataEntityProperty p = target.getDataEntityType().getProperties().get(field);
        if (listener != null && p != null) {
            listener.accept(new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(row, old, target.get(field))}));
        }
    }

    @Override
    public Object getValue(String field) {
        String entry = type.entryOf(field);
        return entry == null ? data.get(field) : getValue(field, 0);
    }

    @Override
    public Object getValue(String field, int row) {
        String entry = type.entryOf(field);
        DynamicObject r = entry == null ? data : getEntryRowEntity(entry, row);
        return r == null ? null : r.get(field);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean withEntries) {
        return data;
    }

    @Override
    public boolean getDataChanged() {
        for (String f : changed) {
            IDataEntityProperty p = type.getProperties().get(f);
            IDataEntityProperty idp = type.getProperties().get(f + "_id");
            boolean biz = p == null || data.getDataEntityState().isBizChanged(p.getOrdinal());
            if (biz && (idp == null || data.getDataEntityState().isBizChanged(idp.getOrdinal()))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        if (!dataChanged) {
            changed.clear();
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null || row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection all = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            all.remove(sorted[i]);
        }
        for (int i = 0; i < all.size(); i++) {
            all.get(i).set("seq", i + 1);
        }
        changed.add(entryKey);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        // rows are the model's own live objects: nothing to copy back
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    public void batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (Object[] vals : values.getRows()) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < vals.length && i < values.getFields().size(); i++) {
                row.set(values.getFields().get(i), vals[i]);
            }
        }
        changed.add(entryKey);
    }
}
