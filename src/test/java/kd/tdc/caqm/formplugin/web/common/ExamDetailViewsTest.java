/*
 * Tests the read-only views of exam results. The views are the embedded self-assessment view, the
 * arrangement detail page for reviews and resolutions, and the resolution popup. The detail page
 * chooses what to load and which labels and result indicators to show from exdetail_tag and id.
 * Capability results are read from a custom control's data. That data is a list of groups, each
 * with a capItems list.
 */
package kd.tdc.caqm.formplugin.web.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;

class ExamDetailViewsTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
    }

    /**
     * Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static FormView open(String formId, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.open(parameter, null);
    }

    private static String label(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    /**
     * Flattens every group's capItems into "itemName=value" strings, with the value read from the
     * given key. The form id is checked first, so the wrong child fails with a clear message.
     */
    private static String results(FormView page, String key) {
        assertEquals("caqm_empselfassview", page.getFormShowParameter().getFormId());
        List<?> groups = (List<?>) ((Map<?, ?>) ((CustomControl) page.getControl("customcontrolap")).getData()).get("data");
        return groups.stream().flatMap(g -> ((List<?>) ((Map<?, ?>) g).get("capItems")).stream())
            .map(i -> ((Map<?, ?>) i).get("itemName") + "=" + ((Map<?, ?>) i).get(key)).collect(Collectors.toList()).toString();
    }

    @Test
    void theSelfAssessmentAndReviewResultViewShowsEachItemsResult() {
        // In the application form and the review form the self-assessment view is the third child.
        // The review only shows it after changeselfinfo is clicked.
        FormView apply = Host.openForm("caqm_cerapplybill", 29100L);
        assertEquals("[Java编程=优秀, 沟通协作=合格]", results(apply.getChildren().get(2), "valueText"));
        FormView review = Host.openForm("caqm_cerexamine", 29112L);
        Host.itemClick(review, "advcontoolbarap", "changeselfinfo");
        assertEquals("[Java编程=优秀, 沟通协作=合格]", results(review.getChildren().get(2), "valueText"));
        FormView detail = open("caqm_arrangedetail", "exdetail_tag", "exdetail_tag_apply", "id", 29112L);
        // The detail page shows the exam values from examValueText, which differ from the
        // self-assessment values above.
        assertEquals("[Java编程=合格, 沟通协作=优秀]", results(detail.getChildren().get(0), "examValueText"));
    }

    @Test
    void aReviewDetailShowsTheJudgeResultAndItems() {
        // The id is given as a string here and as a Long elsewhere, and both load the same kind of
        // record.
        FormView view = open("caqm_arrangedetail", "exdetail_tag", "exdetail_tag_apply", "id", "3012");
        assertEquals("外部评委甲", view.getModel().getValue("examername"));
        assertEquals("同意", view.getModel().getValue("examineopinion"));
        assertTrue(view.isVisible("pass"));
        assertFalse(view.isVisible("nopass") || view.isVisible("noresult"));
        FormView items = view.getChildren().get(0);
        // The item child opens inside the examassview container and gets its capability groups as
        // Base64-serialized data.
        assertEquals("examassview", items.getFormShowParameter().getOpenStyle().getTargetKey());
        List<CapGroupInfo> groups = SerializationUtils.deSerializeFromBase64(items.getFormShowParameter().getCustomParam("data"));
        assertEquals(3111L, (long) groups.get(0).getCapacityGroupId());
        assertEquals(3101L, (long) groups.get(0).getCapItemInfos().get(0).getCapItemId());

        FormView waiting = open("caqm_arrangedetail", "exdetail_tag", "exdetail_tag_apply", "id", 3011L);
        // A review with no result yet shows "-" as its opinion and no pass, nopass or noresult
        // indicator.
        assertEquals("-", waiting.getModel().getValue("examineopinion"));
        assertFalse(waiting.isVisible("pass") || waiting.isVisible("nopass") || waiting.isVisible("noresult"));

        FormView appeal = open("caqm_arrangedetail", "exdetail_tag", "exdetail_tag_appeal", "id", 3070L);
        // The appeal tag relabels the result caption as a re-check result.
        assertEquals("复核结果:", label(appeal, "labelap2"));
        assertEquals("王评委", appeal.getModel().getValue("examername"));
        assertTrue(appeal.isVisible("nopass"));
    }

    @Test
    void aResolutionDetailShowsTheItemResults() {
        FormView view = open("caqm_arrangedetail", "exdetail_tag", "reso_detail_tag_apply", "id", 3025L);
        assertEquals("决议结果:", label(view, "labelap2"));
        assertEquals("综合意见:", label(view, "labelap3"));
        assertTrue(view.isVisible("pass"));
        Map<?, ?> data = (Map<?, ?>) ((CustomControl) view.getControl("customcontrolap")).getData();
        // The resolution detail hands its item results to the custom control in view mode, with
        // each item's value under reviewTypeValue.
        assertEquals("view", data.get("pageStatus"));
        Map<?, ?> first = (Map<?, ?>) ((List<?>) ((Map<?, ?>) ((List<?>) data.get("data")).get(0)).get("capItems")).get(0);
        assertEquals("优秀", first.get("reviewTypeValue"));

        FormView appeal = open("caqm_arrangedetail", "exdetail_tag", "reso_detail_tag_appeal", "id", 3072L);
        assertEquals("复核通过", appeal.getModel().getValue("examineopinion"));
        assertTrue(appeal.isVisible("pass"));
    }

    @Test
    void theResolutionPopupShowsOneBlockAndOpensTheDetail() {
        FormView pass = open("caqm_showresoinfo", "cerResultStr", "10", "resoerStr", "外部评委甲", "opinionStr", "同意认证",
            "type", "APP", "billId", 3072L, "hideLabel", "1");
        assertTrue(pass.isVisible("showresoinfo_pass"));
        assertFalse(pass.isVisible("showresoinfo_wait") || pass.isVisible("labelap"));
        assertEquals("通过", label(pass, "cerresult_passvalue"));
        assertEquals("同意认证", label(pass, "resoopinion_passvalue"));
        Host.click(pass, "showresodetail");
        FormView detail = pass.getChildren().get(0);
        // Type APP opens the detail with the appeal resolution tag, so billId 3072 loads the
        // re-check resolution.
        assertEquals("reso_detail_tag_appeal", detail.getFormShowParameter().getCustomParam("exdetail_tag"));
        assertEquals("复核通过", detail.getModel().getValue("examineopinion"));

        FormView waiting = open("caqm_showresoinfo", "cerResultStr", "", "resoerStr", "外部评委甲", "type", "CM",
            "billId", 3025L);
        // An empty result shows the waiting block with labelap visible, since hideLabel is not
        // given.
        assertTrue(waiting.isVisible("showresoinfo_wait") && waiting.isVisible("labelap"));
        assertEquals("外部评委甲", label(waiting, "resoer_waitvalue"));
        Host.click(waiting, "showresodetail");
        // Type CM opens a bill whose key is billId itself.
        assertEquals(3025L, ((BillShowParameter) waiting.getChildren().get(0).getFormShowParameter()).getPkId());
    }
}
