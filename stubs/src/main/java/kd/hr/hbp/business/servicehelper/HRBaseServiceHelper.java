/* Stand-in for the HR base library's HRBaseServiceHelper: reads the records of one entity from the in-memory store. Select lists only name what the caller reads; every result is a full copy of the record (a DynamicObject resolves any dotted path), so they are not used to trim. */
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return loadDynamicObject(filter);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return loadSingle(pk);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return new DynamicObjectCollection(Meta.entity(entityName), Store.query(entityName, filters));
    }

    public int count(String entityName, QFilter[] filters) {
        return Store.query(entityName, filters).size();
    }

    public DynamicObject loadSingle(Object pk) {
        return Store.load(entityName, pk);
    }

    public DynamicObject loadOne(Object pk) {
        return Store.load(entityName, pk);
    }

    public DynamicObject loadOne(String selectFields, QFilter filter) {
        return loadDynamicObject(filter);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne(null, new QFilter[]{filter});
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Store.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] load(String selectFields, QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return Store.newObject(entityName);
    }

    public DynamicObject saveOne(DynamicObject obj) {
        return Store.save(obj);
    }

    public int deleteByPks(Object[] pks) {
        return Store.delete(entityName, java.util.Arrays.asList(pks));
    }
}
