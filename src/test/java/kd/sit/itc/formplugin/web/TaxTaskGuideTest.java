/*
 * Drives the tax task guide, its step lists and their operations through console commands, then
 * checks the printed lines and the stored records. run resets the console, loads the guide fixture
 * as user 1 and opens the task list as p1, then returns only the lines its own commands print;
 * more runs further commands in the same session and returns only their new lines. step opens a
 * task's guide from p1, switches tab and makes the list embedded by that tab current, so tests can
 * act on the step list without knowing its page key. Page keys follow opening order, so a key such
 * as p7 depends on every earlier open.
 */
package kd.sit.itc.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.host.Client;
import kd.bos.host.Console;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/** The tax task guide and its step lists, run through the console host. */
class TaxTaskGuideTest {

    static List<String> run(String... commands) {
        Console.reset();
        // The setup lines are thrown away, so run returns only what the caller's commands print.
        // Unlike the tax file tests, run here does not check for faults.
        more("load src/test/resources/taxtask-guide.json", "user 1", "open bos_list bill=itc_taxtask");
        return more(commands);
    }

    /** Runs more commands on the open pages; the lines they print. */
    static List<String> more(String... commands) {
        // The client's line count before the commands marks where the new output starts, and the
        // transcript is sliced from that point.
        int from = Client.lines().size();
        List<String> all = Console.run(Arrays.asList(commands));
        // The slice is copied into a new list, which step then extends with addAll.
        return new ArrayList<>(all.subList(from, all.size()));
    }

    static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    /** Opens the guide of a task from the task list (p1), shows a step and makes its list current; the lines printed. */
    static List<String> step(String task, String tab) {
        List<String> out = more("page p1", "open itc_taxtaskguide taxTaskId=" + task + "L", "tab " + tab);
        // Takes the last line containing " InContainer " and strips everything up to " -> ",
        // leaving the page key. For example "... InContainer {...} -> p4" gives "p4". get throws
        // if the tab opened no embedded list.
        String list = out.stream().filter(l -> l.contains(" InContainer ")).reduce((a, b) -> b).get().replaceAll(".* -> ", "");
        out.addAll(more("page " + list));
        return out;
    }

    static String confirmStatus(long id) {
        return Store.load("itc_taxdata", id).getString("confirmstatus");
    }

    @Test
    void guideHidesTheTypesPagesLocksTheTaskAndFreesItOnClose() {
        // The guide for task 72 opens as p2, with its step50 tab. A second guide for the same
        // task, opened from p1, is refused with a lock tip at p5.
        List<String> out = run("open itc_taxtaskguide taxTaskId=72L", "tab step50tabpageap", "page p1",
                "open itc_taxtaskguide taxTaskId=72L");
        assertTrue(has(out, "p2 open itc_taxdatastepalllist[itc_taxdata] InContainer {\"taxTaskId\":72,\"hasLock\":true,\"stepCode\":\"step50\"} -> p4"));
        assertTrue(has(out, "p5 tip 数据已被用户“张三”的“calculateguide”操作锁定，请稍后再试。"));
        // Closing the guide p2 refreshes the task list p1.
        assertTrue(has(more("page p2", "close"), "p1 refresh"));
        out = more("page p1", "open itc_taxtaskguide taxTaskId=72L", "page p1", "open itc_taxtaskguide taxTaskId=73L");
        // After the close, task 72 opens again, and its guide p7 embeds the step10 list with the
        // lock held.
        assertTrue(has(out, "p7 open itc_taxdatastep10list[itc_taxdatabasic] InContainer {\"taxTaskId\":72,\"hasLock\":true"));
        // Reads the step tabs straight from the live Tab control of p7: four remain.
        assertEquals(List.of("step10tabpageap", "step40tabpageap", "step50tabpageap", "step70tabpageap"),
                ((Tab) FormView.page("p7").getControl("stepstabap")).getItems().stream().map(Control::getKey).collect(Collectors.toList()));
        // The guide of task 73 is p9 and shows its step40 tab.
        assertTrue(has(out, "p9 tab step40tabpageap"));
    }

