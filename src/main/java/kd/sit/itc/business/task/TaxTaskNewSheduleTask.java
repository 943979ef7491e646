/*
 * Creates the tax task of the current month from a tax task template, the body of the template's
 * scheduled job; the template form runs it by hand. It takes the template version effective today
 * (boid, datastatus "1", enabled, bsed <= today <= bsled), checks its tax units (enabled, status C),
 * tax categories (enabled, status C) and, for local-calculation types, that each category has one
 * calculation rule, then saves one itc_taxtask (number: template number-yyyyMM, status "new",
 * period startdate-enddate) with the available units, the categories and their rules. Each run
 * writes one creation log (itc_taxtasknewlog: taxtasktpl = the template boid, excutetype "B"
 * (manual), executor = the current user, excutetime, result "1"/"0", message); a failure is
 * written there, never thrown. A second run in the same month creates nothing.
 */
package kd.sit.itc.business.task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtask.TaxTaskAndTaxTaskTplHelper;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.common.enums.TaxTaskTplMsgSceneEnum;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

/**
 * Builds and saves the current month's tax task from the effective version of a template, then
 * records the outcome in one log row. executeBiz finds the version through effectiveTpl and hands
 * it to createTask, which returns a failure text or null and gathers informational notes.
 * executeBiz turns that pair into the log's result and message. createTask makes its checks before
 * its single saveOne, so a failure it returns leaves no task saved.
 */
public class TaxTaskNewSheduleTask {

    /** Status of a task just created. */
    private static final String NEW_STATUS = "new";

    public void executeBiz(RequestContext ctx, Map<String, Object> params, long boid) {
        // A zero boid returns at once, so no log row is written for it.
        if (boid == 0L) {
            return;
        }
        String error;
        // Stays null when no template is found or a runtime exception is caught.
        String msg = null;
        try {
            DynamicObject tpl = effectiveTpl(boid);
            if (tpl == null) {
                error = ResManager.loadKDString("当前日期没有生效中的个税任务模板", "TaxTaskNewSheduleTask_0", "sit-itc-formplugin");
            } else {
                List<String> notes = new ArrayList<>();
                error = createTask(tpl, notes);
                msg = String.join("", notes);
            }
        } catch (RuntimeException e) {
            error = TaxTaskTplMsgSceneEnum.OTHER_FAIL.getMsg(e.getMessage());
        }
        // On failure the notes are discarded and the message becomes the all-fail prefix plus the
        // error text.
        if (error != null) {
            msg = TaxTaskTplMsgSceneEnum.PERIODC_ALL_FAIL.getMsg() + error;
        }
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("itc_taxtasknewlog");
        DynamicObject log = logHelper.generateEmptyDynamicObject();
        log.set("taxtasktpl", boid);
        log.set("excutetype", "B");
        log.set("executor", ctx.getCurrUserId());
        log.set("excutetime", new Date());
        log.set("result", error == null ? "1" : "0");
        log.set("message", msg);
        logHelper.saveOne(log);
    }

    /**
     * Returns the first loaded row that is still open today; the end date is checked in memory
     * because a null bsled means no end.
     */
    private DynamicObject effectiveTpl(long boid) {
        Date today = SITDateTimeUtils.getTodayDateWithoutTime();
        QFilter filter = new QFilter("boid", "=", boid);
        filter.and("datastatus", "=", "1");
        filter.and("enable", "=", "1");
        filter.and("bsed", "<=", today);
        for (DynamicObject tpl : new HRBaseServiceHelper("itc_taxtasktpl").loadDynamicObjectArray(filter.toArray())) {
            // bsled equal to today still counts, since only a date strictly before today is
            // rejected.
            if (tpl.getDate("bsled") == null || !tpl.getDate("bsled").before(today)) {
                return tpl;
            }
        }
        return null;
    }

