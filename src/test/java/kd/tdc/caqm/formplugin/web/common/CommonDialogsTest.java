/*
 * Tests two dialogs on their own: a notice that shows a text and returns iknow when closed, and a
 * confirmation whose tip and details caption come from parameters. When mustInputCheck is set,
 * confirming requires details.
 */
package kd.tdc.caqm.formplugin.web.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

class CommonDialogsTest {

    /**
     * Arguments alternate key, value. The first child is returned, so this only fits a parent that
     * has not opened any other child.
     */
    private FormView show(FormView parent, String formId, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        parent.showForm(parameter);
        return parent.getChildren().get(0);
    }

    @Test
    void noticeShowsItsTextAndReturnsIKnow() {
        FormView notice = show(Host.openForm("caqm_parent", null), "caqm_datachange", "textContent", "单据已变更");
        assertEquals("单据已变更", notice.getModel().getValue("textfield"));
        Host.click(notice, "btnok");
        // The notice returns the string "true" under iknow, not a Boolean.
        assertEquals("true", ((Map<?, ?>) notice.getReturnData()).get("iknow"));
        assertTrue(notice.isClosed());
    }

    @Test
    void confirmRetitlesDetailsAndRequiresThem() {
        FormView parent = Host.openForm("caqm_parent", null);
        // The parameter key is spelled "tittle" and sets the caption of the details field.
        FormView confirm = show(parent, "caqm_batchallright", "tips", "确认终止？", "tittle", "终止原因",
                "mustInputCheck", Boolean.TRUE);
        assertEquals("确认终止？", ((Label) confirm.getControl("tertips")).getText());
        assertEquals("终止原因", ((FieldEdit) confirm.getControl("details")).getCaption().getLocaleValue());

        Host.click(confirm, "btnok");
        // An empty details field is refused with a tip on the parent, and the dialog stays open.
        assertEquals("tip: 请按要求填写“终止原因”", parent.getMessages().get(0));
        assertFalse(confirm.isClosed());

        confirm.getModel().setValue("details", "岗位调整");
        Host.click(confirm, "btnok");
        assertEquals("岗位调整", ((Map<?, ?>) confirm.getReturnData()).get("details"));
        // The confirmation returns the entered details and Boolean.TRUE under iscofirm.
        assertEquals(Boolean.TRUE, ((Map<?, ?>) confirm.getReturnData()).get("iscofirm"));
        assertTrue(confirm.isClosed());
    }
}
