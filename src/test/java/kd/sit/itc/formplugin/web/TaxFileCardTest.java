/*
 * Runs the tax file card (itc_taxbase) and the record pages embedded in it through the console
 * host. The tests check printed lines, page parameters, page caches and stored records. Each test
 * begins with start, which resets the host, loads the section's data as user 1 and opens the tax
 * file list as page itc_taxfile_list. run then feeds further commands and fails on any fault line.
 * Console.run returns the whole transcript, so run records a mark and has and count look only past
 * it, while opened scans the whole transcript. child finds an embedded page through the card's
 * pageids cache.
 */
package kd.sit.itc.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Console;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/** The tax file card and its sub-record pages, run through the console host. */
class TaxFileCardTest {
    /**
     * out holds the full transcript after the latest run. mark is where that run's lines begin, so
     * lines from earlier commands cannot satisfy later assertions.
     */
    private List<String> out = new ArrayList<>();
    private int mark;

    /** A fresh run on the section's data as user 1, with the tax file list open. */
    private TaxFileCardTest start(String... commands) {
        Console.reset();
        // The list gets the fixed page id itc_taxfile_list, so tests can return to it with "page
        // itc_taxfile_list" between cards.
        run("load src/test/resources/taxfile-card.json", "user 1", "open bos_list bill=itc_taxfile pageid=itc_taxfile_list");
        return run(commands);
    }

    /** Runs more commands, none of which may fail; their lines are those after the mark. */
    private TaxFileCardTest run(String... commands) {
        // The transcript length returned for an empty command list marks where this call's output
        // starts.
        mark = Console.run(List.of()).size();
        out = new ArrayList<>(Console.run(Arrays.asList(commands)));
        // Any fault line among the new lines fails the test, and only the new lines are shown as
        // the message.
        assertFalse(has(" fault "), () -> String.join("\n", out.subList(mark, out.size())));
        return this;
    }

    private boolean has(String text) {
        return out.subList(mark, out.size()).stream().anyMatch(l -> l.contains(text));
    }

    private long count(String text) {
        return out.subList(mark, out.size()).stream().filter(l -> l.contains(text)).count();
    }

    /** The page id of the last page opened with this form. */
    private String opened(String form) {
        String page = null;
        for (String line : out) {
            Matcher m = Pattern.compile(" open " + form + " .* -> (\\S+)$").matcher(line);
            // Each matching open line replaces the earlier match, so the newest page of the form
            // wins. The result is null if the form was never opened.
            page = m.find() ? m.group(1) : page;
        }
        return page;
    }

    /** The page id of a card's embedded form, from the card's "pageids" cache. */
    private static String child(String card, String form) {
        // pageids maps form ids to page ids as JSON. A form missing from the map comes back as the
        // text "null", because String.valueOf is applied to the null value.
        return String.valueOf(SerializationUtils.fromJsonString(FormView.page(card).getPageCache().get("pageids"), Map.class).get(form));
    }

    private static FormShowParameter param(String page) {
        return FormView.page(page).getFormShowParameter();
    }

    private static Map<?, ?> keyInfo(String card) {
        // relateFileKeyInfo holds the card's related record ids under relateIds and values such as
        // itc_investor.bsed.
        return SerializationUtils.fromJsonString(FormView.page(card).getPageCache().get("relateFileKeyInfo"), Map.class);
    }

    private static String status(long fileId) {
        // Reads the stored file status. In these tests submit moves A to B, unsubmit moves B back
        // to A, and validate moves B to C.
        return Store.load("itc_taxfile", fileId).getString("status");
    }

