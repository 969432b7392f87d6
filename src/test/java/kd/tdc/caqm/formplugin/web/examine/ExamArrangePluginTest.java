/*
 * Tests the arrangement bill "caqm_examschedule". It covers picking judges and a resolution
 * person, starting the exam, removing judges, the progress view of a started arrangement, and
 * changing a judge or the resolution person afterwards, for platform users and for scope-group
 * members. Picks go through an F7 list opened as the newest child, and confirmations come back as
 * messages answered with Host.answer. Each change is checked both on the form and in the Store.
 * Starting creates one examination per judge plus a resolution, and submitting every examination
 * moves the arrangement and its application on; the first test traces that whole chain.
 */
package kd.tdc.caqm.formplugin.web.examine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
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
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.tdc.caqm.bussiness.application.external.MessageService;

class ExamArrangePluginTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(1L);
    }

    private static ListView f7(FormView view) {
        // The cast fails if the newest child is not a list.
        return (ListView) view.getChildren().get(view.getChildren().size() - 1);
    }

    private static List<Long> ids(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.getLong(field)).collect(Collectors.toList());
    }

    private static String lastMessage(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    private static List<Long> examineHandlers(long arrangeId) {
        // Returns the handler user ids of an arrangement's examinations, in Store query order.
        return Store.query("caqm_cerexamine", new QFilter("examschedule.id", "=", arrangeId)).stream()
            .map(e -> e.getLong("handler.id")).collect(Collectors.toList());
    }

    private static void changeJudge(FormView bill, int row) {
        // changeexamer acts on the current examinentity row, so the row must be made current
        // before the operate click.
        bill.getModel().setEntryCurrentRowIndex("examinentity", row);
        Host.itemClick(bill, "operate", "changeexamer");
    }

    @Test
    void judgesAndResolutionArePickedThenTheExamStarts() {
        FormView bill = Host.openForm("caqm_examschedule", 10200L);
        assertEquals(1, bill.getModel().getEntryEntity("entryentity").size());
        assertEquals("Java开发工程师", bill.getModel().getValue("cerstandview"));
        // dealuser stays hidden while the arrangement has not started.
        assertFalse(bill.isVisible("dealuser"));

        Host.click(bill, "addexamer");
        List<Long> users = ids(f7(bill).getRows(), "id");
        // The judge F7 lists users 10001 to 10003 but not 10004.
        assertTrue(users.containsAll(Arrays.asList(10001L, 10002L, 10003L)) && !users.contains(10004L));
        f7(bill).pick(10001L, 10002L);
        // Picked judges fill examertxt joined by ";" and add one examerentity row per user, in
        // pick order.
        assertEquals("评委甲;评委乙", bill.getModel().getValue("examertxt"));
        assertEquals(Arrays.asList(10001L, 10002L), ids(bill.getModel().getEntryEntity("examerentity"), "entityexamerbosuser.id"));

        Host.click(bill, "addresoer");
        f7(bill).pick(10002L);
        assertEquals("评委乙", bill.getModel().getValue("resoertxt"));
        // Once a resolution person is set, the add card is hidden, so only one can be picked.
        assertFalse(bill.isVisible("addresoercardentry"));

        // Start asks a confirmation naming the employee. Yes stores examinestatus "2" with both
        // judges and hides the toolbar. It also sets judgetotalcount to 2 and creates one
        // examination per judge, handled by that judge. The application's actvstatus becomes "4",
        // and the resolution gets examinenum 2.
        Host.click(bill, "btnstart");
        assertEquals("confirm: 将要启动“张明”的考核，确认继续？ [OKCancel]", lastMessage(bill));
        Host.answer(bill, MessageBoxResult.Yes);
        DynamicObject stored = Store.load("caqm_examschedule", 10200L);
        assertEquals("2", stored.getString("examinestatus"));
        assertEquals(2, stored.getDynamicObjectCollection("examerentity").size());
        assertFalse(bill.isVisible("baritemap"));
        assertEquals("2", ((Label) bill.getControl("judgetotalcount")).getText());
        assertEquals(Arrays.asList(10001L, 10002L), examineHandlers(10200L));
        assertEquals("4", Store.load("caqm_cerapplybill", 10100L).getString("actvstatus"));
        assertEquals(2, Store.query("caqm_cerresolution", new QFilter("examschedule.id", "=", 10200L)).get(0)
            .getInt("examinenum"));
        // As resolution user 10002, the resolution list has exactly one row, and its billno
        // carries the prefix.
        RequestContext.get().setCurrUserId(10002L);
        assertEquals(Arrays.asList(true), Host.openList("caqm_cerresolution").getRows().stream()
            .map(r -> r.getString("billno").startsWith("CERRESOLUTION-")).collect(Collectors.toList()));

        List<DynamicObject> examines = Store.query("caqm_cerexamine", new QFilter("examschedule.id", "=", 10200L));
        // Each examination has its own bill number. The arrangement stays at "2" after the first
        // submit. It reaches "3", with the application's actvstatus at "5", only after the second
        // and last submit.
        assertNotEquals(examines.get(0).getString("billno"), examines.get(1).getString("billno"));
        Host.openForm("caqm_cerexamine", examines.get(0).getPkValue()).invokeOperation("submit");
        assertEquals("2", Store.load("caqm_examschedule", 10200L).getString("examinestatus"));
        Host.openForm("caqm_cerexamine", examines.get(1).getPkValue()).invokeOperation("submit");
        assertEquals("3", Store.load("caqm_examschedule", 10200L).getString("examinestatus"));
        assertEquals("5", Store.load("caqm_cerapplybill", 10100L).getString("actvstatus"));
    }

    @Test
    void removingJudgesKeepsTheSelectionInStep() {
        FormView bill = Host.openForm("caqm_examschedule", 10200L);
        Host.click(bill, "addexamer");
        f7(bill).pick(10001L, 10002L);
        bill.getModel().setEntryCurrentRowIndex("examerentity", 0);
        // Deleting examerentity row 0 also drops 10001 from the bos_examer multi-select, keeping
        // both in step.
        bill.invokeOperation("deleexam");
        assertEquals(Arrays.asList(10002L), ids(bill.getModel().getEntryEntity("bos_examer"), "fbasedataid.id"));

        // Turning judgeseval off clears every judge row and hides the judge flex.
        bill.getModel().setValue("judgeseval", false);
        assertEquals(0, bill.getModel().getEntryEntity("examerentity").size());
        assertFalse(bill.isVisible("examerentryflex"));
    }

    @Test
    void progressViewCountsMarksAndRefusesSaving() {
        FormView bill = Host.openForm("caqm_examschedule", 10210L);
        // 3 judges with 1 finished gives 1/3, shown with one decimal as "33.3%".
        assertEquals("3", ((Label) bill.getControl("judgetotalcount")).getText());
        assertEquals("1", ((Label) bill.getControl("completedcount")).getText());
        assertEquals("33.3%", ((Label) bill.getControl("finishrate")).getText());
        assertTrue(bill.getClientActions().contains("examinentity.setCellForeColor[examineresult, 1, #1ba854]"));
        // Row 0 hides viewdetails and row 1 hides changeexamer.
        EntryGrid grid = bill.getControl("examinentity");
        assertEquals(Arrays.asList("viewdetails"), grid.getHiddenOperateItems(0));
        assertEquals(Arrays.asList("changeexamer"), grid.getHiddenOperateItems(1));

        // Saving a started arrangement is refused with the started-or-terminated error.
        bill.invokeOperation("save");
        assertEquals("error: 当前员工的考核流程已启动/终止，请刷新状态。", lastMessage(bill));

        bill.getModel().setEntryCurrentRowIndex("examinentity", 1);
        Host.itemClick(bill, "operate", "viewdetails");
        FormView detail = bill.getChildren().get(bill.getChildren().size() - 1);
        assertEquals("caqm_arrangedetail", detail.getFormShowParameter().getFormId());
        // viewdetails on row 1 passes examination 10301 as the detail's id.
        assertEquals(10301L, (Long) detail.getFormShowParameter().getCustomParam("id"));
    }

    @Test
    void aPlatformJudgeChangeMovesTheExamineAndItsMessages() {
        // The message to 10003 for examination 10302 is sent first, so the change can be seen to
        // move it.
        new MessageService().sendTemplateMessage(10302L, 10003L, "caqm_cerexamine", "caqm_arrtoexamine");
        FormView bill = Host.openForm("caqm_examschedule", 10210L);
        changeJudge(bill, 2);
        List<Long> users = ids(f7(bill).getRows(), "id");
        // The change F7 excludes the current judge 10003, and also 10004.
        assertTrue(users.contains(10005L) && !users.contains(10003L) && !users.contains(10004L));
        f7(bill).pick(10005L);
        assertEquals("confirm: 将要对评委进行以下人员变更：孙七 -> 吴十，请确认是否继续？ [OKCancel]", lastMessage(bill));
        Host.answer(bill, MessageBoxResult.Yes);

        // After Yes, examination 10302's handler is 10005, and the single message now has receiver
        // 10005, so it moved and was not duplicated. Stored examertxt uses "," and the entry keeps
        // the new judge in third place.
        assertEquals("success: 变更成功", lastMessage(bill));
        assertEquals(10005L, Store.load("caqm_cerexamine", 10302L).getLong("handler.id"));
        List<DynamicObject> messages = Store.query("msg_message");
        assertEquals(1, messages.size());
        assertEquals(10005L, messages.get(0).getLong("receiver"));
        DynamicObject stored = Store.load("caqm_examschedule", 10210L);
        assertEquals("评委甲,评委乙,吴十", stored.getString("examertxt"));
        assertEquals(Arrays.asList(10001L, 10002L, 10005L),
            ids(stored.getDynamicObjectCollection("examerentity"), "entityexamerbosuser.id"));

        // Cancelling a change on row 0 clears bosperson and leaves examination 10300 with its old
        // handler 10001.
        changeJudge(bill, 0);
        f7(bill).pick(10003L);
        Host.answer(bill, MessageBoxResult.Cancel);
        assertEquals(null, bill.getModel().getValue("bosperson"));
        assertEquals(10001L, Store.load("caqm_cerexamine", 10300L).getLong("handler.id"));
    }

    @Test
    void aResolutionChangeAsksAndCanBeUndone() {
        FormView bill = Host.openForm("caqm_examschedule", 10210L);
        Host.click(bill, "changeresoer");
        f7(bill).pick(10001L);
        assertEquals("confirm: 将要对评委进行以下人员变更：评委乙 -> 评委甲，请确认是否继续？ [OKCancel]", lastMessage(bill));
        Host.answer(bill, MessageBoxResult.Cancel);
        // Cancel keeps bos_resoer at 10002.
        assertEquals(10002L, bill.getModel().getDataEntity().getLong("bos_resoer.id"));

        Host.click(bill, "changeresoer");
        f7(bill).pick(10001L);
        // Yes moves the resolution person to 10001 on the arrangement, on resolution 10400's
        // dealuser and on its activity handlers.
        Host.answer(bill, MessageBoxResult.Yes);
        assertEquals("success: 变更成功", lastMessage(bill));
        assertEquals(10001L, Store.load("caqm_examschedule", 10210L).getLong("bos_resoer.id"));
        assertEquals(10001L, Store.load("caqm_cerresolution", 10400L).getLong("dealuser.id"));
        assertEquals(10400L, Store.query("caqm_cerresolution", new QFilter("activityins.handlers.fbasedataid", "=",
            10001L)).get(0).getPkValue());
    }

    @Test
    void scopeJudgeChangesGoToTheMembersUsers() {
        // Arrangement 10220 uses scope-group members. The F7 lists the members 10042 and 10043,
        // and the examination stores the member in cergroupentry and the member's user 10001 as
        // handler.
        FormView bill = Host.openForm("caqm_examschedule", 10220L);
        changeJudge(bill, 0);
        assertEquals(Arrays.asList(10042L, 10043L), ids(f7(bill).getRows(), "id"));
        f7(bill).pick(10042L);
        assertEquals("confirm: 将要对评委进行以下人员变更：孙七 -> 钱八，请确认是否继续？ [OKCancel]", lastMessage(bill));
        Host.answer(bill, MessageBoxResult.Yes);
        DynamicObject examine = Store.load("caqm_cerexamine", 10310L);
        assertEquals(10001L, examine.getLong("handler.id"));
        assertEquals(10042L, examine.getLong("cergroupentry.id"));
        // The examer multi-select now lists the new member first, and examertxt uses ",".
        assertEquals(Arrays.asList(10042L, 10041L), ids(bill.getModel().getEntryEntity("examer"), "fbasedataid.id"));
        assertEquals("钱八,赵六", bill.getModel().getValue("examertxt"));

        changeJudge(bill, 1);
        // Picking member 10040 on row 1 gives handler 10003 and sets exameruk to the member's
        // employee key "emp-10021".
        f7(bill).pick(10040L);
        Host.answer(bill, MessageBoxResult.Yes);
        assertEquals(10003L, Store.load("caqm_cerexamine", 10311L).getLong("handler.id"));
        assertEquals("emp-10021", bill.getModel().getEntryEntity("examerentity").get(1).getString("exameruk"));
    }

    @Test
    void aResolvedApplicationKeepsItsResolutionPerson() {
        // 10220's resolution is already resolved. The detail button shows, and a change to 10043
        // ends in the change-failed error while resoer stays 10042.
        FormView bill = Host.openForm("caqm_examschedule", 10220L);
        assertTrue(bill.isVisible("showresodetail"));
        assertEquals("钱八", bill.getModel().getValue("resoerperson"));
        Host.click(bill, "changeresoer");
        assertEquals(Arrays.asList(10043L), ids(f7(bill).getRows(), "id"));
        f7(bill).pick(10043L);
        Host.answer(bill, MessageBoxResult.Yes);
        assertTrue(bill.getMessages().contains("error: 变更失败，“钱八”已完成结果决议或单据已终止。"));
        assertEquals(10042L, bill.getModel().getDataEntity().getLong("resoer.id"));

        Host.click(bill, "showresodetail");
        FormView detail = bill.getChildren().get(bill.getChildren().size() - 1);
        // The detail opens "caqm_cerresolution_ly" with the stored opinion.
        assertEquals("caqm_cerresolution_ly", detail.getFormShowParameter().getFormId());
        assertEquals("同意认证", detail.getModel().getValue("opinion"));
    }

    @Test
    void aScopeArrangementTakesEmployeesAndDelegates() {
        FormView bill = Host.openForm("caqm_examschedule", 10230L);
        // Setting cergroup 10030 first limits the judge F7 to its members 10040 to 10043.
        bill.getModel().setValue("cergroup", 10030L);
        Host.click(bill, "addexamer");
        assertEquals(Arrays.asList(10040L, 10041L, 10042L, 10043L), ids(f7(bill).getRows(), "id"));
        f7(bill).pick(10040L, 10042L);
        DynamicObjectCollection judges = bill.getModel().getEntryEntity("examerentity");
        assertEquals("孙七", judges.get(0).getString("examername"));
        // Member 10040 is marked as an employee with isemp "1", while member 10042 links committee
        // person 10035.
        assertEquals("1", judges.get(0).getString("isemp"));
        assertEquals(10035L, judges.get(1).getLong("ctteeper.id"));
        assertEquals("孙七;钱八", bill.getModel().getValue("examertxt"));

        Host.click(bill, "addresoer");
        f7(bill).pick(10042L);
        // The resolution row takes the member's name and number, and cttresoer becomes 10035.
        DynamicObject resolution = bill.getModel().getEntryEntity("resoentry").get(0);
        assertEquals("钱八", resolution.getString("resoername"));
        assertEquals("C01", resolution.getString("resoernum"));
        assertEquals(10035L, bill.getModel().getDataEntity().getLong("cttresoer.id"));

        // Start makes handlers 10003 and 10001 and resolution dealuser 10001, the users behind the
        // picked members.
        Host.click(bill, "btnstart");
        Host.answer(bill, MessageBoxResult.Yes);
        assertEquals(Arrays.asList(10003L, 10001L), examineHandlers(10230L));
        assertEquals(10001L, Store.query("caqm_cerresolution", new QFilter("examschedule.id", "=", 10230L)).get(0)
            .getLong("dealuser.id"));
    }

    @Test
    void aMaterialTemplateDownloads() {
        FormView bill = Host.openForm("caqm_examschedule", 10200L);
        // The template link must yield a "download: " message that ends with the URL plus fId
        // "caqm_examschedule".
        Host.hyperLinkClick(bill, "entryentity", "templatename", 0);
        assertTrue(lastMessage(bill).startsWith("download: "));
        assertTrue(lastMessage(bill).endsWith("/caqm/edu.docx&fId=caqm_examschedule&appId=caqm"));
    }
}
