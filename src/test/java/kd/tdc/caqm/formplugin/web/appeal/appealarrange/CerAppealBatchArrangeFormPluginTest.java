/*
 * Tests the batch form that arranges appeal reviews. Each test starts from the arrangement list
 * with two records selected, runs the batch check toolbar item, confirms its dialog with OK, and
 * then works on the form that opens last. The helpers read the form's "appealentity" rows, the
 * arrangement id of each row, and the operation-column buttons of a row. The tests cover adding
 * and removing arrangements through a picker, picking a resolver for one row, applying quick
 * arrangement to every row, and submitting. After a submit, the saved arrangements, review bills
 * and resolution bills are read back from Store.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealarrange;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

class CerAppealBatchArrangeFormPluginTest {

    /**
     * The arrangement list opened in setup; after a submit, its messages receive the success
     * notice.
     */
    private ListView list;
    /**
     * The batch form opened by confirming the check dialog; every test acts on it.
     */
    private FormView batch;

    /**
     * Store is cleared and reloaded before every test, because the submit test writes arrangements
     * and bills that would otherwise leak into the other tests.
     */
    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(1L);
        list = Host.openList("caqm_appealarrange");
        // The selection order 14200 then 14230 is the order the initial rows appear in, which
        // arrangements() asserts.
        list.select(14200L, 14230L);
        Host.itemClick(list, "toolbarap", "batchexam_check");
        // btnok confirms the dialog that batchexam_check opened as the newest child, and that
        // confirmation opens the batch form as the next child.
        Host.click(lastChild(list), "btnok");
        batch = lastChild(list);
    }

    /**
     * Relies on getChildren() being in opening order; with no children, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private static FormView lastChild(FormView view) {
        return view.getChildren().get(view.getChildren().size() - 1);
    }

    private DynamicObjectCollection rows() {
        return batch.getModel().getEntryEntity("appealentity");
    }

    /**
     * One id per row, in row order, so assertions check both which arrangements are present and
     * where they sit.
     */
    private List<Long> arrangements() {
        return rows().stream().map(r -> r.getLong("arrangeinfo_entry.id")).collect(Collectors.toList());
    }

    /**
     * The packaged column renders as text, and a hidden button carries a "(hidden)" suffix, so one
     * string comparison checks both the buttons and their visibility.
     */
    private String examop(int row) {
        return ((EntryGrid) batch.getControl("appealentity")).packageOperationColumn("examop", row).toString();
    }

    /**
     * The picked ids become the full row set: rows not picked are dropped (see the single-id pick
     * below), and rows already present keep their values.
     */
    private void addArrangements(Object... ids) {
        Host.itemClick(batch, "advcontoolbarap1", "addarrangeinfo");
        ((ListView) lastChild(batch)).pick(ids);
    }

    @Test
    void theChosenArrangementsBecomeRowsWithTheirJudges() {
        assertEquals("新增复核安排", batch.getFormTitle());
        assertEquals(Arrays.asList(14200L, 14230L), arrangements());
        assertEquals("会议室A", rows().get(0).getString("reviewlocation_entry"));
        assertEquals(14160L, rows().get(0).getLong("cerappeal_entry.id"));
        DynamicObject groupRow = rows().get(1);
        assertEquals("王五(E14021)", groupRow.getString("all_examer_entry"));
        assertEquals(14042L, groupRow.getLong("resoer_entry.id"));
        assertEquals("钱八(C14035)", groupRow.getString("all_resoer_entry"));
        assertEquals("[addexamerbtn, addresoerbtn]", examop(0));

        // Re-picking the two existing ids plus 14260 appends 14260 as row 2, while row 1 keeps its
        // examiner text unchanged.
        addArrangements(14200L, 14230L, 14260L);
        assertEquals(Arrays.asList(14200L, 14230L, 14260L), arrangements());
        assertEquals("评委甲(U14001)", rows().get(2).getString("all_examer_entry"));
        assertEquals("评委乙(U14002)", rows().get(2).getString("all_resoer_entry"));
        // For the new row, the add-examiner button is hidden and the resolver button stays, unlike
        // row 0, which shows both.
        assertEquals("[addexamerbtn(hidden), addresoerbtn]", examop(2));
        assertEquals("王五(E14021)", rows().get(1).getString("all_examer_entry"));

        // Picking only 14200 removes row 14230.
        addArrangements(14200L);
        assertEquals(Arrays.asList(14200L), arrangements());
    }

    @Test
    void aDeletedRowStaysDeletedWhenMoreAreAdded() {
        addArrangements(14200L, 14230L, 14260L);
        // The delete item removes the current row, so row 0 (14200) is made current first.
        batch.getModel().setEntryCurrentRowIndex("appealentity", 0);
        Host.itemClick(batch, "advcontoolbarap1", "delarrangeinfo");
        // newentry opens the same picker as addarrangeinfo; the deleted 14200 must not return when
        // only 14230 and 14260 are picked.
        batch.invokeOperation("newentry");
        ((ListView) lastChild(batch)).pick(14230L, 14260L);
        assertEquals(Arrays.asList(14230L, 14260L), arrangements());
    }

    @Test
    void aResolverIsPickedAndQuickArrangementOverwritesEveryRow() {
        // addresoerbtn acts on the current row, so row 1 is selected before the click.
        batch.getModel().setEntryCurrentRowIndex("appealentity", 1);
        Host.itemClick(batch, "examop", "addresoerbtn");
        ((ListView) lastChild(batch)).pick(14041L);
        assertEquals(14041L, rows().get(1).getLong("resoer_entry.id"));
        assertEquals("赵六(E14022)", rows().get(1).getString("all_resoer_entry"));

        // Quick arrangement opens a child form that receives source "appeal" as a custom
        // parameter.
        Host.itemClick(batch, "advcontoolbarap1", "quickarrange");
        FormView quick = lastChild(batch);
        assertEquals("appeal", quick.getFormShowParameter().getCustomParam("source"));
        quick.getModel().setValue("reviewlocation_entry", "大会议室");
        // Clicking the resolver field opens a picker, and the picked judge's formatted name fills
        // all_resoer_entry on the quick form.
        Host.click(quick, "bos_resoer_entry");
        ((ListView) lastChild(quick)).pick(14002L);
        assertEquals("评委乙(U14002)", quick.getModel().getValue("all_resoer_entry"));
        // On OK, every row gets the location and resolver, its group is cleared to 0 and
        // judgeseval is set to true, while the row count stays at two.
        Host.click(quick, "btnok");
        assertEquals(Arrays.asList(14200L, 14230L), arrangements());
        for (DynamicObject row : rows()) {
            assertEquals("大会议室", row.getString("reviewlocation_entry"));
            assertEquals(14002L, row.getLong("bos_resoer_entry.id"));
            assertEquals(0L, row.getLong("group_entry.id"));
            assertTrue(row.getBoolean("judgeseval"));
        }
        // The form also resets row 1's operation column to show only addexamerbtn.
        assertTrue(batch.getClientActions().contains("appealentity.showOperateItems[examop, 1, [addexamerbtn]]"));
    }

    @Test
    void submittingAsksThenClosesAndRefreshesTheList() {
        // Row 0 gets one plain examiner with judgeseval false; row 1 gets a group, two examiners
        // and a resolver.
        batch.getModel().setValue("bos_examer_entry", new Object[]{14001L}, 0);
        batch.getModel().setValue("judgeseval", false, 0);
        batch.getModel().setEntryCurrentRowIndex("appealentity", 1);
        batch.getModel().setValue("group_entry", 27030L, 1);
        batch.getModel().setValue("examer_entry", new Object[]{27040L, 27041L}, 1);
        batch.getModel().setValue("resoer_entry", 27042L, 1);
        // The check only raises an OK/Cancel confirmation naming the first person and the count,
        // 2; nothing is stored until it is answered.
        batch.invokeOperation("batchsubmit_check");
        assertEquals("confirm: 将要启动“张明”等2人的复核，确认继续？ [OKCancel]",
            batch.getMessages().get(batch.getMessages().size() - 1));
        // Answering Yes closes the batch form and posts the success message on the list.
        Host.answer(batch, MessageBoxResult.Yes);
        assertTrue(batch.isClosed());
        assertEquals("success: 提交成功", list.getMessages().get(list.getMessages().size() - 1));
        // Arrangement 14230 (row 1) ends in status "2", with the examiner names joined by ";" in
        // examertxt.
        DynamicObject group = Store.load("caqm_appealarrange", 14230L);
        assertEquals(Arrays.asList("2", "会议室B", "郑评委(E27020);外聘专家陈(W27021)"), Arrays.asList(
            group.getString("arrangestatus"), group.getString("reviewlocation"), group.getString("examertxt")));
        DynamicObjectCollection judges = group.getDynamicObjectCollection("examerentity");
        // The first judge row is marked as an employee; the second links person 27021 and group
        // record 27041.
        assertEquals(Arrays.asList("1", 27021L, 27041L), Arrays.asList(judges.get(0).getString("isemp"),
            judges.get(1).getLong("ctteeper.id"), judges.get(1).getLong("cergroupviewid")));
        assertEquals(27022L, group.getDynamicObjectCollection("resoentry").get(0).getLong("resoemployee.id"));
        // Submitting creates a review bill for 14230 with handler 27002, and a resolution bill for
        // appeal 14164 with handler 27004.
        assertEquals(27002L, Store.query("caqm_appealexambill", new QFilter("cerappealarr.id", "=", 14230L)).get(0)
            .getLong("handler.id"));
        assertEquals("W27021", Host.openForm("caqm_appealarrange", 14230L).getModel().getEntryEntity("examinentity")
            .get(1).getString("judgenum"));
        assertEquals(27004L, Store.query("caqm_appealreso", new QFilter("cerappeal.id", "=", 14164L)).get(0)
            .getLong("handler.id"));
        // Row 0, whose judges were not evaluated, ends in status "3" with no judge rows and no
        // review bill.
        DynamicObject noJudges = Store.load("caqm_appealarrange", 14200L);
        assertEquals("3", noJudges.getString("arrangestatus"));
        assertTrue(noJudges.getDynamicObjectCollection("examerentity").isEmpty());
        assertTrue(Store.query("caqm_appealexambill", new QFilter("cerappealarr.id", "=", 14200L)).isEmpty());
    }
}