    @Test
    void cardShowsButtonsByFileStatusAndAMissingPrimaryPost() {
        // File 5101 shows submit and hides both unsubmit and validate.
        start("link 5101");
        String a = opened("itc_taxbase");
        assertTrue(has(a + " visible bar_submit=true") && has(a + " visible bar_unsubmit,validatemap=false") && has(a + " visible rightpanelap=false"));
        assertEquals(5101L, FormView.page(a).getModel().getDataEntity().getLong("taxfile.id"));
        run("page itc_taxfile_list", "link 5102");
        String b = opened("itc_taxbase");
        // File 5102 shows unsubmit and validate and hides submit.
        assertTrue(has(b + " visible bar_unsubmit,validatemap=true") && has(b + " visible bar_submit=false") && has(b + " visible rightpanelap=false"));
        for (long id : new long[]{5103, 5104}) {
            // Files 5103 and 5104 hide all three buttons and print no rightpanelap line at all.
            // Only 5103 reports the missing primary post.
            run("page itc_taxfile_list", "link " + id);
            String c = opened("itc_taxbase");
            assertTrue(has(c + " visible bar_submit,bar_unsubmit,validatemap=false"));
            assertFalse(has(c + " visible rightpanelap"));
            assertEquals(id == 5103, has(c + " error 人员无主任职，请检查人员信息。"));
        }
        run("page itc_taxfile_list", "link 5105");
        assertTrue(has(opened("itc_taxbase") + " visible rightpanelap=false"));
        // With editStatus=0 on the list, the card opens with isOnlyView "true". The file-status
        // buttons still show, but the embedded investor page hides its delete button.
        run("open bos_list bill=itc_taxfile editStatus=0", "link 5101");
        String view = opened("itc_taxbase");
        assertEquals("true", param(view).getCustomParam("isOnlyView"));
        assertTrue(has(view + " visible bar_submit=true") && has(child(view, "itc_investor") + " visible advbar_delete=false"));
    }

    @Test
    void embeddedPagesGetParametersPkPageIdsAndAnchors() {
        start("link 5101");
        String card = opened("itc_taxbase");
        String employment = child(card, "itc_employment");
        // The employment page opens in VIEW on its existing record 6102. It is told to link to
        // file 5101 through the taxfile property of the itc app.
        BaseShowParameter p = (BaseShowParameter) param(employment);
        assertEquals(OperationStatus.VIEW, p.getStatus());
        assertEquals(6102L, p.getPkId());
        assertEquals("taxfile", p.getCustomParam("customerKeyProp"));
        assertEquals(5101L, p.getCustomParam("customerKeyValue"));
        assertEquals("itc", p.getCustomParam("appId"));
        // The embedded tax file page links by id, and the preview page gets no link key.
        assertEquals("id", param(child(card, "itc_taxfile")).getCustomParam("customerKeyProp"));
        assertNull(param(child(card, "itc_taxfile_preview")).getCustomParam("customerKeyProp"));
        // There are nine embedded pages. The anchor bar lists eight areas, and no line mentions
        // previewap.
        assertEquals(9, SerializationUtils.fromJsonString(FormView.page(card).getPageCache().get("pageids"), Map.class).size());
        assertTrue(has(card + " anchor taxfileap employeeinfoap employmentap bankcardap overseaspersonap investorap specialinfoap salaryfilesideap"));
        assertFalse(has("previewap"));
        // no overseas record for this file: that page opens a new record linked to the file
        String overseas = child(card, "itc_overseasperson");
        assertNull(((BaseShowParameter) param(overseas)).getPkId());
        assertEquals(5101L, FormView.page(overseas).getModel().getDataEntity().getLong("taxfile.id"));
    }

    @Test
    void submitUnsubmitValidateNeedTheRightAndSavedPages() {
        // User 2 lacks the submit right, so the card reports it and no submit operation runs.
        start("user 2", "link 5101");
        String card = opened("itc_taxbase");
        run("page " + card, "click bar_submit");
        assertTrue(has(card + " error 无“个税档案”的“提交”权限,请联系管理员。"));
        assertFalse(has("operation donothing_submit"));
        // Putting the bank card page into edit blocks submit with an unsaved-page tip and leaves
        // the file at A.
        run("user 1", "page " + child(card, "itc_bankcard"), "op modify", "page " + card, "click bar_submit");
        assertTrue(has(card + " tip 银行卡页面没有保存，不能进行提交操作。"));
        assertEquals("A", status(5101));
        // Cancelling the edit unblocks submit even though a field was changed. The file moves to
        // B, and both the card and the list refresh.
        run("page " + child(card, "itc_bankcard"), "set provincename x", "click advbar_cancel", "page " + card, "click bar_submit");
        assertEquals("B", status(5101));
        assertTrue(has(card + " operation donothing_refresh ok") && has("itc_taxfile_list operation refresh ok") && has(card + " operation donothing_submit ok 1/1"));
        run("click bar_unsubmit");
        assertEquals("A", status(5101));
        // Submitting again and then validating reaches C and shows the right panel.
        run("click bar_submit", "click validatemap");
        assertEquals("C", status(5101));
        assertTrue(has(card + " visible rightpanelap=true"));
    }

