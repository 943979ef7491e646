/* Stand-in for the tax base library's ResultStatusEnum: result codes ordered by severity; a code >= ERROR is a failure. */
package kd.sit.sitbp.common.enums;

public enum ResultStatusEnum {
    SUCCESS(0), WARN(1), ERROR(2);

    private final int code;

    ResultStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
