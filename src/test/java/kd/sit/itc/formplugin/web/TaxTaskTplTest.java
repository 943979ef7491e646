/*
 * Exercises the tax task template form, its pickers, save checks, manual execution and creation
 * log by feeding text commands to the console host, then checking the printed lines and the
 * records left in the store. Each test starts through run, which resets the console, loads the
 * same fixture file and picks a user before the test's own commands. A later bare Console.run call
 * continues that session, so page names such as p1 and p2 still mean the pages opened earlier.
 * Output is matched by substring through has, and records are read back through FormView.page,
 * Store.query and Store.load.
 */
package kd.sit.itc.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Console;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/** Tax task templates and their creation log, run through the console host. */
class TaxTaskTplTest {

    /**
     * Puts the fixture load and the user switch ahead of the given commands, so every script
     * begins from the same data and context; the returned lines are copied into an ArrayList.
     */
    static List<String> run(String user, String... commands) {
        Console.reset();
        List<String> script = new ArrayList<>(List.of("load src/test/resources/taxtask-tpl.json", "user " + user));
        script.addAll(Arrays.asList(commands));
        return new ArrayList<>(Console.run(script));
    }

    /**
     * A plain substring test over every line, so the expected text may be any fragment of a line,
     * and a short fragment such as "p2 row 1001" also matches any longer row id that begins with
     * it.
     */
    static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    /** "taxcategory:calrule" of each category row of a page. */
    static String categories(String page) {
        // Reads the category entry of the page's live model, not the store, so unsaved edits
        // count; an empty rule reference reads as 0 through getLong, which is how a row without a
        // rule shows up as 801:0.
        return FormView.page(page).getModel().getEntryEntity("taxtasktplcategory").stream()
                .map(r -> r.getLong("taxcategory.id") + ":" + r.getLong("calrule.id")).collect(Collectors.joining(","));
    }

    /** The creation logs of a template written by the runs (not loaded). */
    static List<DynamicObject> logs(long boid) {
        // Results come in the order Store.query returns them, and the index-based checks on the
        // manual runs' logs depend on that order.
        return Store.query("itc_taxtasknewlog", new QFilter("taxtasktpl.id", "=", boid), new QFilter("id", ">=", 100000L));
    }

