/*
 * Confirming and rolling back the declare marking of a task's tax data (itc_taxdata). A step's data
 * is the task's rows with status other than E whose tax file belongs to one of the task's tax
 * units (optionally one unit); the step code adds no condition. declarestatus "1" marks a row as
 * declared, confirmstatus "1" as confirmed. Only declared, unconfirmed rows can be confirmed, and a
 * unit with confirmed rows cannot have its declare marking rolled back. A change flags the task as
 * changed in the app cache ("sitcs", TASK_CHANGED_<id>), so the guide's other lists refresh.
 */
package kd.sit.itc.business.taxtaskguide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.BatchResult;

public final class TaxTaskGuideServiceHelper {

    private static final String TAX_DATA = "itc_taxdata";

    private TaxTaskGuideServiceHelper() {
    }

    /**
     * The step's rows that can be confirmed; fails when there are none.
     */
    public static BatchResult<Long> validateConfirm(TaxTaskEntity task, TaxTaskGuideStepCaseInfo step) {
        List<Long> ids = new ArrayList<>();
        Map<Object, String> fails = new LinkedHashMap<>();
        for (DynamicObject row : task == null ? new DynamicObject[0] : query(scope(task, null))) {
            String error = confirmError(row);
            if (error == null) {
                ids.add(row.getLong("id"));
            } else {
                fails.put(row.getLong("id"), error);
            }
        }
        BatchResult<Long> result = new BatchResult<>(!ids.isEmpty(), ids)
                .ofStatus((ids.isEmpty() ? ResultStatusEnum.ERROR : ResultStatusEnum.SUCCESS).getCode())
                .ofMessage(ids.isEmpty() ? ResManager.loadKDString("当前没有可确认的个税数据。", "TaxTaskGuideServiceHelper_0", "sit-itc-formplugin") : null);
        result.getFailResult().putAll(fails);
        return result;
    }

    /**
     * The declared rows of the unit (null: every unit of the task); confirmed rows fail and make the
     * result WARN.
     */
    public static BatchResult<DynamicObject> validateRollbackDeclare(TaxTaskEntity task, TaxTaskGuideStepCaseInfo step, Long taxUnitId) {
        if (task == null) {
            return null;
        }
        QFilter filter = scope(task, taxUnitId);
        filter.and("declarestatus", "=", "1");
        List<DynamicObject> rows = new ArrayList<>();
        Map<Object, String> fails = new LinkedHashMap<>();
        for (DynamicObject row : query(filter)) {
            if ("1".equals(row.getString("confirmstatus"))) {
                fails.put(row.getLong("id"), ResManager.loadKDString("{0}：个税数据已确认。", "TaxTaskGuideServiceHelper_1",
                        "sit-itc-formplugin", rowName(row)));
            } else {
                rows.add(row);
            }
        }
        BatchResult<DynamicObject> result = new BatchResult<>(fails.isEmpty(), rows)
                .ofStatus((fails.isEmpty() ? ResultStatusEnum.SUCCESS : ResultStatusEnum.WARN).getCode());
        result.getFailResult().putAll(fails);
        return result;
    }

    /**
     * Clears the declare mark of the validated rows; the validation's failures are kept.
     */
    public static BatchResult<DynamicObject> rollbackDeclareData(TaxTaskEntity task, TaxTaskGuideStepCaseInfo step,
                                                                 BatchResult<DynamicObject> validated) {
        List<DynamicObject> done = new ArrayList<>();
        Map<Object, String> fails = new LinkedHashMap<>(validated.getFailResult());
        for (DynamicObject row : validated.getSuccessResult()) {
            DynamicObject current = new HRBaseServiceHelper(TAX_DATA).loadSingle(row.getPkValue());
            if (current == null || !"1".equals(current.getString("declarestatus"))) {
                fails.put(row.getPkValue(), ResManager.loadKDString("{0}：个税数据未标记申报或已被删除。", "TaxTaskGuideServiceHelper_2",
                        "sit-itc-formplugin", rowName(row)));
                continue;
            }
            current.set("declarestatus", "0");
            done.add(new HRBaseServiceHelper(TAX_DATA).saveOne(current));
        }
        if (!done.isEmpty()) {
            markTaskChanged(task);
        }
        BatchResult<DynamicObject> result = new BatchResult<>(fails.isEmpty(), done)
                .ofStatus((fails.isEmpty() ? ResultStatusEnum.SUCCESS : ResultStatusEnum.ERROR).getCode());
        result.getFailResult().putAll(fails);
        return result;
    }

    /**
     * One declared row of the step (optionally of one unit), or null.
     */
    public static DynamicObject queryStep4OneTaxData(TaxTaskEntity task, TaxTaskGuideStepCaseInfo step, Long taxUnitId) {
        if (task == null) {
            return null;
        }
        QFilter filter = scope(task, taxUnitId);
        filter.and("declarestatus", "=", "1");
        return new HRBaseServiceHelper(TAX_DATA).queryOne("id", filter.toArray());
    }

    /**
     * Why a row cannot be confirmed, or null.
     */
    public static String confirmError(DynamicObject row) {
        String number = rowName(row);
        if ("1".equals(row.getString("confirmstatus"))) {
            return ResManager.loadKDString("{0}：个税数据已确认。", "TaxTaskGuideServiceHelper_1", "sit-itc-formplugin", number);
        }
        if (!"1".equals(row.getString("declarestatus"))) {
            return ResManager.loadKDString("{0}：个税数据未标记申报，不能确认。", "TaxTaskGuideServiceHelper_3", "sit-itc-formplugin", number);
        }
        return null;
    }

    /**
     * A row as messages name it: its tax file number and tax category.
     */
    public static String rowName(DynamicObject row) {
        return row.getString("taxfile.number") + " " + row.getString("taxcategory.name");
    }

    public static QFilter scope(TaxTaskEntity task, Long taxUnitId) {
        QFilter filter = new QFilter("taxtask.id", "=", task.getId());
        filter.and("status", "!=", "E");
        filter.and("taxfile.taxunit.id", "in", taxUnitId == null ? task.getTaxUnitMap().keySet() : Collections.singleton(taxUnitId));
        return filter;
    }

    public static void markTaskChanged(TaxTaskEntity task) {
        AppCache.get("sitcs").put("TASK_CHANGED_" + task.getId(), YesOrNoEnum.YES.getCode());
    }

    private static DynamicObject[] query(QFilter filter) {
        return new HRBaseServiceHelper(TAX_DATA).query("id,taxfile.number,taxcategory.name,declarestatus,confirmstatus", filter.toArray());
    }
}
