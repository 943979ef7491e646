/*
 * Constants of the tax file pages. START_EMPDATE is the first day the employment situation
 * (empsituation) applies, chosen as 2019-01-01, the day the revised individual income tax law took
 * effect. EMPTYPE_1010 is the id of the employment type numbered 1010, the same value the library's
 * EmpTypeEnum.EMP_TYPE_1010 carries.
 */
package kd.sit.itc.common.constants;

import java.util.Date;
import java.util.GregorianCalendar;

import kd.sit.sitbp.common.enums.EmpTypeEnum;

public final class TaxFileConstants {

    public static final Date START_EMPDATE = new GregorianCalendar(2019, 0, 1).getTime();

    public static final long EMPTYPE_1010 = EmpTypeEnum.EMP_TYPE_1010.getId();

    private TaxFileConstants() {
    }
}
