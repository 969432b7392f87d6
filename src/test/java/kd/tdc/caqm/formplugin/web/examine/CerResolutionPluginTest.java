/*
 * Tests the resolution bill "caqm_cerresolution" and its list: the pending view with reviewer rows
 * and pass-rate labels, saving and consenting to a pass, the assistant button behind a config
 * switch, opening reviewer and plan details, and the read-only done bill. Consent is also checked
 * downstream, on the application bill and on a publicity result row, so these tests span several
 * stored entities. Each test restarts from the fixture data as user 1.
 */
package kd.tdc.caqm.formplugin.web.examine;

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
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tdc.tdcs.bussiness.application.service.CommCfgParamApplicationService;

class CerResolutionPluginTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(1L);
    }

    private static String label(FormView view, String key) {
        // The cast fails with ClassCastException if the control under the key is not a Label.
        return ((Label) view.getControl(key)).getText();
    }

    private static FormView child(FormView view, String formId) {
        // Returns the last child with the given form id. It throws if no such child was opened.
        return view.getChildren().stream().filter(c -> formId.equals(c.getFormShowParameter().getFormId()))
            .reduce((a, b) -> b).get();
    }

    @Test
    void aPendingResolutionShowsReviewersPassRatesAndItems() {
        FormView view = Host.openForm("caqm_cerresolution", 3020L);
        assertEquals("resolutiontab", ((Tab) view.getControl("resolutiontabap")).getCurrentTab());
        assertEquals("examassview", child(view, "caqm_empselfassview").getFormShowParameter().getOpenStyle().getTargetKey());
        // examentry has one row per examination of this resolution, in the order 3011, 3012, 3014.
        assertEquals(Arrays.asList(3011L, 3012L, 3014L), view.getModel().getEntryEntity("examentry").stream()
            .map(r -> r.getLong("examineid")).collect(Collectors.toList()));
        assertEquals("外部评委乙", view.getModel().getEntryEntity("examentry").get(2).getString("examinename"));
        // With three reviewers and one passer, the rate is 1/3, shown with two decimals as
        // "33.33%". labelpassradio shows "80%" next to the current 33.33%.
        assertEquals("33.33%", label(view, "labpassrate"));
        assertEquals("1", label(view, "labpasser"));
        assertEquals("80%", label(view, "labelpassradio"));
        assertEquals("33.33%", label(view, "labelcurrpassradio"));
        // The only client action colours the examineresult cell of row 1 green.
        assertEquals(Arrays.asList("examentry.setCellForeColor[examineresult, 1, #1ba854]"), view.getClientActions());
        assertEquals("2026年度架构师认证", view.getModel().getValue("cerplanview"));
        assertEquals(1L, view.getModel().getDataEntity().getLong("submiter.id"));
        assertTrue(view.isVisible("resultflexedit"));
        // The assistant button stays hidden while the config param is not switched on.
        assertFalse(view.isVisible("btnairesolution"));
        Map<?, ?> data = (Map<?, ?>) ((CustomControl) view.getControl("customcontrolap")).getData();
        assertEquals("edit", data.get("pageStatus"));
        assertEquals(2, ((List<?>) data.get("data")).size());
    }

    @Test
    void passRestylesTheButtonsAndIsSavedWithTheItemResults() {
        FormView view = Host.openForm("caqm_cerresolution", 3020L);
        // pass sets resoresult to "10", colours pass green and resets nopass to "#333333".
        Host.click(view, "pass");
        assertEquals("10", view.getModel().getValue("resoresult"));
        assertEquals("#1ba854", view.getControlMetadata("pass").get("fc"));
        assertEquals("#333333", view.getControlMetadata("nopass").get("fc"));
        // Scoring item 3102 fills itemresoentry row 0 with that item and option "2".
        Host.customEvent(view, "customcontrolap", "changeCurrentValue", "{\"itemId\":\"3102\",\"value\":\"2\"}");
        DynamicObject row = view.getModel().getEntryEntity("itemresoentry").get(0);
        assertEquals(3102L, row.getLong("resoitem.id"));
        assertEquals("2", row.getString("option"));

        Host.itemClick(view, "advcontoolbarap", "resosave");
        DynamicObject stored = Store.load("caqm_cerresolution", 3020L);
        assertEquals("10", stored.getString("resoresult"));
        assertEquals("2", stored.getDynamicObjectCollection("itemresoentry").get(0).getString("option"));
        assertEquals(3, view.getModel().getEntryEntity("examentry").size());
        // A freshly opened copy shows the pass colour, so the styling is restored from the saved
        // result on load, not only on the click.
        assertEquals("#1ba854", Host.openForm("caqm_cerresolution", 3020L).getControlMetadata("pass").get("fc"));

        // Consent stores resostatus "2", billstatus "C" and user 1 as dealuser, and shows
        // dealtime. It also sets application 3001 to cerstatus "3" and cerresult "10", and its
        // publicity row to status "1" with result "10".
        view.invokeOperation("consent");
        stored = Store.load("caqm_cerresolution", 3020L);
        assertEquals(Arrays.asList("2", "C", 1L), Arrays.asList(stored.getString("resostatus"), stored.getString("billstatus"),
            stored.getLong("dealuser.id")));
        assertTrue(view.isVisible("dealtime"));
        DynamicObject apply = Store.load("caqm_cerapplybill", 3001L);
        assertEquals(Arrays.asList("3", "10"), Arrays.asList(apply.getString("cerstatus"), apply.getString("cerresult")));
        assertEquals(Arrays.asList("1", "10"), Host.openList("caqm_publicityresult").getRows().stream()
            .filter(r -> r.getLong("cerapply.id") == 3001L).flatMap(r -> Stream.of(r.getString("publicitystatus"),
            r.getString("cerresoluteresult"))).collect(Collectors.toList()));
    }

    @Test
    void theAssistantGetsEachReviewersOpinionWhenSwitchedOn() {
        // The param must be set before the form opens. The button is then shown but disabled until
        // a result such as nopass is chosen.
        new CommCfgParamApplicationService().setConfigParam("caqm_isairesolution", "1");
        FormView view = Host.openForm("caqm_cerresolution", 3020L);
        assertTrue(view.isVisible("btnairesolution"));
        assertFalse(view.isEnabled("btnairesolution"));
        Host.click(view, "nopass");
        assertTrue(view.isEnabled("btnairesolution"));
        // The assistant call writes to standard output. The test buffers System.out and restores
        // it in finally, so a failing click cannot leave later tests writing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Host.click(view, "btnairesolution");
        } finally {
            System.setOut(out);
        }
        String opened = printed.toString();
        // The output must name process 3090, with each reviewer's opinion keyed by name and the
        // chosen result. The extra argument prints the captured text when an assertion fails.
        assertTrue(opened.contains("process 3090, {examineOpinion={") && opened.contains("resolutionResult=不通过}"), opened);
        assertTrue(opened.contains("\"外部评委甲\":\"同意\"") && opened.contains("\"外部评委乙\":\"不同意\""), opened);
    }

    @Test
    void reviewerAndPlanDetailsOpenFromTheResolution() {
        FormView view = Host.openForm("caqm_cerresolution", 3020L);
        // With row 1 current, watchexamdetail opens the arrangement detail for examination 3012
        // with tag "exdetail_tag_apply", and examentry keeps its 3 rows.
        view.getModel().setEntryCurrentRowIndex("examentry", 1);
        view.invokeOperation("watchexamdetail");
        FormView detail = child(view, "caqm_arrangedetail");
        assertEquals("exdetail_tag_apply", detail.getFormShowParameter().getCustomParam("exdetail_tag"));
        assertEquals(3012L, (long) detail.getFormShowParameter().getCustomParam("id"));
        assertEquals(3, view.getModel().getEntryEntity("examentry").size());

        Host.click(view, "plandetail");
        // The plan bill's name matches the cerplanview shown on the resolution.
        assertEquals("2026年度架构师认证", child(view, "caqm_cerplan").getModel().getValue("name"));
    }

    @Test
    void aDoneResolutionIsReadOnlyWithItsResult() {
        // Bill 3025 is done: it opens in VIEW status, resoresult cannot be edited, the read-only
        // result flex and dealuser are shown, and statusTip is "30".
        FormView view = Host.openForm("caqm_cerresolution", 3025L);
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertFalse(view.isEnabled("resoresult"));
        assertTrue(view.isVisible("resultflex") && view.isVisible("dealuser"));
        assertFalse(view.isVisible("resultflexedit"));
        assertEquals("张三", view.getModel().getValue("resoerperson"));
        assertEquals("同意认证", view.getModel().getValue("opinionview"));
        Map<?, ?> data = (Map<?, ?>) ((CustomControl) view.getControl("customcontrolap")).getData();
        assertEquals("view", data.get("pageStatus"));
        assertEquals("30", child(view, "caqm_headbillinfo").getFormShowParameter().getCustomParam("statusTip"));
    }

    @Test
    void theListHoldsTheResolutionsTheUserHandles() {
        // User 1's list holds 3020 and 3025. The billno link opens the bill whose pk is the
        // clicked row.
        ListView list = Host.openList("caqm_cerresolution");
        assertEquals(Arrays.asList(3020L, 3025L), list.getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        list.hyperLinkClick("billno", 3025L);
        assertEquals(3025L, ((BillShowParameter) list.getChildren().get(0).getFormShowParameter()).getPkId());
    }
}