    /**
     * Builds the year and month as the expected names show them; for example, March 2025 gives
     * 2025年3月 with no leading zero, because the 0-based Calendar.MONTH gets 1 added and is printed
     * as a plain int.
     */
    static String thisMonth() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月";
    }

    /**
     * A new template as user 1: the foreign-currency switches, which show, require, clear and lock
     * the rate table and currency, and the name sample built from prefix, optional custom name,
     * month and suffix.
     */
    @Test
    void newTemplateForeignCurrencyNamingAndNotifyWays() {
        List<String> out = run("1", "open itc_taxtasktpl status=ADDNEW", "show chargeperson",
                "set isexistforeigncur true", "set bsed 2025-01-01", "set exratetable 501", "set foreigncurrency 2",
                "show exratetable foreigncurrency", "set bsed null", "show foreigncurrency", "set exratetable null",
                "set isexistforeigncur false", "show exratetable",
                "set nameprefix 杭州", "set namesuffix 申报", "set namebody A", "show namesample",
                "set namebody B", "set namecustom 工资", "show namesample", "set namebody A", "show namecustom",
                "set namebody null");
        // The charge person of a new template defaults to the current user, here 1 from run.
        assertTrue(has(out, "p1 value chargeperson=1"));
        assertTrue(has(out, "p1 combo notifyway email:邮件,sms:短信"));
        assertTrue(has(out, "p1 visible exratetable=true") && has(out, "p1 mustinput foreigncurrency=true"));
        assertTrue(has(out, "p1 value exratetable=501 foreigncurrency=2"));
        // Clearing bsed empties the chosen currency, and the next check shows that the field is
        // also locked.
        assertTrue(has(out, "p1 value foreigncurrency=null"));
        assertTrue(has(out, "p1 enable foreigncurrency=false"));
        assertTrue(has(out, "p1 value exratetable=null"));
        // Name body A leaves the custom name out, giving prefix, this month, then suffix.
        assertTrue(has(out, "p1 value namesample=杭州" + thisMonth() + "申报"));
        // Body B puts the custom name between the prefix and the month.
        assertTrue(has(out, "p1 value namesample=杭州工资" + thisMonth() + "申报"));
        assertTrue(has(out, "p1 visible namecustom=true"));
        // Going back to body A clears the custom name that body B had used.
        assertTrue(has(out, "p1 value namecustom=null"));
        // Any output line that contains fault fails the test, which also covers steps that no
        // other assertion looks at.
        assertFalse(has(out, "fault"));
    }

    @Test
    void addUnitsAndCategoriesThenDelete() {
        // User 2 picks two units from p2, reopens the unit picker as p3 and closes it with no
        // selection, then picks two categories from p4; the close argument is the selection handed
        // back to p1.
        List<String> out = run("2", "open itc_taxtasktpl status=ADDNEW", "set org 100", "set taxtasktype localcal",
                "click addnewtaxunit", "list", "close [1001, 1002]", "click addnewtaxunit", "list", "close",
                "click addnewtaxcategory", "list", "close [801, 802]");
        assertTrue(has(out, "p2 row 1001") && has(out, "p2 row 1002") && !has(out, "p2 row 1005"));
        // The second unit picker shows no rows once both of the units offered earlier are in the
        // entry.
        assertFalse(has(out, "p3 row"));
        // Closing p3 with nothing selected leaves the entry as it was, in the order the units were
        // picked.
        assertEquals(List.of(1001L, 1002L), FormView.page("p1").getModel().getEntryEntity("taxtasktplunitent").stream()
                .map(r -> r.getLong("taxunit.id")).collect(Collectors.toList()));
        assertTrue(has(out, "p4 row 801") && has(out, "p4 row 803") && !has(out, "p4 row 804"));
        // Under type localcal, category 801 gets rule 901 filled in, and 802 is left at 0, meaning
        // no rule.
        assertEquals("801:901,802:0", categories("p1"));
        // Category rows are joined by | and their tax items by commas; a ? would mark an item row
        // without a positive seq or split algorithm, so the expected string says every item has
        // both.
        assertEquals("601,602|602", FormView.page("p1").getModel().getEntryEntity("taxtasktplcategory").stream()
                .map(r -> r.getDynamicObjectCollection("taxtasktplitemdetail").stream().map(d -> d.getString("taxitem.id")
                        + (d.getLong("seq") > 0 && d.getLong("splitalgo.id") > 0 ? "" : "?")).collect(Collectors.joining(",")))
                .collect(Collectors.joining("|")));
        // The second row's rule field is editable while the type is localcal.
        assertTrue(has(out, "p1 enable calrule[1]=true"));
        // Continues on p1: deleting with nothing selected only gives a tip, selecting both rows
        // and deleting removes them, and after the switch to type other the newly added 801 and
        // 803 get no rule.
        out = Console.run(List.of("page p1", "click deletetaxcategory", "select taxtasktplcategory 0 1", "click deletetaxcategory",
                "set taxtasktype other", "click addnewtaxcategory", "close [801, 803]"));
        assertTrue(has(out, "p1 tip 需至少选择一条个税种类。"));
        assertEquals("801:0,803:0", categories("p1"));
        // Under type other, the rule field of the second row is locked.
        assertTrue(has(out, "p1 enable calrule[1]=false"));
        assertFalse(has(out, "fault"));
    }

    @Test
    void splitAlgorithmCurrencyAndCalRulePickers() {
        List<String> out = run("1", "open itc_taxtasktpl status=ADDNEW", "set taxtasktype localcal",
                "click addnewtaxcategory", "close [801, 802]", "f7 splitalgo", "f7 foreigncurrency",
                "set isexistforeigncur true", "set bsed 2025-01-01", "set exratetable 501", "f7 foreigncurrency",
                "set bsed 2024-12-31", "f7 foreigncurrency", "set bsed 2023-12-31", "f7 foreigncurrency",
                "f7 calrule 1", "set org 100", "f7 calrule 1");
        // The split-algorithm picker opens as single select with an empty filter.
        assertTrue(has(out, "p1 f7 splitalgo sitbs_splitalgo [] single"));
        // no table, then the table's rates in effect at bsed: an expiry date still counts, an effect date after bsed not
        assertEquals(2, out.stream().filter(l -> l.contains("p1 f7 foreigncurrency bd_currency [id in [] and id != 1]")).count());
        assertTrue(has(out, "p1 f7 foreigncurrency bd_currency [id in [1, 2] and id != 1]"));
        assertTrue(has(out, "p1 f7 foreigncurrency bd_currency [id in [1, 2, 3] and id != 1]"));
        // Opening the rule picker on row 1 before an org is set is refused with a tip and reported
        // as cancelled.
        assertTrue(has(out, "p1 tip 请先选择个税管理组织。") && has(out, "p1 f7 calrule cancelled"));
        // Once org 100 is set, the rule picker for row 1, which is category 802, is limited to
        // that org, that category and current versions.
        assertTrue(has(out, "p1 f7 calrule sitbs_calrule [org.id = 100 ; taxcategory.id = 802 ; iscurrentversion = '1']"));
    }

    @Test
    void templateSaveChecks() {
        // The first save has neither units nor categories. The second save has row 1's unit
        // cleared and body B with no custom name. Refilling the unit and the custom name and
        // moving bsed to 2026-01-01 then lets submit pass.
        List<String> out = run("1", "open itc_taxtasktpl status=ADDNEW", "set name 新模板", "set org 100",
                "set taxtasktype other", "set bsed 2025-06-01", "op save", "set namebody B", "click addnewtaxunit",
                "close [1002, 1005]", "click addnewtaxcategory", "close [803]", "set taxunit null 1", "op save", "set taxunit 1005 1",
                "set namecustom 劳务",
                "set bsed 2026-01-01", "op submit");
        // The first save reports both empty entries.
        assertTrue(has(out, "p1 tip 需至少选择一条个税种类。") && has(out, "p1 tip 需至少选择一条纳税单位。"));
        // Unit TU02 meets an expired template from the 2025-06-01 start; the doubled backslashes
        // match a literal backslash-r backslash-n text in the printed tip.
        assertTrue(has(out, "p1 tip 下列纳税单位已经存在其他个税任务模板中，保存失败。\\r\\nTU02上海公司已经存在过期模板中。"));
        assertTrue(has(out, "p1 tip 当名称主体为“自定义名称及期间名称”时，自定义名称必填。"));
        // Neither failed save prints an operation line.
        assertFalse(has(out, "operation save"));
        assertTrue(has(out, "p1 operation submit ok 1/1"));
        // Reloads the submitted template by the page's key, to check that the custom name and both
        // unit rows reached the store.
        DynamicObject saved = Store.load("itc_taxtasktpl", FormView.page("p1").getModel().getDataEntity().getPkValue());
        assertEquals("劳务", saved.getString("namecustom"));
        assertEquals(2, saved.getDynamicObjectCollection("taxtasktplunitent").size());
    }

    @Test
    void manualRunCreatesTheTaskAndALog() {
        // Templates 2003 and 2002 are refused before any prompt. For 2001 the first prompt is
        // answered No and the next two Yes. Templates 2004 and 2005 are then run once each.
        List<String> out = run("1", "open itc_taxtasktpl pkid=2003", "click bar_manualexecute",
                "open itc_taxtasktpl pkid=2002", "click bar_manualexecute", "open itc_taxtasktpl pkid=2001",
                "click bar_manualexecute", "answer No", "click bar_manualexecute", "answer Yes", "click bar_manualexecute", "answer Yes",
                "open itc_taxtasktpl pkid=2004", "click bar_manualexecute", "answer Yes",
                "open itc_taxtasktpl pkid=2005", "click bar_manualexecute", "answer Yes");
        // Page p1 is template 2003, refused because no template is in effect on the current date.
        assertTrue(has(out, "p1 tip 当前日期没有生效中的个税任务模板"));
        // Page p2 is template 2002, refused because it is disabled.
        assertTrue(has(out, "p2 tip 禁用状态不允许手工执行调度计划"));
        assertTrue(has(out, "p3 confirm action_manaul_excutesch OKCancel 你正在手工执行按个税任务模板创建个税任务，确定继续？"));
        assertTrue(has(out, "p3 message 调度作业已执行，请稍后查看个税任务创建日志。"));
        // one task for the month, of the template's available units and its categories with their rules
        List<DynamicObject> tasks = Store.query("itc_taxtask", new QFilter("taxtasktpl.id", "=", 2001L));
        // Two accepted runs of 2001 leave one task; the second run's log, with result 0, is the
        // failed one.
        assertEquals(1, tasks.size());
        DynamicObject task = tasks.get(0);
        // The name is prefix 杭州, custom name 工资, the current month and suffix 申报.
        assertEquals("杭州工资" + thisMonth() + "申报", task.getString("name"));
        assertEquals("801:901,802:902", task.getDynamicObjectCollection("taxcategoryentry").stream()
                .map(r -> r.getLong("taxcategory.id") + ":" + r.getLong("calrule.id")).collect(Collectors.joining(",")));
        // Only unit 1001 goes into the task, and the first log names 北京公司 as an unusable unit.
        assertEquals(List.of(1001L), task.getDynamicObjectCollection("taxunitentry").stream().map(r -> r.getLong("taxunit.id"))
                .collect(Collectors.toList()));
        // every run is logged, a failed one with its reason
        List<DynamicObject> first = logs(2001L);
        assertEquals(2, first.size());
        // The first log is the successful manual run by user 1, with type B and result 1.
        assertEquals("B", first.get(0).getString("excutetype"));
        assertEquals(1L, first.get(0).getLong("executor.id"));
        assertEquals("1", first.get(0).getString("result"));
        assertTrue(first.get(0).getString("message").contains("部分纳税单位不可用：北京公司"));
        assertEquals("0", first.get(1).getString("result"));
        // Template 2004 fails because a category has more than one rule, and 2005 fails because a
        // unit is disabled; each still writes a log.
        assertTrue(logs(2004L).get(0).getString("message").contains("个税种类劳务报酬的计算规则不唯一"));
        assertTrue(logs(2005L).get(0).getString("message").contains("纳税单位已禁用：北京公司"));
        // Templates refused before the prompt write no log.
        assertTrue(logs(2002L).isEmpty() && logs(2003L).isEmpty());
        // a template made through the form is in effect once saved
        out = Console.run(List.of("open itc_taxtasktpl status=ADDNEW", "set name 新模板", "set org 100", "set taxtasktype other",
                "set bsed 2025-06-01", "click addnewtaxunit", "close [1005]", "click addnewtaxcategory", "close [803]", "op save",
                "click bar_manualexecute", "answer OK"));
        assertTrue(has(out, "p6 message 调度作业已执行"));
        // The new task is looked up by the saved template's boid.
        long boid = FormView.page("p6").getModel().getDataEntity().getLong("boid");
        assertEquals(1, Store.query("itc_taxtask", new QFilter("taxtasktpl.id", "=", boid)).size());
    }

    @Test
    void creationLogFromTemplatesAndTheList() {
        // Page p1 opens the log list for 2001 as p2, and a new unsaved template opens p4. From the
        // template list p5, the selection 2001 and 2002 opens p6, and an empty selection opens p7.
        List<String> out = run("1", "open itc_taxtasktpl pkid=2001", "click bar_viewlog", "list", "page p1",
                "open itc_taxtasktpl status=ADDNEW", "click bar_viewlog", "list", "open bos_list bill=itc_taxtasktpl",
                "select 2001 2002", "click baritemap1", "list", "page p5", "select", "click baritemap1", "list");
        // The log list opens in a new main tab, with the template id passed as the tplid
        // parameter.
        assertTrue(has(out, "p1 open bos_list[itc_taxtasknewlog] MainNewTabPage {\"tplid\":2001} -> p2"));
        assertTrue(has(out, "p2 row 8101") && !has(out, "p2 row 8102"));
        assertTrue(has(out, "-> p4") && !has(out, "p4 row"));
        // Row 8103 shows up only in p7, where nothing was selected.
        assertTrue(has(out, "p6 row 8101") && has(out, "p6 row 8102") && !has(out, "p6 row 8103"));
        assertTrue(has(out, "p7 row 8101") && has(out, "p7 row 8102") && has(out, "p7 row 8103"));
    }

    @Test
    void templateListPagesAndTheRestrictedTaxUnitFilter() {
        // User 2 opens the history-version list as p1 and the normal list as p2, and then user 1
        // opens the unit filter picker again on p2.
        List<String> out = run("2", "open bos_list bill=itc_taxtasktpl hisPage=hisversionlist",
                "open bos_list bill=itc_taxtasktpl", "list", "f7 taxtasktplunitent.taxunit.name", "user 1", "f7 taxtasktplunitent.taxunit.name");
        // The log button is hidden on the history-version list and not touched on the normal one.
        assertTrue(has(out, "p1 visible baritemap1=false"));
        assertFalse(has(out, "p2 visible baritemap1"));
        assertTrue(has(out, "p2 row 2001 | number=TPL01 | name=月度申报"));
        // For user 2 the unit filter allows only units 1001 and 1002; for user 1 it has no
        // condition.
        assertTrue(has(out, "p2 f7 taxtasktplunitent.taxunit.name hbss_taxunit [id in [1001, 1002]]"));
        assertTrue(has(out, "p2 f7 taxtasktplunitent.taxunit.name hbss_taxunit []"));
    }

    @Test
    void overlapCountsOnlyOtherEnabledTemplatesWhoseRangesMeet() {
        // The new template, with units 1001 and 1002 and category 801, is confirmed from
        // 2026-01-01 and then saved for 2023 alone. Template 2004 is then saved as it is.
        List<String> out = run("1", "open itc_taxtasktpl status=ADDNEW", "set taxtasktype other",
                "click addnewtaxunit", "close [1001, 1002]", "click addnewtaxcategory", "close [801]",
                "set bsed 2026-01-01", "op confirmchange", "set bsed 2023-01-01", "set bsled 2023-12-31", "op save",
                "open itc_taxtasktpl pkid=2004", "op save");
        String msg = out.stream().filter(l -> l.contains("确认变更失败")).findFirst().orElse("");
        // The conflict from 2026 names unit TU01 with the two enabled templates 月度申报 and 劳务模板.
        assertTrue(msg.contains("TU01杭州公司已经存在") && msg.contains("月度申报") && msg.contains("劳务模板"));
        // The disabled and expired templates are not counted, and TU02 has no conflict at that
        // date.
        assertFalse(msg.contains("停用模板") || msg.contains("过期模板") || msg.contains("TU02"));
        // A range that ends 2023-12-31 meets no other template, so the save passes.
        assertTrue(has(out, "p1 operation save ok 1/1"));
        // Saving the existing template 2004 reports TU01 in the other template, 月度申报.
        assertTrue(has(out, "p4 tip 下列纳税单位已经存在其他个税任务模板中，保存失败。\\r\\nTU01杭州公司已经存在月度申报中。"));
    }

    @Test
    void calRuleIsFilledOnlyForOneRuleOfTheOrgAndClearedForOtherTypes() {
        // Page p1 is template 2005. Page p2 is 2004, whose type goes to other and back to localcal
        // before org 101 is set and 801 is added.
        List<String> out = run("1", "open itc_taxtasktpl pkid=2005", "open itc_taxtasktpl pkid=2004", "set taxtasktype other",
                "set taxtasktype localcal", "set org 101", "click addnewtaxcategory", "close [801]");
        // Row 0 of template 2005's category entry is locked.
        assertTrue(has(out, "p1 enable calrule[0]=false"));
        // Category 802 keeps rule 0 after the round trip through type other, while the newly added
        // 801 under org 101 gets rule 904.
        assertEquals("802:0,801:904", categories("p2"));
        assertTrue(has(out, "p2 enable calrule[0]=false") && has(out, "p2 enable calrule[1]=true"));
        // Runs on p2, the page the session last used.
        Console.run(List.of("set taxtasktype other"));
        // Switching to other clears even the rule that was filled in for 801.
        assertEquals("802:0,801:0", categories("p2"));
    }
}
