/*
 * Drives the tax file list, the tax file edit form and the salary-file side page through scripted
 * console commands, then checks the printed output lines and the records left in the store. Each
 * test goes through run, which resets the console, loads one JSON fixture as user 1, appends the
 * test's commands and fails the test if any line contains " fault ". Output lines start with a
 * page key such as p1, and keys are handed out as pages open, so every assertion on a key depends
 * on the exact order of the open commands before it. newFile builds the command sequence that
 * saves a new file from the list.
 */
package kd.sit.itc.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Console;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** The tax file list, the tax file edit form and the salary-file links, each run through the console host. */
class TaxFileListTest {
    /**
     * In tests that start with this command, the list is the first page opened after setup, so it
     * is p1, which later assertions and "page p1" commands rely on.
     */
    private static final String LIST = "open bos_list bill=itc_taxfile";
    /**
     * Closes the current modal with a bsed value as JSON; the stop-tax tests use it to answer the
     * quittax confirm modal.
     */
    private static final String BSED = "close {\"bsed\":\"2025-01-31\"}";

    static List<String> run(String... commands) {
        // Reset comes first so the script does not start from the pages, the page numbering or the
        // current user left by an earlier run.
        Console.reset();
        // The fixture load and "user 1" always precede the caller's commands, so a "user N" among
        // the commands switches the user partway through the script.
        List<String> script = new ArrayList<>(List.of("load src/test/resources/taxfile-list.json", "user 1"));
        script.addAll(Arrays.asList(commands));
        List<String> out = new ArrayList<>(Console.run(script));
        // The message supplier joins every output line, so a failure shows the whole transcript;
        // it is built only when the check fails.
        assertFalse(has(out, " fault "), () -> String.join("\n", out));
        return out;
    }

