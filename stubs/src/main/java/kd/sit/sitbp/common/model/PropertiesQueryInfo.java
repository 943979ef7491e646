/* Stand-in for the tax base library's PropertiesQueryInfo: what to query; with only an entity number, all properties of it. */
package kd.sit.sitbp.common.model;

public class PropertiesQueryInfo {
    private final String entityNumber;

    public PropertiesQueryInfo(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
