/*
 * Checks the publicity management list and form through the stub host, reloading stubs/data.json
 * as user 12001 before each test. It covers which bills the list shows, which buttons each user
 * sees, rejecting with a required reason, finishing the publicity after a confirm, and the PDF
 * preview page. Outcomes are read back from the store through status(), so the assertions check
 * what was persisted, not only the open model.
 */
package kd.tdc.caqm.formplugin.web.publicity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

class PubliCityManageEditPluginTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(12001L);
    }

    private FormView lastChild(FormView view) {
        return view.getChildren().get(view.getChildren().size() - 1);
    }

    /**
     * Loads the bill from the store on every call, so it reflects the latest save rather than a
     * cached model.
     */
    private String status(long id) {
        return Store.load("caqm_publicitybill", id).getString("publicitystatus");
    }

    @Test
    void listShowsOnlyTheUsersFilledBills() {
        // For user 12001 the list holds only bill 12040.
        ListView list = Host.openList("caqm_managepublicity");
        assertEquals(Collections.singletonList(12040L), list.getRows().stream().map(r -> r.getPkValue())
            .collect(Collectors.toList()));
    }

    @Test
    void resultsAndButtonsFollowTheUser() {
        // For user 12001, both result rows of bill 12040 carry relresult "10" and all three
        // buttons show.
        FormView manage = Host.openForm("caqm_managepublicity", 12040L);
        assertEquals("10", manage.getModel().getValue("relresult", 0));
        assertEquals("10", manage.getModel().getValue("relresult", 1));
        assertTrue(manage.isVisible("rejectbtn") && manage.isVisible("pubdonebtn") && manage.isVisible("showtemplete"));
        // The user is switched before each open, so button visibility is decided from the user
        // current at open time. User 12002 gets both buttons on 12043, and user 99 gets neither.
        RequestContext.get().setCurrUserId(12002L);
        manage = Host.openForm("caqm_managepublicity", 12043L);
        assertTrue(manage.isVisible("rejectbtn") && manage.isVisible("pubdonebtn"));
        RequestContext.get().setCurrUserId(99L);
        manage = Host.openForm("caqm_managepublicity", 12043L);
        assertFalse(manage.isVisible("rejectbtn") || manage.isVisible("pubdonebtn"));
    }

    @Test
    void rejectNeedsAReason() {
        FormView manage = Host.openForm("caqm_managepublicity", 12040L);
        // Reject opens caqm_batchallright as a child dialog of the manage form.
        Host.click(manage, "rejectbtn");
        FormView dialog = lastChild(manage);
        assertEquals("caqm_batchallright", dialog.getFormShowParameter().getFormId());
        // OK with no details posts the tip to the manage form, not to the dialog, and the status
        // is not changed.
        Host.click(dialog, "btnok");
        assertEquals("tip: 请按要求填写“驳回原因”", manage.getMessages().get(0));
        // With a reason filled in, OK stores status "5" and the reason on bill 12040 and status
        // "5" on result 12032, and it hides the done button.
        dialog.getModel().setValue("details", "名单有误");
        Host.click(dialog, "btnok");
        assertEquals("5", status(12040L));
        assertEquals("名单有误", Store.load("caqm_publicitybill", 12040L).getString("rejectdesc"));
        assertEquals("5", Store.load("caqm_publicityresult", 12032L).getString("publicitystatus"));
        assertFalse(manage.isVisible("pubdonebtn"));
    }

    @Test
    void publicityDoneAfterConfirmRefreshesTheOpener() {
        ListView results = Host.openList("caqm_publicityresult");
        // Opening the manage form from the result list's bill-number link makes that list its
        // opener, so the list can be refreshed on close.
        results.hyperLinkClick("publicitybillno", 12032L);
        FormView manage = lastChild(results);
        Host.click(manage, "pubdonebtn");
        // Cancel keeps status "3". Only Yes moves the bill and result 12032 to "4".
        Host.answer(manage, MessageBoxResult.Cancel);
        assertEquals("3", status(12040L));
        Host.click(manage, "pubdonebtn");
        Host.answer(manage, MessageBoxResult.Yes);
        assertEquals("4", status(12040L));
        assertEquals("4", Store.load("caqm_publicityresult", 12032L).getString("publicitystatus"));
        int shown = results.getRows().size();
        // Result 12034 is deleted behind the list's back. The smaller row count after close shows
        // that the list re-queries when the manage form closes.
        Store.delete("caqm_publicityresult", new QFilter("id", "=", 12034L));
        manage.close();
        assertEquals(shown - 1, results.getRows().size());
    }

    @Test
    void pdfPageShowsTheTemplateOrCloses() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("caqm_publicitypdf");
        // formPkId is passed as a string. For 12040 the page opens a preview whose URL uses
        // templateId 12071, and closing the preview closes the page too.
        parameter.setCustomParam("formPkId", "12040");
        FormView page = Host.open(parameter, null);
        FormView preview = lastChild(page);
        assertEquals("http://localhost:8080/ierp/print/pdf.do?pageId=" + page.getPageId()
            + "&formId=caqm_publicitybill&templateId=12071&pkIds=12040", preview.getFormShowParameter().getCustomParam("url"));
        preview.close();
        assertTrue(page.isClosed());
        parameter = new BillShowParameter();
        parameter.setFormId("caqm_publicitypdf");
        // For an id with no stored bill, the page closes itself right away.
        parameter.setCustomParam("formPkId", "99999");
        assertTrue(Host.open(parameter, null).isClosed());
    }
}
