/*
 * Tests the arrangement list "caqm_examschedule" and the batch form it opens. The list part covers
 * rows and fixed columns, and batch start, which confirms, skips rows in the wrong status and
 * opens the batch form. The batch form part covers assigning judges and resolution people per row
 * and then starting, the 20-judge limit, import mode, and the F7 display name. The list field is
 * opened in setup and replaced by batchForm after a user switch, so lastChild and lastMessage
 * always read the most recently opened list. started snapshots the Store to check what a start
 * wrote.
 */
package kd.tdc.caqm.formplugin.web.examine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

class ExamArrangeListTest {

    /**
     * Shared by the helpers. batchForm reassigns it so later reads follow the list that opened the
     * newest children.
     */
    private ListView list;

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(1L);
        list = Host.openList("caqm_examschedule");
    }

    private FormView lastChild() {
        // The tests rely on the last child being the form opened by the most recent action.
        return list.getChildren().get(list.getChildren().size() - 1);
    }

    private String lastMessage() {
        return list.getMessages().get(list.getMessages().size() - 1);
    }

    @Test
    void theUsersArrangementsWithFixedColumnsAndHandlers() {
        assertEquals(Arrays.asList(10200L, 10210L, 10220L),
            list.getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        // Only the first three columns are checked: the first two are fixed and the third is not.
        assertEquals(Arrays.asList(true, true, false),
            list.getColumns().stream().limit(3).map(c -> c.isFixed()).collect(Collectors.toList()));
        // Several handlers are joined by ";", each shown as a name then a number.
        assertEquals("评委甲 U10001;评委乙 U10002", list.getFormattedValue(10200L, "arrangehandlers.name"));
    }

    @Test
    void batchStartConfirmsSkipsAndOpensTheBatchForm() {
        // 10210 alone produces the error that only data in the pending-start status can be
        // operated, and no batch page opens.
        list.select(10210L);
        Host.itemClick(list, "toolbarap", "batchexam_check");
        assertEquals("error: 仅可操作状态为“待启动”的数据。", lastMessage());

        // Mixing 10200 with 10210 first opens "tdcs_batchconfirm" showing 1 unfit row. OK passes
        // only 10200 on as primaryKey.
        list.select(10200L, 10210L);
        Host.itemClick(list, "toolbarap", "batchexam_check");
        FormView page = lastChild();
        assertEquals("tdcs_batchconfirm", page.getFormShowParameter().getFormId());
        assertEquals("1", ((Label) page.getControl("lbl_nofitnum")).getText());
        Host.click(page, "btnok");
        assertEquals("caqm_batchexamschedule", lastChild().getFormShowParameter().getFormId());
        assertEquals(Arrays.asList(10200L), lastChild().getFormShowParameter().getCustomParam("primaryKey"));

        // When every selected row fits, the confirm page is "tdcs_allrightconfirm" instead, and OK
        // still opens the batch form.
        list.select(10200L);
        Host.itemClick(list, "toolbarap", "batchexam_check");
        assertEquals("tdcs_allrightconfirm", lastChild().getFormShowParameter().getFormId());
        Host.click(lastChild(), "btnok");
        assertEquals("caqm_batchexamschedule", lastChild().getFormShowParameter().getFormId());
    }

    private static String started(long arrangeId) {
        // Snapshots an arrangement as "status location [examination handlers] resolution
        // dealuser". get(0) throws when the arrangement has no resolution, so this only suits
        // arrangements that have been started.
        DynamicObject arrange = Store.load("caqm_examschedule", arrangeId);
        return arrange.getString("examinestatus") + " " + arrange.getString("reviewlocation") + " "
            + Store.query("caqm_cerexamine", new QFilter("examschedule.id", "=", arrangeId)).stream()
                .map(e -> e.getLong("handler.id")).collect(Collectors.toList()) + " "
            + Store.query("caqm_cerresolution", new QFilter("examschedule.id", "=", arrangeId)).get(0).getLong("dealuser.id");
    }

    /** The batch exam page of arrangements 29200 and 29210, opened from the list by their arranger. */
    private FormView batchForm() {
        // Runs as user 29001 and reopens the list, so the field, and with it lastChild, follow the
        // list that opens the batch form.
        RequestContext.get().setCurrUserId(29001L);
        list = Host.openList("caqm_examschedule");
        list.select(29200L, 29210L);
        Host.itemClick(list, "toolbarap", "batchexam_check");
        Host.click(lastChild(), "btnok");
        return lastChild();
    }

    @Test
    void theBatchFormArrangesEveryRowAndStartsItsArrangement() {
        FormView batch = batchForm();
        // Row 1 already shows a judge before any pick.
        assertEquals("孙七", batch.getModel().getValue("all_examer_entry", 1));
        // The bos_ pickers fill row 0, which is current by default. After row 1 is made current,
        // the examer_entry and resoer_entry pickers take group members, and row 1's judge text
        // becomes the member names joined by ";".
        Host.pick(batch, "bos_examer_entry", 10001L, 10003L);
        Host.pick(batch, "bos_resoer_entry", 10002L);
        batch.getModel().setEntryCurrentRowIndex("examentity", 1);
        Host.pick(batch, "examer_entry", 10041L, 10042L);
        Host.pick(batch, "resoer_entry", 10043L);
        assertEquals("赵六;钱八", batch.getModel().getValue("all_examer_entry", 1));
        batch.getModel().setValue("reviewlocation_entry", "会议室D", 1);
        // Submit asks one confirmation naming the first employee and the count 2. Yes starts both
        // arrangements with status "2". Row 0 gets handlers 10001 and 10003 and resolution user
        // 10002. Row 1 gets the members' users 10002 and 10001, resolution user 10005, and its
        // edited location.
        Host.itemClick(batch, "toolbarap", "batchsubmit_check");
        assertEquals("confirm: 将要启动“孔二”等2人的考核，确认继续？ [OKCancel]", batch.getMessages().get(batch.getMessages().size() - 1));
        Host.answer(batch, MessageBoxResult.Yes);
        assertEquals("success: 提交成功", lastMessage());
        assertEquals("2 会议室C [10001, 10003] 10002", started(29200L));
        assertEquals("2 会议室D [10002, 10001] 10005", started(29210L));
    }

    private static Object[] copies(String entity, long id, int count) {
        // Saves count copies of one stored record and returns their new pks. Each copy is reloaded
        // and its id is set to 0 before saving, so the test expects Store.save to give it a fresh
        // pk.
        Object[] ids = new Object[count];
        for (int i = 0; i < count; i++) {
            DynamicObject copy = Store.load(entity, id);
            copy.set("id", 0L);
            Store.save(copy);
            ids[i] = copy.getPkValue();
        }
        return ids;
    }

    @Test
    void theBatchFormTakesAtMostTwentyJudgesOnEitherPicker() {
        FormView batch = batchForm();
        // 21 users exceed the limit: a tip appears and row 0's judge text stays empty, so the pick
        // is rejected whole rather than cut down. Exactly 20 are accepted in full.
        Object[] users = copies("bos_user", 10001L, 21);
        Host.pick(batch, "bos_examer_entry", users);
        assertEquals("tip: 最多可安排20位评委。", batch.getMessages().get(0));
        assertEquals("", batch.getModel().getValue("all_examer_entry", 0));
        Host.pick(batch, "bos_examer_entry", Arrays.copyOf(users, 20));
        assertEquals(20, batch.getModel().getEntryEntity("examentity").get(0).getDynamicObjectCollection("bos_examer_entry").size());
        batch.getModel().setEntryCurrentRowIndex("examentity", 1);
        // The member picker on row 1 has the same limit. 21 members produce the tip and keep the
        // fixture judge, while 20 are stored.
        Object[] members = copies("caqm_cergroupmember", 10041L, 21);
        Host.pick(batch, "examer_entry", members);
        assertEquals(Arrays.asList("tip: 最多可安排20位评委。", "孙七"), Arrays.asList(batch.getMessages().get(1),
            batch.getModel().getValue("all_examer_entry", 1)));
        Host.pick(batch, "examer_entry", Arrays.copyOf(members, 20));
        assertEquals(20, batch.getModel().getEntryEntity("examentity").get(1).getDynamicObjectCollection("examer_entry").size());
    }

    @Test
    void anImportOpensTheBatchFormInImportMode() {
        Host.itemClick(list, "toolbarap", "importexcel");
        assertEquals("caqm_batchexamschedule", lastChild().getFormShowParameter().getFormId());
        // Import opens the batch form with the custom param importexcel set to TRUE.
        assertEquals(Boolean.TRUE, lastChild().getFormShowParameter().getCustomParam("importexcel"));
    }

    @Test
    void theArrangeF7NamesPickedRowsByTheirEmployee() {
        // A lookup list ("bos_listf7" with lookUp true) names selected rows by the employee's name
        // and number. The ordinary list leaves the name null.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId("caqm_examschedule");
        parameter.setLookUp(true);
        ListView f7 = (ListView) Host.open(parameter, null);
        f7.select(10200L, 10220L);
        assertEquals("张明 E10020", f7.getSelectedRows().get(0).getName());
        assertEquals("周九 E10023", f7.getSelectedRows().get(1).getName());
        list.select(10200L);
        assertNull(list.getSelectedRows().get(0).getName());
    }
}
