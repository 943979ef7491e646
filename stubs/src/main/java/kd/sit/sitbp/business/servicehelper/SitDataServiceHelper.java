/* Stand-in for the tax base library's SitDataServiceHelper: the first record of the queried entity, with all properties. */
package kd.sit.sitbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;

public final class SitDataServiceHelper {
    private SitDataServiceHelper() {
    }

    public static DynamicObject commonQueryOne(PropertiesQueryInfo info, QFilter[] filters) {
        List<DynamicObject> rows = Store.query(info.getEntityNumber(), filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