    /** Saves the task; returns the failure, or null. */
    private String createTask(DynamicObject tpl, List<String> notes) {
        // The period is the whole calendar month of today. For example, from day 15 the day is set
        // to 1, one month is added to reach day 1 of the next month, and stepping back one day
        // gives the month's last day, whether that is 28, 29, 30 or 31.
        Calendar cal = Calendar.getInstance();
        cal.setTime(SITDateTimeUtils.getTodayDateWithoutTime());
        cal.set(Calendar.DAY_OF_MONTH, 1);
        Date start = cal.getTime();
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        Date end = cal.getTime();
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("itc_taxtask");
        // A task already stored for this template boid with the same start date ends the run as a
        // failure, so repeated runs in one month add no second task.
        QFilter exists = new QFilter("taxtasktpl.id", "=", tpl.getLong("boid"));
        exists.and("startdate", "=", start);
        if (taskHelper.count("itc_taxtask", exists.toArray()) > 0) {
            return TaxTaskTplMsgSceneEnum.OTHER_FAIL.getMsg(ResManager.loadKDString("本期个税任务已创建。", "TaxTaskNewSheduleTask_1", "sit-itc-formplugin"));
        }
        List<DynamicObject> units = new ArrayList<>();
        List<String> disabled = new ArrayList<>();
        List<String> unavailable = new ArrayList<>();
        for (DynamicObject row : tpl.getDynamicObjectCollection("taxtasktplunitent")) {
            DynamicObject unit = row.getDynamicObject("taxunit");
            // Rows without a unit are skipped and are not reported.
            if (unit == null) {
                continue;
            }
            if (!"1".equals(unit.getString("enable"))) {
                disabled.add(unit.getString("name"));
            } else if (!"C".equals(unit.getString("status"))) {
                unavailable.add(unit.getString("name"));
            } else {
                units.add(unit);
            }
        }
        // With no usable unit the message names the disabled units if there are any; if every unit
        // is merely not in status C, or every row is empty, a generic message is used.
        if (units.isEmpty()) {
            return disabled.isEmpty() ? TaxTaskTplMsgSceneEnum.UNAVAILABLE_TAXUNIT_FAIL.getMsg()
                    : TaxTaskTplMsgSceneEnum.TAX_UNIT_UNENABLE_FAIL.getMsg(String.join("、", disabled));
        }
        // Disabled and non-C units are reported together as a note, but the task is still created
        // with the remaining units.
        disabled.addAll(unavailable);
        if (!disabled.isEmpty()) {
            notes.add(TaxTaskTplMsgSceneEnum.SOME_TAX_UNIT_UNAVAILABLE_FAIL.getMsg(String.join("、", disabled)));
        }
        String type = tpl.getString("taxtasktype");
        boolean local = TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(type) || TaxTaskTypeEnum.LOCAL_CAL_SIMPE.getCode().equals(type)
                || TaxTaskTypeEnum.LOCAL_CAL_SIMPE_2.getCode().equals(type);
        DynamicObject task = taskHelper.generateEmptyDynamicObject();
        for (DynamicObject row : tpl.getDynamicObjectCollection("taxtasktplcategory")) {
            DynamicObject category = row.getDynamicObject("taxcategory");
            if (category == null) {
                continue;
            }
            String name = category.getString("name");
            // One unusable category aborts the whole task, even if the others are valid.
            if (!"1".equals(category.getString("enable")) || !"C".equals(category.getString("status"))) {
                return TaxTaskTplMsgSceneEnum.TAX_CATEGORY_UNAVAILABLE_FAIL.getMsg(name);
            }
            // A rule already chosen on the template row is kept as is; only missing rules are
            // looked up for the template's org.
            Object calRule = row.getDynamicObject("calrule");
            if (local && calRule == null) {
                Set<Long> rules = TaxTaskServiceHelper.getCalRuleMapByTaxCategoryIdsAndOrgId(new Object[]{category.getPkValue()},
                        tpl.getLong("org.id")).get(category.getLong("id"));
                // A local type needs exactly one current, enabled rule: none or several both fail,
                // naming the category.
                if (rules == null || rules.isEmpty()) {
                    return TaxTaskTplMsgSceneEnum.CALRULE_UNAVAILABLE_FAIL.getMsg(name);
                }
                if (rules.size() > 1) {
                    return TaxTaskTplMsgSceneEnum.CALRULE_NOT_UNIQUE_FAIL.getMsg(name);
                }
                calRule = rules.iterator().next();
            }
            DynamicObject taskRow = task.getDynamicObjectCollection("taxcategoryentry").addNew();
            taskRow.set("taxcategory", category);
            // Non-local types never carry a rule, even when the template row holds one.
            taskRow.set("calrule", local ? calRule : null);
        }
        for (DynamicObject unit : units) {
            task.getDynamicObjectCollection("taxunitentry").addNew().set("taxunit", unit);
        }
        String taskName = TaxTaskAndTaxTaskTplHelper.setNameSample(tpl, start, end);
        // Example: template number T01 and a period starting in March give T01-yyyy03, with the
        // period's year in place of yyyy.
        task.set("number", tpl.getString("number") + "-" + new SimpleDateFormat("yyyyMM").format(start));
        task.set("name", taskName);
        task.set("taxtasktpl", tpl.getLong("boid"));
        task.set("org", tpl.getDynamicObject("org"));
        task.set("taxtasktype", type);
        task.set("chargeperson", tpl.getDynamicObject("chargeperson"));
        task.set("startdate", start);
        task.set("enddate", end);
        task.set("taskstatus", NEW_STATUS);
        task.set("enable", "1");
        taskHelper.saveOne(task);
        // Inserted at index 0 so the creation message comes before any unit warning in the log
        // text.
        notes.add(0, ResManager.loadKDString("已创建个税任务“{0}”。", "TaxTaskNewSheduleTask_2", "sit-itc-formplugin", taskName));
        return null;
    }
}
