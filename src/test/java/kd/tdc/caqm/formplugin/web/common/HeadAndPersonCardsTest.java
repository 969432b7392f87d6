/*
 * Exercises the header, info and person cards of the certification application pages. Each card is
 * opened through Host with custom parameters, and the tests check which markers become visible and
 * what text or values they show. Before every test the store is wiped and reloaded from the same
 * JSON data file, so records such as employee 7020 or bill 7402 are present and nothing saved by
 * one test is seen by the next. The card helper builds the show parameters that each card reads.
 * The parent-linked tests also check that a card consults the view it sits in, either to raise
 * operations on it or to read its employee.
 */
package kd.tdc.caqm.formplugin.web.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class HeadAndPersonCardsTest {

    /**
     * Clears the store before loading, so each test sees only the data file's records, whatever an
     * earlier test saved.
     */
    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
    }

    /**
     * Opens formId as an embedded card under parent, or as a stand-alone card when parent is null.
     * params are read as alternating key/value pairs, e.g. ("cerstatus", "3", "cerresult", "10")
     * sets cerstatus=3 and cerresult=10. An odd count throws ArrayIndexOutOfBoundsException on the
     * last key, and a non-String key throws ClassCastException.
     */
    private static FormView card(FormView parent, String formId, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.open(parameter, parent);
    }

    @Test
    void applyHeadShowsTheWidgetOfProgressResultAndIcon() {
        // Status 3 with result 10 and icon 1 is expected to show the pass marker with the "passed,
        // adjusted after appeal" wording, and the empty submittime to be shown as a dash.
        FormView head = card(null, "caqm_applyhead", "cerstatus", "3", "cerresult", "10", "resulticon", "1", "submittime", "");
        assertTrue(head.isVisible("pass"));
        assertEquals("认证通过（已根据申诉调整）", head.getModel().getValue("pass"));
        assertEquals("-", head.getModel().getValue("submittime"));
        // Keeping status 3 but giving result 20 with icon 2 moves to the no-pass marker with the
        // manual-adjustment wording.
        head = card(null, "caqm_applyhead", "cerstatus", "3", "cerresult", "20", "resulticon", "2");
        assertEquals("认证未通过（手动调整）", head.getModel().getValue("nopass"));
        // For status 2 the in-progress text is a fixed prefix joined to the actvstatus parameter
        // by a hyphen.
        head = card(null, "caqm_applyhead", "cerstatus", "2", "actvstatus", "资格审查");
        assertEquals("认证中-资格审查", head.getModel().getValue("processin"));
        // Status 4 shows the terminated marker and hides the submitter. With no terminater passed,
        // that field falls back to a dash.
        head = card(null, "caqm_applyhead", "cerstatus", "4");
        assertEquals("已终止", head.getModel().getValue("terminate"));
        assertFalse(head.isVisible("submiter"));
        assertEquals("-", head.getModel().getValue("terminater"));
        // Status 2 together with cerauditstatus 1 reveals submitno, carrying the
        // awaiting-assessment text.
        head = card(null, "caqm_applyhead", "cerstatus", "2", "cerauditstatus", "1");
        assertTrue(head.isVisible("submitno"));
        assertEquals("待评定", head.getModel().getValue("submitno"));
    }

    @Test
    void headBillInfoRevealsOneMarker() {
        // statusTip 30 is expected to reveal only the pass marker, not will, and to keep
        // handlername hidden.
        FormView head = card(null, "caqm_headbillinfo", "statusTip", "30", "status", "认证通过");
        assertTrue(head.isVisible("pass") && !head.isVisible("will"));
        assertFalse(head.isVisible("handlername"));
        // personLabelTxt replaces the cersublab caption. statusTip 40 reveals terminater while
        // handlername stays hidden.
        head = card(null, "caqm_headbillinfo", "statusTip", "40", "status", "已终止", "personLabelTxt", "提交人");
        assertEquals("提交人", ((Label) head.getControl("cersublab")).getText());
        assertTrue(head.isVisible("terminater"));
        assertFalse(head.isVisible("handlername"));
    }

    @Test
    void applyInfoCardAsksItsParentToOpenTheApplication() {
        // The parent is a plain form with an extra plugin that records every operation key raised
        // on it, so the test can see what the child card asks the parent to do.
        FormView parent = Host.openForm("caqm_parent", null);
        List<String> asked = new ArrayList<>();
        parent.addPlugin(new AbstractFormPlugin() {
            @Override
            public void beforeDoOperation(BeforeDoOperationEventArgs args) {
                asked.add(((FormOperate) args.getSource()).getOperateKey());
            }
        });
        // The card is opened under parent so that its label clicks can reach that view. cerApplyNo
        // is shown verbatim as the cerapply_value text.
        FormView info = card(parent, "caqm_cerapplyinfo", "cerApplyNo", "AP-7402", "cerLevelName", "初级");
        assertEquals("AP-7402", ((Label) info.getControl("cerapply_value")).getText());
        // Each click is expected to raise one operation on the parent, in click order: the
        // application number raises viewcerinfo and the level raises viewstddetail.
        Host.click(info, "cerapply_value");
        Host.click(info, "cerlevel_value");
        assertEquals("[viewcerinfo, viewstddetail]", asked.toString());
    }

    @Test
    void personCardUsesTheAppealsHistoricalPosition() {
        // employeeId is passed as a Long. Opening the same employee with cerapply 7402 and then
        // 7401 gives two different positions, so the position label is chosen per application
        // rather than from the employee alone.
        FormView person = card(null, "caqm_certificatebaseinfo", "employeeId", 7020L, "cerapply", "7402");
        assertEquals("王五", person.getModel().getValue("name"));
        assertEquals("张经理", ((Label) person.getControl("supname")).getText());
        assertEquals("高级Java工程师", ((Label) person.getControl("position")).getText());
        person = card(null, "caqm_certificatebaseinfo", "employeeId", 7020L, "cerapply", "7401");
        assertEquals("Java工程师", ((Label) person.getControl("position")).getText());
    }

    @Test
    void headerAndTimelineFollowTheParentsEmployee() {
        // The header card gets no parameters of its own. Opened under bill 7402, it is expected to
        // take the employee from that parent and fill two levels of superior names.
        FormView bill = Host.openForm("caqm_cerapplybill", 7402L);
        FormView head = card(bill, "caqm_personinfohead");
        assertEquals("张经理", head.getModel().getValue("superiorname"));
        assertEquals("李总", head.getModel().getValue("superiorname1"));
        // The timeline lists three record rows for the parent's employee. Row 1 carries result 10,
        // which shows that the rows keep a fixed order.
        FormView timeline = card(bill, "caqm_cerrecordtimeline");
        assertEquals(3, timeline.getModel().getEntryEntity("entryentity").size());
        assertEquals("10", timeline.getModel().getEntryEntity("entryentity").get(1).getString("cerresult"));
        // The first card hides its upper connector and the last card hides its lower one, so the
        // line starts and ends at the cards.
        CardEntry cards = timeline.getControl("entryentity");
        assertFalse(cards.isChildVisible(0, "lineup"));
        assertFalse(cards.isChildVisible(2, "linedown"));
    }
}