    @Test
    void otherOperationOverAnUnsavedPageAsksThenRunsOnce() {
        start("link 5101");
        String card = opened("itc_taxbase");
        String bank = child(card, "itc_bankcard");
        // An edited bank card page makes refresh ask OKCancel, listing that page with two choices.
        // Cancel runs nothing.
        run("page " + bank, "op modify", "page " + card, "click bar_refresh", "answer Cancel");
        assertTrue(has(card + " confirm confirm_continue:donothing_refresh OKCancel 检测到以下页面您有更改内容，是否不保存直接刷新？"));
        assertTrue(has("| 银行卡 [返回编辑, 直接刷新]"));
        assertFalse(has("operation donothing_refresh"));
        // Yes runs the refresh exactly once, closes the unsaved page and drops the stored answer,
        // so the next refresh asks nothing.
        run("click bar_refresh", "answer Yes");
        assertEquals(1, count(card + " operation donothing_refresh ok"));
        assertTrue(has(bank + " close"));
        assertNull(FormView.page(card).getPageCache().get("confirm_continue_result"));
        run("click bar_refresh");
        assertFalse(has("confirm"));
    }

    @Test
    void refreshFoldsTheEditStatusReloadsKeyInfoAndCloseCloses() {
        start("open bos_list bill=itc_taxfile editStatus=2 pageid=itc_writelist", "link 5102");
        String b = opened("itc_taxbase");
        // Refresh on file 5102 folds editStatus 2 to 0, keeps 2 in editStatusOld, makes the card
        // view-only and shows the status B buttons.
        run("page " + b, "click bar_refresh");
        assertEquals(0, param(b).getCustomParam("editStatus"));
        assertEquals(2, param(b).getCustomParam("editStatusOld"));
        assertEquals("true", param(b).getCustomParam("isOnlyView"));
        assertTrue(has(b + " update") && has(b + " visible bar_unsubmit,validatemap=true"));
        run("page itc_writelist", "link 5101");
        String a = opened("itc_taxbase");
        // File 5101 opened from the same list still carries editStatus 2 until it is refreshed.
        assertEquals(2, param(a).getCustomParam("editStatus"));
        // the investor record is cleared on another card; the refresh drops it from the card's related ids
        run("page itc_taxfile_list", "link 5101");
        run("page " + child(opened("itc_taxbase"), "itc_investor"), "click advbar_clear", "answer Yes", "page " + a, "click bar_refresh");
        // Refreshing 5101 sets editStatus 1 and leaves the card editable. It also reloads the key
        // info without the cleared investor, so the embedded investor page has no pk.
        assertEquals(1, param(a).getCustomParam("editStatus"));
        assertEquals("false", param(a).getCustomParam("isOnlyView"));
        assertFalse(((Map<?, ?>) keyInfo(a).get("relateIds")).containsKey("itc_investor"));
        assertNull(((BaseShowParameter) param(child(a, "itc_investor"))).getPkId());
        String bank = child(a, "itc_bankcard");
        // Closing the card also closes its embedded pages, and the card page no longer exists.
        run("click bar_close");
        assertTrue(has(a + " close") && has(bank + " close"));
        assertNull(FormView.page(a));
    }

