/*
 * Tests the appeal resolution form "caqm_appealreso", opened as resolver 15003. The helpers read
 * label text, the last child opened into a target key or with a form id, one field per entry row,
 * and the custom control's pageStatus. The tests cover the pending resolution's current and
 * earlier reviews, pass rates, colours and embedded panels; passing, rating, saving and
 * consenting; review details and tabs; the assistant button behind a configuration parameter; a
 * finished resolution; and the close confirmation.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealarrange.exam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.tdc.tdcs.bussiness.application.service.CommCfgParamApplicationService;

class CerAppealResoPluginTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        // User 15003 is the handler of pending resolution 15495.
        RequestContext.get().setCurrUserId(15003L);
    }

    private static String label(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    /**
     * reduce((a, b) -> b) keeps the last match, so a panel reopened after a change wins over the
     * earlier copy; with no match, get() throws NoSuchElementException.
     */
    private static FormView shown(FormView view, String targetKey) {
        return view.getChildren().stream().filter(c -> targetKey.equals(c.getFormShowParameter().getOpenStyle().getTargetKey()))
            .reduce((a, b) -> b).get();
    }

    private static FormView child(FormView view, String formId) {
        return view.getChildren().stream().filter(c -> formId.equals(c.getFormShowParameter().getFormId()))
            .reduce((a, b) -> b).get();
    }

    private static List<Object> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    private static Object pageStatus(FormView view) {
        return ((Map<?, ?>) ((CustomControl) view.getControl("customcontrolap")).getData()).get("pageStatus");
    }

    @Test
    void aPendingResolutionShowsTheAppealAndTheFirstReviews() {
        FormView view = Host.openForm("caqm_appealreso", 15495L);
        // Current reviews 15491 and 15492 resulted "10" and "20", so one of two passed, giving the
        // "50%" pass rate and a count of "2".
        assertEquals(Arrays.asList(15491L, 15492L), column(view, "currexamentry", "currexamineid"));
        assertEquals(Arrays.asList("吴专家", "王专家"), column(view, "currexamentry", "currexamname"));
        assertEquals(Arrays.asList("10", "20"), column(view, "currexamentry", "currexamresult"));
        assertEquals(15480L, view.getModel().getEntryEntity("currexamentry").get(0).getLong("currcergrp.id"));
        assertEquals("50%", label(view, "labcurrpassrate"));
        assertEquals("2", label(view, "labcurrexmnum"));
        // Earlier reviews 15430 and 15431 also give 50% with one passer, and the earlier
        // resolution was "20".
        assertEquals(Arrays.asList(15430L, 15431L), column(view, "hisexamentry", "hisexamineid"));
        assertEquals("50%", label(view, "labhispassrate"));
        assertEquals("1", label(view, "labhispasser"));
        assertEquals("20", view.getModel().getValue("hiscerresult"));
        assertEquals("未达到标准", view.getModel().getValue("hisopinion"));
        // Each passed ("10") result cell is coloured #1ba854 and each failed one #FB2323; current
        // rows come first, and in the earlier table row 1 passed and row 0 failed.
        assertEquals(Arrays.asList("currexamentry.setCellForeColor[currexamresult, 0, #1ba854]",
            "currexamentry.setCellForeColor[currexamresult, 1, #FB2323]",
            "hisexamentry.setCellForeColor[hisexamresult, 1, #1ba854]",
            "hisexamentry.setCellForeColor[hisexamresult, 0, #FB2323]"), view.getClientActions().subList(0, 4));

        // The current resolution panel gets the resolver as "name number" and hideLabel "1"; the
        // earlier panel carries no hideLabel.
        Map<String, Object> current = shown(view, "showcurrresoinfo").getFormShowParameter().getCustomParams();
        assertEquals("郑决议 U15003", current.get("resoerStr"));
        assertEquals("1", current.get("hideLabel"));
        Map<String, Object> earlier = shown(view, "showhisresoinfo").getFormShowParameter().getCustomParams();
        // The earlier panel gets result "20" and bill 15440, and shows its not-passed block.
        assertEquals("20", earlier.get("cerResultStr"));
        assertEquals(15440L, earlier.get("billId"));
        assertFalse(earlier.containsKey("hideLabel"));
        assertTrue(shown(view, "showhisresoinfo").isVisible("showresoinfo_nopass"));
        assertEquals("不通过", label(shown(view, "cerapplyinfopaneledit"), "applyresult_value"));
        assertEquals("10", shown(view, "billinfopaneledit").getFormShowParameter().getCustomParam("statusTip"));
        assertEquals("申诉证明.pdf", ((AttachmentPanel) view.getControl("attachmentpanel")).getAttachmentData().get(0).get("name"));
        assertEquals("edit", pageStatus(view));
        assertEquals("3050", view.getPageCache().get("assessFormId"));
        // Pending, the form shows the edit panel and appeal time, and hides the show panel,
        // assistant button and handler.
        assertTrue(view.isVisible("editcurrresoinfo") && view.isVisible("currexaminfoflex") && view.isVisible("appealtime"));
        assertFalse(view.isVisible("showcurrresoinfo") || view.isVisible("btnairesolution") || view.isVisible("handler"));
    }

    @Test
    void theResolverPassesRatesSavesAndConsents() {
        FormView view = Host.openForm("caqm_appealreso", 15495L);
        Host.click(view, "passres");
        assertEquals("10", view.getModel().getValue("appealresoresult"));
        assertTrue(view.isVisible("passres1") && view.isVisible("failres"));
        // Ratings go into itemresoentry, keyed by the itemId in the JSON payload.
        Host.customEvent(view, "customcontrolap", "changeCurrentValue", "{\"itemId\":\"3101\",\"value\":\"3\"}");
        view.invokeOperation("save");
        DynamicObject stored = Store.load("caqm_appealreso", 15495L);
        assertEquals("10", stored.getString("appealresoresult"));
        assertEquals("3", stored.getDynamicObjectCollection("itemresoentry").get(0).getString("option"));
        // Save does not duplicate or drop the review rows that were built on open.
        assertEquals(2, view.getModel().getEntryEntity("currexamentry").size());
        assertEquals(2, view.getModel().getEntryEntity("hisexamentry").size());

        // Consent sets the bill to B with status "2", sets arrangement 15470 to "4" and sets
        // appeal 15450's result to "10".
        view.invokeOperation("consent");
        stored = Store.load("caqm_appealreso", 15495L);
        assertEquals(Arrays.asList("B", "2"), Arrays.asList(stored.getString("billstatus"), stored.getString("appealresostatus")));
        assertEquals("4", Store.load("caqm_appealarrange", 15470L).getString("arrangestatus"));
        assertEquals("10", Store.load("caqm_cerappealbill", 15450L).getString("appealresult"));
        FormView appeal = Host.openForm("caqm_cerappealbill", 15450L);
        // The appeal's processendtime equals the resolution's dealtime and becomes visible.
        assertEquals(stored.getDate("dealtime"), appeal.getModel().getValue("processendtime"));
        assertTrue(appeal.isVisible("processendtime"));
        assertTrue(view.isVisible("showcurrresoinfo"));
        assertFalse(view.isVisible("editcurrresoinfo") || view.isVisible("exameditflex"));
        // After consent, the show panel reopens with the passed result, and the control switches
        // to view mode.
        assertEquals("10", shown(view, "showcurrresoinfo").getFormShowParameter().getCustomParam("cerResultStr"));
        assertEquals("view", pageStatus(view));
    }

    @Test
    void reviewDetailsAndTabsOpenFromTheResolution() {
        FormView view = Host.openForm("caqm_appealreso", 15495L);
        // The entry operation opens detail for the current row, so the row is set first: current
        // row 1 opens review 15492 with the appeal tag, and earlier row 0 opens 15430 with the
        // apply tag.
        view.getModel().setEntryCurrentRowIndex("currexamentry", 1);
        view.invokeOperation("currexamentry");
        FormView detail = child(view, "caqm_arrangedetail");
        assertEquals("exdetail_tag_appeal", detail.getFormShowParameter().getCustomParam("exdetail_tag"));
        assertEquals(15492L, (long) detail.getFormShowParameter().getCustomParam("id"));
        view.getModel().setEntryCurrentRowIndex("hisexamentry", 0);
        view.invokeOperation("hisexamentry");
        detail = child(view, "caqm_arrangedetail");
        assertEquals("exdetail_tag_apply", detail.getFormShowParameter().getCustomParam("exdetail_tag"));
        assertEquals(15430L, (long) detail.getFormShowParameter().getCustomParam("id"));

        view.invokeOperation("changeselfinfo");
        assertTrue(view.isVisible("selfviewflex"));
        assertFalse(view.isVisible("currexaminfoflex") || view.isVisible("showhisresoinfo"));
        // Failing before changeexamine makes the reopened show panel carry "20" even while it is
        // hidden.
        Host.click(view, "failres");
        view.invokeOperation("changeexamine");
        assertFalse(view.isVisible("selfviewflex") || view.isVisible("showcurrresoinfo"));
        assertTrue(view.isVisible("currexaminfoflex") && view.isVisible("hisexamentry"));
        assertEquals("20", shown(view, "showcurrresoinfo").getFormShowParameter().getCustomParam("cerResultStr"));
    }

    @Test
    void theAssistantGetsTheAppealReviewersOpinionsWhenSwitchedOn() {
        // With caqm_isairesolution set to "1", the assistant button shows but stays disabled until
        // a result is chosen.
        new CommCfgParamApplicationService().setConfigParam("caqm_isairesolution", "1");
        FormView view = Host.openForm("caqm_appealreso", 15495L);
        assertTrue(view.isVisible("btnairesolution"));
        assertFalse(view.isEnabled("btnairesolution"));
        Host.click(view, "passres");
        assertTrue(view.isEnabled("btnairesolution"));
        // System.out is swapped to capture what the click prints, and restored in finally even if
        // the click throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Host.click(view, "btnairesolution");
        } finally {
            System.setOut(out);
        }
        String opened = printed.toString();
        // The printed call names process 3090 and passes examineOpinion as JSON keyed by reviewer
        // name, plus the chosen result.
        assertTrue(opened.contains("process 3090, {examineOpinion={") && opened.contains("resolutionResult=通过}"), opened);
        assertTrue(opened.contains("\"吴专家\":\"材料充分\"") && opened.contains("\"王专家\":\"证据不足\""), opened);
    }

    @Test
    void aDoneResolutionIsReadOnlyWithoutReviewsOfItsNumber() {
        FormView view = Host.openForm("caqm_appealreso", 15496L);
        // Finished resolution 15496 has no current review rows, and its pass rate shows "0%" for
        // zero rows.
        assertEquals(0, view.getModel().getEntryEntity("currexamentry").size());
        assertEquals("0%", label(view, "labcurrpassrate"));
        assertTrue(view.isVisible("showcurrresoinfo") && view.isVisible("handler") && view.isVisible("passres1"));
        assertFalse(view.isVisible("editcurrresoinfo") || view.isVisible("exameditflex") || view.isVisible("appealtime"));
        assertEquals("10", shown(view, "showcurrresoinfo").getFormShowParameter().getCustomParam("cerResultStr"));
        assertEquals("view", pageStatus(view));
    }

    @Test
    void closingAsksOnlyAboutTheResolutionItself() {
        FormView view = Host.openForm("caqm_appealreso", 15495L);
        // A tab switch alone closes without asking; a failres click blocks the close, and the
        // confirmation ends with appealresoresult.
        view.invokeOperation("changeexamine");
        view.close();
        assertTrue(view.isClosed());
        view = Host.openForm("caqm_appealreso", 15495L);
        Host.click(view, "failres");
        view.close();
        assertFalse(view.isClosed());
        String confirm = view.getMessages().get(view.getMessages().size() - 1);
        assertTrue(confirm.endsWith("[appealresoresult]"), confirm);
    }
}
