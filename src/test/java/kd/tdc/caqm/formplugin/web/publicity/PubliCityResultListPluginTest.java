/*
 * Checks the publicity result list's toolbar and links, as user 12001 with freshly loaded stub
 * data. prepublish_check and changeresult_check open confirm pages that count the selected and
 * ineligible rows. Confirming either one opens a publicity bill with only the eligible results, or
 * writes the adjustment to the eligible results only. The link tests check which form, pk and
 * caption each link column opens.
 */
package kd.tdc.caqm.formplugin.web.publicity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class PubliCityResultListPluginTest {

    private ListView list;

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(12001L);
        list = Host.openList("caqm_publicityresult");
    }

    private FormView lastChild(FormView view) {
        return view.getChildren().get(view.getChildren().size() - 1);
    }

    private DynamicObject result(long id) {
        return Store.load("caqm_publicityresult", id);
    }

    @Test
    void prepublishSkipsWhatIsPublishedAndOpensTheBill() {
        // Of the three results selected, 12032 is counted as not fitting.
        list.select(12030L, 12031L, 12032L);
        Host.itemClick(list, "toolbarap", "prepublish_check");
        FormView page = lastChild(list);
        assertEquals("tdcs_batchconfirm", page.getFormShowParameter().getFormId());
        // The page shows the total selected ("3") and the number of ineligible rows ("1") in
        // separate labels.
        assertEquals("共选中数据：3", ((Label) page.getControl("lbl_allnum")).getText());
        assertEquals("1", ((Label) page.getControl("lbl_nofitnum")).getText());
        // OK opens the publicity bill, still a child of the list, holding only the two eligible
        // results in selection order.
        Host.click(page, "btnok");
        FormView bill = lastChild(list);
        assertEquals("caqm_publicitybill", bill.getFormShowParameter().getFormId());
        assertEquals(Arrays.asList(12030L, 12031L), Arrays.asList(bill.getModel().getDataEntity()
            .getDynamicObjectCollection("empentryentity").stream().map(r -> r.getLong("publicityresult.id")).toArray()));
    }

    @Test
    void prepublishOfNothingEligibleShowsTheError() {
        // When no selected result is eligible, no page opens and the error goes to the list.
        list.select(12032L, 12033L);
        Host.itemClick(list, "toolbarap", "prepublish_check");
        assertTrue(list.getChildren().isEmpty());
        assertEquals("error: 仅可操作状态为待公示、待重新公示的数据。", list.getMessages().get(0));
        // When every selected result is eligible, a different page, tdcs_allrightconfirm, is used
        // instead of tdcs_batchconfirm.
        list.select(12030L, 12031L);
        Host.itemClick(list, "toolbarap", "prepublish_check");
        assertEquals("tdcs_allrightconfirm", lastChild(list).getFormShowParameter().getFormId());
    }

    @Test
    void changeResultAdjustsOnlyTheEligible() {
        list.select(12030L, 12031L, 12032L);
        Host.itemClick(list, "toolbarap", "changeresult_check");
        FormView page = lastChild(list);
        assertEquals("tdcs_reasonconbtnfirm", page.getFormShowParameter().getFormId());
        // The reason and details are entered on the confirm page, and OK copies both onto each
        // eligible result.
        page.getModel().setValue("reason", "10");
        page.getModel().setValue("details", "复核后通过");
        Host.click(page, "btnok");
        // 12030 and 12031 are adjusted, while the ineligible 12032 keeps an empty changeresult.
        assertEquals("10", result(12030L).getString("changeresult"));
        assertEquals("复核后通过", result(12031L).getString("changedescription"));
        assertEquals("", result(12032L).getString("changeresult"));
        assertTrue(list.getMessages().contains("success: 已成功调整。"));
        // After the adjustment, errorIds in the page cache holds an empty string.
        assertEquals("", list.getPageCache().get("errorIds"));
    }

    @Test
    void linksOpenTheResolutionTheApplicationOrTheBill() {
        // For 12030 the link opens the resolution with pk 12060 and a caption made of a prefix and
        // the employee's name.
        list.hyperLinkClick("employee_name", 12030L);
        BillShowParameter shown = (BillShowParameter) lastChild(list).getFormShowParameter();
        assertEquals("caqm_cerresolution_ly", shown.getFormId());
        assertEquals(12060L, shown.getPkId());
        assertEquals("认证公示-赵六", shown.getCaption());
        // For 12032 the same column opens the application form instead, so the target depends on
        // the result.
        list.hyperLinkClick("employee_name", 12032L);
        assertEquals("caqm_cerapplybill_pub_ly", lastChild(list).getFormShowParameter().getFormId());
        // The bill-number link opens the management form on the bill the result points to, 12040.
        list.hyperLinkClick("publicitybillno", 12032L);
        shown = (BillShowParameter) lastChild(list).getFormShowParameter();
        assertEquals("caqm_managepublicity", shown.getFormId());
        assertEquals(12040L, shown.getPkId());
        int shownForms = list.getChildren().size();
        // For 12034 the bill-number link opens nothing, so the child count stays the same.
        list.hyperLinkClick("publicitybillno", 12034L);
        assertEquals(shownForms, list.getChildren().size());
    }
}
