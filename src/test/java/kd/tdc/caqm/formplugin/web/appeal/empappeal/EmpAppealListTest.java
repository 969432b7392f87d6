/*
 * Checks the appeal list for employee user 1301. It covers which appeals and applications are
 * offered, batch deletion through a confirmation page, creating an appeal from a picked
 * application, and the two result pages. child and ids are reused from EmpAppealPluginTest, and
 * pages opened from the list are reached through lastChild.
 */
package kd.tdc.caqm.formplugin.web.appeal.empappeal;

import static kd.tdc.caqm.formplugin.web.appeal.empappeal.EmpAppealPluginTest.child;
import static kd.tdc.caqm.formplugin.web.appeal.empappeal.EmpAppealPluginTest.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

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
import kd.bos.mvc.list.ListView;

class EmpAppealListTest {

    /**
     * Appeal list opened for user 1301 before each test.
     */
    private ListView list;

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(1301L);
        list = Host.openList("caqm_cerappealbill");
    }

    /**
     * Newest child opened from the list, which is where the list operations below put their page.
     */
    private FormView lastChild() {
        return list.getChildren().get(list.getChildren().size() - 1);
    }

    @Test
    void theEmployeeSeesOwnAppealsAndPicksOwnDoneApplications() {
        assertEquals(Arrays.asList(1330L, 1331L, 1332L, 1333L), ids(list));
        assertTrue(list.getColumns().stream().filter(c -> c.getListFieldKey().startsWith("employee.")).allMatch(c -> c.isFixed()));
        // The lookup on the application field offers this user applications 1320 to 1324.
        ListView f7 = list.filterF7("cerapply.billno");
        assertEquals(Arrays.asList(1320L, 1321L, 1322L, 1323L, 1324L), ids(f7));
    }

    @Test
    void batchDeleteConfirmsThenDeletesOnlyDrafts() {
        // Of the two selected appeals only 1330 can be deleted. The confirm page still counts
        // both, and its export marks 1331 as not deletable, giving the reason.
        list.select(1330L, 1331L);
        list.invokeOperation("listdelete_do");
        FormView page = lastChild();
        assertEquals("tdcs_batchconfirm", page.getFormShowParameter().getFormId());
        assertEquals("共选中数据：2", ((Label) page.getControl("lbl_allnum")).getText());
        // The export is read back as the page's first message, with columns separated by " | ".
        Host.click(page, "exportexcel");
        String sheet = page.getMessages().get(0);
        assertTrue(sheet.contains("是 | null | AL-1330 | 陈一 | E1310 | Java开发工程师 | 初级 | 2026-02-01"));
        assertTrue(sheet.contains("否 | 只能删除待提交的申诉。 | AL-1331"));
        // OK deletes only 1330, so 1331 stays in the list.
        Host.click(page, "btnok");
        assertNull(Store.load("caqm_cerappealbill", 1330L));
        assertEquals(Arrays.asList(1331L, 1332L, 1333L), ids(list));

        // A selection holding no deletable appeal gets an error instead of a confirm page.
        list.select(1333L);
        list.invokeOperation("listdelete_do");
        assertTrue(list.getMessages().get(list.getMessages().size() - 1).startsWith("error:"));
    }

    @Test
    void newAppealStartsFromThePickedApplication() {
        Host.itemClick(list, "toolbarap", "newchoose");
        FormView picker = lastChild();
        assertEquals("caqm_empcerapplyappeal", picker.getFormShowParameter().getFormId());
        assertEquals(OperationStatus.ADDNEW, picker.getFormShowParameter().getStatus());
        // OK before an application is chosen posts a tip, and the picker stays open.
        Host.click(picker, "btnok");
        assertEquals("tip: 请按要求填写“认证申请单”。", picker.getMessages().get(0));

        Host.click(picker, "cerapply");
        // The picker's lookup offers only application 1324.
        assertEquals(Arrays.asList(1324L), ids((ListView) child(picker, "bos_listf7")));
        ((ListView) child(picker, "bos_listf7")).pick(1324L);
        // Picking it and pressing OK closes the picker. It then opens a new appeal with
        // application 1324, employee 1310 and appealstatus 1.
        Host.click(picker, "btnok");
        assertTrue(picker.isClosed());
        FormView bill = lastChild();
        assertEquals("caqm_cerappealbill", bill.getFormShowParameter().getFormId());
        assertEquals(1324L, bill.getModel().getDataEntity().getLong("cerapply.id"));
        assertEquals(1310L, bill.getModel().getDataEntity().getLong("employee.id"));
        assertEquals("1", bill.getModel().getValue("appealstatus"));
        // Submitting stores the appeal with appealstatus 2, and it then appears in the list.
        bill.invokeOperation("submit");
        long appealId = bill.getModel().getDataEntity().getLong("id");
        assertEquals("2", Store.load("caqm_cerappealbill", appealId).getString("appealstatus"));
        assertTrue(ids(Host.openList("caqm_cerappealbill")).contains(appealId));
    }

    /**
     * Opens a result page with no parent view, passing the appeal id as the formPkId string.
     */
    private static FormView result(String formId, String appealId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("formPkId", appealId);
        return Host.open(parameter, null);
    }

    @Test
    void resultPageShowsTheOutcomeOrTheNoticeTemplate() {
        // Appeal 1332 fills the standard, level, manager and effective-date labels.
        FormView page = result("caqm_cerapplybill_suc_ly", "1332");
        assertEquals("Java开发工程师", ((Label) page.getControl("devstand")).getText());
        assertEquals("中级", ((Label) page.getControl("resultlevel")).getText());
        assertEquals("王主管", ((Label) page.getControl("managername")).getText());
        assertEquals("2026-03-21", ((Label) page.getControl("effectdate")).getText());

        // Appeal 1333 shows the notice HTML and image instead.
        page = result("caqm_cerappealresult", "1333");
        assertTrue(page.isVisible("htmlap"));
        assertEquals("<p>陈一，您的申诉已处理</p>", ((Html) page.getControl("htmlap")).getContent());
        assertEquals("/images/appeal.png", ((Image) page.getControl("imageshow")).getUrl());
    }
}
