/*
 * Checks the caqm_empapplybill list for user 8001. It covers which bills are listed, the one-row
 * rule of viewchart, batch delete through a tdcs_batchconfirm page that removes only drafts, the
 * talent-file check on new, and the employee_name hyperlink. Each test starts from reloaded data
 * with the list already open in list.
 */
package kd.tdc.caqm.formplugin.web.apply.emp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

class EmpApplyListTest {

    private ListView list;

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(8001L);
        list = Host.openList("caqm_empapplybill");
    }

    /**
     * Returns the ids in display order, so assertions check order as well as content.
     */
    private static List<Long> rowIds(ListView view) {
        return view.getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    /**
     * The most recently opened child of the list, such as the confirm page or the form a hyperlink
     * opened.
     */
    private FormView lastChild() {
        return list.getChildren().get(list.getChildren().size() - 1);
    }

    private String lastMessage() {
        return list.getMessages().get(list.getMessages().size() - 1);
    }

    @Test
    void listsTheBillsOfTheUsersEmployee() {
        // User 8001's employee sees bills 8100 to 8103; user 9 sees none.
        assertEquals(Arrays.asList(8100L, 8101L, 8102L, 8103L), rowIds(list));
        RequestContext.get().setCurrUserId(9L);
        assertTrue(rowIds(Host.openList("caqm_empapplybill")).isEmpty());
    }

    @Test
    void flowchartOfOneRow() {
        // With one row selected, the last flowchart shown names bill 8101. With two rows selected,
        // a tip reports the count [2] instead.
        list.select(8101L);
        list.invokeOperation("viewchart");
        List<String> shown = WorkflowServiceHelper.getShownFlowcharts();
        assertTrue(shown.get(shown.size() - 1).endsWith("flowchart of 8101"));
        list.select(8100L, 8101L);
        list.invokeOperation("viewchart");
        assertEquals("tip: 请选择一行数据，您当前选择了[2]行。", lastMessage());
    }

    @Test
    void batchDeleteRemovesOnlyDrafts() {
        // Of 8100 and 8101, one row does not qualify, so the confirm page reports 1. Its export
        // lists that row with the reason and the person's name, number and organisations.
        list.select(8100L, 8101L);
        list.invokeOperation("listdelete_do");
        FormView page = lastChild();
        assertEquals("tdcs_batchconfirm", page.getFormShowParameter().getFormId());
        assertEquals("1", ((Label) page.getControl("lbl_nofitnum")).getText());
        Host.click(page, "exportexcel");
        assertTrue(page.getMessages().get(0).contains("否 | 只能删除待提交的申请。 | 赵敏 | E8010 | 总部 | 研发部"));
        // Confirming deletes only draft 8100, and the list reloads without it.
        Host.click(page, "btnok");
        assertNull(Store.load("caqm_cerapplybill", 8100L));
        assertEquals(Arrays.asList(8101L, 8102L, 8103L), rowIds(list));

        // A single bill that is not a draft gets an error straight away and no confirm page.
        list.select(8101L);
        list.invokeOperation("listdelete_do");
        assertEquals("error: 只能删除待提交的申请。", lastMessage());
    }

    @Test
    void newNeedsATalentFileAndTheLicence() {
        // For user 8001, new opens hbp_certnotice. User 9 gets the talent-file error and no child
        // page.
        list.invokeOperation("new");
        assertEquals("hbp_certnotice", lastChild().getFormShowParameter().getFormId());
        RequestContext.get().setCurrUserId(9L);
        ListView other = Host.openList("caqm_empapplybill");
        other.invokeOperation("new");
        assertEquals("error: 您的人才档案异常，无法执行该操作，请联系系统管理员。", other.getMessages().get(0));
        assertTrue(other.getChildren().isEmpty());
    }

    @Test
    void employeeNameOpensTheSelfAssessmentWhileItIsDue() {
        // While a self-assessment is due, bill 8101's name opens self-assessment 8220 in EDIT.
        // Draft 8100 opens the bill itself with the subpage embedded.
        list.hyperLinkClick("employee_name", 8101L);
        FormView self = lastChild();
        assertEquals("caqm_empselfassess", self.getFormShowParameter().getFormId());
        assertEquals(8220L, self.getModel().getDataEntity().getLong("id"));
        assertEquals(OperationStatus.EDIT, self.getFormShowParameter().getStatus());
        list.hyperLinkClick("employee_name", 8100L);
        assertEquals("caqm_empapplybill", lastChild().getFormShowParameter().getFormId());
        assertNotNull(lastChild().getPageCache().get("subempselfpageid"));
    }
}
