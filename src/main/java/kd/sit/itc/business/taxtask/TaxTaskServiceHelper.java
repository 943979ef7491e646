/*
 * Services of tax tasks (itc_taxtask) and of the data their templates pick: exchange rates
 * (bd_exrate: exctable, orgcur, cur, effectdate, expirydate), calculation rules (sitbs_calrule)
 * and tax items (sitbs_taxitem; the items split by source proportion are those with a split
 * algorithm).
 * A task maps to TaxTaskEntity: taxtasktype, taskstatus, isend (ended), enable "1" (available) and
 * its tax units (entry taxunitentry.taxunit, id -> name). The only task data cached is the
 * app-cache ("sitcs") flag TASK_CHANGED_<id>; clearCache drops it.
 */
package kd.sit.itc.business.taxtask;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.BaseResult;

public final class TaxTaskServiceHelper {

    private TaxTaskServiceHelper() {
    }

    /**
     * The rates of the exchange-rate table valid on the date.
     */
    public static DynamicObject[] getSelectedExRate(long exRateTableId, Date date) {
        if (exRateTableId == 0L || date == null) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("exctable.id", "=", exRateTableId);
        filter.and("effectdate", "<=", date);
        return Arrays.stream(new HRBaseServiceHelper("bd_exrate").query("id,orgcur.id,cur.id,expirydate", filter.toArray()))
                .filter(rate -> rate.getDate("expirydate") == null || !rate.getDate("expirydate").before(date))
                .toArray(DynamicObject[]::new);
    }

    /**
     * For each tax category, the current, enabled calculation rules the org may use.
     */
    public static Map<Long, Set<Long>> getCalRuleMapByTaxCategoryIdsAndOrgId(Object[] taxCategoryIds, Long orgId) {
        Map<Long, Set<Long>> map = new HashMap<>();
        if (taxCategoryIds == null || taxCategoryIds.length == 0) {
            return map;
        }
        QFilter filter = new QFilter("taxcategory.id", "in", taxCategoryIds);
        filter.and("iscurrentversion", "=", YesOrNoEnum.YES.getCode());
        filter.and("enable", "=", "1");
        QFilter orgFilter = SITPermissionServiceHelper.getBaseDataFilter("sitbs_calrule", orgId == null ? 0L : orgId);
        for (DynamicObject rule : new HRBaseServiceHelper("sitbs_calrule").query("id,taxcategory.id", new QFilter[]{filter, orgFilter})) {
            map.computeIfAbsent(rule.getLong("taxcategory.id"), k -> new LinkedHashSet<>()).add(rule.getLong("id"));
        }
        return map;
    }

    /**
     * The source-proportion tax items (with a split algorithm) of the categories, in number order.
     */
    public static DynamicObject[] getSrcProportionTaxItemsByTaxCategoryId(Object[] taxCategoryIds) {
        Set<Long> categoryIds = new LinkedHashSet<>();
        for (Object id : taxCategoryIds) {
            categoryIds.add(Long.valueOf(String.valueOf(id)));
        }
        return Arrays.stream(new HRBaseServiceHelper("sitbs_taxitem").loadDynamicObjectArray(null))
                .filter(item -> item.getLong("splitalgo_id") != 0L && item.getDynamicObjectCollection("taxcategories").stream()
                        .anyMatch(row -> categoryIds.contains(row.getLong("fbasedataid_id"))))
                .sorted(Comparator.comparing(item -> String.valueOf(item.getString("number"))))
                .toArray(DynamicObject[]::new);
    }

    public static BaseResult<TaxTaskEntity> loadTaxTaskEntity(Long taxTaskId) {
        DynamicObject task = taxTaskId == null ? null : new HRBaseServiceHelper("itc_taxtask").loadSingle(taxTaskId);
        if (task == null) {
            return new BaseResult<>(false, null, ResManager.loadKDString("个税任务不存在或已被删除。", "TaxTaskServiceHelper_0", "sit-itc-formplugin"));
        }
        TaxTaskEntity entity = new TaxTaskEntity();
        entity.setId(task.getLong("id"));
        entity.setTaxTaskType(task.getString("taxtasktype"));
        entity.setTaskStatus(task.getString("taskstatus"));
        entity.setEnd(task.getBoolean("isend"));
        entity.setAvailable("1".equals(task.getString("enable")));
        Map<Long, String> units = new LinkedHashMap<>();
        for (DynamicObject row : task.getDynamicObjectCollection("taxunitentry")) {
            units.put(row.getLong("taxunit.id"), row.getString("taxunit.name"));
        }
        entity.setTaxUnitMap(units);
        return new BaseResult<>(true, entity, null);
    }

    public static void clearCache(Long taxTaskId) {
        if (taxTaskId != null) {
            AppCache.get("sitcs").remove("TASK_CHANGED_" + taxTaskId);
        }
    }
}