    @Test
    void investorSaveCancelRemovedRecordAndClear() {
        start("link 5101");
        String card = opened("itc_taxbase");
        String inv = child(card, "itc_investor");
        // Saving closes the edited investor page and opens a new one in VIEW on record 6401. The
        // card's key info takes the saved bsed, and no mutex lock remains.
        run("page " + inv, "op modify", "set bsed 2024-02-01", "click advbar_save");
        String reopened = opened("itc_investor");
        assertTrue(has(inv + " close"));
        assertEquals(OperationStatus.VIEW, param(reopened).getStatus());
        assertEquals(6401L, ((BaseShowParameter) param(reopened)).getPkId());
        assertEquals(Store.load("itc_investor", 6401L).getDate("bsed").getTime(), keyInfo(card).get("itc_investor.bsed"));
        assertTrue(Store.query("sitbp_mutexlock").isEmpty());
        // Cancel returns the page to VIEW with the saved date and releases the lock.
        run("page " + reopened, "op modify", "set bsed 2024-04-01", "click advbar_cancel", "show bsed");
        assertTrue(has(reopened + " status VIEW") && has(reopened + " value bsed=2024-02-01"));
        assertTrue(Store.query("sitbp_mutexlock").isEmpty());
        // cleared from a second card, the record is gone when the first page starts a change
        run("page itc_taxfile_list", "link 5101");
        run("page " + child(opened("itc_taxbase"), "itc_investor"), "click advbar_clear", "answer Yes");
        assertTrue(has("log 清空: TF101，投资者信息清空成功。") && has(opened("itc_taxbase") + " success 删除成功。"));
        assertTrue(Store.query("itc_investor").stream().noneMatch(r -> r.getLong("taxfile.id") == 5101L));
        // The reopened page still points at the cleared record, so starting a change tips that the
        // record may have been deleted.
        run("page " + reopened, "op modifyafteraudit");
        assertTrue(has(reopened + " tip 当前档案信息可能被删除，请检查。"));
        // on file 5103: user 2 may not clear, then holds a lock that stops user 1's clear
        run("page itc_taxfile_list", "link 5103");
        String other = child(opened("itc_taxbase"), "itc_investor");
        // User 2 lacks the right, so the clear stops before any confirm.
        run("user 2", "page " + other, "click advbar_clear");
        assertFalse(has("confirm"));
        // User 2's modifyafteraudit takes the lock. User 1's clear then fails with an error naming
        // that operation, and again shows no confirm.
        run("op modifyafteraudit", "user 1", "click advbar_clear");
        assertTrue(has(other + " error 数据正被用户“李四”的“modifyafteraudit”操作锁定，请稍后再试。"));
        assertFalse(has("confirm"));
    }

    @Test
    void bankCardPickerChoiceAndProvince() {
        start("link 5101");
        String bank = child(opened("itc_taxbase"), "itc_bankcard");
        // The picker is limited to current, undeleted cards of the file's employee 11. Choosing
        // card 402 fills version 4020 and its province without marking perbankcardvid as a
        // business change.
        run("page " + bank, "show provincename", "op modify", "f7 perbankcard", "set perbankcard 402",
                "show perbankcard perbankcardvid provincename");
        assertTrue(has(bank + " value provincename=浙江省"));
        assertTrue(has(bank + " f7 perbankcard hsbs_perbankcard [iscurrentversion = '1' ; isdelete = '0' ; employee.id = 11]"));
        assertTrue(has(bank + " value perbankcard=402 perbankcardvid=4020 provincename=北京市"));
        kd.bos.dataentity.entity.DynamicObject data = FormView.page(bank).getModel().getDataEntity();
        assertFalse(data.getDataEntityState().isBizChanged(data.getDataEntityType().getProperties().get("perbankcardvid_id").getOrdinal()));
        // Clearing the card also clears its version and province.
        run("set perbankcard null", "show perbankcard perbankcardvid provincename");
        assertTrue(has(bank + " value perbankcard=null perbankcardvid=null provincename=null"));
    }

    @Test
    void employmentLocksSituationDateAndPrompt() {
        start("link 5103");
        String emp = child(opened("itc_taxbase"), "itc_employment");
        // File 5103's employment page locks taxpayertype, leaves empsituation open and requires
        // empdate.
        assertTrue(has(emp + " enable taxpayertype=false") && has(emp + " enable empsituation=true") && has(emp + " mustinput empdate=true"));
        // Saving without empdate fails with the required-field error.
        run("page " + emp, "op modifyafteraudit", "set empdate null", "click advbar_saveafteraudit");
        assertTrue(has(emp + " operation saveafteraudit fail") && has(emp + " error 请填写“empdate”。"));
        // An empdate in 2018 locks and clears empsituation and drops the empdate requirement.
        // Setting taxpayertype 1010 then shows the same-year residency tip.
        run("set empsituation 1", "set empdate 2018-06-01", "show empsituation", "set emptype 1040", "set taxpayertype 1010");
        assertTrue(has(emp + " enable empsituation=false") && has(emp + " value empsituation=null") && has(emp + " mustinput empdate=false"));
        assertTrue(has(emp + " tip 同一年度内由非居民变为居民，请检查已申报数据。"));
        // After bsed moves to 2025-01-01, switching the taxpayer type away and back shows no tip.
        run("set bsed 2025-01-01", "set taxpayertype 1020", "set taxpayertype 1010");
        assertFalse(has("tip"));
        run("page itc_taxfile_list", "link 5102");
        String fresh = child(opened("itc_taxbase"), "itc_employment");
        // File 5102's employment page prints no taxpayertype enable line, and shows bsed
        // 2024-01-01 and its own file.
        assertFalse(has(fresh + " enable taxpayertype"));
        run("page " + fresh, "show bsed taxfile");
        assertTrue(has(fresh + " value bsed=2024-01-01 taxfile=5102"));
    }

