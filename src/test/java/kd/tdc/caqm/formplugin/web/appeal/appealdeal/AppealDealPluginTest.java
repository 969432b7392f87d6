/*
 * Drives the appeal handling form for record 1342 as user 1 and checks what it shows and how its
 * operations change stored data. Every test reloads the data file and reopens the form, so changes
 * to the store last only within one test. Child dialogs, cards and detail pages are reached by
 * form id through child, and outcomes are read from the store, from the form model, or from the
 * newest message through last. Several operations first post a confirmation and act only after
 * Host.answer replies Yes.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealdeal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

class AppealDealPluginTest {

    /**
     * Handling form under test, reopened on record 1342 before every test.
     */
    private FormView deal;

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(1L);
        deal = Host.openForm("caqm_appealdeal", 1342L);
    }

    /**
     * Returns the most recently opened child with the given form id, because reduce keeps the
     * later of each pair; get throws if no such child was opened.
     */
    private static FormView child(FormView view, String formId) {
        return view.getChildren().stream().filter(c -> formId.equals(c.getFormShowParameter().getFormId()))
            .reduce((a, b) -> b).get();
    }

    /**
     * Newest message posted to the view; this fails with an index error when the view has no
     * messages.
     */
    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    /**
     * Communicator names from the communication entry, in row order.
     */
    private List<String> commers() {
        return deal.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("commer"))
            .collect(Collectors.toList());
    }

    @Test
    void handlingShowsReviewsCommunicationsAndCards() {
        DynamicObject exam = deal.getModel().getEntryEntity("examentry").get(0);
        assertEquals("王主管", exam.getString("examinename"));
        assertEquals("E1311", exam.getString("exernum"));
        // The first review row's result cell is coloured by a client action, which is checked as
        // its literal action string.
        assertTrue(deal.getClientActions().contains("examentry.setCellForeColor[examineresult, 0, #FB2323]"));
        assertEquals("王主管 E1311", deal.getModel().getValue("resoer"));
        FormShowParameter reso = child(deal, "caqm_showresoinfo").getFormShowParameter();
        assertEquals("20", reso.getCustomParam("cerResultStr"));
        assertEquals(1341L, (long) reso.getCustomParam("billId"));
        assertEquals(Arrays.asList("赵沟通", "钱沟通", "孙沟通"), commers());
        // The third communication row's suggestion reads as an empty string, not null.
        assertEquals("", deal.getModel().getEntryEntity("entryentity").get(2).getString("appealsugg"));
        EntryGrid grid = deal.getControl("entryentity");
        // Row 0 keeps every row operation, while row 1 hides only cancelcomm, which the cancel
        // test relies on.
        assertTrue(grid.getHiddenOperateItems(0).isEmpty());
        assertEquals(Arrays.asList("cancelcomm"), grid.getHiddenOperateItems(1));
        assertTrue(deal.isVisible("commresultpanel") && deal.isVisible("appealtime") && !deal.isVisible("dealuser"));
        assertFalse(deal.isVisible("appelexampanel"));
        assertEquals("申诉中", child(deal, "caqm_appealhead").getModel().getValue("status"));
        assertTrue(deal.getControl("attachmentpanel").describe().contains("申诉证明.pdf"));
    }

    @Test
    void arrangingCommunicationPicksPeopleThenRunsTheArrangement() {
        // Records each operation key with its commers option, so the test can see which operations
        // run after the dialog's OK closes it.
        List<String> run = new ArrayList<>();
        deal.addPlugin(new AbstractFormPlugin() {
            @Override
            public void beforeDoOperation(BeforeDoOperationEventArgs args) {
                FormOperate operate = (FormOperate) args.getSource();
                run.add(operate.getOperateKey() + " " + operate.getOption().getVariableValue("commers", ""));
            }
        });
        Host.itemClick(deal, "toolbarap", "commarrange");
        FormView dialog = child(deal, "caqm_commdialog");
        assertEquals("王主管", ((Label) dialog.getControl("supname")).getText());
        assertFalse(dialog.isVisible("orgchargerinfoflex"));
        assertEquals("请选择需要与“陈一”沟通的人员，最多可选10人。", ((Label) dialog.getControl("tips")).getText());
        // The dialog receives the people already arranged as maps keyed by employee: 1312 and
        // 1313.
        List<Map<String, Object>> handlers = dialog.getFormShowParameter().getCustomParam("commHandler");
        assertEquals(Arrays.asList(1312L, 1313L), handlers.stream().map(h -> h.get("employee")).collect(Collectors.toList()));

        // Picking 1312, who is already arranged, makes OK post a tip, and the dialog stays open.
        Host.pick(dialog, "mulperson", 1312L);
        Host.click(dialog, "btnok");
        assertEquals("tip: 已安排“赵沟通”做沟通，请添加其他沟通人员。", last(dialog));

        // Two new people fill two dialog rows. On OK the commers option lists them followed by
        // 1311, the supervisor shown in the dialog.
        Host.pick(dialog, "mulperson", 1315L, 1316L);
        assertEquals(2, dialog.getModel().getEntryEntity("entryentity").size());
        Host.click(dialog, "btnok");
        assertTrue(dialog.isClosed());
        // commarrange_do runs second to last, and refresh runs last with an empty commers option.
        assertEquals("commarrange_do 1315,1316,1311", run.get(run.size() - 2));
        assertEquals("refresh ", run.get(run.size() - 1));
        assertEquals(Arrays.asList("赵沟通", "钱沟通", "孙沟通", "周新人", "吴新人", "王主管"), commers());
        // Switching to user 1306 lists the newly made reply first, with commstatus 1, appeal 1331
        // and employee 1310.
        RequestContext.get().setCurrUserId(1306L);
        DynamicObject made = Host.openList("caqm_appealcommbill").getRows().get(0);
        assertEquals(Arrays.asList("1", 1331L, 1310L), Arrays.asList(made.getString("commstatus"),
            made.getLong("cerappeal.id"), made.getLong("employee.id")));
    }

    @Test
    void atMostTenValidCommunicationsAbandonedOnesAside() {
        // Saving reply 1344 seven times with its id set to 0 stores seven new copies, so the
        // appeal's 3 communications become 10, the limit the later tip reports.
        DynamicObject comm = Store.load("caqm_appealcommbill", 1344L);
        for (int i = 0; i < 7; i++) {
            comm.set("id", 0L);
            Store.save(comm);
        }
        deal.invokeOperation("commarrange");
        FormView dialog = child(deal, "caqm_commdialog");
        // At ten, a pick adds no dialog row and the add-person area is hidden; OK still closes the
        // dialog.
        Host.pick(dialog, "mulperson", 1315L);
        assertTrue(dialog.getModel().getEntryEntity("entryentity").isEmpty());
        assertFalse(dialog.isVisible("addpersonlapflex"));
        Host.click(dialog, "btnok");
        assertTrue(dialog.isClosed());

        // Arranging again at ten posts a tip on the handling form and opens no dialog at all.
        deal.invokeOperation("commarrange");
        assertEquals("tip: 当前已安排 10 人，最多可安排10人进行沟通。", last(deal));
        assertTrue(deal.getChildren().stream().noneMatch(c -> "caqm_commdialog".equals(c.getFormShowParameter().getFormId())));
    }

    @Test
    void withNoCommunicationYetSomeoneMustBeArranged() {
        // With every reply of appeal 1331 deleted, removing the supervisor leaves the dialog with
        // nobody in it.
        Store.delete("caqm_appealcommbill", new QFilter("cerappeal.id", "=", 1331L));
        deal.invokeOperation("commarrange");
        FormView dialog = child(deal, "caqm_commdialog");
        Host.click(dialog, "deletesup");
        // With nobody in the dialog, OK posts a tip and the dialog stays open.
        Host.click(dialog, "btnok");
        assertEquals("tip: 请添加至少一位沟通人员。", last(dialog));
        assertFalse(dialog.isClosed());
    }

    @Test
    void cancellingACommunicationAsksThenDeletesIt() {
        // Row 1 hides cancelcomm; invoking it anyway yields the status-changed error.
        deal.getModel().setEntryCurrentRowIndex("entryentity", 1);
        deal.invokeOperation("cancelcomm");
        assertEquals("error: 当前单据状态已发生变更，请重新打开页面。", last(deal));

        deal.getModel().setEntryCurrentRowIndex("entryentity", 0);
        deal.invokeOperation("cancelcomm");
        // On row 0 the operation only asks for confirmation; the Yes answer then deletes reply
        // 1344 and drops its row from the entry.
        assertEquals("confirm: 确定撤回“赵沟通”的申诉沟通流程吗？ [OKCancel]", last(deal));
        Host.answer(deal, MessageBoxResult.Yes);
        assertNull(Store.load("caqm_appealcommbill", 1344L));
        assertEquals(Arrays.asList("钱沟通", "孙沟通"), commers());
        assertEquals("success: 操作成功。", last(deal));
    }

    @Test
    void consentValidatesAsksThenAccepts() {
        deal.invokeOperation("consent");
        assertEquals("confirm: 接受申诉后，“陈一”的申诉流程将进入下一阶段，确认继续？ [OKCancel]", last(deal));
        // While the confirmation is pending nothing is stored, so billstatus is still A.
        assertEquals("A", Store.load("caqm_appealdeal", 1342L).getString("billstatus"));
        Host.answer(deal, MessageBoxResult.Yes);
        // After Yes, the handling bill has dealresult 1 and billstatus C, and appeal 1331 has
        // dealstatus 2 and actvstatus 2. An arrangement for the appeal also appears, linked to
        // application 1321 with arrangestatus 1.
        DynamicObject stored = Store.load("caqm_appealdeal", 1342L);
        assertEquals("1", stored.getString("dealresult"));
        assertEquals("C", stored.getString("billstatus"));
        DynamicObject appeal = Store.load("caqm_cerappealbill", 1331L);
        assertEquals(Arrays.asList("2", "2"), Arrays.asList(appeal.getString("dealstatus"), appeal.getString("actvstatus")));
        assertTrue(deal.isVisible("dealuser") && !deal.isVisible("appealtime"));
        DynamicObject arrange = Host.openList("caqm_appealarrange").getRows().stream()
            .filter(r -> r.getLong("cerappeal.id") == 1331L).findFirst().get();
        assertEquals(Arrays.asList("1", 1321L), Arrays.asList(arrange.getString("arrangestatus"), arrange.getLong("cerapply.id")));

        // Once billstatus is C, consenting again is refused with an error.
        deal.invokeOperation("consent");
        assertEquals("error: 只能受理暂存的申诉处理单。", last(deal));
    }

    @Test
    void rejectTakesTheOpinionThenEndsTheAppeal() {
        // Reject opens a dialog that takes the opinion. OK sets appealstatus 4 on the appeal and
        // stores the opinion and user 1 as handler; the handling bill gets dealresult 2.
        Host.itemClick(deal, "toolbarap", "rejectbar");
        FormView dialog = child(deal, "caqm_appealreject");
        assertTrue(((Label) dialog.getControl("tips")).getText().startsWith("拒绝申诉后， 将终止“陈一”的申诉流程"));
        dialog.getModel().setValue("refuseopinion", "证据不足");
        Host.click(dialog, "btnok");
        assertTrue(dialog.isClosed());
        DynamicObject appeal = Store.load("caqm_cerappealbill", 1331L);
        assertEquals(Arrays.asList("4", "证据不足", 1L), Arrays.asList(appeal.getString("appealstatus"),
            appeal.getString("refuseopinion"), appeal.getLong("handler.id")));
        assertEquals("2", Store.load("caqm_appealdeal", 1342L).getString("dealresult"));
        assertTrue(deal.isVisible("terminatetime"));

        // A second rejection goes through the dialog again but ends in the same error that a
        // repeated consent gives.
        deal.invokeOperation("rejectbar");
        dialog = child(deal, "caqm_appealreject");
        dialog.getModel().setValue("refuseopinion", "证据不足");
        Host.click(dialog, "btnok");
        assertEquals("error: 只能受理暂存的申诉处理单。", last(deal));

        // The accept dialog is opened directly with an appealer name, to check its label text and
        // that OK returns isClose true.
        FormShowParameter accept = new FormShowParameter();
        accept.setFormId("caqm_appealaccept");
        accept.setCustomParam("appealer", "陈一");
        deal.showForm(accept);
        dialog = child(deal, "caqm_appealaccept");
        assertEquals("接受申诉后，“陈一”的申诉流程将进入下一阶段，确认继续？", ((Label) dialog.getControl("name")).getText());
        Host.click(dialog, "btnok");
        assertEquals(Boolean.TRUE, ((Map<?, ?>) dialog.getReturnData()).get("isClose"));
    }

    @Test
    void applicationCardOpensTheApplicationAndTheStandard() {
        // Clicking the application value on the card opens application 1321 as a bill.
        Host.click(child(deal, "caqm_cerapplyinfo"), "cerapply_value");
        assertEquals(1321L, ((BillShowParameter) child(deal, "caqm_cerapplybill").getFormShowParameter()).getPkId());
        // The same card on reply 1344 opens the standard detail with standId 301 and cerlevel 42.
        FormView comm = Host.openForm("caqm_appealcommbill", 1344L);
        Host.click(child(comm, "caqm_cerapplyinfo"), "cerlevel_value");
        FormShowParameter detail = child(comm, "caqm_cerstddetail").getFormShowParameter();
        assertEquals(Arrays.asList(301L, 42L), Arrays.asList(detail.getCustomParam("standId"), detail.getCustomParam("cerlevel")));
    }

    @Test
    void examinationDetailAndList() {
        // The review row must be current before its view item is clicked; the detail then opens
        // with the apply tag and review id 1338.
        deal.getModel().setEntryCurrentRowIndex("examentry", 0);
        Host.itemClick(deal, "examentry", "watchexam");
        FormShowParameter detail = child(deal, "caqm_arrangedetail").getFormShowParameter();
        assertEquals("exdetail_tag_apply", detail.getCustomParam("exdetail_tag"));
        assertEquals(1338L, (long) detail.getCustomParam("id"));

        ListView list = Host.openList("caqm_appealdeal");
        assertTrue(list.getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()).containsAll(Arrays.asList(1342L, 1343L)));
        // Every employee column in the handling list is fixed.
        assertTrue(list.getColumns().stream().filter(c -> c.getListFieldKey().startsWith("employee.")).allMatch(c -> c.isFixed()));
    }
}