    @Test
    void personSubmissionExportsItsRowsAndClosesTheGuide() throws Exception {
        List<String> out = run("open itc_taxtaskguide taxTaskId=72L", "page p3", "op exportlistbyselectfields", "page p1",
                "open itc_taxtaskguide taxTaskId=71L", "page p5", "tab alltab", "filter taxfile.number F2", "list", "op exportlistbyselectfields", "op exportdetails",
                "list", "page p5", "link 102");
        // Export on task 72 has no data, so it only gives a tip.
        assertTrue(has(out, "p3 tip 暂无数据可以导出。"));
        // The export of the task 71 all tab is found through its log record, and the file it names
        // is read line by line.
        DynamicObject log = Store.query("bos_exportlog", new QFilter("bizobject", "=", "itc_taxdatabasic71alltab")).get(0);
        assertEquals(List.of("taxfile.number,taxfile.name,taxunit.name,org.name,taxfile.declarestatus", "F2,赵六,纳税单位二,总部,"),
                Files.readAllLines(Paths.get(log.getString("filename"))));
        // The file is removed once its two lines have been checked.
        Files.delete(Paths.get(log.getString("filename")));
        // The export details list p6 shows the new log row but not row 111.
        assertTrue(has(out, "p6 row " + log.getPkValue() + " | bizobject=itc_taxdatabasic71alltab | creator.name=张三") && !has(out, "p6 row 111"));
        assertTrue(has(out, "p5 open itc_taxbase MainNewTabPage {\"appId\":\"itc\",\"editStatus\":0,\"isOnlyView\":\"true\",\"taxDataBasicId\":102"));
        // btn_close closes the guide p4 and refreshes the task list p1.
        out = more("page p5", "click btn_close");
        assertTrue(has(out, "p4 close") && has(out, "p1 refresh"));
    }

    @Test
    void stepListRefusesGuideOperationsOfAnEndedOrUnavailableTaskAndShowsExports() {
        // With no commands, run only sets up the task list p1 for step.
        run();
        step("74", "step40tabpageap");
        List<String> out = more("list", "op declare", "op showexportresult", "list");
        // Strips each row line after " |", leaving only its key; task 74's step40 list holds row
        // 97 alone.
        assertEquals(List.of("p4 row 97"), out.stream().filter(l -> l.startsWith("p4 row")).map(l -> l.replaceAll(" \\|.*", ""))
                .collect(Collectors.toList()));
        assertTrue(has(out, "p4 error 个税任务结束后不允许进行标记申报操作"));
        assertTrue(has(out, "p5 row 111 | bizobject=itc_taxdata74 | creator.name=张三") && !has(out, "p5 row 112") && !has(out, "p5 row 113"));
        step("75", "step40tabpageap");
        out = more("op declare");
        // Task 75 refuses declare as unavailable, and no declare ok line is printed.
        assertTrue(has(out, "p8 error 任务处于不可用状态。") && !has(out, "operation declare ok"));
    }

    @Test
    void confirmTakesTheSelectedRowsOrTheWholeStep() {
        run();
        step("77", "step70tabpageap");
        // Task 77's step list has no rows, so confirm only tips.
        assertTrue(has(more("op confirm"), "p4 tip 当前没有可操作的数据"));
        step("71", "step70tabpageap");
        more("select 91", "op confirm", "answer Cancel");
        // Cancel leaves 91 at "0".
        assertEquals("0", confirmStatus(91));
        // OK confirms 91. The empty select clears the selection, so the next confirm covers the
        // whole step.
        List<String> out = more("op confirm", "answer OK", "select", "op confirm", "answer OK");
        assertTrue(has(out, "p7 confirm confirm:confirm OKCancel 确定要执行“确认”操作吗？"));
        assertTrue(has(out, "p7 log 确认: 确认成功"));
        assertEquals(2, out.stream().filter(l -> l.equals("p7 success 确认操作完成，成功1条。")).count());
        // Rows 91 to 93 are confirmed and 94 stays "0".
        assertEquals(List.of("1", "1", "1", "0"), List.of(confirmStatus(91), confirmStatus(92), confirmStatus(93), confirmStatus(94)));
        // A further confirm of the whole step opens the result modal listing three rows that are
        // already confirmed.
        assertTrue(has(more("op confirm", "answer OK"), "p7 open sitbp_operationresult Modal {\"opName\":\"确认\",\"title\":\"当前没有可确认的个税数据。\","
                + "\"messages\":[\"F1 工资薪金：个税数据已确认。\",\"F2 工资薪金：个税数据已确认。\",\"F1 利息：个税数据已确认。\"]}"));
    }

