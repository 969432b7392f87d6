/*
 * Runs the caqm_appealarrange list against the stub host: each test reloads the store from
 * stubs/data.json as user 1 and opens the list, then checks which rows it shows, the batch
 * arrangement button and the startarr operation. The helpers lastChild and lastMessage read only
 * the newest child page or message, so each assertion checks the result of the step just before
 * it.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealarrange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tdc.caqm.formplugin.web.formservice.AppealExArrBatchStartFormService;

class CerAppealArrangeListTest {

    private ListView list;

    /**
     * The store is cleared before loading so no test sees records written by another; the user is
     * set before the list opens, so the list and every operation here run as user 1.
     */
    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(1L);
        list = Host.openList("caqm_appealarrange");
    }

    private FormView lastChild() {
        return list.getChildren().get(list.getChildren().size() - 1);
    }

    private String lastMessage() {
        return list.getMessages().get(list.getMessages().size() - 1);
    }

    @Test
    void theUsersArrangementsWithTheirHandlers() {
        // The list shows exactly these six arrangements in this order; handlers are shown as name
        // and number, joined with ";".
        assertEquals(Arrays.asList(14200L, 14210L, 14220L, 14230L, 14250L, 14260L),
            list.getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        assertEquals("评委甲 U14001;评委乙 U14002", list.getFormattedValue(14200L, "arrangehandlers.name"));
        assertTrue(list.getColumns().get(2).isFixed());
    }

    @Test
    void batchArrangementConfirmsSkipsAndOpensTheBatchForm() {
        // With nothing selected the button only posts a tip and opens no page.
        Host.itemClick(list, "toolbarap", "batchexam_check");
        assertEquals("tip: 请选择要执行的数据。", lastMessage());
        assertTrue(list.getChildren().isEmpty());

        // For 14200 and 14210 the confirm page counts 1 in lbl_nofitnum, and after OK only 14200
        // is passed on as primaryKey, so the counted row is left out of the batch.
        list.select(14200L, 14210L);
        Host.itemClick(list, "toolbarap", "batchexam_check");
        FormView page = lastChild();
        assertEquals("启动复核安排", page.getFormShowParameter().getCaption());
        assertEquals("1", ((Label) page.getControl("lbl_nofitnum")).getText());
        Host.click(page, "btnok");
        assertEquals("caqm_batchappealarrange", lastChild().getFormShowParameter().getFormId());
        assertEquals(Arrays.asList(14200L), lastChild().getFormShowParameter().getCustomParam("primaryKey"));

        // When both selected rows can go on, a plain confirm page opens instead and both ids reach
        // the batch form.
        list.select(14200L, 14230L);
        Host.itemClick(list, "toolbarap", "batchexam_check");
        assertEquals("tdcs_allrightconfirm", lastChild().getFormShowParameter().getFormId());
        Host.click(lastChild(), "btnok");
        assertEquals("caqm_batchappealarrange", lastChild().getFormShowParameter().getFormId());
        assertEquals(Arrays.asList(14200L, 14230L), lastChild().getFormShowParameter().getCustomParam("primaryKey"));
    }

    @Test
    void startingChecksTheSelectionThenStartsAndRefreshes() {
        // The validator is called directly with a hand-built startarr operation and a plugin bound
        // to the list, so the check runs without the operation itself.
        list.select(14200L, 14210L);
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate("startarr", list,
            OperateOption.create()));
        CerAppealArrangeList plugin = new CerAppealArrangeList();
        plugin.setView(list);
        new AppealExArrBatchStartFormService().callValidatorBeforeDoOperation(args, "startarr", plugin);
        FormView page = lastChild();
        assertEquals("启动复核", page.getFormShowParameter().getCaption());
        // Export posts the result rows as one message, columns separated by " | ": a yes row with
        // a null reason, and a no row with its reason.
        Host.click(page, "exportexcel");
        assertTrue(page.getMessages().get(0).contains("是 | null | 张明 | E14020 | 总部 | 研发部 | 测试工程师 | 中级"));
        assertTrue(page.getMessages().get(0).contains("否 | 复核流程已启动。 | 王五 | E14021"));

        // 14210 alone is refused with an error; 14200 alone gets the confirm page.
        list.select(14210L);
        new AppealExArrBatchStartFormService().callValidatorBeforeDoOperation(args, "startarr", plugin);
        assertEquals("error: 启动失败。单据未完成信息录入，或流程状态已发生变更。", lastMessage());
        list.select(14200L);
        new AppealExArrBatchStartFormService().callValidatorBeforeDoOperation(args, "startarr", plugin);
        assertEquals("tdcs_allrightconfirm", lastChild().getFormShowParameter().getFormId());

        // Running the operation itself moves 14200 to status "2", both in the store and in the
        // list row.
        list.select(14200L);
        list.invokeOperation("startarr");
        assertEquals("2", Store.load("caqm_appealarrange", 14200L).getString("arrangestatus"));
        assertEquals("2", list.getRows().get(0).getString("arrangestatus"));
    }
}
