/*
 * Drives the caqm_cerapplybill form through Host and checks the outcome both on the open views and
 * in Store. The tests cover the record, plan, standard and level pickers, a plan change that would
 * clear the materials, a stale standard that stops saving, submit with and without a workflow
 * definition, termination, and how a finished bill is shown. Each test starts from a cleared Store
 * reloaded from stubs/data.json with current user 1, so no test sees another's changes. The
 * helpers read ids out of row collections and find the child views that a click or operation
 * opened.
 */
package kd.tdc.caqm.formplugin.web.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

class CerApplyPluginTest {

    /**
     * Clearing before loading means rows that an earlier test deleted or changed come back. User 1
     * is also the user the termination test expects to find as terminater.
     */
    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * Keeps row order, because some assertions compare ordered lists such as [200, 201]. The field
     * may be a dotted path such as cermaterial.id.
     */
    private static List<Long> ids(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.getLong(field)).collect(Collectors.toList());
    }

    /**
     * Takes the most recently opened child, which these tests treat as the list the preceding
     * click showed. The cast throws ClassCastException if that child is not a ListView.
     */
    private static ListView lastChild(FormView view) {
        return (ListView) view.getChildren().get(view.getChildren().size() - 1);
    }

    /**
     * get() throws NoSuchElementException when no child with that form id was opened, which fails
     * the test.
     */
    private static FormView child(FormView view, String formId) {
        return view.getChildren().stream().filter(c -> formId.equals(c.getFormShowParameter().getFormId()))
            .findFirst().get();
    }

    @Test
    void talentRecordPlanStandardAndLevelFillTheNewBill() {
        FormView bill = Host.openForm("caqm_cerapplybill", null);
        // Before any record is picked, the standard picker must not offer 6504.
        Host.click(bill, "cerstand");
        assertFalse(ids(lastChild(bill).getRows(), "id").contains(6504L));
        Host.click(bill, "record");
        // For user 1 the record picker offers exactly one row, 7060. Picking it fills employee
        // 7020, positionhis 7040 and supervisor 7002.
        assertEquals(Arrays.asList(7060L), ids(lastChild(bill).getRows(), "id"));
        lastChild(bill).pick(7060L);
        DynamicObject data = bill.getModel().getDataEntity();
        assertEquals(7020L, data.getLong("employee.id"));
        assertEquals(7040L, data.getLong("positionhis.id"));
        assertEquals(7002L, data.getLong("supervisor.id"));

        // applytype is set to "1" before the plan picker opens; with it, 7100 is offered and 7120
        // is not.
        bill.getModel().setValue("applytype", "1");
        Host.click(bill, "cerplan");
        assertTrue(ids(lastChild(bill).getRows(), "id").contains(7100L));
        assertFalse(ids(lastChild(bill).getRows(), "id").contains(7120L));
        lastChild(bill).pick(7100L);
        // Picking plan 7100 fills the material entry with 200 and then 201, in that order.
        assertEquals(Arrays.asList(200L, 201L), ids(bill.getModel().getEntryEntity("entryentity"), "cermaterial.id"));
        Host.pick(bill, "cerstand", 7302L);
        // Once standard 7302 is set, the level picker lists exactly 41 and 42. Level 41 then fills
        // description and a cerduration of 3.
        Host.click(bill, "cerlevel");
        assertEquals(Arrays.asList(41L, 42L), ids(lastChild(bill).getRows(), "id"));
        lastChild(bill).pick(41L);
        assertEquals("初级：三年有效", bill.getModel().getValue("description"));
        assertEquals(3, bill.getModel().getValue("cerduration"));
    }

    @Test
    void aPlanChangeThatWipesMaterialsAsksFirst() {
        // Stored bill 7400 starts with plan 7100 and two material rows.
        FormView bill = Host.openForm("caqm_cerapplybill", 7400L);
        bill.getModel().setValue("cerplan", 7110L);
        // Answering Cancel to the confirm keeps plan 7100 and both rows.
        Host.answer(bill, MessageBoxResult.Cancel);
        assertEquals(7100L, bill.getModel().getDataEntity().getLong("cerplan.id"));
        assertEquals(2, bill.getModel().getEntryEntity("entryentity").size());

        bill.getModel().setValue("cerplan", 7110L);
        // Answering Yes applies plan 7110, clears cerstand and empties the material entry.
        Host.answer(bill, MessageBoxResult.Yes);
        assertEquals(7110L, bill.getModel().getDataEntity().getLong("cerplan.id"));
        assertNull(bill.getModel().getValue("cerstand"));
        assertTrue(bill.getModel().getEntryEntity("entryentity").isEmpty());
    }

    @Test
    void aStaleStandardBlocksSaving() {
        FormView bill = Host.openForm("caqm_cerapplybill", 7404L);
        // Opening bill 7404 puts a confirm about a changed standard version first in its messages.
        assertTrue(bill.getMessages().get(0).startsWith("confirm: 检测到“任职资格（认证）标准”版本发生变更"));
        bill.invokeOperation("save");
        // After save, the stored cerstand is still 7301, so the save did not write the bill.
        assertEquals(7301L, Store.load("caqm_cerapplybill", 7404L).getLong("cerstand.id"));
    }

    @Test
    void submitNeedsAWorkflowAndTellsTheApplicant() throws IOException {
        // Removing workflow definition 7900 makes the first submit fail.
        Store.delete("wf_procdef", new QFilter("id", "=", 7900L));
        FormView bill = Host.openForm("caqm_cerapplybill", 7400L);
        bill.invokeOperation("submit");
        assertTrue(bill.getMessages().get(bill.getMessages().size() - 1).startsWith("error: 未能匹配到已有的认证工作流"));
        // A failed submit sends no message.
        assertTrue(Store.query("msg_message").isEmpty());

        // Reloading the data brings definition 7900 back, so the second submit can succeed.
        Host.loadData(new File("stubs/data.json"));
        bill = Host.openForm("caqm_cerapplybill", 7400L);
        bill.invokeOperation("submit");
        // A successful submit sends one message to 7003 with template caqm_apply, shows the
        // process step on the caqm_applyhead child, and brings plan 7100's applynumber to 3.
        DynamicObject message = Store.query("msg_message").get(0);
        assertEquals(7003L, message.getLong("receiver"));
        assertEquals("caqm_apply", message.getString("template"));
        assertEquals("认证中-资格审查", child(bill, "caqm_applyhead").getModel().getValue("processin"));
        assertEquals(3, Store.load("caqm_cerplan", 7100L).getInt("applynumber"));
        // As user 28002 the review list holds exactly one row: bill 7400 with qualstatus "10".
        RequestContext.get().setCurrUserId(28002L);
        List<DynamicObject> reviews = Host.openList("caqm_qualexamine").getRows();
        assertEquals(Arrays.asList(7400L, "10"), Arrays.asList(reviews.get(0).getLong("cerapply.id"), reviews.get(0).getString("qualstatus")));
        assertEquals(1, reviews.size());
    }

    @Test
    void terminationAsksForAReasonThenEndsTheApplication() {
        // The terminate click opens a caqm_certerminate dialog, whose reason is filled in before
        // btnok is clicked.
        FormView bill = Host.openForm("caqm_cerapplybill", 7401L);
        Host.click(bill, "terminate");
        FormView dialog = child(bill, "caqm_certerminate");
        dialog.getModel().setValue("terreason", "离职");
        Host.click(dialog, "btnok");
        DynamicObject stored = Store.load("caqm_cerapplybill", 7401L);
        // The stored bill has cerstatus "4", the reason, and the current user 1 as terminater.
        // Plan 7100's applynumber is 1 afterwards.
        assertEquals("4", stored.getString("cerstatus"));
        assertEquals("离职", stored.getString("terreason"));
        assertEquals(1L, stored.getLong("terminater.id"));
        assertEquals(1, Store.load("caqm_cerplan", 7100L).getInt("applynumber"));
    }

    @Test
    void terminationEndsTheOpenReview() {
        // Bill 33500 is submitted first so that a review exists, then terminated without entering
        // a reason.
        FormView bill = Host.openForm("caqm_cerapplybill", 33500L);
        bill.invokeOperation("submit");
        Host.click(bill, "terminate");
        Host.click(child(bill, "caqm_certerminate"), "btnok");
        RequestContext.get().setCurrUserId(28002L);
        FormView review = Host.openForm("caqm_qualexamine", Store.query("caqm_qualexamine",
            new QFilter("cerapply.id", "=", 33500L)).get(0).getPkValue());
        // The review opened as user 28002 ends in qualstatus "30" with exampass hidden.
        assertEquals("30", review.getModel().getValue("qualstatus"));
        assertFalse(review.isVisible("exampass"));
    }

    @Test
    void aDoneBillShowsItsProgressAndOpensItsDetails() {
        FormView bill = Host.openForm("caqm_cerapplybill", 7402L);
        // Custom params reach the child pages as strings, for example "7402" for cerapply and "3"
        // for cerstatus.
        assertEquals("7402", child(bill, "caqm_certificatebaseinfo").getFormShowParameter().getCustomParam("cerapply"));
        assertEquals("3", child(bill, "caqm_applyhead").getFormShowParameter().getCustomParam("cerstatus"));
        assertEquals("非计划申请", bill.getModel().getValue("applytypeview"));
        assertEquals("SS-7600", bill.getModel().getValue("appealbillno"));
        // Finished bill 7402 hides terminate and fills the qualification opinion, the exam rows in
        // order, and a green fore color on row 0's examineresult cell.
        assertFalse(bill.isVisible("terminate"));
        assertEquals("符合条件", bill.getModel().getValue("qualopinion"));
        assertEquals(Arrays.asList("张经理", "人事专员"), bill.getModel().getEntryEntity("examentry").stream()
            .map(r -> r.getString("examinename")).collect(Collectors.toList()));
        assertTrue(bill.getClientActions().contains("examentry.setCellForeColor[examineresult, 0, #1ba854]"));
        assertEquals("答辩通过", bill.getModel().getValue("opinion"));
        assertTrue(bill.isVisible("publicityflex"));

        // Each click opens a child page bound to one record: appeal 7611, resolution 7840, and
        // arrange detail 7821 for the watchexamdetail item.
        Host.click(bill, "detailsresultlabel");
        assertEquals(7611L, ((kd.bos.bill.BillShowParameter) child(bill, "caqm_appealdeal").getFormShowParameter()).getPkId());
        Host.click(bill, "showresodetail");
        assertEquals(7840L, ((kd.bos.bill.BillShowParameter) child(bill, "caqm_cerresolution_ly").getFormShowParameter())
            .getPkId());
        Host.itemClick(bill, "operationcolumnap", "watchexamdetail");
        // getCustomParam returns Object, hence the cast to long before comparing.
        assertEquals(7821L, (long) child(bill, "caqm_arrangedetail").getFormShowParameter().getCustomParam("id"));
    }
}
