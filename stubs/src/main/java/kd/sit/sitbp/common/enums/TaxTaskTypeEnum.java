/* Stand-in for the tax base library's TaxTaskTypeEnum: tax task types as stored in the taxtasktype field; the three local-calculation types. */
package kd.sit.sitbp.common.enums;

public enum TaxTaskTypeEnum {
    LOCAL_CAL("localcal"), LOCAL_CAL_SIMPE("localcalsimpe"), LOCAL_CAL_SIMPE_2("localcalsimpe2");

    private final String code;

    TaxTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
