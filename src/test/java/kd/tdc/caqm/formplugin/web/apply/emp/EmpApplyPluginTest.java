/*
 * Checks the caqm_empapplybill form for user 8001. It covers defaults taken from the person on a
 * draft, the embedded caqm_empselfassessbyemp page, the submit checks and the order they fire in,
 * saving the self-assessment with the bill, and how finished and HR bills are shown. The helpers
 * find a child by form id, or null when there is none, reach the embedded page through
 * subempselfpageid in the page cache, and send it changeMenu events.
 */
package kd.tdc.caqm.formplugin.web.apply.emp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class EmpApplyPluginTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(8001L);
    }

    /**
     * Unlike the other child helpers, this one returns null rather than throwing when no child
     * matches.
     */
    private static FormView child(FormView view, String formId) {
        return view.getChildren().stream().filter(c -> formId.equals(c.getFormShowParameter().getFormId())).findFirst()
            .orElse(null);
    }

    private static FormView selfAssess(FormView view) {
        return (FormView) view.getView(view.getPageCache().get("subempselfpageid"));
    }

    private static void changeMenu(FormView self, String itemId, String groupId) {
        Host.customEvent(self, "customcontrolap", "changeMenu", "{\"itemId\":\"" + itemId + "\",\"topGroupId\":\"" + groupId + "\"}");
    }

    private static String lastMessage(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    @Test
    void draftTakesThePersonAndEmbedsTheSelfAssessment() {
        // Draft 8100 fills record, supervisor, adminorghis and a companyage of 3.5 without marking
        // the model as changed.
        FormView bill = Host.openForm("caqm_empapplybill", 8100L);
        assertEquals(8020L, bill.getModel().getDataEntity().getLong("record.id"));
        assertEquals(8002L, bill.getModel().getDataEntity().getLong("supervisor.id"));
        assertEquals(30L, bill.getModel().getDataEntity().getLong("adminorghis.id"));
        assertEquals("3.5", bill.getModel().getDataEntity().getBigDecimal("companyage").toPlainString());
        assertFalse(bill.getModel().getDataChanged());
        assertFalse(bill.isVisible("defaultpic") || bill.isVisible("selfassesspanel") || bill.isVisible("auditpanel"));
        assertTrue(bill.isVisible("limitexdate"));
        // toString is needed because the custom param is compared as text and may not be a String.
        assertEquals("8010", child(bill, "caqm_certificatebaseinfo").getFormShowParameter().getCustomParam("employeeId").toString());
        FormView self = selfAssess(bill);
        assertEquals("caqm_empselfassessbyemp", self.getFormShowParameter().getFormId());
        assertEquals(3, self.getModel().getEntryRowCount("selfassentry"));
        // The greedy .* jumps to the last "8070" in itemCache. The lazy .*? then stops at the next
        // "valueText", and the group takes the value up to the closing quote. replaceAll swaps the
        // whole string for that group, giving "80.00".
        assertEquals("80.00", self.getPageCache().get("itemCache").replaceAll(".*\"8070\".*?\"valueText\":\"([^\"]*)\".*", "$1"));
        assertEquals("专业能力/编程能力", ((Label) self.getControl("longgroupname")).getText());
    }

    @Test
    void submitNeedsEveryItemAWorkflowAndTheLicence() {
        FormView bill = Host.openForm("caqm_empapplybill", 8100L);
        // The first submit stops at the unfinished items. Once 8071 and 8072 have been visited,
        // submit opens hbp_certnotice with the talent-file error, and the stored bill stays in
        // billstatus "A".
        Host.itemClick(bill, "toolbarap", "submit");
        assertEquals("tip: 请完成所有能力素质项的评估。", lastMessage(bill));
        changeMenu(selfAssess(bill), "8071", "6401");
        changeMenu(selfAssess(bill), "8072", "6403");
        Host.itemClick(bill, "toolbarap", "submit");
        assertEquals("hbp_certnotice", bill.getChildren().get(bill.getChildren().size() - 1).getFormShowParameter().getFormId());
        assertEquals("error: 您的人才档案异常，无法执行该操作，请联系系统管理员。", lastMessage(bill));
        assertEquals("A", Store.load("caqm_cerapplybill", 8100L).getString("billstatus"));
        // With workflow 8400 deleted, the same submit reports the missing workflow instead.
        Store.delete("wf_procdef", new QFilter("id", "=", 8400L));
        Host.itemClick(bill, "toolbarap", "submit");
        assertEquals("error: 未能匹配到已有的认证工作流，请联系您的HR。", lastMessage(bill));
    }

    @Test
    void submitBehindTheLicenceCheckStartsTheSelfAssessment() {
        // The operation runs without the form, so no notice page appears. The bill is stored as
        // billstatus "B", cerstatus "2", actvstatus "1", chain caqm_empselfassess, and submitter
        // 8001.
        OperationServiceHelper.executeOperate("submit", "caqm_empapplybill", new Object[]{8100L}, OperateOption.create());
        DynamicObject stored = Store.load("caqm_cerapplybill", 8100L);
        assertEquals(Arrays.asList("B", "2", "1", "caqm_empselfassess", 8001L), Arrays.asList(stored.getString("billstatus"),
            stored.getString("cerstatus"), stored.getString("actvstatus"), stored.getString("actvchain"), stored.getLong("submiter.id")));
    }

    @Test
    void saveStoresTheSelfAssessmentOnceForTheBill() {
        // A copy of self-assessment 8200 is saved as 8299 with no rows, giving the bill a second
        // self-assessment.
        DynamicObject sibling = Store.load("caqm_empselfassess", 8200L);
        sibling.set("id", 8299L);
        sibling.getDynamicObjectCollection("selfassentry").clear();
        Store.save(sibling);
        FormView bill = Host.openForm("caqm_empapplybill", 8100L);
        changeMenu(selfAssess(bill), "8071", "6401");
        selfAssess(bill).getModel().setValue("selfsum", "负责模块设计");
        Host.itemClick(bill, "toolbarap", "save");
        // The bill's save removes 8299 and writes 8200 with three rows. Row 1 holds the new
        // summary and is finished, the bill's cerstatus is "1", and the embedded page is bound to
        // 8200.
        assertNull(Store.load("caqm_empselfassess", 8299L));
        DynamicObject stored = Store.load("caqm_empselfassess", 8200L);
        assertEquals(3, stored.getDynamicObjectCollection("selfassentry").size());
        assertEquals("负责模块设计", stored.getDynamicObjectCollection("selfassentry").get(1).getString("selfsummary"));
        assertTrue(stored.getDynamicObjectCollection("selfassentry").get(1).getBoolean("finished"));
        assertEquals("1", Store.load("caqm_cerapplybill", 8100L).getString("cerstatus"));
        assertEquals(8200L, selfAssess(bill).getModel().getDataEntity().getLong("id"));
    }

    @Test
    void newBillEmbedsTheSelfAssessmentOnceStandardAndLevelAreSet() {
        FormView bill = Host.openForm("caqm_empapplybill", null);
        // A new bill takes employee 8010 and shows defaultpic. After only the standard is set, no
        // subpage exists yet.
        assertEquals(8010L, bill.getModel().getDataEntity().getLong("employee.id"));
        assertTrue(bill.isVisible("defaultpic"));
        bill.getModel().setValue("cerstand", 8030L);
        assertNull(bill.getPageCache().get("subempselfpageid"));
        // Setting the level embeds the subpage with three rows and the employee's name, and hides
        // defaultpic.
        bill.getModel().setValue("cerlevel", 42L);
        assertFalse(bill.isVisible("defaultpic"));
        assertEquals(3, selfAssess(bill).getModel().getEntryRowCount("selfassentry"));
        assertEquals("赵敏", selfAssess(bill).getModel().getDataEntity().getString("employee.name"));
        // Clearing the level hides selfassessflex and limitexdate.
        bill.getModel().setValue("cerlevel", null);
        assertFalse(bill.isVisible("selfassessflex") || bill.isVisible("limitexdate"));
    }

    @Test
    void finishedBillShowsTheResultOfEachActivity() {
        FormView bill = Host.openForm("caqm_empapplybill", 8102L);
        // Finished bill 8102 shows its apply type and level in labels and hides the plan label and
        // the submit button.
        assertEquals("非计划申请", ((Label) bill.getControl("labelapplytype")).getText());
        assertEquals("中级", ((Label) bill.getControl("labelcerlevel")).getText());
        assertFalse(bill.isVisible("labelcerplan") || bill.isVisible("bar_submit"));
        assertEquals("资格符合", bill.getModel().getValue("qualopinion"));
        // The single exam row gets a green fore color on row 0's examineresultlab cell.
        assertEquals(1, bill.getModel().getEntryRowCount("examinfoentry"));
        assertTrue(bill.getClientActions().contains("examinfoentry.setCellForeColor[examineresultlab, 0, #1ba854]"));
        assertEquals("同意取证", bill.getModel().getValue("examopinionpass"));
        for (String panel : new String[]{"qualexam", "examinfoentry", "resopanel", "examflexpass", "publicityflex",
            "auditpanel", "selfassesspanel"}) {
            // The panel name is passed as the assertion message, so a failure names the hidden
            // panel.
            assertTrue(bill.isVisible(panel), panel);
        }
        assertFalse(bill.isVisible("examflexfail"));
        // The submitter is shown as the name followed by the user number.
        assertEquals("赵敏 U8001", bill.getModel().getValue("submitter"));
        assertEquals("caqm_applyhead", child(bill, "caqm_applyhead").getFormShowParameter().getFormId());
        assertFalse(bill.getModel().getDataChanged());
    }

    @Test
    void hrBillOpensForViewAndTemplatesDownload() {
        // HR bill 8104 opens in VIEW status.
        assertEquals(OperationStatus.VIEW, Host.openForm("caqm_empapplybill", 8104L).getFormShowParameter().getStatus());
        FormView bill = Host.openForm("caqm_empapplybill", 8100L);
        // Clicking templatename on row 0 of entryentity adds a download message whose link carries
        // the template path, the form id and the app id.
        Host.hyperLinkClick(bill, "entryentity", "templatename", 0);
        assertEquals("download: http://localhost:8080/ierp/attachment/download.do?path=/caqm/edu.docx&fId=caqm_empapplybill&appId=caqm",
            lastMessage(bill));
    }
}
