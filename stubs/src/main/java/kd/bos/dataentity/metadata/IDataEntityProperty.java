/* Stand-in for the host platform's IDataEntityProperty: one property of a record type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    int getOrdinal();

    Object getValue(Object entity);

    void setValue(Object entity, Object value);

    Class<?> getPropertyType();
}
