/*
 * Tests the qualification-review list page against stub data that is reloaded into an in-memory
 * store before each test, with user 9001 as the current handler. Each test selects rows or clicks
 * a link, triggers a toolbar item, and may confirm the page that opens. It then re-reads the store
 * and the list rows. Across these tests a passed review ends at status "20", a terminated one at
 * "30", and a rejected one with an empty status. Rows that are already finished are reported back
 * instead of being changed again.
 */
package kd.tdc.caqm.formplugin.web.apply.qualexam;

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
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class QualExamineListPluginTest {

    private ListView list;

    /**
     * Clearing the store before reloading keeps one test's saved changes out of the next. The user
     * id is set before the list opens because the rows shown depend on the current handler.
     */
    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(9001L);
        list = Host.openList("caqm_qualexamine");
    }

    /**
     * Keeps the list's row order, so assertions compare ordered id lists.
     */
    private List<Long> rowIds() {
        return list.getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    /**
     * The newest child is the page opened by the last click, such as a confirmation page.
     */
    private FormView lastChild() {
        return list.getChildren().get(list.getChildren().size() - 1);
    }

    /**
     * Reads from the store rather than from list rows, so it shows what an operation actually
     * saved.
     */
    private static DynamicObject qual(long id) {
        return Store.load("caqm_qualexamine", id);
    }

    @Test
    void rowsOfTheCurrentHandler() {
        assertEquals(Arrays.asList(9040L, 9041L, 9042L, 9043L), rowIds());
        assertEquals("王审查 U9001;李审查 U9005", list.getFormattedValue(9040L, "qualhandlers.name"));
        RequestContext.get().setCurrUserId(9005L);
        // The list does not follow the user change on its own, so it has to be bound again.
        list.bind();
        assertEquals(Arrays.asList(9041L, 9044L), rowIds());
    }

    @Test
    void batchPassSkipsTheDoneOnes() {
        list.select(9040L, 9041L, 9042L);
        Host.itemClick(list, "toolbarap", "consent");
        // Clicking consent only opens the confirmation page, so 9040 is still "10" at this point.
        assertEquals("10", qual(9040L).getString("qualstatus"));
        FormView page = lastChild();
        assertEquals("tdcs_sigreasonconfirm", page.getFormShowParameter().getFormId());
        assertEquals("将要通过资格审查的人数：3", ((Label) page.getControl("lbl_allnum")).getText());
        assertEquals("1", ((Label) page.getControl("lbl_nofitnum")).getText());
        Host.click(page, "exportexcel");
        String sheet = page.getMessages().get(0);
        assertTrue(sheet.contains("否 | 单据已完成审查或已终止，请勿重复操作。 | 孙八 | E9004 | 华南分公司 | 产品部 | Java开发工程师 | 初级 | 王审查 | 2026-05-08"));
        // A fit row has no reason, so its reason column shows "null".
        assertTrue(sheet.contains("是 | null | 赵六 | E9002"));

        // The text in details becomes qualopinion on every passed review.
        page.getModel().setValue("details", "批量同意");
        Host.click(page, "btnok");
        assertEquals("20", qual(9041L).getString("qualstatus"));
        assertEquals("批量同意", qual(9040L).getString("qualopinion"));
        assertEquals("30", qual(9042L).getString("qualstatus"));
        assertTrue(list.getMessages().contains("error: 9042: 单据已完成审查或已终止，请勿重复操作。"));
        // The list row already shows the new status without a manual bind.
        assertEquals("20", list.getRows().stream().filter(r -> r.getLong("id") == 9041L).findFirst().get().getString("qualstatus"));
    }

    @Test
    void batchFailAllOrNothing() {
        list.select(9042L, 9043L);
        Host.itemClick(list, "toolbarap", "terminate");
        assertEquals("error: 单据已完成审查或已终止，请勿重复操作。", list.getMessages().get(0));
        assertTrue(list.getChildren().isEmpty());

        list.select(9041L);
        Host.itemClick(list, "toolbarap", "terminate");
        FormView page = lastChild();
        assertEquals("caqm_batchallright", page.getFormShowParameter().getFormId());
        assertEquals("选择“审查不通过”后，1人的认证申请将被终止，确认继续？", ((Label) page.getControl("tertips")).getText());
        page.getModel().setValue("details", "不合格");
        Host.click(page, "btnok");
        assertEquals("30", qual(9041L).getString("qualstatus"));
        assertEquals("不合格", qual(9041L).getString("qualopinion"));
        DynamicObject apply = Store.load("caqm_cerapplybill", 9021L);
        // Terminating review 9041 sets its application 9021 to cerstatus "4", copies the opinion
        // in as terreason, and records the current user as terminator.
        assertEquals(Arrays.asList("4", "不合格", 9001L), Arrays.asList(apply.getString("cerstatus"), apply.getString("terreason"),
            apply.getLong("terminater.id")));
        assertEquals("30", list.getRows().stream().filter(r -> r.getLong("id") == 9041L).findFirst().get().getString("qualstatus"));
    }

    @Test
    void batchRejectSendsBackAndListsEveryRowInTheSheet() {
        list.select(9040L, 9043L);
        Host.itemClick(list, "toolbarap", "listreject_do");
        FormView page = lastChild();
        assertEquals("将要驳回认证的人数：2", ((Label) page.getControl("lbl_allnum")).getText());
        Host.click(page, "exportexcel");
        String sheet = page.getMessages().get(0);
        assertTrue(sheet.contains("是 | null | 赵六 | E9002 | 华南分公司 | 研发部 | Java开发工程师 | 中级 | 王审查 | 2026-05-06"));
        assertTrue(sheet.contains("否 | 单据已完成审查或已终止，请勿重复操作。 | 赵六 | E9002"));
        page.getModel().setValue("details", "补充材料");
        Host.click(page, "btnok");
        assertEquals("", qual(9040L).getString("qualstatus"));
        assertEquals(Arrays.asList(9041L, 9042L, 9043L), rowIds());

        list.select(9041L);
        Host.itemClick(list, "toolbarap", "listreject_do");
        // Confirming without any details still rejects, so reject accepts an empty opinion.
        Host.click(lastChild(), "btnok");
        assertEquals("", qual(9041L).getString("qualstatus"));
    }

    @Test
    void employeeLinkIsBlockedWhenTheStatusWasCleared() {
        list.hyperLinkClick("employee_name", 9041L);
        assertEquals("caqm_qualexamine", lastChild().getFormShowParameter().getFormId());
        // Closing the first bill leaves no children, so the later isEmpty check covers only the
        // blocked click.
        lastChild().close();

        DynamicObject rejected = qual(9041L);
        rejected.set("qualstatus", "");
        Store.save(rejected);
        list.hyperLinkClick("employee_name", 9041L);
        // Once the status is cleared in the store, the employee link opens nothing and shows an
        // error, while the billno link still opens the bill.
        assertTrue(list.getChildren().isEmpty());
        assertEquals("error: 当前单据状态已发生变更，请重新打开页面。", list.getMessages().get(0));
        list.hyperLinkClick("billno", 9041L);
        assertEquals(1, list.getChildren().size());
    }
}
