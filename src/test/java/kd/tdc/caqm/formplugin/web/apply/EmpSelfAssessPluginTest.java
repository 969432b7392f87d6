/*
 * Exercises the caqm_empselfassess form opened on record 8220 for user 8001. It covers how items
 * are grouped for the custom menu control, the consent rule that every item must be assessed, the
 * score range and star ratings on the embedded caqm_assessformpreview page, attachments filed per
 * item, and the AI summary call. Menu switches are sent as changeMenu custom events with a JSON
 * body holding itemId and topGroupId. Results are read from the open view and, after save or
 * consent, from Store.
 */
package kd.tdc.caqm.formplugin.web.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

class EmpSelfAssessPluginTest {

    /**
     * Reassigned in every load. starsRateEachItemBeforeConsent reopens it after changing the
     * standard.
     */
    private FormView view;

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(8001L);
        view = Host.openForm("caqm_empselfassess", 8220L);
    }

    private void changeMenu(String itemId, String groupId) {
        // Builds the JSON by concatenation, which needs no escaping for the numeric ids used here.
        // For example, ("8071", "6401") sends {"itemId":"8071","topGroupId":"6401"}.
        Host.customEvent(view, "customcontrolap", "changeMenu", "{\"itemId\":\"" + itemId + "\",\"topGroupId\":\"" + groupId + "\"}");
    }

    private FormView preview() {
        // Looked up on every call, so it follows view after a reopen. get() fails the test when no
        // preview child exists.
        return view.getChildren().stream().filter(c -> "caqm_assessformpreview".equals(c.getFormShowParameter().getFormId()))
            .findFirst().get();
    }

    private DynamicObjectCollection storedRows() {
        // Reads the saved record, so it shows only what save or consent has written.
        return Store.load("caqm_empselfassess", 8220L).getDynamicObjectCollection("selfassentry");
    }

    @Test
    @SuppressWarnings("unchecked")
    void opensWithTheItemsOfTheLevelGroupedForTheMenu() {
        // The labels show the level and bill number of apply bill 8101; the plan and done labels
        // and the AI button are hidden.
        assertEquals("中级", ((Label) view.getControl("labelcerlevel")).getText());
        assertEquals("EA-8101", ((Label) view.getControl("labelbillno")).getText());
        assertFalse(view.isVisible("labelcerplan") || view.isVisible("labelhasass") || view.isVisible("btnaisummarize"));
        assertEquals("未自评", view.getChildren().get(0).getFormShowParameter().getCustomParam("status"));
        // The page cache holds the assess form id "8080", the score range "0-100" and a JSON list
        // of groups. The first group, 6401, has two capItems; the second is 6403.
        assertEquals("8080", view.getPageCache().get("assessFormId"));
        assertEquals("0-100", view.getPageCache().get("scoreRange"));
        List<Map<String, Object>> groups = SerializationUtils.fromJsonString(view.getPageCache().get("data"), List.class);
        assertEquals("6401", groups.get(0).get("topGroupId"));
        assertEquals(2, ((List<?>) groups.get(0).get("capItems")).size());
        assertEquals("6403", groups.get(1).get("topGroupId"));
        // The first item shown is the one with the Java programming name, along with its saved
        // personal summary.
        assertEquals("Java编程实践", ((Label) view.getControl("itemname")).getText());
        assertEquals("主导两个项目", view.getModel().getValue("selfsum"));
    }

    @Test
    void consentNeedsEveryItemAndStoresTheResults() {
        // Consent before every item has been visited ends in a tip.
        Host.itemClick(view, "toolbarap", "consent");
        assertEquals("tip: 请完成所有能力素质项的评估。", view.getMessages().get(view.getMessages().size() - 1));
        // Visiting 8071 and writing a new summary, then moving to 8072, lets the next consent
        // succeed.
        changeMenu("8071", "6401");
        view.getModel().setValue("selfsum", "设计过支付模块");
        changeMenu("8072", "6403");
        Host.itemClick(view, "toolbarap", "consent");
        DynamicObject stored = Store.load("caqm_empselfassess", 8220L);
        // Consent stores selfassstatus "2", marks every row finished, and keeps row 1's new
        // summary and a value of 70.
        assertEquals("2", stored.getString("selfassstatus"));
        assertTrue(storedRows().stream().allMatch(row -> row.getBoolean("finished")));
        assertEquals("设计过支付模块", storedRows().get(1).getString("selfsummary"));
        assertEquals(0, new BigDecimal("70").compareTo(storedRows().get(1).getBigDecimal("selfassresvalue")));
        // After consent the form is read-only: the done label and view panel show, while the entry
        // is disabled and the edit panel hidden.
        assertTrue(view.isVisible("labelhasass") && view.isVisible("selfassview"));
        assertFalse(view.isEnabled("selfassentry") || view.isVisible("selfassedit"));
        // Apply bill 8101 moves to actvstatus "2", its actvchain ends at caqm_qualexamine, and
        // user 28002's review list starts with it.
        DynamicObject apply = Store.load("caqm_cerapplybill", 8101L);
        assertEquals(Arrays.asList("2", "caqm_empselfassess->caqm_qualexamine"), Arrays.asList(apply.getString("actvstatus"),
            apply.getString("actvchain")));
        RequestContext.get().setCurrUserId(28002L);
        assertEquals(8101L, Host.openList("caqm_qualexamine").getRows().get(0).getLong("cerapply.id"));
    }

    @Test
    void aScoreOutsideTheFormsRangeIsRefused() {
        assertEquals("0-100", ((Label) preview().getControl("scorerange")).getText());
        // A score of 120 lies outside 0-100, so a tip is shown and the field keeps its earlier 85.
        preview().getModel().setValue("score", new BigDecimal("120"));
        assertEquals("tip: 评分须在0-100之间。", preview().getMessages().get(0));
        assertEquals(0, new BigDecimal("85").compareTo((BigDecimal) preview().getModel().getValue("score")));
        preview().getModel().setValue("score", new BigDecimal("92.5"));
        // emp_save writes 92.5 to row 0.
        Host.itemClick(view, "toolbarap", "emp_save");
        assertEquals(0, new BigDecimal("92.5").compareTo(storedRows().get(0).getBigDecimal("selfassresvalue")));
    }

    @Test
    void starsRateEachItemBeforeConsent() {
        // Pointing row 0 of standard 8030 at assess form 8081 and reopening turns the preview's
        // result field into a three-star combo.
        DynamicObject stand = Store.load("caqm_qualistd", 8030L);
        stand.getDynamicObjectCollection("qualirequireentity").get(0).set("assessform", 8081L);
        Store.save(stand);
        view = Host.openForm("caqm_empselfassess", 8220L);
        assertEquals("[1=★一般, 2=★★良好, 3=★★★优秀]", ((ComboEdit) preview().getControl("result")).getComboItems().toString());
        // Item 8071 is rated 3, then the menu moves to 8072 without a rating, so consent is
        // refused.
        changeMenu("8071", "6401");
        preview().getModel().setValue("result", "3");
        changeMenu("8072", "6403");
        Host.itemClick(view, "toolbarap", "consent");
        assertEquals("tip: 请完成所有能力素质项的评估。", view.getMessages().get(view.getMessages().size() - 1));
        // After 8072 is rated 1, consent succeeds and stores ranknum "", "3" and "1" for the three
        // rows.
        preview().getModel().setValue("result", "1");
        Host.itemClick(view, "toolbarap", "consent");
        assertEquals(Arrays.asList("", "3", "1"), storedRows().stream().map(r -> r.getString("ranknum")).collect(Collectors.toList()));
        assertEquals("2", Store.load("caqm_empselfassess", 8220L).getString("selfassstatus"));
    }

    @Test
    void uploadsAndRemovalsGoToTheirItem() {
        // The map holds the fields Host.upload reads for a file: uid, name and url.
        Map<String, Object> file = new HashMap<>();
        file.put("uid", "u1");
        file.put("name", "设计文档.pdf");
        file.put("url", "/tmp/design.pdf");
        // An upload on the panel goes to the current item, row 0, and records the file name and
        // this view's page id.
        Host.upload(view, "attachmentpanelap", file);
        DynamicObjectCollection attachments = view.getModel().getEntryEntity("selfassentry").get(0)
            .getDynamicObjectCollection("attachmentfield");
        assertEquals("设计文档.pdf", attachments.get(0).getString("fbasedataid.name"));
        assertEquals(view.getPageId(), attachments.get(0).getString("fbasedataid.pageid"));
        // Removal empties row 0's attachments and deletes the bos_attachment row with uid u1.
        Host.removeAttachment(view, "attachmentpanelap", "u1");
        assertTrue(view.getModel().getEntryEntity("selfassentry").get(0).getDynamicObjectCollection("attachmentfield").isEmpty());
        assertTrue(Store.query("bos_attachment", new QFilter("uid", "=", "u1")).isEmpty());

        // u2 is marked as uploading under UploadingAtt plus the page id before the menu switches
        // to 8071. It still lands on row 0, and row 1 gets nothing.
        view.getPageCache().put("UploadingAtt" + view.getPageId(), "[\"u2\"]");
        changeMenu("8071", "6401");
        file.put("uid", "u2");
        Host.upload(view, "attachmentpanelap", file);
        List<DynamicObject> rows = view.getModel().getEntryEntity("selfassentry");
        assertEquals(1, rows.get(0).getDynamicObjectCollection("attachmentfield").size());
        assertTrue(rows.get(1).getDynamicObjectCollection("attachmentfield").isEmpty());
        // An upload through the attachmentfield control also goes to row 0, which now holds two
        // files.
        file.put("uid", "u3");
        Host.upload(view, "attachmentfield", file);
        assertEquals(2, view.getModel().getEntryEntity("selfassentry").get(0).getDynamicObjectCollection("attachmentfield").size());
    }

    @Test
    void aiSummaryNeedsThePersonalSummary() {
        // Item 8072 has no personal summary, so the AI button only shows a tip.
        changeMenu("8072", "6403");
        Host.click(view, "btnaisummarize");
        assertEquals("tip: 请先填写“个人总结”。", view.getMessages().get(view.getMessages().size() - 1));
        changeMenu("8070", "6401");
        // System.out is captured for the click and restored in finally, even if the click throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Host.click(view, "btnaisummarize");
        } finally {
            System.setOut(out);
        }
        // For item 8070 the printed call names process 8410 and fills var001 to var004 from the
        // item's fields. var004 is the personal summary seen in
        // opensWithTheItemsOfTheLevelGroupedForTheMenu.
        assertTrue(printed.toString().contains("process 8410, {var001=Java编程实践, var002=使用Java完成开发, var003=代码缺陷多, var004=主导两个项目}"));
    }
}
