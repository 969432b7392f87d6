/*
 * Checks the application list as user 1: which rows and formatted values it shows, and list
 * operations that open a confirmation page before changing stored applications. After each
 * operation, lastChild reaches the page it opened, and the page's OK runs the change. Results are
 * mostly read as cerstatus through status, and as fields of stage records of other entities
 * through stage.
 */
package kd.tdc.caqm.formplugin.web.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

class CerApplyListTest {

    private ListView list;

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(1L);
        list = Host.openList("caqm_cerapplybill");
    }

    /**
     * Row ids in display order.
     */
    private List<Long> rowIds() {
        return list.getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    private FormView lastChild() {
        return list.getChildren().get(list.getChildren().size() - 1);
    }

    private String status(long id) {
        return Store.load("caqm_cerapplybill", id).getString("cerstatus");
    }

    @Test
    void rowsColumnsAndPageFlags() {
        // Application 7405 is not among the list rows.
        assertFalse(rowIds().contains(7405L));
        assertEquals("是", list.getFormattedValue(7402L, "isappreal"));
        assertEquals("1", String.valueOf(list.getFormattedValue(7406L, "isoverdueicon")));
        // With isplan set to 1 in the page cache, the next bind keeps only rows whose isplan is 1;
        // a further bind lists 7402 again.
        list.getPageCache().put("isplan", "1");
        list.bind();
        assertTrue(list.getRows().stream().allMatch(r -> "1".equals(r.getString("isplan"))));
        list.bind();
        assertTrue(rowIds().contains(7402L));
    }

    @Test
    void newIsStoppedByTheLicenceCheck() {
        // new shows a licence notice page and opens no application form.
        list.invokeOperation("new");
        assertEquals("hbp_certnotice", lastChild().getFormShowParameter().getFormId());
        assertTrue(list.getChildren().stream().noneMatch(c -> "caqm_cerapplybill".equals(c.getFormShowParameter().getFormId())));
    }

    @Test
    void batchTerminateSkipsWhatCannotEnd() {
        // Of 7400 and 7401 one does not fit, so the page shows 1 as the not-fitting count. OK ends
        // only 7401, giving it status 4 and the reason, and leaves 7400 at 1.
        list.select(7400L, 7401L);
        list.invokeOperation("listter_do");
        FormView page = lastChild();
        assertEquals("tdcs_sigreasonconfirm", page.getFormShowParameter().getFormId());
        assertEquals("1", ((Label) page.getControl("lbl_nofitnum")).getText());
        page.getModel().setValue("details", "预算调整");
        Host.click(page, "btnok");
        assertEquals("4", status(7401L));
        assertEquals("预算调整", Store.load("caqm_cerapplybill", 7401L).getString("terreason"));
        assertEquals("1", status(7400L));

        // When every selected row fits, a different confirm page opens. Ending 7406 sets its
        // status to 4 and brings plan 7100's applynumber to 0.
        list.select(7406L);
        list.invokeOperation("listter_do");
        page = lastChild();
        assertEquals("caqm_batchallright", page.getFormShowParameter().getFormId());
        page.getModel().setValue("details", "预算调整");
        Host.click(page, "btnok");
        assertEquals("4", status(7406L));
        assertEquals(0, Store.load("caqm_cerplan", 7100L).getInt("applynumber"));
    }

    @Test
    void batchTerminateEndsTheOpenStagesWhichThenRefuseTheirWork() {
        // Ending 33506 ends its open stages, and the later submit and consents are then run on
        // them. The values read, in order, are 4, 5, 30, 20, 3, 3.
        list.select(33506L, 33502L);
        list.invokeOperation("listter_do");
        Host.click(lastChild(), "btnok");
        Host.openForm("caqm_cerexamine", 33531L).invokeOperation("submit");
        Host.openForm("caqm_cerresolution", 33533L).invokeOperation("consent");
        Host.openForm("caqm_empselfassess", 33510L).invokeOperation("consent");
        assertEquals(Arrays.asList("4", "5", "30", "20", "3", "3"), Arrays.asList(status(33506L),
            stage("caqm_examschedule", 33530L, "examinestatus"), stage("caqm_cerexamine", 33531L, "examinestatus"),
            stage("caqm_cerexamine", 33532L, "examinestatus"), stage("caqm_cerresolution", 33533L, "resostatus"),
            stage("caqm_empselfassess", 33510L, "selfassstatus")));
    }

    /**
     * Reads one field of a stored record of any entity.
     */
    private static String stage(String entity, long id, String field) {
        return Store.load(entity, id).getString(field);
    }

    @Test
    void batchDeleteRemovesOnlyDrafts() {
        // The drafts 7400 and 7404 are both removed; selecting 7401 alone gets an error instead.
        list.select(7400L, 7404L);
        list.invokeOperation("listdelete_do");
        Host.click(lastChild(), "btnok");
        assertFalse(rowIds().contains(7400L) || rowIds().contains(7404L));
        list.select(7401L);
        list.invokeOperation("listdelete_do");
        assertTrue(list.getMessages().get(list.getMessages().size() - 1).startsWith("error:"));
    }

    @Test
    void resultNoticeAndResultAdjustmentConfirmThenRun() {
        // On the notice page, exportexcel posts a missing-permission error, while OK still sets
        // isnotice on 7402.
        list.select(7402L, 7407L);
        list.invokeOperation("resultnotice");
        FormView notice = lastChild();
        assertFalse(notice.isVisible("flexpanelap_tip3"));
        Host.click(notice, "exportexcel");
        assertEquals("error: 无“认证申请单”的“结果通知”权限，请联系管理员。", notice.getMessages().get(0));
        Host.click(notice, "btnok");
        assertTrue(Store.load("caqm_cerapplybill", 7402L).getBoolean("isnotice"));

        list.select(7402L);
        // chgresult stores the new result and reason on the application.
        list.invokeOperation("chgresult");
        FormView change = lastChild();
        change.getModel().setValue("result", "20");
        change.getModel().setValue("reason", "复议");
        Host.click(change, "btnok");
        assertEquals("20", Store.load("caqm_cerapplybill", 7402L).getString("cerresult"));
        assertEquals("复议", Store.load("caqm_cerapplybill", 7402L).getString("chgresultreason"));
    }

    @Test
    void appealColumnAndFlowchart() {
        // The appeal column's link on 7402 opens the handling form.
        list.hyperLinkClick("isappreal", 7402L);
        assertEquals("caqm_appealdeal", lastChild().getFormShowParameter().getFormId());
        list.select(7401L);
        list.invokeOperation("viewchart");
        // With exactly one row selected, viewchart adds that row's flowchart as the last entry
        // WorkflowServiceHelper records.
        assertTrue(WorkflowServiceHelper.getShownFlowcharts().get(WorkflowServiceHelper.getShownFlowcharts().size() - 1)
            .endsWith("flowchart of 7401"));
        // Two selected rows, or none, each give their own tip instead of a chart.
        list.select(7401L, 7406L);
        list.invokeOperation("viewchart");
        assertEquals("tip: 请选择一行数据，您当前选择了[2]行。", list.getMessages().get(list.getMessages().size() - 1));
        list.select();
        list.invokeOperation("viewchart");
        assertEquals("tip: 请选择要执行的数据。", list.getMessages().get(list.getMessages().size() - 1));
    }
}
