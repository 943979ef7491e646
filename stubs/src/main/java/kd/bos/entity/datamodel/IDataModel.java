/* Stand-in for the host platform's IDataModel: the data of an open form. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    void setValue(String field, Object value);

    void setValue(String field, Object value, int row);

    Object getValue(String field);

    Object getValue(String field, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean withEntries);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void beginInit();

    void endInit();

    void updateEntryCache(DynamicObjectCollection rows);

    MainEntityType getDataEntityType();
}
