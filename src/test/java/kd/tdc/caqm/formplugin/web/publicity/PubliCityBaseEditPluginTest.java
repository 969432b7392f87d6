/*
 * Drives the publicity bill form through the stub host and checks its model, child views, messages
 * and stored records. Before every test the store is reloaded from stubs/data.json, user 12001 is
 * made current, and caqm_publicitybill is opened with three candidate result ids. The tests then
 * use the org and employee pickers, the toolbar items, the date fields, the template preview and
 * submit. A popup is found as the last child of the view that opened it, so each check on a popup
 * follows right after the action that opened it.
 */
package kd.tdc.caqm.formplugin.web.publicity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.DateEdit;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class PubliCityBaseEditPluginTest {

    /**
     * The bill under test is reopened in load() before every test. The submit test replaces it
     * with the bill that the result list opens.
     */
    private FormView bill;

    @BeforeEach
    void load() throws IOException {
        // Clearing before loading keeps bills and statuses saved by one test from showing up in
        // the next.
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(12001L);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("caqm_publicitybill");
        // Three ids are passed, but the rows expected below hold only 12030 and 12031, so the form
        // drops 12032 from the ids it is given.
        parameter.setCustomParam("primaryId", Arrays.asList(12030L, 12032L, 12031L));
        bill = Host.open(parameter, null);
    }

    /**
     * Returns the child opened most recently. With no children, size() - 1 is -1 and get throws.
     */
    private FormView lastChild(FormView view) {
        return view.getChildren().get(view.getChildren().size() - 1);
    }

    /**
     * Collects the id of a base-data field from each row of an entry, in row order. For example,
     * ("empentryentity", "publicityresult") yields [12030, 12031] right after load.
     */
    private List<Object> rowIds(String entry, String field) {
        return bill.getModel().getDataEntity().getDynamicObjectCollection(entry).stream()
            .map(r -> r.get(field + ".id")).collect(Collectors.toList());
    }

    @Test
    void rowsComeFromTheWaitingResults() {
        // The employee entry and the multi-select field hold the same ids in the same order, so
        // both are filled from one list.
        assertEquals(Arrays.asList(12030L, 12031L), rowIds("empentryentity", "publicityresult"));
        assertEquals(Arrays.asList(12030L, 12031L), rowIds("emppubmuldata", "fbasedataid"));
        assertEquals("20", bill.getModel().getValue("relresult", 0));
        assertEquals("5", bill.getModel().getValue("emppublicitystatus", 1));
        assertFalse(bill.isVisible("billmsgflex"));
        // Opening the bill also opens caqm_headbillinfo as its newest child.
        assertEquals("caqm_headbillinfo", lastChild(bill).getFormShowParameter().getFormId());
    }

    @Test
    void pickersKeepFieldAndGridInStep() {
        // Picking two orgs in the multi-select field creates one org entry row per id, in pick
        // order.
        Host.pick(bill, "adminorgvidmul", 30L, 31L);
        assertEquals(Arrays.asList(30L, 31L), rowIds("orgentryentity", "adminorgvid"));
        Host.itemClick(bill, "advcontoolbarap", "addemp");
        ListView f7 = (ListView) lastChild(bill);
        // The employee lookup offers three results, including 12034, which was not on the bill.
        assertEquals(Arrays.asList(12030L, 12031L, 12034L), f7.getRows().stream().map(r -> r.getPkValue()).collect(Collectors.toList()));
        // Picking 12031 and 12034 replaces the rows instead of adding to them: 12030 is gone
        // afterwards, and the new row 12034 gets relresult "10".
        f7.pick(12031L, 12034L);
        assertEquals(Arrays.asList(12031L, 12034L), rowIds("empentryentity", "publicityresult"));
        assertEquals(Arrays.asList(12031L, 12034L), rowIds("emppubmuldata", "fbasedataid"));
        assertEquals("10", bill.getModel().getValue("relresult", 1));
        // delemp removes 12031 and keeps 12034. The multi-select field follows the entry grid.
        Host.itemClick(bill, "advcontoolbarap", "delemp");
        assertEquals(Arrays.asList(12034L), rowIds("empentryentity", "publicityresult"));
        assertEquals(Arrays.asList(12034L), rowIds("emppubmuldata", "fbasedataid"));
        // The current row decides which org delorg removes. Row 1 is org 31, so only 30 remains in
        // the multi-select field.
        bill.getModel().setEntryCurrentRowIndex("orgentryentity", 1);
        Host.itemClick(bill, "advcontoolbarap1", "delorg");
        assertEquals(Arrays.asList(30L), rowIds("adminorgvidmul", "fbasedataid"));
    }

    @Test
    void endDateRunsToTheLastSecondAndBoundsTheBeginDate() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Midnight on the chosen day is stored as 23:59:59 of that day. That value becomes the
        // begin date's maximum, and the begin date later becomes the end date's minimum.
        bill.getModel().setValue("enddate", format.parse("2026-06-15 00:00:00"));
        assertEquals("2026-06-15 23:59:59", format.format(bill.getModel().getValue("enddate")));
        assertEquals("2026-06-15 23:59:59", format.format(((DateEdit) bill.getControl("begindate")).getMaxDate()));
        bill.getModel().setValue("begindate", format.parse("2026-06-01 00:00:00"));
        assertEquals("2026-06-01 00:00:00", format.format(((DateEdit) bill.getControl("enddate")).getMinDate()));
    }

    @Test
    void previewNeedsATemplateAndSavesANewBill() {
        // The preview button stays hidden until a template is chosen. Invoking the operation
        // without one posts the tip asking for a template.
        assertFalse(bill.isVisible("showtemplete"));
        bill.invokeOperation("showtemplete");
        assertEquals("tip: 请选择公示模板。", bill.getMessages().get(0));
        Host.click(bill, "pubtemplte");
        // The template lookup lists exactly one row, which is then picked.
        assertEquals(1, ((ListView) lastChild(bill)).getRows().size());
        ((ListView) lastChild(bill)).pick(12070L);
        assertTrue(bill.isVisible("showtemplete"));
        Host.click(bill, "showtemplete");
        // Preview saves the bill first: the new pk loads back from the store with billstatus "A".
        Object id = bill.getModel().getDataEntity().getPkValue();
        assertEquals("A", Store.load("caqm_publicitybill", id).getString("billstatus"));
        // The print URL carries the page id, the form id, templateId 12071 and the saved pk. The
        // template id in the URL differs from the 12070 picked in the lookup.
        assertEquals("http://localhost:8080/ierp/print/pdf.do?pageId=" + bill.getPageId()
            + "&formId=caqm_publicitybill&templateId=12071&pkIds=" + id, lastChild(bill).getFormShowParameter().getCustomParam("url"));
    }

    @Test
    void submitAsksFirstThenClosesAndRefreshesTheList() {
        // The bill is reached the way a user reaches it: select results, run prepublish_check,
        // confirm with btnok. The bill then opens as the list's newest child.
        ListView list = Host.openList("caqm_publicityresult");
        list.select(12030L, 12031L);
        list.invokeOperation("prepublish_check");
        Host.click(lastChild(list), "btnok");
        // From here on, the bill is the child of the list, so closing it can refresh the list.
        bill = lastChild(list);
        bill.invokeOperation("submit");
        // The first submit only asks. The prompt names one employee and the count, 2.
        assertEquals("confirm: 将要发起”赵六“等2人的公示，请确认是否继续？ [OKCancel]", bill.getMessages().get(0));
        Host.answer(bill, MessageBoxResult.Cancel);
        // Cancel leaves no "submit_check" in the page cache, so the next submit asks again instead
        // of going straight through.
        assertNull(bill.getPageCache().get("submit_check"));
        bill.invokeOperation("submit");
        // Yes closes the bill and stores billstatus "C" with publicitystatus "3". It also writes
        // status "3" and the generated bill number onto result 12031.
        Host.answer(bill, MessageBoxResult.Yes);
        assertTrue(bill.isClosed());
        DynamicObject stored = Store.load("caqm_publicitybill", bill.getModel().getDataEntity().getPkValue());
        assertEquals(Arrays.asList("C", "3"), Arrays.asList(stored.getString("billstatus"), stored.getString("publicitystatus")));
        DynamicObject result = Store.load("caqm_publicityresult", 12031L);
        assertTrue(stored.getString("billno").startsWith("PUBLICITYBILL-"));
        assertEquals(Arrays.asList("3", stored.getString("billno")), Arrays.asList(result.getString("publicitystatus"),
            result.getString("publicitybillno")));
        // The success message lands on the opening list, and the new bill appears in the
        // caqm_managepublicity list.
        assertTrue(list.getMessages().contains("success: 操作成功。"));
        assertTrue(Host.openList("caqm_managepublicity").getRows().stream().anyMatch(r -> r.getPkValue().equals(stored.getPkValue())));
    }
}
