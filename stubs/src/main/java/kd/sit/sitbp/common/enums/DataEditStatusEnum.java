/* Stand-in for the tax base library's DataEditStatusEnum: how a tax file card is opened; the code travels as custom parameter editStatus. */
package kd.sit.sitbp.common.enums;

public enum DataEditStatusEnum {
    READ_ONLY(0), CAN_WRITE(1), WRITE(2);

    private final int code;

    DataEditStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static DataEditStatusEnum fromCode(Integer code) {
        for (DataEditStatusEnum e : values()) {
            if (code != null && e.code == code) {
                return e;
            }
        }
        return null;
    }
}
