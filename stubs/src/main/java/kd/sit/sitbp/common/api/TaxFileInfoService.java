/* Stand-in for the tax base library's TaxFileInfoService: the key information of one tax-file sub-entity for a tax file. */
package kd.sit.sitbp.common.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface TaxFileInfoService {
    Map<String, Object> findKeyInfoByFileBoId(DynamicObject taxFile);

    String fullPropKey(String key);
}