    @Test
    void overseasMandatoryFieldsAddressesAndIdTypePicker() {
        start("link 5103");
        String ov = child(opened("itc_taxbase"), "itc_overseasperson");
        // Saving 5103's empty overseas page reports six required fields.
        run("page " + ov, "op modifyafteraudit", "click advbar_saveafteraudit");
        assertEquals(6, count(ov + " error 请填写“"));
        // The id type picker is limited to type 1040 for this file. Changing the address clears
        // city and county. The county picker tips and cancels while no city is chosen. The city
        // picker lists 32 but not the address 31 itself, and choosing 32 sets the city.
        run("f7 otheridtype", "set address 31", "show addresscity addresscounty",
                "f7 addresscounty", "f7 addresscity", "list", "close [32]", "show address addresscity");
        assertTrue(has(ov + " f7 otheridtype sitbs_credentialstype [enable = '1' and id = 1040]"));
        assertTrue(has(ov + " value addresscity=null addresscounty=null"));
        assertTrue(has(ov + " tip 请先选择城市。") && has(ov + " f7 addresscounty cancelled"));
        assertTrue(has(" row 32 | number=330100 | name=杭州市") && !has(" row 31 "));
        assertTrue(has(ov + " value address=31 addresscity=32"));
        run("page itc_taxfile_list", "link 5101");
        String plain = child(opened("itc_taxbase"), "itc_overseasperson");
        // File 5101's overseas page makes no field mandatory, and its picker keeps only the enable
        // filter.
        assertFalse(has(plain + " mustinput"));
        run("page " + plain, "f7 otheridtype", "show bsed");
        assertTrue(has(plain + " f7 otheridtype sitbs_credentialstype [enable = '1']") && has(plain + " value bsed=2024-01-01"));
    }

