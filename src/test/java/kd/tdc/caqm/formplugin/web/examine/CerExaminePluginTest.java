/*
 * Drives the examination bill "caqm_cerexamine" through Host events: what a pending examination
 * loads, how item scores and pass or fail choices are saved and submitted, toolbar switching
 * between the self-assessment and examine views, file downloads, and the read-only view of
 * finished bills. Saves are checked by reloading from the Store, not only by reading the screen.
 * The custom control "customcontrolap" carries a map whose "data" is the list of item groups and
 * whose "pageStatus" is "edit" or "view"; the helpers dig into that structure.
 */
package kd.tdc.caqm.formplugin.web.examine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class CerExaminePluginTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(1L);
    }

    private static List<Long> ids(DynamicObjectCollection rows, String field) {
        // Reads a long field from each entry row, keeping the entry order.
        return rows.stream().map(r -> r.getLong(field)).collect(Collectors.toList());
    }

    private static FormView child(FormView view, String formId) {
        // reduce((a, b) -> b) keeps the last child with the form id, so a form opened twice yields
        // the newest one. get() throws NoSuchElementException when no such child was opened.
        return view.getChildren().stream().filter(c -> formId.equals(c.getFormShowParameter().getFormId()))
            .reduce((a, b) -> b).get();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> groups(FormView view) {
        // The unchecked casts assume the control's payload is a map whose "data" is a list of
        // maps. Any other shape fails with ClassCastException.
        return (List<Map<String, Object>>) ((Map<String, Object>) ((CustomControl) view.getControl("customcontrolap"))
            .getData()).get("data");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> item(FormView view, int group, int item) {
        // Takes the item at index item from the "capItems" list of the group at index group. For
        // example, item(view, 0, 0) is the first item of the first group, topGroupId "3111" here.
        return ((List<Map<String, Object>>) groups(view).get(group).get("capItems")).get(item);
    }

    private static Object pageStatus(FormView view) {
        return ((Map<?, ?>) ((CustomControl) view.getControl("customcontrolap")).getData()).get("pageStatus");
    }

    @Test
    void aPendingExaminationBringsTheApplicationAndItsItems() {
        FormView view = Host.openForm("caqm_cerexamine", 3011L);
        assertEquals("专家", ((Label) view.getControl("labelcerlevel")).getText());
        // The self-assessment entry holds items 3101 and 3102, while the examine entry holds 3101
        // and 3103, so the two entries need not list the same items.
        assertEquals(Arrays.asList(3101L, 3102L), ids(view.getModel().getEntryEntity("selfassentry"), "abilityitem.id"));
        assertEquals(Arrays.asList(3101L, 3103L), ids(view.getModel().getEntryEntity("examentry"), "examabilityitem.id"));
        assertEquals("/caqm/edu.docx", view.getModel().getEntryEntity("entryentity").get(0).getString("templateurl"));
        assertEquals("毕业证.pdf", ((AttachmentPanel) view.getControl("attachmentpanel")).getAttachmentData().get(0).get("name"));
        // The submitter is shown as a name and a number joined by one space.
        assertEquals("管理员 admin", view.getModel().getValue("submitter"));
        assertEquals("edit", pageStatus(view));
        // There is one group per top group, keyed by topGroupId as a string, in the order 3111
        // then 3112.
        assertEquals(Arrays.asList("3111", "3112"), groups(view).stream().map(g -> g.get("topGroupId")).collect(Collectors.toList()));
        assertEquals("优秀", item(view, 0, 0).get("selfAssRes"));
        assertEquals("专业能力/编码能力", item(view, 0, 0).get("itemGroupLongName"));
        // A pending bill shows the plain pass and fail buttons and hides their variants with
        // suffix 1 and the examer field.
        assertTrue(view.isVisible("passres") && view.isVisible("failres"));
        assertFalse(view.isVisible("passres1") || view.isVisible("failres1") || view.isVisible("examer"));
        assertEquals("10", child(view, "caqm_headbillinfo").getFormShowParameter().getCustomParam("statusTip"));
    }

    @Test
    void anItemScoreAndAPassAreSaved() {
        FormView view = Host.openForm("caqm_cerexamine", 3011L);
        // The event payload is a JSON string whose itemId and value are both strings. Item 3101 is
        // examentry row 0, and its option becomes "2".
        Host.customEvent(view, "customcontrolap", "changeCurrentValue", "{\"itemId\":\"3101\",\"value\":\"2\"}");
        assertEquals("2", view.getModel().getEntryEntity("examentry").get(0).getString("option"));
        // passres sets examineresult to "10" and swaps passres for passres1, while failres stays
        // visible.
        Host.click(view, "passres");
        assertEquals("10", view.getModel().getValue("examineresult"));
        assertTrue(view.isVisible("passres1") && view.isVisible("failres"));
        assertFalse(view.isVisible("passres") || view.isVisible("failres1"));

        // After examsave the stored bill holds both the result and the item option. The control's
        // reviewType for item 0 carries value "2", and selfassentry still has 2 rows, so a save
        // must not add entry rows.
        Host.itemClick(view, "advcontoolbarap", "examsave");
        DynamicObject stored = Store.load("caqm_cerexamine", 3011L);
        assertEquals("10", stored.getString("examineresult"));
        assertEquals("2", stored.getDynamicObjectCollection("examentry").get(0).getString("option"));
        assertEquals("2", ((Map<?, ?>) item(view, 0, 0).get("reviewType")).get("value"));
        assertEquals(2, view.getModel().getEntryEntity("selfassentry").size());

        // failres reverses the swap and sets "20". The submit below must keep this latest choice.
        Host.click(view, "failres");
        assertEquals("20", view.getModel().getValue("examineresult"));
        assertTrue(view.isVisible("passres") && view.isVisible("failres1"));

        // Submit stores examinestatus "20", billstatus "C" and the current result, then hides
        // bar_submit.
        view.invokeOperation("submit");
        stored = Store.load("caqm_cerexamine", 3011L);
        assertEquals(Arrays.asList("20", "C", "20"), Arrays.asList(stored.getString("examinestatus"),
            stored.getString("billstatus"), stored.getString("examineresult")));
        assertFalse(view.isVisible("bar_submit"));
    }

    @Test
    void theToolbarSwitchesBetweenSelfAssessmentAndExamineGroups() {
        FormView view = Host.openForm("caqm_cerexamine", 3011L);
        // changeselfinfo sets visiblecontrol to FALSE, hides examineitems and opens the
        // self-assessment view in the target "selfviewflex".
        Host.itemClick(view, "advcontoolbarap", "changeselfinfo");
        assertEquals(Boolean.FALSE, view.getModel().getValue("visiblecontrol"));
        assertFalse(view.isVisible("examineitems"));
        assertTrue(view.isVisible("selfviewlabel"));
        assertEquals("selfviewflex", child(view, "caqm_empselfassview").getFormShowParameter().getOpenStyle().getTargetKey());

        // changeexamine opens one "caqm_examineview" child per group, each targeted at its
        // topGroupId. The flex metadata then holds 2 items, one per group.
        Host.itemClick(view, "advcontoolbarap", "changeexamine");
        assertTrue(view.isVisible("examineitems"));
        assertEquals(Arrays.asList("3111", "3112"), view.getChildren().stream()
            .filter(c -> "caqm_examineview".equals(c.getFormShowParameter().getFormId()))
            .map(c -> c.getFormShowParameter().getOpenStyle().getTargetKey()).collect(Collectors.toList()));
        assertEquals(2, ((List<?>) view.getControlMetadata("examdetailviewflex").get("items")).size());

        // viewitemdetail opens the ability item bill with pk 3101. viewstddetail passes standard
        // 3002 and level 3042 as custom params.
        Host.itemClick(view, "advcontoolbarap", "viewitemdetail");
        assertEquals(3101L, ((BillShowParameter) child(view, "hbss_capacityitem").getFormShowParameter()).getPkId());
        Host.itemClick(view, "advcontoolbarap", "viewstddetail");
        FormView detail = child(view, "caqm_cerstddetail");
        assertEquals(3002L, (Long) detail.getFormShowParameter().getCustomParam("standId"));
        assertEquals(3042L, (Long) detail.getFormShowParameter().getCustomParam("cerlevel"));
    }

    @Test
    void materialTemplatesDownloadAndSelfAssessmentFilesOpen() {
        FormView view = Host.openForm("caqm_cerexamine", 3011L);
        // The template link must yield a "download: " message that ends with the template URL plus
        // the fId and appId query parts.
        Host.hyperLinkClick(view, "entryentity", "templatename", 0);
        assertTrue(view.getMessages().get(0).startsWith("download: "));
        assertTrue(view.getMessages().get(0).endsWith("/caqm/edu.docx&fId=caqm_cerexamine&appId=caqm"));
        // Item 3102 is the second self-assessment row after 3101, so the attachment field opens
        // row 1.
        Host.customEvent(view, "customcontrolap", "downloadSelfAssFile", "3102");
        assertEquals(Integer.valueOf(1), ((AttachmentEdit) view.getControl("attachmentfield")).getOpenedRow());
    }

    @Test
    void doneAndTerminatedExaminationsAreReadOnly() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("caqm_cerexamine");
        // The pk is passed as the string custom param "formPkId", not through setPkId. Bill 3012
        // still loads, and it opens in VIEW status.
        parameter.setCustomParam("formPkId", "3012");
        FormView done = Host.open(parameter, null);
        assertEquals("EX-3012", done.getModel().getValue("billno"));
        assertEquals(OperationStatus.VIEW, done.getFormShowParameter().getStatus());
        assertFalse(done.isVisible("bar_submit") || done.isEnabled("examineresult"));
        // A done bill shows the pass opinion flex and the examer. The control switches to "view"
        // and returns reviewTypeValue as text.
        assertTrue(done.isVisible("examflexpass") && done.isVisible("examer"));
        assertEquals("同意", done.getModel().getValue("examopinionpass"));
        assertEquals("view", pageStatus(done));
        assertEquals("优秀", item(done, 0, 0).get("reviewTypeValue"));
        assertEquals("2026-03-10", new SimpleDateFormat("yyyy-MM-dd").format(done.getModel().getValue("enddate")));

        // Terminated bill 3013 also has an end date, and it hides the self-assessment panel.
        FormView terminated = Host.openForm("caqm_cerexamine", 3013L);
        assertEquals("2026-04-01", new SimpleDateFormat("yyyy-MM-dd").format(terminated.getModel().getValue("enddate")));
        assertFalse(terminated.isVisible("selfassesspanel"));
    }
}
