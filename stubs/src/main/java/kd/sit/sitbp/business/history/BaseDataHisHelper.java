/* Stand-in for the tax base library's history-version helper (current version, version rows, open end date, version list page). */
package kd.sit.sitbp.business.history;

import java.util.Date;
import java.util.GregorianCalendar;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.history.HisPageEnum;

/**
 * Versioned base data here: iscurrentversion "1" marks the current version; every version row of a business object
 * carries its boid (> 0); an open end date is 2999-12-31; a history-version list page is opened with custom parameter
 * hisPage = HisPageEnum.VERSION_LIST_PAGE.
 */
public final class BaseDataHisHelper {
    private BaseDataHisHelper() {
    }

    public static QFilter getHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    public static QFilter getHisVerFilter() {
        return new QFilter("boid", ">", 0L);
    }

    public static Date getMaxBsled() {
        return new GregorianCalendar(2999, 11, 31).getTime();
    }

    public static boolean isHisList(IFormView view) {
        return HisPageEnum.VERSION_LIST_PAGE.getPage().equals(view.getFormShowParameter().getCustomParam("hisPage"));
    }
}
