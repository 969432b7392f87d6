/*
 * Tests the appeal review bill form "caqm_appealexambill", opened by user 15001 unless a test
 * switches users. The helpers read the custom control's data map, which lists groups under "data",
 * each with "capItems" and "fieldList". The tests cover the state after opening (entry items,
 * labels, attachments, page cache, embedded child forms, and edit versus view panels), rating
 * items through custom events, the pass/fail buttons, save and submit, tab switching, item detail
 * and self-assessment files, the close confirmation, and finished reviews opened read-only,
 * including by a formPkId parameter.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealarrange.exam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class CerAppealExamPluginTest {

    /**
     * Store is reloaded for every test, because one test rewrites createtime and submits bill
     * 15490.
     */
    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        // User 15001 is the reviewer of bill 15490, which the edit-mode assertions depend on.
        RequestContext.get().setCurrUserId(15001L);
    }

    /**
     * Children are filtered by form id and kept in opening order, so index 0 is the first one
     * opened.
     */
    private static List<FormView> children(FormView view, String formId) {
        return view.getChildren().stream().filter(c -> formId.equals(c.getFormShowParameter().getFormId()))
            .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> control(FormView view) {
        // The custom control's data is expected to be a map; any other shape throws
        // ClassCastException.
        return (Map<String, Object>) ((CustomControl) view.getControl("customcontrolap")).getData();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> item(FormView view, int group, int item) {
        // Selects group number `group` in "data", then item number `item` in that group's
        // "capItems"; an out-of-range index throws.
        Map<String, Object> groupMap = ((List<Map<String, Object>>) control(view).get("data")).get(group);
        return ((List<Map<String, Object>>) groupMap.get("capItems")).get(item);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> fieldCodes(FormView view, int group) {
        Map<String, Object> groupMap = ((List<Map<String, Object>>) control(view).get("data")).get(group);
        // Column codes of one group, in display order, taken from "fieldList".
        return ((List<Map<String, Object>>) groupMap.get("fieldList")).stream().map(f -> f.get("code"))
            .collect(Collectors.toList());
    }

    private static List<Long> items(FormView view) {
        // One ability item id per entry row, in row order.
        return view.getModel().getEntryEntity("appealexamentry").stream().map(r -> r.getLong("examabilityitem.id"))
            .collect(Collectors.toList());
    }

    @Test
    void aPendingReviewBringsTheExaminerItemsOfTheLevel() {
        FormView view = Host.openForm("caqm_appealexambill", 15490L);
        assertEquals(Arrays.asList(3101L, 3103L), items(view));
        // The historical rating column must be hidden ("vi" false) on a pending review.
        assertEquals(Boolean.FALSE, ((EntryGrid) view.getControl("appealexamentry")).getColumnProperty("hisratingresult", "vi"));
        assertEquals("评审未考虑项目成果", view.getModel().getValue("appealreason"));
        assertEquals("AP-15400", ((Label) view.getControl("labelapply")).getText());
        assertEquals("专家", ((Label) view.getControl("labellevel")).getText());
        assertEquals("申诉证明.pdf", ((AttachmentPanel) view.getControl("attachmentpanel")).getAttachmentData().get(0).get("name"));
        // Loading must not mark the model dirty, otherwise closing would prompt (see the close
        // test).
        assertFalse(view.getModel().getDataChanged());
        // The page cache holds the assessment form id and, as currItemId, the first item id.
        assertEquals("3050", view.getPageCache().get("assessFormId"));
        assertEquals("3101", view.getPageCache().get("currItemId"));

        assertEquals("edit", control(view).get("pageStatus"));
        assertEquals("专业能力/编码能力", item(view, 0, 0).get("itemGroupLongName"));
        assertEquals("优秀", item(view, 0, 0).get("lastExamineRes"));
        assertEquals("独立完成模块开发", item(view, 0, 0).get("defination"));
        assertEquals("团队内外高效沟通", item(view, 1, 0).get("defination"));
        // Group 0 has an applyLevel column and group 1 does not, so the column list is built for
        // each group.
        assertEquals(Arrays.asList("itemGroupLongName", "itemName", "applyLevel", "defination", "lastExamineRes", "reviewType"),
            fieldCodes(view, 0));
        assertEquals(Arrays.asList("itemGroupLongName", "itemName", "defination", "lastExamineRes", "reviewType"),
            fieldCodes(view, 1));

        assertEquals("10", children(view, "caqm_appealhead").get(0).getFormShowParameter().getCustomParam("statusTip"));
        assertEquals(15020L, (long) children(view, "caqm_certificatebaseinfo").get(0).getFormShowParameter()
            .getCustomParam("employeeId"));
        List<FormView> groups = children(view, "caqm_appeaexamineview");
        // One examine view is embedded for each group, targeted at keys 3111 and 3112 in that
        // order.
        assertEquals(Arrays.asList("3111", "3112"), groups.stream()
            .map(g -> g.getFormShowParameter().getOpenStyle().getTargetKey()).collect(Collectors.toList()));
        assertEquals(true, groups.get(0).getFormShowParameter().getCustomParam("isExaminPerson"));
        assertEquals(2, ((List<?>) view.getControlMetadata("examdetailview").get("items")).size());
        // Pending and owned by the current user, the bill shows the edit panels and pass button
        // and hides the view panels and handler.
        assertFalse(view.isVisible("examviewflex") || view.isVisible("passres1") || view.isVisible("handler"));
        assertTrue(view.isVisible("exameditflex") && view.isVisible("passres") && view.isVisible("appealtime"));
    }

    @Test
    void theReviewerRatesItemsPassesSavesAndSubmits() {
        DynamicObject made = Store.load("caqm_appealexambill", 15490L);
        // createtime is moved 60 hours back and saved before opening; the test expects a
        // dealduration of 3 after submit.
        made.set("createtime", new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(60)));
        Store.save(made);
        FormView view = Host.openForm("caqm_appealexambill", 15490L);
        // The event payload is JSON with itemId and value; the value lands in the option field of
        // the entry row for that item.
        Host.customEvent(view, "customcontrolap", "changeCurrentValue", "{\"itemId\":\"3101\",\"value\":\"2\"}");
        Host.customEvent(view, "customcontrolap", "changeCurrentValue", "{\"itemId\":\"3103\",\"value\":\"3\"}");
        assertEquals("2", view.getModel().getEntryEntity("appealexamentry").get(0).getString("option"));
        // passres sets result "10" and swaps the button pair: passres1 and failres show, while
        // passres and failres1 hide.
        Host.click(view, "passres");
        assertEquals("10", view.getModel().getValue("appealexamresult"));
        assertTrue(view.isVisible("passres1") && view.isVisible("failres"));
        assertFalse(view.isVisible("passres") || view.isVisible("failres1"));

        // Save persists the result and both options without adding or dropping entry rows.
        view.invokeOperation("save");
        DynamicObject stored = Store.load("caqm_appealexambill", 15490L);
        assertEquals("10", stored.getString("appealexamresult"));
        assertEquals(Arrays.asList("2", "3"), stored.getDynamicObjectCollection("appealexamentry").stream()
            .map(r -> r.getString("option")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(3101L, 3103L), items(view));

        // Submit sets bill status B and review status "20", and resolution 15495 then lists 3
        // current reviews.
        view.invokeOperation("submit");
        assertEquals("B", Store.load("caqm_appealexambill", 15490L).getString("billstatus"));
        assertEquals("20", Store.load("caqm_appealexambill", 15490L).getString("appealexamstatus"));
        assertEquals(3, Store.load("caqm_appealexambill", 15490L).getInt("dealduration"));
        assertEquals(3, Host.openForm("caqm_appealreso", 15495L).getModel().getEntryEntity("currexamentry").size());
        // After submit, the control switches to view mode and shows the rating text, "合格", for
        // item 0.
        assertEquals("view", control(view).get("pageStatus"));
        assertEquals("合格", item(view, 0, 0).get("reviewTypeValue"));
        assertTrue(view.isVisible("examviewflex") && view.isVisible("examflexpass"));
        assertFalse(view.isVisible("exameditflex") || view.isVisible("examflexfail"));
    }

    @Test
    void aFailureAndAnEmptyRatingAreKeptAsSuch() {
        FormView view = Host.openForm("caqm_appealexambill", 15490L);
        Host.customEvent(view, "customcontrolap", "changeCurrentValue", "{\"itemId\":\"3101\",\"value\":\"2\"}");
        // An empty value clears the option to null rather than storing an empty string.
        Host.customEvent(view, "customcontrolap", "changeCurrentValue", "{\"itemId\":\"3101\",\"value\":\"\"}");
        assertNull(view.getModel().getEntryEntity("appealexamentry").get(0).get("option"));
        // failres sets "20" and shows the opposite pair from passres.
        Host.click(view, "failres");
        assertEquals("20", view.getModel().getValue("appealexamresult"));
        assertTrue(view.isVisible("passres") && view.isVisible("failres1"));
        assertFalse(view.isVisible("passres1") || view.isVisible("failres"));
    }

    @Test
    void tabsItemDetailsAndSelfAssessmentFilesOpenFromTheReview() {
        FormView view = Host.openForm("caqm_appealexambill", 15490L);
        // The appeal info tab sets visiblecontrol false and hides the rating control and edit
        // panel; changeexamine restores both.
        view.invokeOperation("changeappealinfo");
        assertEquals(false, view.getModel().getValue("visiblecontrol"));
        assertFalse(view.isVisible("customcontrolap") || view.isVisible("exameditflex"));
        view.invokeOperation("changeexamine");
        assertEquals(true, view.getModel().getValue("visiblecontrol"));
        assertTrue(view.isVisible("customcontrolap") && view.isVisible("exameditflex"));
        assertEquals(2, ((List<?>) view.getControlMetadata("examdetailviewflex").get("items")).size());
        assertEquals(2, children(view, "caqm_appeaexamineview").size());

        // The payload is the item id as plain text; the detail opens read-only (VIEW) with that id
        // as its primary key.
        Host.customEvent(view, "customcontrolap", "viewItemDetail", "3101");
        FormView detail = children(view, "hbss_capacityitem").get(0);
        assertEquals(3101L, ((BillShowParameter) detail.getFormShowParameter()).getPkId());
        assertEquals(OperationStatus.VIEW, detail.getFormShowParameter().getStatus());
        // The self-assessment file event opens attachment row 1 of attachmentfield for item 3102.
        Host.customEvent(view, "customcontrolap", "downloadSelfAssFile", "3102");
        assertEquals(1, (int) ((AttachmentEdit) view.getControl("attachmentfield")).getOpenedRow());
    }

    @Test
    void closingAsksOnlyAboutWhatTheReviewerChanged() {
        FormView view = Host.openForm("caqm_appealexambill", 15490L);
        // A tab switch only changes visiblecontrol, so the form closes without asking.
        view.invokeOperation("changeexamine");
        view.close();
        assertTrue(view.isClosed());
        view = Host.openForm("caqm_appealexambill", 15490L);
        // Changing the pass result blocks the close, and the confirmation ends with the changed
        // field, appealexamresult.
        Host.click(view, "passres");
        view.close();
        assertFalse(view.isClosed());
        String confirm = view.getMessages().get(view.getMessages().size() - 1);
        assertTrue(confirm.endsWith("[appealexamresult]"), confirm);
    }

    @Test
    void aDoneReviewIsShownWithItsResult() {
        // User 15002 opens a finished review, 15491.
        RequestContext.get().setCurrUserId(15002L);
        FormView view = Host.openForm("caqm_appealexambill", 15491L);
        assertEquals(Arrays.asList("3", "2"), view.getModel().getEntryEntity("appealexamentry").stream()
            .map(r -> r.getString("option")).collect(Collectors.toList()));
        assertEquals("材料充分", view.getModel().getValue("examopinionpass"));
        assertTrue(view.isVisible("examviewflex") && view.isVisible("examflexpass") && view.isVisible("handler"));
        assertFalse(view.isVisible("exameditflex") || view.isVisible("examflexfail") || view.isVisible("appealtime"));
        assertEquals("view", control(view).get("pageStatus"));
        assertEquals("优秀", item(view, 0, 0).get("reviewTypeValue"));
        // In view mode, group columns end with reviewTypeValue instead of lastExamineRes and
        // reviewType.
        assertEquals(Arrays.asList("itemGroupLongName", "itemName", "applyLevel", "defination", "reviewTypeValue"),
            fieldCodes(view, 0));
        assertEquals(false, children(view, "caqm_appeaexamineview").get(0).getFormShowParameter()
            .getCustomParam("isExaminPerson"));

        // A formPkId custom parameter alone, given as a string, is enough to load bill 15492, a
        // failed review.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("caqm_appealexambill");
        parameter.setCustomParam("formPkId", "15492");
        FormView failed = Host.open(parameter, null);
        assertEquals(15492L, failed.getModel().getDataEntity().getPkValue());
        assertEquals("证据不足", failed.getModel().getValue("examopinionfail"));
        assertTrue(failed.isVisible("examflexfail"));
        assertFalse(failed.isVisible("examflexpass"));
    }
}
