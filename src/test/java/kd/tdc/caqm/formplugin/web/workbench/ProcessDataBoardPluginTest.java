/*
 * Tests the process data board as the host would show it inside the workbench. Each test rebuilds
 * the record store from stubs/data.json, makes user 1 current and opens a fresh workbench form.
 * The board is then shown into the workbench's boardflex container, and the test checks its count
 * labels, button colours, tab switching and the lists that clicks open. Permissions are changed
 * through the workbench's page cache, so a board shown after that change reads the new permission.
 */
package kd.tdc.caqm.formplugin.web.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tdc.caqm.common.bo.workbench.PermInfoBo;

class ProcessDataBoardPluginTest {

    private FormView workbench;

    @BeforeEach
    void load() throws IOException {
        // Store is used through static calls, so its records outlive a test; clearing before
        // loading keeps one test's data or changes out of the next test's counts.
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        // RequestContext.get() returns one shared object, so every form opened after this line
        // runs as user 1, whose data the expected counts describe.
        RequestContext.get().setCurrUserId(1L);
        workbench = Host.openForm("caqm_workbench", null);
    }

    private FormView board() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("caqm_processdataboard");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("boardflex");
        // The board is taken as the workbench's last child, so this relies on showForm appending
        // the new view; each call shows a new board that reads the current page cache.
        workbench.showForm(parameter);
        return workbench.getChildren().get(workbench.getChildren().size() - 1);
    }

    private static String text(FormView view, String key) {
        // The cast fails with ClassCastException if the key names a control that is not a Label.
        return ((Label) view.getControl(key)).getText();
    }

    private static ListView lastList(FormView view) {
        // The most recent click is expected to have opened a list as the last child view.
        return (ListView) view.getChildren().get(view.getChildren().size() - 1);
    }

    private static List<Long> rowIds(ListView list) {
        return list.getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void countsWhatIsInProcessPerStageWithinThePermission() {
        FormView board = board();
        // Counts arrive as label text, in the order qualification processing, overdue, arrival
        // processing, overdue and exam processing, so the numbers are compared as strings.
        assertEquals(Arrays.asList("2", "1", "1", "0", "0"), Arrays.asList(text(board, "qualprocessinglabel"),
            text(board, "qualoverduelabel"), text(board, "arrprocessinglabel"), text(board, "arroverduelabel"),
            text(board, "examprocessinglabel")));
        assertEquals(Arrays.asList("2", "1", "0"), Arrays.asList(text(board, "appdealprocessinglabel"),
            text(board, "apparrprocessinglabel"), text(board, "appdealoverduelabel")));
        // bc holds the button's background colour, and qualcerbtn carries the theme colour while
        // its tab is the current one.
        assertEquals("themeColor", board.getControlMetadata("qualcerbtn").get("bc"));

        PermInfoBo otherOrg = new PermInfoBo();
        otherOrg.setOrgIds(Collections.singletonList(11L));
        // A PermInfoBo limited to organisation 11 is cached on the workbench as Base64 text under
        // each bill form id, which replaces the permission the next board reads.
        workbench.getPageCache().put("caqm_cerapplybill", SerializationUtils.serializeToBase64(otherOrg));
        workbench.getPageCache().put("caqm_appealdeal", SerializationUtils.serializeToBase64(otherOrg));
        board = board();
        // With only organisation 11 allowed, both counts fall from 2 to 0, which shows the board
        // filters by the cached organisations.
        assertEquals("0", text(board, "qualprocessinglabel"));
        assertEquals("0", text(board, "appdealprocessinglabel"));
    }

    @Test
    void headerButtonsSwitchTabs() {
        FormView board = board();
        Host.click(board, "cerappealbtn");
        assertEquals("cerappealtab", ((Tab) board.getControl("tabap")).getCurrentTab());
        assertEquals("themeColor", board.getControlMetadata("cerappealbtn").get("bc"));
        assertEquals("#ffffff", board.getControlMetadata("qualcerbtn").get("bc"));
        // Switching tabs must not open any child list.
        assertTrue(board.getChildren().isEmpty());
    }

    @Test
    void countClickOpensTheListWithItsFilters() {
        FormView board = board();
        Host.click(board, "qualoverduelabel");
        ListView list = lastList(board);
        assertEquals("caqm_cerapplybill", list.getBillFormId());
        // The overdue label opens the apply bill list with just record 8105 and marks it overdue
        // through the isoverdue cache entry "1".
        assertEquals(Collections.singletonList(8105L), rowIds(list));
        assertEquals("1", list.getPageCache().get("isoverdue"));
        Host.click(board, "qualprocessinglabel");
        // The processing list holds 8105 and 8106, which matches the count of 2; the overdue
        // record 8105 is one of them.
        assertEquals(Arrays.asList(8105L, 8106L), rowIds(lastList(board)));
        Host.click(board, "appdealprocessinglabel");
        ListShowParameter appeal = (ListShowParameter) lastList(board).getFormShowParameter();
        assertEquals("caqm_appealdeal", appeal.getBillFormId());
        // The appeal list gets its filter as custom parameters, and its two rows match the count
        // of 2 shown on the board.
        assertEquals("2", appeal.getCustomParam("appealstatus"));
        assertEquals("1", appeal.getCustomParam("actvstatus"));
        assertEquals(Arrays.asList(8510L, 1342L), rowIds(lastList(board)));
    }

    @Test
    void planFlagFromTheWorkbenchSelectsPlanApplications() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("caqm_cerapplybill");
        parameter.setCustomParam("fromWorkBench", Boolean.TRUE);
        parameter.setCustomParam("isplan", "1");
        // The list is opened directly, without the board; fromWorkBench together with isplan "1"
        // is enough for the list to copy the flag into its page cache and keep only the plan
        // applications 7401 and 7406.
        ListView list = (ListView) Host.open(parameter, null);
        assertEquals("1", list.getPageCache().get("isplan"));
        assertEquals(Arrays.asList(7401L, 7406L), rowIds(list));
    }
}
