/*
 * Shared between tax task templates and the tax tasks created from them. A task name is
 * nameprefix + body + namesuffix, where the body (namebody) is the period name ("A") or the custom
 * name namecustom followed by the period name ("B"); prefix and suffix are free text. The period
 * runs from periodStart to periodEnd; a preview (nulls) uses the current month. The period name is
 * "yyyy年M月", or "yyyy年M月-yyyy年M月" across months.
 */
package kd.sit.itc.business.taxtask;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public final class TaxTaskAndTaxTaskTplHelper {

    private TaxTaskAndTaxTaskTplHelper() {
    }

    public static String setNameSample(DynamicObject tpl, Date periodStart, Date periodEnd) {
        Date start = periodStart == null ? new Date() : periodStart;
        String period = periodName(start);
        if (periodEnd != null && !periodName(periodEnd).equals(period)) {
            period = period + "-" + periodName(periodEnd);
        }
        String body = period;
        if ("B".equals(tpl.getString("namebody"))) {
            body = nvl(tpl.getString("namecustom")) + period;
        }
        return nvl(tpl.getString("nameprefix")) + body + nvl(tpl.getString("namesuffix"));
    }

    /**
     * The currencies quoted in the exchange rates: their source and target currencies.
     */
    public static Set<Long> getSelectedCur(DynamicObject[] exRates) {
        Set<Long> ids = new HashSet<>();
        if (exRates != null) {
            for (DynamicObject rate : exRates) {
                ids.add(rate.getLong("orgcur.id"));
                ids.add(rate.getLong("cur.id"));
            }
        }
        ids.remove(0L);
        return ids;
    }

    private static String periodName(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return ResManager.loadKDString("{0}年{1}月", "TaxTaskAndTaxTaskTplHelper_0", "sit-itc-formplugin",
                String.valueOf(cal.get(Calendar.YEAR)), String.valueOf(cal.get(Calendar.MONTH) + 1));
    }

    private static String nvl(String s) {
        return s == null ? "" : s;
    }
}
