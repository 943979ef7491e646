/* Stand-in for the tax base library's TaxTaskStatusEnum: tax task statuses as stored in the task's status field. */
package kd.sit.sitbp.common.enums;

public enum TaxTaskStatusEnum {
    SAD_PREPARED("sadprepared");

    private final String code;

    TaxTaskStatusEnum(String code) {
        this.code = code;
    }

    public boolean match(String status) {
        return code.equals(status);
    }
}