    @Test
    void rollbackDeclareOfTheOnlyTaxUnitAsksYesOrNo() {
        run();
        step("77", "step70tabpageap");
        // Task 77 has no rows, so rollbackdeclare only tips.
        assertTrue(has(more("op rollbackdeclare"), "p4 tip 当前没有可操作的数据"));
        step("72", "step70tabpageap");
        // No changes nothing. Yes succeeds once for two rows: 95 goes back to "0" and 91 stays
        // "1".
        List<String> out = more("op rollbackdeclare", "answer No", "op rollbackdeclare", "answer Yes");
        assertTrue(has(out, "p7 confirm confirm:rollbackdeclare YesNo 确定要执行“撤销标记申报”操作吗？"));
        assertEquals(1, out.stream().filter(l -> l.equals("p7 success 撤销标记申报操作完成，成功2条。")).count());
        assertEquals("0", Store.load("itc_taxdata", 95L).getString("declarestatus"));
        assertEquals("1", Store.load("itc_taxdata", 91L).getString("declarestatus"));
    }

    @Test
    void differenceReportOpensForTasksWithDifferencesOnly() {
        List<String> out = run("open itc_taxtaskguide taxTaskId=71L caption=个税任务-任务一",
                "tab step40tabpageap", "page p4", "op viewdifreport", "list");
        // The caption given to the guide is carried into the difference list opened as p5.
        assertTrue(has(out, "p2 open itc_taxdatadifflist[itc_taxdata] MainNewTabPage {\"stepCode\":\"step40\",\"defTab\":null,\"hasLock\":true} caption=个税差值 -任务一 -> p5"));
        assertEquals(List.of("p5 row 91 | taxfile.number=F1 | taxfile.name=王五 | taxcategory.name=工资薪金 | status=A | difftax=5"),
                out.stream().filter(l -> l.startsWith("p5 row")).collect(Collectors.toList()));
        // Task 73's difference list p8 shows row 98.
        assertTrue(has(more("page p1", "open itc_taxtaskguide taxTaskId=73L", "page p7", "op viewdifreport", "list"), "p8 row 98 |"));
        step("72", "step40tabpageap");
        // Task 72 has no difference, so an error is shown instead of a list.
        assertTrue(has(more("op viewdifreport"), "p11 error 当前个税任务没有差值。"));
    }

    @Test
    void anotherHoldersLockIsKeptAndButtonsFollowTheLockAndTheTaskEnd() {
        List<String> out = run("open itc_taxtaskguide taxTaskId=76L", "tab step40tabpageap");
        // Task 76 is locked by another user, so the guide asks to close its tab, and the declare
        // buttons on p3 are disabled.
        assertTrue(has(out, "p2 confirm closeCurrentMainTab OK 数据已被用户“李四”的“calculate”操作锁定，请稍后再试。"));
        assertTrue(has(out, "p3 enable exportdeclareandmark,exportdeclare,exportdetails_declare,unmarkdeclarestatus,updatepersonfile,btn_exportdeclare=false"));
        assertTrue(has(out, "p4 enable btn_referallsrcdata,btn_rollbackreferbyperson,") && has(out, "btn_confirm,btn_rollbackconfirm=true"));
        assertTrue(has(out, "p4 enable btn_referallsrcdata,btn_referspecialsrcdata,") && has(out, "btn_more1,"));
        assertTrue(has(more("answer OK"), "p2 close"));
        // Closing the guide keeps the other holder's lock: one lock row stays for 76.
        assertEquals(1, Store.query("sitbp_mutexlock", new QFilter("dataid", "=", "76")).size());
        out = step("74", "step40tabpageap");
        // On the ended task 74, the confirm buttons are disabled and the other button set is not
        // enabled.
        assertTrue(has(out, "p7 enable btn_referallsrcdata,btn_rollbackreferbyperson,") && has(out, "btn_confirm,btn_rollbackconfirm=false"));
        assertFalse(has(out, "p7 enable btn_referallsrcdata,btn_referspecialsrcdata,"));
    }