    static boolean has(List<String> lines, String text) {
        // This is a substring match, so text can match a longer line. For example "p1 confirm
        // confirm_callback_refer_latest" also matches the full confirm line that continues with
        // its message.
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    static int count(List<String> lines, String text) {
        // A line counts once even if it holds the text twice; the long from count() is narrowed to
        // int.
        return (int) lines.stream().filter(l -> l.contains(text)).count();
    }

    static List<DynamicObject> rows(String entity, String prop, Object value) {
        // Loads every record of the entity whose prop equals value, using a single equality
        // filter; an empty list means nothing matched.
        return Store.query(entity, new QFilter(prop, "=", value));
    }

    /** A new tax file of the employee saved from the list p1 (the edit form is p2). */
    static String[] newFile(String employee, String... more) {
        // The employee, both type fields and the save run in this order. Extra commands such as
        // "answer Yes" are appended after the save, so they reply to any confirm the save raises.
        List<String> s = new ArrayList<>(List.of(LIST, "open itc_taxfile status=ADDNEW", "set employee " + employee,
                "set taxpayertypetmp 1", "set emptypetmp 1040", "op save"));
        s.addAll(Arrays.asList(more));
        return s.toArray(new String[0]);
    }

    @Test
    void listFiltersColumnsAndPickers() {
        // Opens the list three times: plain (p1), with a tax file id and bo id of 5001 (p2), and
        // with a zero bo id and the history page (p3). Then user 2 uses the employee group picker
        // on p3.
        List<String> out = run(LIST, "list", "f7 position.company.name", "f7 empgroup.name",
                "open bos_list bill=itc_taxfile taxfileid=5001L taxfileboid=5001L", "list",
                "open bos_list bill=itc_taxfile taxfileboid=0L hisPage=hisversionlist", "list", "user 2", "f7 empgroup.id", "list");
        assertTrue(has(out, "p1 filtercolumn org.name default= []"));
        assertTrue(has(out, "p1 columns number,name,employee.empnumber,taxunit.name,org.name,empgroup.name,status,bsed,bsled"));
        assertTrue(has(out, "p1 f7 position.company.name bos_org [adminorgtype.adminorgtypest.id != 1040]"));
        assertTrue(has(out, "p1 f7 empgroup.name hsbs_empgroup [id in [901, 902]]"));
        assertTrue(has(out, "p2 orderby hisversion desc"));
        assertTrue(has(out, "p2 columns number,name,employee.empnumber,taxunit.name,org.name,empgroup.name,status,bsed,bsled,hisversion"));
        // Row 5005 must be printed before row 5001 on p2, which matches the descending hisversion
        // order asserted above.
        assertTrue(out.indexOf(out.stream().filter(l -> l.startsWith("p2 row 5005")).findFirst().get())
                < out.indexOf(out.stream().filter(l -> l.startsWith("p2 row 5001")).findFirst().get()));
        // p3 was opened with a zero bo id, and unlike p2 it prints no orderby line.
        assertFalse(has(out, "p3 orderby"));
        assertTrue(has(out, "p3 visible tblunable,tblrelatesalaryfile,baritemap1=false"));
        // After the switch to user 2, the picker and the filter column carry a second filter
        // joined by " ; ", limited to group 901.
        assertTrue(has(out, "p3 f7 empgroup.id hsbs_empgroup [id in [901, 902] ; id in [901]]"));
        assertTrue(has(out, "p3 filtercolumn empgroup.name default=null [id in [901, 902] ; id in [901]]"));
    }

    @Test
    void openAFileFromTheList() {
        // Each link on p1 opens a tab page, so p1 is made current again before the next list is
        // opened. The keys p14 and p27 below depend on how many pages the earlier links opened.
        List<String> out = run(LIST, "link 5001", "page p1", "open bos_list bill=itc_taxfile editStatus=2", "link 5002",
                "page p1", "open bos_list bill=itc_taxfile lookup=true", "link 5001");
        assertTrue(has(out, "p1 open itc_taxbase MainNewTabPage {\"appId\":\"itc\",\"editStatus\":1,\"isOnlyView\":\"false\",\"taxfileid\":5001"));
        assertTrue(has(out, "p14 open itc_taxbase MainNewTabPage {\"appId\":\"itc\",\"editStatus\":2,\"isOnlyView\":\"false\",\"taxfileid\":5002"));
        // In lookup mode the link closes the list and returns the number and primary key instead
        // of opening a tab. That is why only two itc_taxbase opens are counted below.
        assertTrue(has(out, "p27 close [{\"number\":\"TF001\",\"primaryKeyValue\":5001}]"));
        assertEquals(2, count(out, "open itc_taxbase"));
    }

    @Test
    void auditAsksFirstForAnExpiredFile() {
        // only a status-A file whose end is past asks: not one of another status, nor one still in force
        List<String> out = run(LIST, "op audit", "select 5004 5006", "op audit", "select 5002 5001", "op audit", "answer Yes");
        // The first audit runs with nothing selected and only gives a tip.
        assertTrue(has(out, "p1 tip 请选中操作数据。"));
        // Audit runs three times but the confirm appears once, for the 5002 and 5001 selection.
        assertEquals(1, count(out, "p1 confirm confirm_callback_audit YesNo 档案失效日期不晚于今日的"));
        assertTrue(has(out, "p1 operation audit ok 2/2"));
        // The audit result is read from the store: 5002 is in status C after the Yes answer.
        assertEquals("C", Store.load("itc_taxfile", 5002L).getString("status"));
    }

    @Test
    void stopTaxConfirmsThenSavesAfterAudit() {
        // The first quittax opens the modal p2 and a bare close cancels it; the second is answered
        // with BSED. Then 5001 and 5002 are stopped together by setting bsed on the modal and
        // clicking btnok.
        List<String> out = run(LIST, "select 5001", "op quittax", "close", "op quittax", BSED,
                "select 5001 5002", "op quittax", "set bsed 2025-01-31", "click btnok");
        // The taxFileIds parameter is a JSON array held as a string, here holding one id.
        assertTrue(has(out, "p1 open itc_quittaxconfirm Modal {\"taxFileIds\":\"[5001]\"} -> p2"));
        // A single stopped file is logged with its number, while the two-file run below logs the
        // message without one.
        assertTrue(has(out, "p1 log 停止算税: TF001操作成功。"));
        assertTrue(has(out, "p1 open itc_quittaxconfirm Modal {\"taxFileIds\":\"[5001,5002]\"}"));
        assertTrue(has(out, "p1 log 停止算税: 操作成功。"));
        assertEquals(2, count(out, "p1 success 操作成功。"));
        assertEquals(2, count(out, "p1 operation saveafteraudit ok"));
        // Two oplog rows, one for each run that was answered, so the cancelled first modal wrote
        // none.
        assertEquals(2, rows("sitbp_oplog", "opname", "停止算税").size());
    }

    @Test
    void abandonDeleteRelateAndClose() {
        // itc_accresult opens between the two list opens, so the second list is p3 and every list
        // assertion uses p3, while p1 is the first list, still open.
        List<String> out = run(LIST, "open itc_accresult", LIST, "select 5003", "op abandon", "select 5003 5001 5002",
                "op abandon", "select 5004", "op donothing_delete", "op relatesalaryfile", "op donothing_close");
        // 5003 is already abandoned, so abandoning it alone gives a tip. Abandoning it again
        // together with 5001 and 5002 still reports success and moves 5002 to E.
        assertTrue(has(out, "p3 tip TF003: 数据已为废弃状态！"));
        assertTrue(has(out, "p3 success 废弃成功。"));
        assertEquals("E", Store.load("itc_taxfile", 5002L).getString("status"));
        assertTrue(has(out, "p3 success 删除成功。"));
        // Deleting 5004 removes the record, so load returns null.
        assertNull(Store.load("itc_taxfile", 5004L));
        assertTrue(has(out, "p3 success 关联成功。"));
        assertTrue(has(out, "p1 operation refresh ok"));
    }

    @Test
    void referToAnOlderFileYesCopiesNoDoesNot() {
        // Employee 11 already has TF001, so saving a new file asks whether to refer to it. Yes
        // opens the tax base with editStatus 2 and referOldFileId 5001, and copies a bank card and
        // an investor.
        List<String> out = run(newFile("11", "answer Yes"));
        assertTrue(has(out, "p1 confirm confirm_callback_refer_latest YesNo 是否要引用旧档案TF001的信息？"));
        // The new file is taken as the first status-A file of employee 11.
        long id = Store.query("itc_taxfile", new QFilter("employee_id", "=", 11L), new QFilter("status", "=", "A")).get(0).getLong("id");
        assertTrue(has(out, "\"editStatus\":2,\"isOnlyView\":\"false\",\"referOldFileId\":5001,\"taxfileid\":" + id));
        assertEquals("A", rows("itc_bankcard", "taxfile_id", id).get(0).getString("status"));
        assertEquals(1, rows("itc_investor", "taxfile_id", id).size());

        // The second run starts from a reset console. No opens the tax base with editStatus 1 and
        // copies no bank card.
        out = run(newFile("11", "answer No"));
        id = Store.query("itc_taxfile", new QFilter("employee_id", "=", 11L), new QFilter("status", "=", "A")).get(0).getLong("id");
        assertTrue(has(out, "p1 open itc_taxbase MainNewTabPage {\"appId\":\"itc\",\"editStatus\":1,\"isOnlyView\":\"false\",\"taxfileid\":" + id));
        assertTrue(rows("itc_bankcard", "taxfile_id", id).isEmpty());
    }

    @Test
    void newAndExistingTaxFileForms() {
        // Pages in order: p2 new form, p3 edit 5002, p4 edit 5001, p5 view 5003, p6 view 5001, p7
        // itc_accresult, p8 edit 5001.
        List<String> out = run(LIST, "open itc_taxfile status=ADDNEW", "show taxregion", "page p1",
                "open itc_taxfile pkid=5002 status=EDIT", "page p1", "open itc_taxfile pkid=5001 status=EDIT", "page p1",
                "open itc_taxfile pkid=5003 status=VIEW isOnlyView='true'", "page p1",
                "open itc_taxfile pkid=5001 status=VIEW isOnlyView='true'", "page p1", "open itc_accresult",
                "open itc_taxfile pkid=5001 status=EDIT");
        // Only the new form p2 gets the meta change, the region lock and default, and the
        // must-input fields; p3 is checked below not to get a meta line.
        assertTrue(has(out, "p2 meta advconap={\"s\":{\"m\":{\"t\":\"-30px\"}},\"text\":\"\",\"collapsible\":false}"));
        assertTrue(has(out, "p2 enable taxregion=false"));
        assertTrue(has(out, "p2 value taxregion=1000001"));
        assertTrue(has(out, "p2 mustinput employee=true") && has(out, "p2 mustinput emptypetmp=true"));
        assertTrue(has(out, "p3 visible advbar_viewrelsalaryfile=false"));
        // The edit of 5001 and the view of 5003 print no line for this button, while the edit of
        // 5002 and the view of 5001 hide it.
        assertFalse(has(out, "p4 visible advbar_viewrelsalaryfile") || has(out, "p5 visible advbar_viewrelsalaryfile"));
        assertTrue(has(out, "p6 visible advbar_viewrelsalaryfile=false"));
        // The toolbar is hidden on p8, the edit opened while itc_accresult is open, and p3 is
        // checked not to hide it.
        assertTrue(has(out, "p8 visible advtoolbar=false"));
        assertFalse(has(out, "p3 visible advtoolbar") || has(out, "p3 meta"));
    }

    @Test
    void pickersFollowThePermissions() {
        // The form opens without the list, so it is p1 and every picker line is on p1. Users 1, 2
        // and 3 each pick the same three fields in turn.
        List<String> out = run("open itc_taxfile status=ADDNEW", "f7 empgroup", "f7 org", "f7 taxunit", "user 2",
                "f7 empgroup", "f7 org", "f7 taxunit", "user 3", "f7 empgroup", "f7 org", "f7 taxunit");
        assertTrue(has(out, "p1 f7 empgroup hsbs_empgroup [id in [901, 902]]"));
        assertTrue(has(out, "p1 f7 org bos_org []"));
        assertTrue(has(out, "p1 f7 taxunit hbss_taxunit []"));
        assertTrue(has(out, "p1 f7 empgroup hsbs_empgroup [id in [901] ; id in [901, 902]]"));
        assertTrue(has(out, "p1 f7 org bos_org [] {\"range\":[101]}"));
        assertTrue(has(out, "p1 f7 taxunit hbss_taxunit [id in [201]]"));
        // User 3 gets an empty org range and an empty tax unit id set, so nothing can be picked.
        assertTrue(has(out, "p1 f7 org bos_org [] {\"range\":[]}"));
        assertTrue(has(out, "p1 f7 taxunit hbss_taxunit [id in []]"));
        // Exactly two lines hold "[id in [901, 902]]", those of users 1 and 3. User 2's line has
        // that filter only after " ; ", so the leading bracket does not match.
        assertEquals(2, count(out, "p1 f7 empgroup hsbs_empgroup [id in [901, 902]]"));
    }

    @Test
    void taxFileFieldChanges() {
        // starttaxdate is copied into bsed. Employee 12 is refused with an error, so employee
        // keeps 11. emptypetmp 1010 makes empdatetmp required, and null clears it.
        List<String> out = run("open itc_taxfile status=ADDNEW", "set starttaxdate 2025-03-01", "show bsed",
                "set employee 11", "set employee 12", "show employee", "set emptypetmp 1010", "set emptypetmp null");
        assertTrue(has(out, "p1 value bsed=2025-03-01"));
        assertTrue(has(out, "p1 error 人员信息中性别、出生日期、证件类型、证件号码为空，请先完善人员信息。"));
        assertTrue(has(out, "p1 value employee=11"));
        // One error in all, so setting employee 11 raised none.
        assertEquals(1, count(out, "p1 error"));
        assertTrue(has(out, "p1 mustinput empdatetmp=true"));
        assertTrue(has(out, "p1 mustinput empdatetmp=false"));
    }

    @Test
    void afterSavingATaxFile() {
        // Employee 12 is refused, so the first save only tips for the missing employee. Employee
        // 13 then saves and opens the tax base with editStatus 1, and no confirm line appears in
        // the run.
        List<String> out = run(LIST, "open itc_taxfile status=ADDNEW", "set taxpayertypetmp 1", "set emptypetmp 1040", "set employee 12",
                "op save", "set employee 13", "op save");
        assertTrue(has(out, "p2 tip 请填写“employee”。"));
        assertEquals(1, count(out, "p2 error"));
        long id = rows("itc_taxfile", "employee_id", 13L).get(0).getLong("id");
        assertTrue(has(out, "p1 open itc_taxbase MainNewTabPage {\"appId\":\"itc\",\"editStatus\":1,\"isOnlyView\":\"false\",\"taxfileid\":" + id));
        assertFalse(has(out, "confirm"));

        // The same save for employee 11 does ask, so the confirm depends on the employee.
        out = run(newFile("11"));
        assertTrue(has(out, "p1 confirm confirm_callback_refer_latest"));

        // link 5001 opens the tax base as p4. On p4, viewrelsalaryfile opens the salary-file side
        // page, and saveafteraudit refreshes both p3 and p5.
        out = run(LIST, "link 5001", "page p4", "op donothing_viewrelsalaryfile", "page p4", "op saveafteraudit");
        assertTrue(has(out, "p4 open itc_taxfilesalaryfileside MainNewTabPage"));
        assertTrue(has(out, "\"pageName\":{\"zh_CN\":\"薪资档案\"}} -> p45001"));
        assertTrue(has(out, "p3 operation refresh ok") && has(out, "p5 operation refresh ok"));
    }

    @Test
    void salaryFileLinks() {
        // The side page for 5001 is p1, and each list opened from it is made current by page, then
        // p1 again for the next operation. Modify with nothing selected only tips. New with 7003
        // asks about a link at the same time point. 7002 is deleted, 7001 is modified to 7002,
        // then 7003 and 7002 are deleted; the last delete warns that no salary file stays linked.
        List<String> out = run("open itc_taxfilesalaryfileside taxfileid=5001L", "page p3", "list", "page p1",
                "set isshowstoppayroll false", "page p4", "list", "page p1", "set isshowstoppayroll true", "page p1",
                "op donothing_modify", "op donothing_new", "close [7003]", "answer OK",
                "page p7", "select 7002", "page p1", "op donothing_delete", "answer Yes",
                "page p8", "select 7001", "page p1", "op donothing_modify", "close [7002]", "answer Yes",
                "page p10", "select 7003", "page p1", "op donothing_delete", "answer Yes",
                "page p11", "select 7002", "page p1", "op donothing_delete", "answer Yes", "page p1", "op donothing_close",
                "open itc_taxfilesalaryfileside taxfileid=5002L status=E", "page p13", "op donothing_new", "close [7005]");
        assertTrue(has(out, "p3 row 7001") && has(out, "p3 row 7002"));
        // With isshowstoppayroll false, the list p4 leaves out 7002.
        assertTrue(has(out, "p4 row 7001") && !has(out, "p4 row 7002"));
        assertTrue(has(out, "p1 tip 请选择要执行的数据。"));
        assertTrue(has(out, "p1 confirm tblnew OKCancel 同一时间点下关联的薪资档案已经存在"));
        assertTrue(has(out, "p1 confirm tblmodifyafteraudit OKCancel"));
        assertEquals(2, count(out, "p1 confirm tbldelete OKCancel 删除选择的1条记录后将无法恢复"));
        assertTrue(has(out, "p1 confirm tbldelete OKCancel 删除该记录后，当前个税档案将不再关联任何薪资档案"));
        assertTrue(has(out, "p1 open sitbp_abandonnullpage"));
        assertTrue(has(out, "p1 close"));
        assertTrue(rows("hsas_salarytaxfilerel", "taxfile", 5001L).isEmpty());
        // The side page of 5002 opened with status=E disables the three buttons, and a new link is
        // still saved, with no confirm.
        assertTrue(has(out, "p13 enable tbldelete,tblnew,tblmodifyafteraudit=false"));
        assertFalse(has(out, "p13 confirm"));
        assertEquals(7005L, rows("hsas_salarytaxfilerel", "taxfile", 5002L).get(0).getLong("salaryfile_id"));
    }

    @Test
    void stopTaxCountsFailuresOrLogsOnlyASingleSuccess() {
        // The second LIST only serves to delete 5004, which is still selected on p1. Quittax then
        // runs on 5001, 5002 and 5004: two succeed and the deleted 5004 fails. After the result
        // modal is closed, quittax on 5004 alone fails 0/1.
        List<String> out = run(LIST, "select 5001 5002 5004", LIST, "select 5004", "op donothing_delete", "page p1",
                "op quittax", BSED, "close", "select 5004", "op quittax", BSED);
        assertTrue(has(out, "p1 log 停止算税: 停止算税操作完成，共3条，成功2条，失败1条"));
        assertTrue(has(out, "p1 open sitbp_operationresult Modal {\"opName\":\"停止算税\",\"title\":\"停止算税操作完成，共3条，成功2条，失败1条\","
                + "\"messages\":[\"TF004: 数据不存在或已被删除。\"]}"));
        assertTrue(has(out, "p1 operation saveafteraudit fail 0/1"));
        // One log line only: the partly failed run logs its counts, while the run where all failed
        // logs nothing and shows no success.
        assertEquals(1, count(out, "p1 log"));
        assertFalse(has(out, "p1 success"));
    }

    @Test
    void copyTakesCurrentRecordsNotDeletedOrAbandonedWithoutVersionKeys() {
        // The list is opened with a copy table list naming itc_employment and itc_nosuch; run
        // still requires that nothing faults.
        run("open bos_list bill=itc_taxfile copyOldTaxFileTableName='itc_employment;itc_nosuch'", "open itc_taxfile status=ADDNEW",
                "set employee 11", "set taxpayertypetmp 1", "set emptypetmp 1040", "op save", "answer Yes");
        long id = Store.query("itc_taxfile", new QFilter("employee_id", "=", 11L), new QFilter("status", "=", "A")).get(0).getLong("id");
        List<DynamicObject> cards = rows("itc_bankcard", "taxfile_id", id);
        assertEquals(1, cards.size());
        // Only one bank card is copied, effective 2024-01-01. The copy is its own boid, with
        // sourcevid 0 and no firstbsed.
        assertEquals("2024-01-01", new SimpleDateFormat("yyyy-MM-dd").format(cards.get(0).getDate("bsed")));
        assertEquals(cards.get(0).getLong("id"), cards.get(0).getLong("boid"));
        assertEquals(0L, cards.get(0).getLong("sourcevid"));
        assertNull(cards.get(0).get("firstbsed"));
        assertEquals("A", rows("itc_investor", "taxfile_id", id).get(0).getString("status"));
        assertEquals(1, rows("itc_investor", "taxfile_id", id).size());
        // The employment row is copied along with its emptype of 1010, not the 1040 set on the new
        // form.
        assertEquals(1010L, rows("itc_employment", "taxfile_id", id).get(0).getLong("emptype_id"));
        // The old file 5001 keeps exactly one bank card in status C.
        assertEquals(1, rows("itc_bankcard", "taxfile_id", 5001L).stream().filter(r -> "C".equals(r.getString("status"))).count());
    }

    @Test
    void salaryLinkPickerAndOverlapFollowWhatTheListShows() {
        // The picker p4 opened by new shows only 7003. After the stop-payroll rows are hidden,
        // 7001 is modified to 7003 without the modify confirm. Adding 7002 asks through tblnew,
        // then fails on Yes because 7002 is already linked.
        List<String> out = run("open itc_taxfilesalaryfileside taxfileid=5001L", "page p1", "op donothing_new", "list", "close",
                "page p1", "set isshowstoppayroll false", "page p5", "select 7001", "page p1", "op donothing_modify", "close [7003]",
                "page p1", "op donothing_new", "close [7002]", "answer Yes");
        assertTrue(has(out, "p4 row 7003") && count(out, "p4 row") == 1);
        assertFalse(has(out, "confirm tblmodifyafteraudit"));
        // Link record 7501 now points at salary file 7003.
        assertEquals(7003L, Store.load("hsas_salarytaxfilerel", 7501L).getLong("salaryfile_id"));
        assertTrue(has(out, "p1 confirm tblnew"));
        assertTrue(has(out, "p1 error 该薪资档案已关联当前个税档案。"));
        // Two links remain, so the refused add created none.
        assertEquals(2, rows("hsas_salarytaxfilerel", "taxfile", 5001L).size());
    }
}
