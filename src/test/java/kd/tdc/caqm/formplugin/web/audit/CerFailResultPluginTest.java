/*
 * Tests the certification result pages for failed and successful applications, each opened with an
 * application id as a string formPkId, as user 12001. A failure shows the standard, level and
 * manager labels. A success shows a rich-text message and image, or the effective date. The appeal
 * button opens a new appeal, reopens an unsubmitted one, or refuses with a tip.
 */
package kd.tdc.caqm.formplugin.web.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class CerFailResultPluginTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(12001L);
    }

    /**
     * The application id is passed as a string, so each page has to parse it itself.
     */
    private FormView open(String formId, String applyId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("formPkId", applyId);
        return Host.open(parameter, null);
    }

    private String label(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    @Test
    void failureShowsTheStandardLevelAndSuperior() {
        FormView view = open("caqm_cerfailresult", "12020");
        // On the failure page the rich-text block stays hidden and the plain labels carry the
        // details.
        assertFalse(view.isVisible("htmlap"));
        assertEquals("Java开发工程师", label(view, "devstand"));
        assertEquals("中级", label(view, "resultlevel"));
        assertEquals("王经理", label(view, "managername"));
    }

    @Test
    void successShowsTheMessageWithItsVariablesOrTheEffectiveDate() {
        FormView view = open("caqm_cersucceedresult", "12021");
        assertFalse(view.isVisible("defaultshowlabel"));
        // The message text arrives with its variables already filled in, and the default label is
        // hidden.
        assertEquals("<p>恭喜赵六通过Java开发工程师认证</p>", ((Html) view.getControl("htmlap")).getContent());
        assertEquals("/images/cer/success.png", ((Image) view.getControl("imageshow")).getUrl());
        // Application 12022 shows an effective date label instead of a message.
        assertEquals("2026-07-01", label(open("caqm_cersucceedresult", "12022"), "effectdate"));
    }

    @Test
    void appealOpensANewOrTheUnsubmittedAppealOnce() {
        FormView view = open("caqm_cerfailresult", "12020");
        Host.itemClick(view, "appealtoolbar", "appealbtn");
        BillShowParameter appeal = (BillShowParameter) view.getChildren().get(view.getChildren().size() - 1).getFormShowParameter();
        assertEquals("caqm_cerappealbill", appeal.getFormId());
        // Application 12020 has no appeal yet, so a new appeal bill opens and gets the application
        // id as cerapply.
        assertEquals(OperationStatus.ADDNEW, appeal.getStatus());
        assertEquals(12020L, (Long) appeal.getCustomParam("cerapply"));
        view = open("caqm_cerfailresult", "12025");
        Host.itemClick(view, "appealtoolbar", "appealbtn");
        appeal = (BillShowParameter) view.getChildren().get(view.getChildren().size() - 1).getFormShowParameter();
        // Application 12025 already has an unsubmitted appeal, so that appeal 12080 is reopened by
        // its key instead of a new one.
        assertEquals(12080L, appeal.getPkId());
        view = open("caqm_cerfailresult", "12023");
        Host.itemClick(view, "appealtoolbar", "appealbtn");
        // Application 12023 already has an appeal under way, so only a tip is shown.
        assertEquals("tip: 您已提起过该申请单的申诉流程，请勿重复发起。", view.getMessages().get(0));
        view = open("caqm_cersucceedresult", "12021");
        Host.itemClick(view, "appealtoolbar", "appealbtn");
        // A passed result opens nothing and tells the user no appeal is needed.
        assertTrue(view.getChildren().isEmpty());
        assertEquals("tip: 您的认证结果已更新为“通过”，无需申诉。", view.getMessages().get(0));
    }
}