    @Test
    void tabsFilterTheRowsColumnsFilterFieldsAndButtons() {
        assertTrue(has(run("open itc_taxtaskguide taxTaskId=71L", "page p3", "list"),
                "p3 row 101 | taxfile.number=F1 | taxfile.name=王五 | taxunit.name=纳税单位一 | org.name=总部 | changetype=1 |"));
        // The unchanged tab hides exportdeclareandmark, drops the changetype and declarestatus
        // filter columns, and shows 102 but not 101.
        List<String> out = more("tab unchangedtab", "list");
        assertTrue(has(out, "p3 visible exportdeclareandmark=false"));
        assertFalse(has(out, "filtercolumn changetype") || has(out, "filtercolumn taxfile.declarestatus"));
        assertTrue(has(out, "p3 columns taxfile.number,taxfile.name,taxunit.name,org.name,taxfile.declarestatus"));
        assertTrue(has(out, "p3 row 102 |") && !has(out, "p3 row 101"));
        out = more("tab alltab", "list");
        assertTrue(has(out, "p3 row 101 |") && has(out, "p3 row 102 |") && !has(out, "p3 row 103"));
        // User 2 reopens task 71: p5 shows only 101, and the taxfile picker is limited to org 10.
        // The step70 list p6 shows 91 and 92 but not 93.
        out = more("page p2", "close", "user 2", "page p1", "open itc_taxtaskguide taxTaskId=71L", "page p5", "tab alltab", "list",
                "f7 taxfile.number", "page p4", "tab step70tabpageap", "page p6", "list");
        assertTrue(has(out, "p5 row 101 |") && !has(out, "p5 row 102"));
        assertTrue(has(out, "p5 f7 taxfile.number itc_taxfile [org.id in [10]]"));
        assertTrue(has(out, "p6 row 91 |") && has(out, "p6 row 92 |") && !has(out, "p6 row 93"));
        // The group32 tab shows 93 and not 91.
        out = more("tab group32", "list");
        assertTrue(has(out, "p6 row 93 |") && !has(out, "p6 row 91"));
        // a user limited to one employee group sees its persons only
        out = more("user 3", "page p5", "list");
        assertTrue(has(out, "p5 row 101 |") && !has(out, "p5 row 102"));
        // a search after the task is deleted finds nothing
        out = more("page p1", "select 71", "op delete", "page p5", "filter taxfile.number F1", "list");
        assertFalse(has(out, " fault ") || has(out, "p5 row"));
    }

    @Test
    void operationOutcomesAreCountedAndAChangedTaskRefreshesItsListsOnce() {
        run();
        step("71", "step70tabpageap");
        // clearcache runs before the confirm of 91, which still succeeds for one row.
        assertTrue(has(more("op clearcache", "select 91", "op confirm", "answer OK"),
                "p4 success 确认操作完成，成功1条。"));
        // 93 succeeds and 92 fails as already confirmed, so the result modal counts 2, 1 and 1,
        // and p4 refreshes.
        List<String> out = more("select 93 92", "op confirm", "answer OK");
        assertTrue(has(out, "p4 refresh"));
        assertTrue(has(out, "p4 error F2 工资薪金：个税数据已确认。"));
        assertTrue(has(out, "p4 open sitbp_operationresult Modal {\"opName\":\"确认\",\"title\":\"确认操作完成，共2条，成功1条，失败1条\","
                + "\"messages\":[\"F2 工资薪金：个税数据已确认。\"]}"));
        // After clearcache, the step40 list p6 declares without printing a refresh.
        out = more("close", "op clearcache", "page parent", "tab step40tabpageap", "page p6", "op declare");
        assertTrue(has(out, "p6 operation declare ok") && !has(out, "p6 refresh"));
    }

    @Test
    void rollbackOfOneOfSeveralUnitsNeedsRowsWithoutConfirmedData() {
        run();
        step("71", "step70tabpageap");
        // The first rollback opens the tax unit picker p5 with three units, and closing it does
        // nothing. Unit 23 has no rows, unit 22 holds confirmed data, and unit 21 succeeds for two
        // rows.
        List<String> out = more("op rollbackdeclare", "close", "op rollbackdeclare", "set taxunit 23", "op confirm",
                "op rollbackdeclare", "set taxunit 22", "op confirm", "op rollbackdeclare", "set taxunit 21", "op confirm");
        assertTrue(has(out, "p4 open itc_taxunitselect Modal {\"taxUnitMap\":\"{\\\"21\\\":\\\"纳税单位一\\\",\\\"22\\\":\\\"纳税单位二\\\","
                + "\\\"23\\\":\\\"纳税单位三\\\"}\",\"description\":\"请选择要撤销标记申报的纳税单位\"} -> p5"));
        assertEquals(List.of("p4 error 所选纳税单位在当前列表中无记录。", "p4 error 当前纳税单位中存在已确认的个税数据，不允许撤销标记申报。",
                "p4 success 撤销标记申报操作完成，成功2条。"), out.stream().filter(l -> l.matches("p4 (error|success) .*")).collect(Collectors.toList()));
        // 92 stays "1" while 93 goes back to "0".
        assertEquals("1", Store.load("itc_taxdata", 92L).getString("declarestatus"));
        assertEquals("0", Store.load("itc_taxdata", 93L).getString("declarestatus"));
    }
}
