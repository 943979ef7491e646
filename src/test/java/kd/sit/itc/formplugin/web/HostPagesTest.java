/*
 * Drives several single-purpose pages through the console host and checks the text lines the host
 * prints. Each test calls run, which resets the console and prepends loading the example data and
 * switching to user 1 before its own commands. run returns every printed line, and has searches
 * those lines by substring. Within one run the assertions name the opened pages p1, p2 and so on,
 * in opening order. A few tests also read the live model or page cache through FormView.page.
 */
package kd.sit.itc.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;
import kd.bos.mvc.form.FormView;

/** The host and the simple pages (declaration progress, creation log, employee details, tax unit choice, import start, version effect, bank card list), each run through the console host on the example data. */
class HostPagesTest {

    /**
     * Resetting first means every test starts from the same data with no pages open. The returned
     * list is a new ArrayList, so a caller can keep it across later Console calls.
     */
    static List<String> run(String... commands) {
        Console.reset();
        List<String> script = new ArrayList<>(List.of("load examples/demo-data.json", "user 1"));
        script.addAll(Arrays.asList(commands));
        return new ArrayList<>(Console.run(script));
    }

    /**
     * Matches by substring rather than equality, so an expected line may be any part of a printed
     * line, and a field list need only match the fields it names.
     */
    static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void declarationProgressShowsTheCountsAndZeroForAMissingKey() {
        // The first page gets a resultMap without notdeclaredNum, which shows as 0. The second
        // page opens with no resultMap at all, and all three fields stay null.
        List<String> out = run("open itc_taxtaskprocessview resultMap={\"finishedNum\":3,\"declaredNum\":2}",
                "show finishedNum notdeclaredNum declaredNum",
                "open itc_taxtaskprocessview", "show finishedNum notdeclaredNum declaredNum");
        assertTrue(has(out, "p1 value finishedNum=3 notdeclaredNum=0 declaredNum=2"));
        assertTrue(has(out, "p2 value finishedNum=null notdeclaredNum=null declaredNum=null"));
    }

    @Test
    void logRecordShowsExecutorOrSystemByExecuteType() {
        // Three log records are opened. The assertions check which executor field each page hides,
        // and that loading p1 leaves its model not marked as changed.
        List<String> out = run("open itc_taxtasknewlog pkid=8001", "open itc_taxtasknewlog pkid=8002",
                "open itc_taxtasknewlog pkid=8003");
        assertTrue(has(out, "p1 visible executor=false"));
        assertTrue(has(out, "p2 visible executortext=false"));
        assertTrue(has(out, "p3 visible executortext=false"));
        assertFalse(FormView.page("p1").getModel().getDataChanged());
    }

    @Test
    void logListShowsSystemForAnEmptyExecutorAndLimitsTheTemplatePicker() {
        // The empty executor of record 8001 is listed as SYSTEM. The template picker is filtered
        // to current versions only.
        List<String> out = run("open bos_list bill=itc_taxtasknewlog", "list", "f7 taxtasktpl");
        assertTrue(has(out, "row 8001 | taxtasktpl.name=月度申报 | excutetype=A | executor.name=SYSTEM"));
        assertTrue(has(out, "row 8002 | taxtasktpl.name=月度申报 | excutetype=B | executor.name=张三"));
        assertTrue(has(out, "f7 taxtasktpl itc_taxtasktpl [iscurrentversion = '1']"));
    }

    @Test
    void employeeDetailsAreCopiedOnlyForALongTaxFileId() {
        // With the L suffix the id fills p1 in VIEW status. Without it, p2 prints no status line
        // and its fields stay null.
        List<String> out = run("open itc_employeeinfo taxfileid=5001L", "show number employee nationality birthday",
                "open itc_employeeinfo taxfileid=5001", "show number employee");
        assertTrue(has(out, "p1 status VIEW"));
        assertTrue(has(out, "p1 value number=E001 employee=11 nationality=1000001 birthday=1990-05-01"));
        assertFalse(has(out, "p2 status"));
        assertTrue(has(out, "p2 value number=null employee=null"));
    }

    @Test
    void taxUnitChoiceNeedsAChoiceAndReturnsIt() {
        // Confirming before a choice only gives a tip. After choosing 1001 the page closes and
        // returns "1001". An empty unit map closes the second page with no further command.
        List<String> out = run("open itc_taxunitselect taxUnitMap='{\"1001\":\"纳税单位A\"}' description='单位'",
                "op confirm", "set taxunit 1001", "op confirm", "open itc_taxunitselect taxUnitMap='{}'");
        assertTrue(has(out, "p1 combo taxunit 1001:纳税单位A"));
        assertTrue(has(out, "p1 tip 请选择纳税单位。"));
        assertTrue(has(out, "p1 close \"1001\""));
        assertTrue(has(out, "p2 close"));
    }

    @Test
    void importStartBlanksEntryHasNoIdBeforeItsOk() {
        run("open itc_taxfileimportstart");
        // The cache value is planted on the live page, and Console.run is called without a reset
        // so the same p1 receives the click. OK must return an empty map rather than the planted
        // value.
        FormView.page("p1").getPageCache().put("EntryHasNoId", "5");
        List<String> out = Console.run(List.of("click btnok"));
        assertTrue(has(out, "p1 close {}"));
    }

    @Test
    void aTaxFileVersionTakesEffectThroughTheEffectPlugin() {
        // Running saveafteraudit on file 5003 must go through TaxFileHisVersionEffectPlugin and
        // report one of one selected rows succeeding.
        List<String> out = run("open bos_list bill=itc_taxfile", "select 5003", "op saveafteraudit");
        assertTrue(has(out, "effect itc_taxfile 5003 TaxFileHisVersionEffectPlugin"));
        assertTrue(has(out, "p1 operation saveafteraudit ok 1/1"));
    }

    @Test
    void bankCardListShowsTheProvinceOfEachCardsBank() {
        List<String> out = run("open bos_list bill=itc_bankcard", "list");
        assertTrue(has(out, "row 6001 | taxfile.number=TF001 | perbankcard.number=6222001 | provincename=浙江省"));
        // The second card's bank has no province, so it prints as an empty value.
        assertTrue(has(out, "row 6002 | taxfile.number=TF002 | perbankcard.number=6228002 | provincename= |"));
        // Counting lines that contain " row " confirms the list shows exactly these two cards.
        assertEquals(2, out.stream().filter(l -> l.contains(" row ")).count());
    }
}
