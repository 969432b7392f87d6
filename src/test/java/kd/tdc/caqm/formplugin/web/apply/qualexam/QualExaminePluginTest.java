/*
 * Tests the qualification-review bill form, opened directly, by a formPkId parameter, or from the
 * list. It checks the parameters handed to the embedded child forms and which fields show for each
 * status. It also checks what the pass, fail and reject dialogs write back. Those writes cover the
 * review, its application, the certification plan and the exam schedule.
 */
package kd.tdc.caqm.formplugin.web.apply.qualexam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class QualExaminePluginTest {

    /**
     * No list is opened here; each test opens the form it needs.
     */
    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(9001L);
    }

    /**
     * reduce keeps the later element, so this returns the last child with that form id. It returns
     * null when none exists, so a missing child fails at the call site.
     */
    private static FormView child(FormView view, String formId) {
        return view.getChildren().stream().filter(c -> formId.equals(c.getFormShowParameter().getFormId()))
            .reduce((a, b) -> b).orElse(null);
    }

    private static DynamicObject qual(long id) {
        return Store.load("caqm_qualexamine", id);
    }

    @Test
    void openShowsTheApplicationAndTheStatusParts() {
        FormView bill = Host.openForm("caqm_qualexamine", 9040L);
        assertEquals("10", child(bill, "caqm_headbillinfo").getFormShowParameter().getCustomParam("statusTip"));
        assertEquals(9002L, (long) child(bill, "caqm_certificatebaseinfo").getFormShowParameter().getCustomParam("employeeId"));
        assertEquals(9030L, (long) child(bill, "caqm_empselfassview").getFormShowParameter().getCustomParam("selfAssessId"));
        assertEquals("2026年度资格审查认证", bill.getModel().getValue("cerplanview"));
        assertEquals("U9001", bill.getModel().getDataEntity().getString("submiter.number"));
        assertTrue(bill.isVisible("selfassesspanel") && bill.isVisible("submiter") && bill.isVisible("exampass"));
        assertFalse(bill.isVisible("qualpanel") || bill.isVisible("terreason"));
        // Values filled in while opening must not leave the model marked as changed.
        assertFalse(bill.getModel().getDataChanged());

        // Clicking the template name in the first entry row posts a link whose tail carries the
        // file path, the form id and the app id.
        Host.hyperLinkClick(bill, "entryentity", "templatename", 0);
        assertTrue(bill.getMessages().get(0).endsWith("/caqm/edu.docx&fId=caqm_qualexamine&appId=caqm"));

        FormView stopped = Host.openForm("caqm_qualexamine", 9042L);
        // The terminated review 9042 hides the self-assessment, the plan and the pass button, and
        // shows who terminated it and why.
        assertFalse(stopped.isVisible("selfassesspanel") || stopped.isVisible("cerplanview") || stopped.isVisible("exampass"));
        assertTrue(stopped.isVisible("terminater") && stopped.isVisible("terreason"));
        BillShowParameter byParam = new BillShowParameter();
        byParam.setFormId("caqm_qualexamine");
        // The id is passed as a string under formPkId, so the form has to turn it into the bill's
        // key.
        byParam.setCustomParam("formPkId", "9043");
        FormView done = Host.open(byParam, null);
        assertTrue(done.isVisible("qualpanel") && done.isVisible("dealuser"));
        assertFalse(done.isVisible("submiter") || done.isVisible("reject"));
    }

    @Test
    void passThroughTheDialog() {
        DynamicObject review = qual(9040L);
        // A process definition is attached to the review before the form opens, so the pass runs
        // with it in place.
        review.set("procdef", Store.load("wf_procdef", 7900L));
        Store.save(review);
        FormView bill = Host.openForm("caqm_qualexamine", 9040L);
        Host.click(bill, "exampass");
        FormView dialog = child(bill, "caqm_qualdialog");
        assertEquals("将要通过“赵六”的认证资格审查，确认继续？", ((Label) dialog.getControl("qualtip")).getText());
        dialog.getModel().setValue("qualopinion", "同意");
        Host.click(dialog, "btnok");
        // After confirming, the dialog closes. The review is marked passed by the current user,
        // and the bill swaps the pass button for the result panel.
        assertTrue(dialog.isClosed());
        assertEquals("20", qual(9040L).getString("qualstatus"));
        assertEquals("同意", qual(9040L).getString("qualopinion"));
        assertEquals(9001L, qual(9040L).getLong("dealuser.id"));
        assertTrue(bill.isVisible("qualpanel"));
        assertFalse(bill.isVisible("exampass"));
        assertEquals("3", Store.load("caqm_cerapplybill", 9020L).getString("actvstatus"));
        // Read as user 28003, the exam schedule list starts with the arrangement for application
        // 9020, which the pass created with examinestatus "1".
        RequestContext.get().setCurrUserId(28003L);
        ListView arrangements = Host.openList("caqm_examschedule");
        assertEquals(Arrays.asList(9020L, "1"), Arrays.asList(arrangements.getRows().get(0).getLong("cerapply.id"),
            arrangements.getRows().get(0).getString("examinestatus")));
    }

    @Test
    void failNeedsAnOpinionAndTerminatesTheApplication() {
        FormView bill = Host.openForm("caqm_qualexamine", 9041L);
        assertFalse(bill.isVisible("selfassesspanel"));
        Host.click(bill, "examnopass");
        FormView dialog = child(bill, "caqm_qualdialog");
        assertEquals("选择“审查不通过”后，“钱七”的认证申请将被终止，确认继续？", ((Label) dialog.getControl("qualtip")).getText());
        // The first confirm has no opinion, so the dialog stays open and the status stays "10".
        Host.click(dialog, "btnok");
        assertFalse(dialog.isClosed());
        // The required-field message names the field by its key, qualopinion.
        assertEquals("error: 请填写“qualopinion”。", dialog.getMessages().get(0));
        assertEquals("10", qual(9041L).getString("qualstatus"));

        dialog.getModel().setValue("qualopinion", "不符合要求");
        Host.click(dialog, "btnok");
        assertEquals("30", qual(9041L).getString("qualstatus"));
        // A failed review ends at status "30" with qualresult "2", and its application is
        // terminated by the current user.
        assertEquals("2", qual(9041L).getString("qualresult"));
        DynamicObject apply = Store.load("caqm_cerapplybill", 9021L);
        assertEquals("4", apply.getString("cerstatus"));
        assertEquals(9001L, apply.getLong("terminater.id"));
    }

    @Test
    void rejectFromTheListClosesTheBillAndRecountsThePlan() {
        ListView list = Host.openList("caqm_qualexamine");
        list.hyperLinkClick("employee_name", 9040L);
        FormView bill = child(list, "caqm_qualexamine");
        Host.click(bill, "reject");
        FormView dialog = child(bill, "caqm_qualdialog");
        assertEquals("将要驳回“赵六”的认证申请至上一流程环节，确认继续？", ((Label) dialog.getControl("qualtip")).getText());
        dialog.getModel().setValue("qualopinion", "补充材料");
        Host.click(dialog, "btnok");
        // A reject started from a bill opened off the list closes that bill. It posts success to
        // the list and drops the row there.
        assertTrue(bill.isClosed());
        assertEquals("", qual(9040L).getString("qualstatus"));
        assertEquals("补充材料", qual(9040L).getString("qualopinion"));
        assertTrue(list.getMessages().contains("success: 操作成功"));
        assertEquals(Arrays.asList(9041L, 9042L, 9043L),
            list.getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        // The plan's applynumber is recounted after the reject; with the stub data it comes to 3.
        assertEquals(3, Store.load("caqm_cerplan", 9010L).getInt("applynumber"));
    }
}
