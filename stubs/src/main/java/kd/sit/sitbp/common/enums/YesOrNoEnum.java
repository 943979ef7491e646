/* Stand-in for the tax base library's YesOrNoEnum: the yes code "1" of yes/no fields. */
package kd.sit.sitbp.common.enums;

public enum YesOrNoEnum {
    YES("1");

    private final String code;

    YesOrNoEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static boolean isYes(String value) {
        return YES.code.equals(value);
    }
}