    @Test
    void investorSaveAfterAuditAndClearWithNothingLeft() {
        start("link 5103");
        String card = opened("itc_taxbase");
        // saveafteraudit stores the new date on record 6402 and leaves no lock.
        run("page " + child(card, "itc_investor"), "op modifyafteraudit", "set bsed 2024-05-01", "click advbar_saveafteraudit");
        String inv = opened("itc_investor");
        assertTrue(Store.query("sitbp_mutexlock").isEmpty());
        assertEquals("2024-05-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(Store.load("itc_investor", 6402L).getDate("bsed")));
        // The first clear succeeds and the second finds nothing left. Both outcomes are logged,
        // giving two op-log rows.
        run("page " + inv, "click advbar_clear", "answer Yes", "click advbar_clear", "answer Yes");
        assertTrue(has(inv + " log 清空: TF103，投资者信息清空成功。") && has(card + " success 删除成功。"));
        assertTrue(has(inv + " log 清空: TF103，投资者信息清空失败。") && has(inv + " error “投资者信息”没有可清空的数据。"));
        assertEquals(2, Store.query("sitbp_oplog").size());
    }

    @Test
    void previewShowsTheKeyInfoOfItsCard() {
        Console.reset();
        // opened under the main page, outside a card, it finds no key info and keeps an empty record
        run("load src/test/resources/taxfile-card.json", "open itc_taxfile_preview", "show taxfile");
        assertTrue(has("p1 value taxfile=null"));
        run("open bos_list bill=itc_taxfile pageid=itc_taxfile_list", "link 5101");
        String preview = child(opened("itc_taxbase"), "itc_taxfile_preview");
        // The preview takes the employee's picture and the file's key values from the card. File
        // 5103's card falls back to the default picture.
        assertTrue(has(preview + " url employeeheadsculpture=/img/e001.png"));
        run("page " + preview, "show taxfile employee number name status bsed");
        assertTrue(has(preview + " value taxfile=5101 employee=11 number=TF101 name=王五 status=A bsed=2024-01-01"));
        run("page itc_taxfile_list", "link 5103");
        assertTrue(has(" url employeeheadsculpture=/images/pc/emotion/default_person_82_82.png"));
    }

    @Test
    void buttonsFollowTheFileStatusUnlessTheCardStaysViewOnly() {
        start("open bos_list bill=itc_taxfile editStatus=0", "link 5102");
        String card = opened("itc_taxbase");
        assertTrue(has(card + " visible bar_unsubmit,validatemap=true"));
        // A view-only card first shows the B buttons, but after refresh editStatusOld is 0 and all
        // three buttons hide.
        run("page " + card, "click bar_refresh");
        assertEquals(0, param(card).getCustomParam("editStatusOld"));
        assertTrue(has(card + " visible bar_submit,bar_unsubmit,validatemap=false"));
        run("page itc_taxfile_list", "link 5102");
        String writable = opened("itc_taxbase");
        // A writable card of the same file can unsubmit, and the buttons switch to submit.
        run("page " + writable, "click bar_unsubmit");
        assertTrue(has(writable + " visible bar_submit=true") && has(writable + " visible bar_unsubmit,validatemap=false"));
        assertEquals("false", param(writable).getCustomParam("isOnlyView"));
    }

    @Test
    void unsavedPagesBlockTheGatedKeysUntilSavedAndOnlyTheEditStatusCounts() {
        start("link 5102");
        String card = opened("itc_taxbase");
        String emp = child(card, "itc_employment");
        String bank = child(card, "itc_bankcard");
        // Both edited pages are named in the unsubmit and validate tips, and the status stays B.
        run("page " + emp, "op modify", "page " + bank, "op modify", "page " + card, "click bar_unsubmit", "click validatemap");
        assertTrue(has(card + " tip 任职受雇从业信息、银行卡页面没有保存，不能进行撤销操作。"));
        assertTrue(has(card + " tip 页面任职受雇从业信息、银行卡没有保存，不能进行审核操作。"));
        assertEquals("B", status(5102));
        // Saving both pages lifts the block, so unsubmit moves the file to A.
        run("page " + bank, "click advbar_save", "page " + emp, "set emptype 1010", "set empdate 2024-01-01",
                "click advbar_save", "page " + card, "click bar_unsubmit");
        assertEquals("A", status(5102));
        // A field set on the bank card page without entering edit does not block submit, so only
        // the edit status counts.
        run("page " + child(card, "itc_bankcard"), "set provincename x", "page " + card, "click bar_submit");
        assertEquals("B", status(5102));
    }

    @Test
    void clearAsksAndChecksTheRightAgainOnYes() {
        start("link 5101");
        String inv = child(opened("itc_taxbase"), "itc_investor");
        // Clear asks OKCancel first, and No leaves no lock behind.
        run("page " + inv, "click advbar_clear", "answer No");
        assertTrue(has(inv + " confirm deleteConfirm OKCancel 将清空“投资者信息”的数据，确认继续？"));
        assertTrue(Store.query("sitbp_mutexlock").isEmpty());
        // The right is checked again on Yes: answered as user 2, the clear fails, both investor
        // records stay and nothing is logged.
        run("click advbar_clear", "user 2", "answer Yes");
        assertTrue(has(inv + " error 您没有”投资者信息“的”修改“操作的功能权限。"));
        assertEquals(2, Store.query("itc_investor").size());
        assertTrue(Store.query("sitbp_oplog").isEmpty());
    }

    @Test
    void situationFromTheStartDateItselfAndOverseasDatesOnlyForTheEmploymentType() {
        start("link 5101");
        String emp = child(opened("itc_taxbase"), "itc_employment");
        run("page " + emp, "op modify", "set emptype 1010");
        // An empdate of 2019-01-01 itself keeps empsituation open.
        run("set empdate 2019-01-01");
        assertTrue(has(emp + " enable empsituation=true"));
        // file 5104's credentials ask for the other id and the reasons, its employment type for no dates
        run("page itc_taxfile_list", "link 5104");
        String ov = child(opened("itc_taxbase"), "itc_overseasperson");
        for (String field : new String[]{"taxreason", "birthplace", "otheridtype", "otheridnumber"}) {
            assertTrue(has(ov + " mustinput " + field + "=true"), field);
        }
        // Neither overseas date is printed as mandatory for file 5104.
        assertFalse(has(ov + " mustinput firstentrydate") || has(ov + " mustinput departdate"));
    }
}
