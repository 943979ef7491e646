/* Stand-in for the tax base library's CredentialsTypeEnum: preset credentials types. */
package kd.sit.sitbp.common.enums;

/**
 * Their ids are their numbers. 1010 is the resident identity card. A foreigner's permanent residence card (1050) also
 * needs another id, which in China (country 1000001) is the foreign passport (other id type 1040); no other type maps
 * to one.
 */
public enum CredentialsTypeEnum {
    ID_1010(1010L, null), ID_1050(1050L, 1040L);

    private static final long CHINA = 1000001L;
    private final long id;
    private final Long mapForeign;

    CredentialsTypeEnum(long id, Long mapForeign) {
        this.id = id;
        this.mapForeign = mapForeign;
    }

    public static boolean isId1010(Long credentialsTypeId) {
        return credentialsTypeId != null && credentialsTypeId == ID_1010.id;
    }

    public static Long getMapForeign(Long credentialsTypeId, long countryId) {
        for (CredentialsTypeEnum e : values()) {
            if (countryId == CHINA && credentialsTypeId != null && credentialsTypeId == e.id) {
                return e.mapForeign;
            }
        }
        return null;
    }
}
