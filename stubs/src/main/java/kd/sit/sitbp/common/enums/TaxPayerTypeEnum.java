/* Stand-in for the tax base library's TaxPayerTypeEnum: preset taxpayer types (1010 resident, 1020 non-resident); the id of each preset row is its number. */
package kd.sit.sitbp.common.enums;

public enum TaxPayerTypeEnum {
    TAX_PAYER_TYPE_1010(1010L), TAX_PAYER_TYPE_1020(1020L);

    private final long id;

    TaxPayerTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
