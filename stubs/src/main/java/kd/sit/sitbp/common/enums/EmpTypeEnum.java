/* Stand-in for the tax base library's EmpTypeEnum: preset employment-type base data; the id of each preset row is its number (1010, 1020, 1030). */
package kd.sit.sitbp.common.enums;

public enum EmpTypeEnum {
    EMP_TYPE_1010(1010L), EMP_TYPE_1020(1020L), EMP_TYPE_1030(1030L);

    private final long id;

    EmpTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
