/*
 * Drives the caqm_appealarrange bill through the stub host: picking reviewers and a resolver,
 * starting the review and following its review and resolution bills, showing progress and results,
 * and changing a reviewer or resolver for platform users and for group members. Each test reloads
 * the stub data as user 1 and opens a bill by id. A picker or detail page is always the newest
 * child of the bill, so f7 and the detail lookups must run straight after the click that opens
 * them. Confirm prompts leave the store untouched until Host.answer supplies Yes or Cancel.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealarrange;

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

import kd.bos.bill.OperationStatus;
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
import kd.tdc.caqm.formplugin.web.appeal.resolution.AppealResoluteParticipantPlugin;

class CerAppealArrangePluginTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * Casts the newest child page to a list, which is the F7 picker the last click opened.
     */
    private static ListView f7(FormView view) {
        return (ListView) view.getChildren().get(view.getChildren().size() - 1);
    }

    private static List<Long> ids(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.getLong(field)).collect(Collectors.toList());
    }

    private static String lastMessage(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    private static String label(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    /**
     * The current row chooses which reviewer the changeexamer item acts on, so it has to be set
     * first.
     */
    private static void changeJudge(FormView bill, int row) {
        bill.getModel().setEntryCurrentRowIndex("examinentity", row);
        Host.itemClick(bill, "operate", "changeexamer");
    }

    @Test
    void reviewersAndResolverArePickedThenTheReviewStarts() {
        FormView bill = Host.openForm("caqm_appealarrange", 14200L);
        assertEquals(OperationStatus.EDIT, bill.getFormShowParameter().getStatus());
        assertEquals("测试工程师", bill.getModel().getValue("cerstandview"));
        assertFalse(bill.isVisible("dealuser"));

        // The reviewer picker offers 14001 to 14003 but not 14005.
        Host.click(bill, "addexamer");
        List<Long> users = ids(f7(bill).getRows(), "id");
        assertTrue(users.containsAll(Arrays.asList(14001L, 14002L, 14003L)) && !users.contains(14005L));
        f7(bill).pick(14001L, 14002L);
        assertEquals("评委甲;评委乙", bill.getModel().getValue("examertxt"));
        assertEquals(Arrays.asList(14001L, 14002L), ids(bill.getModel().getEntryEntity("examerentity"), "entityexamerbosuser.id"));

        // Once a resolver is picked, its add card is hidden.
        Host.click(bill, "addresoer");
        f7(bill).pick(14002L);
        assertEquals("评委乙", bill.getModel().getValue("resortxt"));
        assertFalse(bill.isVisible("addresoercardentry"));

        // Start only asks for confirmation; the status stays "1" until the answer.
        Host.click(bill, "btnstart");
        assertEquals("confirm: 将要启动“张明”的复核，确认继续？ [OKCancel]", lastMessage(bill));
        assertEquals("1", Store.load("caqm_appealarrange", 14200L).getString("arrangestatus"));
        // After Yes the arrangement is saved with status "2", two reviewers and the resolver in
        // both resoluteuser and resoentry, and the form turns to view status.
        Host.answer(bill, MessageBoxResult.Yes);
        DynamicObject stored = Store.load("caqm_appealarrange", 14200L);
        assertEquals("2", stored.getString("arrangestatus"));
        assertEquals(2, stored.getDynamicObjectCollection("examerentity").size());
        assertEquals(14002L, stored.getLong("resoluteuser.id"));
        assertEquals(14002L, stored.getDynamicObjectCollection("resoentry").get(0).getLong("entityresoerrbosuser.id"));
        assertEquals(OperationStatus.VIEW, bill.getFormShowParameter().getStatus());
        assertEquals("2", label(bill, "judgetotalcount"));
        // One review bill is made per reviewer, in pick order, and the resolution bill of appeal
        // 14160 goes to the resolver, whose appeal status becomes "3".
        assertEquals(Arrays.asList(14001L, 14002L), Store.query("caqm_appealexambill", new QFilter("cerappealarr.id", "=",
            14200L)).stream().map(e -> e.getLong("handler.id")).collect(Collectors.toList()));
        assertEquals(14002L, resolution(14160L).getLong("handler.id"));
        assertEquals("3", Store.load("caqm_cerappealbill", 14160L).getString("actvstatus"));

        List<DynamicObject> reviews = Store.query("caqm_appealexambill", new QFilter("cerappealarr.id", "=", 14200L));
        // The arrangement stays at "2" after the first review is submitted and reaches "3" only
        // with the second; the appeal then moves to "4".
        Host.openForm("caqm_appealexambill", reviews.get(0).getPkValue()).invokeOperation("submit");
        assertEquals("2", Store.load("caqm_appealarrange", 14200L).getString("arrangestatus"));
        Host.openForm("caqm_appealexambill", reviews.get(1).getPkValue()).invokeOperation("submit");
        assertEquals("3", Store.load("caqm_appealarrange", 14200L).getString("arrangestatus"));
        assertEquals("4", Store.load("caqm_cerappealbill", 14160L).getString("actvstatus"));
    }

    private static DynamicObject resolution(long appealId) {
        return Store.query("caqm_appealreso", new QFilter("cerappeal.id", "=", appealId)).get(0);
    }

    @Test
    void aReviewWithoutJudgesGoesStraightToResolutionAndADifferentFlowIsTold() {
        // 14260 goes from start straight to status "3", without passing "2".
        FormView bill = Host.openForm("caqm_appealarrange", 14260L);
        Host.click(bill, "btnstart");
        Host.answer(bill, MessageBoxResult.Yes);
        assertEquals("3", Store.load("caqm_appealarrange", 14260L).getString("arrangestatus"));

        bill = Host.openForm("caqm_appealarrange", 14200L);
        // With resocontent set to "2", start posts a message that the judge evaluation or
        // resolution content differs from the arrangement flow of the application.
        bill.getModel().setValue("resocontent", "2");
        Host.click(bill, "btnstart");
        assertTrue(lastMessage(bill).contains("(“需评委评价”或“决议内容”的选择与认证申请时的考核安排流程存在差异。"));
    }

    @Test
    void aStartedReviewShowsItsProgress() {
        // Progress: 1 of 2 reviews done gives a finish rate of 1 / 2 = 50.0%.
        FormView bill = Host.openForm("caqm_appealarrange", 14210L);
        assertEquals(OperationStatus.VIEW, bill.getFormShowParameter().getStatus());
        assertEquals("2", label(bill, "judgetotalcount"));
        assertEquals("1", label(bill, "completedcount"));
        assertEquals("50.0%", label(bill, "finishrate"));
        assertEquals("评委乙 U14002", label(bill, "resoerperson"));
        assertTrue(bill.getClientActions().contains("examinentity.setCellForeColor[entryexresult, 0, #1ba854]"));
        EntryGrid grid = bill.getControl("examinentity");
        // Row 0's reviewer has finished, so its change item is hidden while its details stay; row
        // 1 is the reverse.
        assertEquals(Arrays.asList("changeexamer"), grid.getHiddenOperateItems(0));
        assertEquals(Arrays.asList("viewdetails"), grid.getHiddenOperateItems(1));

        // viewdetails opens caqm_arrangedetail with the row's review bill id, 14300.
        bill.getModel().setEntryCurrentRowIndex("examinentity", 0);
        Host.itemClick(bill, "operate", "viewdetails");
        FormView detail = bill.getChildren().get(bill.getChildren().size() - 1);
        assertEquals("caqm_arrangedetail", detail.getFormShowParameter().getFormId());
        assertEquals(14300L, (Long) detail.getFormShowParameter().getCustomParam("id"));
    }

    @Test
    void aPlatformReviewerChangeMovesTheTaskAndItsMessage() {
        // A task message is sent first to 14002 for review bill 14301, so the change can be seen
        // to move it.
        new MessageService().sendTemplateMessage(14301L, 14002L, "caqm_appealexambill", "caqm_appealexam");
        FormView bill = Host.openForm("caqm_appealarrange", 14210L);
        changeJudge(bill, 1);
        // The picker leaves out both current reviewers and 14005.
        List<Long> users = ids(f7(bill).getRows(), "id");
        assertTrue(users.contains(14003L) && !users.contains(14001L) && !users.contains(14002L) && !users.contains(14005L));
        f7(bill).pick(14003L);
        assertEquals("confirm: 将要对评委进行以下人员变更：评委乙 -> 王五，请确认是否继续？ [OKCancel]", lastMessage(bill));
        Host.answer(bill, MessageBoxResult.Yes);

        // The change moves the review bill's handler and the one stored message to 14003.
        assertEquals("success: 变更成功", lastMessage(bill));
        assertEquals(14003L, Store.load("caqm_appealexambill", 14301L).getLong("handler.id"));
        List<DynamicObject> messages = Store.query("msg_message");
        assertEquals(1, messages.size());
        assertEquals(14003L, messages.get(0).getLong("receiver"));
        DynamicObject stored = Store.load("caqm_appealarrange", 14210L);
        // The stored reviewer text is joined with "," here, and the new user takes the old one's
        // place in examerentity.
        assertEquals("评委甲,王五", stored.getString("examertxt"));
        assertEquals(Arrays.asList(14001L, 14003L), ids(stored.getDynamicObjectCollection("examerentity"), "entityexamerbosuser.id"));

        // Row 0's reviewer has already finished, so the change fails and bill 14300 keeps its
        // handler.
        changeJudge(bill, 0);
        f7(bill).pick(14004L);
        Host.answer(bill, MessageBoxResult.Yes);
        assertEquals("error: 变更失败，“评委甲”已完成复核评价。", lastMessage(bill));
        assertEquals(14001L, Store.load("caqm_appealexambill", 14300L).getLong("handler.id"));
    }

    @Test
    void aPlatformResolverChangeAsksAndCanBeUndone() {
        // The resolver picker leaves out the current resolver, 14002.
        FormView bill = Host.openForm("caqm_appealarrange", 14210L);
        Host.click(bill, "changeresoer");
        assertFalse(ids(f7(bill).getRows(), "id").contains(14002L));
        f7(bill).pick(14001L);
        assertEquals("confirm: 将要对评委进行以下人员变更：评委乙 -> 评委甲，请确认是否继续？ [OKCancel]", lastMessage(bill));
        // Cancel leaves the model's resolver as it was.
        Host.answer(bill, MessageBoxResult.Cancel);
        assertEquals(14002L, bill.getModel().getDataEntity().getLong("resoluteuser.id"));

        Host.click(bill, "changeresoer");
        f7(bill).pick(14001L);
        // Yes stores the new resolver, updates the label, hands resolution bill 14161 to 14001 and
        // makes 14001 that bill's only workflow participant.
        Host.answer(bill, MessageBoxResult.Yes);
        assertEquals("success: 变更成功", lastMessage(bill));
        assertEquals(14001L, Store.load("caqm_appealarrange", 14210L).getLong("resoluteuser.id"));
        assertEquals("评委甲 U14001", label(bill, "resoerperson"));
        assertEquals(14001L, resolution(14161L).getLong("handler.id"));
        assertEquals(Arrays.asList(14001L), Host.participants(AppealResoluteParticipantPlugin.class.getName(), "14161"));
    }

    @Test
    void groupChangesPickOtherMembersAndGoToTheirUsers() {
        // In a group arrangement people are shown with a member code and picked as members.
        FormView bill = Host.openForm("caqm_appealarrange", 14220L);
        assertEquals("钱八 C14035", label(bill, "resoerperson"));
        changeJudge(bill, 0);
        // Only member 14042 is offered in place of row 0's reviewer.
        assertEquals(Arrays.asList(14042L), ids(f7(bill).getRows(), "id"));
        f7(bill).pick(14042L);
        assertEquals("confirm: 将要对评委进行以下人员变更：王五 -> 钱八，请确认是否继续？ [OKCancel]", lastMessage(bill));
        Host.answer(bill, MessageBoxResult.Yes);
        // The review bill goes to user 14006, the user behind member 14042, not to the member id.
        assertEquals(14006L, Store.load("caqm_appealexambill", 14310L).getLong("handler.id"));
        assertEquals("钱八,赵六", Store.load("caqm_appealarrange", 14220L).getString("examertxt"));

        Host.click(bill, "changeresoer");
        // The resolver picker offers the other members, 14040 and 14041.
        assertEquals(Arrays.asList(14040L, 14041L), ids(f7(bill).getRows(), "id"));
        f7(bill).pick(14041L);
        assertEquals("confirm: 将要对评委进行以下人员变更：钱八 -> 赵六，请确认是否继续？ [OKCancel]", lastMessage(bill));
        Host.answer(bill, MessageBoxResult.Cancel);
        assertEquals(14042L, bill.getModel().getDataEntity().getLong("resolutemem.id"));
        Host.click(bill, "changeresoer");
        f7(bill).pick(14041L);
        Host.answer(bill, MessageBoxResult.Yes);
        DynamicObject stored = Store.load("caqm_appealarrange", 14220L);
        // The stored resolver holds the member 14041, its user 14004 and its employee 14022, with
        // cttresoer 0, and the label then shows the employee number.
        assertEquals(Arrays.asList(14041L, 14004L, 14022L, 0L), Arrays.asList(stored.getLong("resolutemem.id"),
            stored.getLong("resoluteuser.id"), stored.getLong("empresoer.id"), stored.getLong("cttresoer.id")));
        assertEquals("赵六", stored.getString("resortxt"));
        assertEquals("赵六 E14022", label(bill, "resoerperson"));
    }

    @Test
    void aResolvedReviewShowsItsResultAndKeepsItsResolver() {
        // A resolved arrangement shows its result and opinion, colours the result panel, hides the
        // resolver change button and the reviewer grid, and shows the detail button.
        FormView bill = Host.openForm("caqm_appealarrange", 14250L);
        assertEquals("评委乙 U14002", label(bill, "resoerperson"));
        assertEquals("通过", label(bill, "resoresult"));
        assertEquals("复核通过", label(bill, "opinion"));
        assertEquals("#F2FFF5", bill.getControlMetadata("resultflex").get("bc"));
        assertFalse(bill.isVisible("changeresoer"));
        assertFalse(bill.isVisible("examinentity"));
        assertTrue(bill.isVisible("showresodetail"));

        Host.click(bill, "showresodetail");
        FormView detail = bill.getChildren().get(bill.getChildren().size() - 1);
        assertEquals("reso_detail_tag_appeal", detail.getFormShowParameter().getCustomParam("exdetail_tag"));
        assertEquals(14401L, (Long) detail.getFormShowParameter().getCustomParam("id"));

        // The change is still reached through a click here, but it fails and the stored resolver
        // stays 14002.
        Host.click(bill, "changeresoer");
        f7(bill).pick(14001L);
        Host.answer(bill, MessageBoxResult.Yes);
        assertTrue(bill.getMessages().contains("error: 变更失败，“评委乙”已完成结果决议或单据已终止。"));
        assertEquals(14002L, Store.load("caqm_appealarrange", 14250L).getLong("resoluteuser.id"));
    }

    @Test
    void aGroupArrangementTakesMembersAndTheirUsers() {
        FormView bill = Host.openForm("caqm_appealarrange", 14230L);
        assertEquals("钱八", bill.getModel().getEntryEntity("resoentry").get(0).getString("resoername"));
        Host.click(bill, "addexamer");
        assertEquals(Arrays.asList(14040L, 14041L, 14042L), ids(f7(bill).getRows(), "id"));
        // Picking three members flags the first two as employees ("1") and the third not ("0");
        // the reviewer text is joined with ";".
        f7(bill).pick(14040L, 14041L, 14042L);
        DynamicObjectCollection judges = bill.getModel().getEntryEntity("examerentity");
        assertEquals(Arrays.asList("1", "1", "0"), judges.stream().map(r -> r.getString("isemp")).collect(Collectors.toList()));
        assertEquals("王五;赵六;钱八", bill.getModel().getValue("examertxt"));

        // Deleting the only resolver row empties resoentry and shows the add card again.
        bill.getModel().setEntryCurrentRowIndex("resoentry", 0);
        bill.invokeOperation("delereso");
        assertTrue(bill.getModel().getEntryEntity("resoentry").isEmpty());
        assertTrue(bill.isVisible("addresoercardentry"));
        Host.click(bill, "addresoer");
        // Picking member 14041 fills the member, its employee and its user, the same three ids the
        // resolver change stores.
        f7(bill).pick(14041L);
        DynamicObject data = bill.getModel().getDataEntity();
        assertEquals(14041L, data.getLong("resolutemem.id"));
        assertEquals(14022L, data.getLong("empresoer.id"));
        assertEquals(14004L, data.getLong("resoluteuser.id"));
        assertEquals("赵六", data.getString("resortxt"));

        // Turning off judge evaluation clears the reviewer rows and hides the reviewer title.
        bill.getModel().setValue("judgeseval", false);
        assertTrue(bill.getModel().getEntryEntity("examerentity").isEmpty());
        assertFalse(bill.isVisible("examertitleflex"));
    }
}
