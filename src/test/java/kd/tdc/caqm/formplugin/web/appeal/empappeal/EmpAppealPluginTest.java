/*
 * Follows an employee's appeal bill as user 1301 through draft, submission, change of application,
 * outcome views and withdrawal. After each operation the stored state is read through stored or
 * Store.load, and child forms are reached by form id through child, which EmpAppealListTest
 * imports along with ids. Withdrawal posts a confirmation first and acts only after Host.answer
 * replies Yes. The later tests chain operations across the appeal, review, resolution and handling
 * bills to show what each bill still accepts after a withdrawal.
 */
package kd.tdc.caqm.formplugin.web.appeal.empappeal;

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

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

class EmpAppealPluginTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(1301L);
    }

    /**
     * Newest child with the form id; reduce keeps the last match, and get throws when there is
     * none.
     */
    static FormView child(FormView view, String formId) {
        return view.getChildren().stream().filter(c -> formId.equals(c.getFormShowParameter().getFormId()))
            .reduce((a, b) -> b).get();
    }

    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    /**
     * Appeal bill with the given id, read fresh from the store on each call.
     */
    private static DynamicObject stored(long id) {
        return Store.load("caqm_cerappealbill", id);
    }

    @Test
    void draftShowsTheApplicationsReviewsAndCards() {
        FormView bill = Host.openForm("caqm_cerappealbill", 1330L);
        assertEquals("20", bill.getModel().getEntryEntity("examentry").get(0).getString("examineresult"));
        assertEquals("未达到标准", bill.getModel().getValue("resoopinion"));
        assertEquals("Java开发工程师", bill.getModel().getValue("cerstandview"));
        // A draft hides the review, appeal-exam and picture panels and shows the
        // change-application and standard fields.
        assertFalse(bill.isVisible("currexaminfoentry") || bill.isVisible("appelexampanel") || bill.isVisible("pictureplnel"));
        assertTrue(bill.isVisible("changeapply") && bill.isVisible("cerstand"));
        FormView head = child(bill, "caqm_appealhead");
        // For a draft, the header shows the will field instead of status.
        assertTrue(head.isVisible("will") && !head.isVisible("status"));
        assertEquals("待提交", head.getModel().getValue("will"));
        assertEquals(1310L, (long) child(bill, "caqm_certificatebaseinfo").getFormShowParameter().getCustomParam("employeeId"));
    }

    @Test
    void submitNeedsAWorkflowAndOneAppealPerApplication() throws IOException {
        // With the workflow definitions for the appeal entity removed, submit fails with an error
        // and billstatus stays A.
        Store.delete("wf_procdef", new QFilter("entitynumber", "=", "caqm_cerappealbill"));
        FormView bill = Host.openForm("caqm_cerappealbill", 1330L);
        bill.invokeOperation("submit");
        assertEquals("error: 未能匹配到已有的认证工作流，请联系您的HR。", last(bill));
        assertEquals("A", stored(1330L).getString("billstatus"));

        // Reloading the data file restores the definitions, and the same open form then submits.
        Host.loadData(new File("stubs/data.json"));
        bill.invokeOperation("submit");
        assertEquals("B", stored(1330L).getString("billstatus"));
        // After submit, the statuses read 2, 1, 1. Application 1320 also records 1330 in
        // cerappealid, and a handling bill for the appeal appears.
        assertEquals(Arrays.asList("2", "1", "1"), Arrays.asList(stored(1330L).getString("appealstatus"),
            stored(1330L).getString("dealstatus"), stored(1330L).getString("actvstatus")));
        assertEquals("申诉中", child(bill, "caqm_appealhead").getModel().getValue("status"));
        assertEquals(1330L, Store.load("caqm_cerapplybill", 1320L).getLong("cerappealid"));
        assertTrue(Host.openList("caqm_appealdeal").getRows().stream().anyMatch(r -> r.getLong("cerappeal.id") == 1330L));

        // A new appeal for application 1321, which already has an appeal, is filled with employee
        // 1310 and position 7040, but its submit is refused with a tip.
        FormView fresh = open("caqm_cerappealbill", 1321L);
        assertEquals(1310L, fresh.getModel().getDataEntity().getLong("employee.id"));
        assertEquals(7040L, fresh.getModel().getDataEntity().getLong("positionhis.id"));
        fresh.invokeOperation("submit");
        assertEquals("tip: 您已提起过该申请单的申诉流程，请勿重复发起。", last(fresh));
    }

    /** A new appeal opened for an application, as the picker or the failure result page opens it. */
    static FormView open(String formId, Object applyId) {
        // No parent view is passed, so the opened bill is returned directly rather than found
        // among children.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("fromsource", "caqm_empcerapplyappeal");
        parameter.setCustomParam("cerapply", applyId);
        return Host.open(parameter, null);
    }

    @Test
    void changingTheApplicationReopensTheAppealInPlace() {
        FormView bill = Host.openForm("caqm_cerappealbill", 1330L);
        // changeapply opens a lookup offering 1320 and 1324. Picking 1324 reopens the appeal
        // inside the current form with that application and org 10.
        Host.click(bill, "changeapply");
        ListView f7 = (ListView) child(bill, "bos_listf7");
        assertEquals(Arrays.asList(1320L, 1324L), f7.getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        f7.pick(1324L);
        FormView reopened = child(bill, "caqm_cerappealbill");
        assertEquals(ShowType.InCurrentForm, reopened.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(1324L, reopened.getModel().getDataEntity().getLong("cerapply.id"));
        assertEquals(10L, reopened.getModel().getDataEntity().getLong("org.id"));
    }

    @Test
    void doneAndTerminatedAppealsShowTheirOutcome() {
        FormView done = Host.openForm("caqm_cerappealbill", 1332L);
        // A done appeal shows its current review with result 10, coloured by a client action,
        // together with the pass panel and the end time; changeapply is hidden.
        assertEquals("10", done.getModel().getEntryEntity("currexaminfoentry").get(0).getString("currexamresult"));
        assertTrue(done.getClientActions().contains("currexaminfoentry.setCellForeColor[currexamresult, 0, #1ba854]"));
        assertTrue(done.isVisible("appelexampanel") && done.isVisible("appealresultpass") && !done.isVisible("appealresultnopass"));
        assertEquals("复核通过", done.getModel().getDataEntity().getString("curropinion1"));
        assertTrue(done.isVisible("processendtime") && !done.isVisible("changeapply"));
        // The header receives statusTip 30 as a custom parameter.
        assertEquals("30", child(done, "caqm_appealhead").getFormShowParameter().getCustomParam("statusTip"));

        FormView ended = Host.openForm("caqm_cerappealbill", 1333L);
        // A terminated appeal shows the handler and the refusal opinion, hides appealtime, and
        // fills in the rejecter and reject time.
        assertTrue(ended.isVisible("handler") && ended.isVisible("refuseopinion") && !ended.isVisible("appealtime"));
        assertEquals(1302L, ended.getModel().getDataEntity().getLong("rejecthandler.id"));
        assertEquals("2026-03-05", new java.text.SimpleDateFormat("yyyy-MM-dd").format(ended.getModel().getValue("rejecttime")));
        FormView head = child(ended, "caqm_appealhead");
        assertEquals("已终止", head.getModel().getValue("terminate"));
        assertEquals("王主管", head.getModel().getValue("terminater"));
    }

    @Test
    void withdrawingAsksFirstThenResetsTheAppeal() {
        FormView bill = Host.openForm("caqm_cerappealbill", 1331L);
        // unsubmit only posts the confirmation, so the stored appealstatus stays 2 until the
        // answer.
        bill.invokeOperation("unsubmit");
        assertTrue(last(bill).startsWith("confirm: 将终止并撤回认证申诉，确认继续？"));
        assertEquals("2", stored(1331L).getString("appealstatus"));
        // Yes resets appealstatus to 1 and billstatus to A and deletes the handling bill; the
        // communications read 3, 2, 3 in query order.
        Host.answer(bill, MessageBoxResult.Yes);
        assertEquals("1", stored(1331L).getString("appealstatus"));
        assertEquals("A", stored(1331L).getString("billstatus"));
        assertTrue(Store.query("caqm_appealdeal", new QFilter("cerappeal.id", "=", 1331L)).isEmpty());
        assertEquals(Arrays.asList("3", "2", "3"), Store.query("caqm_appealcommbill", new QFilter("cerappeal.id", "=", 1331L))
            .stream().map(c -> c.getString("commstatus")).collect(Collectors.toList()));

        // Withdrawing the already reset bill gives an error.
        bill.invokeOperation("unsubmit");
        assertEquals("error: 只能撤回申诉中的申诉。", last(bill));

        // Appeal 14161 has later stages. Withdrawing it sets its arrangement to 5, its two exam
        // bills to 20 and 30, and its resolution to 3.
        bill = Host.openForm("caqm_cerappealbill", 14161L);
        bill.invokeOperation("unsubmit");
        Host.answer(bill, MessageBoxResult.Yes);
        assertEquals("5", Store.load("caqm_appealarrange", 14210L).getString("arrangestatus"));
        assertEquals(Arrays.asList("20", "30"), Arrays.asList(Store.load("caqm_appealexambill", 14300L)
            .getString("appealexamstatus"), Store.load("caqm_appealexambill", 14301L).getString("appealexamstatus")));
        assertEquals("3", Store.load("caqm_appealreso", 14400L).getString("appealresostatus"));
    }

    @Test
    void withdrawalAfterTheStartEndsItsTasksAndKeepsTheConsentedHandling() {
        // After 33520 is withdrawn, review 33523 has its re-exam panel disabled and resolution
        // 33524 hides its edit panel. After their own submit and consent, the review reads 30, the
        // resolution 3 and the appeal 1.
        FormView bill = Host.openForm("caqm_cerappealbill", 33520L);
        bill.invokeOperation("unsubmit");
        Host.answer(bill, MessageBoxResult.Yes);
        FormView review = Host.openForm("caqm_appealexambill", 33523L);
        assertFalse(review.isEnabled("examagainpanel"));
        review.invokeOperation("submit");
        FormView resolution = Host.openForm("caqm_appealreso", 33524L);
        assertFalse(resolution.isVisible("editcurrresoinfo"));
        resolution.invokeOperation("consent");
        assertEquals(Arrays.asList("30", "3", "1"), Arrays.asList(Store.load("caqm_appealexambill", 33523L)
            .getString("appealexamstatus"), Store.load("caqm_appealreso", 33524L).getString("appealresostatus"),
            stored(33520L).getString("appealstatus")));
        // Resubmitting keeps the consented handling bill at C and adds a new one at A.
        bill.invokeOperation("submit");
        assertEquals(Arrays.asList("C", "A"), Store.query("caqm_appealdeal", new QFilter("cerappeal.id", "=", 33520L))
            .stream().map(d -> d.getString("billstatus")).collect(Collectors.toList()));
    }

    @Test
    void viewApplicationOpensTheLinkedApplicationReadOnly() {
        FormView bill = Host.openForm("caqm_cerappealbill", 1331L);
        // viewapplybill opens the linked application in view mode, with formPkId as the string
        // 1321; from the handling form it opens the caqm_cerapplybill form instead.
        Host.itemClick(bill, "advcontoolbarap1", "viewapplybill");
        FormShowParameter shown = child(bill, "caqm_empapplybill").getFormShowParameter();
        assertEquals("1321", shown.getCustomParam("formPkId"));
        assertEquals(OperationStatus.VIEW, shown.getStatus());

        FormView deal = Host.openForm("caqm_appealdeal", 1342L);
        Host.itemClick(deal, "advcontoolbarap1", "viewapplybill");
        assertEquals("1321", child(deal, "caqm_cerapplybill").getFormShowParameter().getCustomParam("formPkId"));

        // A new appeal with no application gets a tip instead.
        FormView empty = Host.openForm("caqm_cerappealbill", null);
        Host.itemClick(empty, "advcontoolbarap1", "viewapplybill");
        assertEquals("tip: 请先选择认证申请单。", last(empty));
    }

    /**
     * Row ids in list order; EmpAppealListTest uses this too.
     */
    static List<Long> ids(ListView list) {
        return list.getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }
}
