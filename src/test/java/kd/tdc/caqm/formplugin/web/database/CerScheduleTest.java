/*
 * Tests the certification plan form and its list. It covers multi-select fields kept in step with
 * entry grids, level pickers bounded by the standard, the date check, counts and pass rates, the
 * workbench list, batch start and terminate with a confirm form, and copying. Every test reloads
 * the same data, in which plan 100 has status 0 and plan 101 is already started with applications.
 * Many steps open a lookup, list or confirm form as a child of the view and then act on it, which
 * is why lastChild takes the newest child.
 */
package kd.tdc.caqm.formplugin.web.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;

class CerScheduleTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
    }

    /**
     * Collects one long field from each row in row order, so list equality also checks ordering. A
     * dotted field such as materialid.id reads the referenced record's id.
     */
    private static List<Long> ids(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.getLong(field)).collect(Collectors.toList());
    }

    /**
     * Returns the most recently opened child as a ListView. It throws if the view has no children
     * or if the newest child is a plain form.
     */
    private static ListView lastChild(FormView view) {
        return (ListView) view.getChildren().get(view.getChildren().size() - 1);
    }

    @Test
    void multiSelectFieldsFollowTheirGrids() {
        FormView plan = Host.openForm("caqm_cerplan", 100L);
        // Picking three materials leaves two entry rows, so the pick of 202 is expected to be
        // dropped. The second row takes its attachment name from the picked material.
        Host.pick(plan, "mulmaterial", 200L, 201L, 202L);
        DynamicObjectCollection materials = plan.getModel().getEntryEntity("entryentity");
        assertEquals(Arrays.asList(200L, 201L), ids(materials, "materialid.id"));
        assertEquals("项目清单.xlsx", materials.get(1).getString("attachname"));

        // Adding standards through the toolbar and picking 300 and 301 gives rows whose level
        // multi-select is pre-filled. The second row's lowest level stays unset and reads as id 0.
        Host.itemClick(plan, "advcontoolbarapstand", "standaddnew");
        lastChild(plan).pick(300L, 301L);
        DynamicObjectCollection stands = plan.getModel().getEntryEntity("standentryentity");
        assertEquals(1201L, stands.get(0).getLong("id"));
        assertEquals(Arrays.asList(41L, 42L), ids(stands.get(0).getDynamicObjectCollection("standlevel"), "fbasedataid.id"));
        assertEquals(0L, stands.get(1).getLong("loweststandlevel.id"));

        // Picked admin orgs become adminorgentry rows.
        Host.itemClick(plan, "adminorgadvcontoolbarap", "addadminorgentry");
        lastChild(plan).pick(30L, 31L);
        assertEquals(Arrays.asList(30L, 31L), ids(plan.getModel().getEntryEntity("adminorgentry"), "adminorgvid.id"));
        // Three blank rows are added and the same two orgs are picked again, which still leaves
        // exactly 30 and 31. Blank rows are dropped and duplicates are not added.
        for (int i = 0; i < 3; i++) {
            plan.getModel().createNewEntryRow("adminorgentry");
        }
        Host.itemClick(plan, "adminorgadvcontoolbarap", "addadminorgentry");
        lastChild(plan).pick(30L, 31L);
        assertEquals(Arrays.asList(30L, 31L), ids(plan.getModel().getEntryEntity("adminorgentry"), "adminorgvid.id"));
        // Deleting current row 1 also removes 31 from the adminorghr multi-select. The next delete
        // removes 30, and the third runs on an empty grid without failing.
        plan.getModel().setEntryCurrentRowIndex("adminorgentry", 1);
        Host.itemClick(plan, "adminorgadvcontoolbarap", "deleteadminorgentry");
        assertEquals(Arrays.asList(30L), ids(plan.getModel().getDataEntity().getDynamicObjectCollection("adminorghr"), "fbasedataid.id"));
        Host.itemClick(plan, "adminorgadvcontoolbarap", "deleteadminorgentry");
        Host.itemClick(plan, "adminorgadvcontoolbarap", "deleteadminorgentry");
        assertTrue(plan.getModel().getDataEntity().getDynamicObjectCollection("adminorghr").isEmpty());

        // Clicking an attachment name posts a download message that ends with the file path, the
        // form id and the app id.
        Host.hyperLinkClick(plan, "entryentity", "attachname", 1);
        assertTrue(plan.getMessages().get(0).endsWith("path=/caqm/projects.xlsx&fId=caqm_cerplan&appId=caqm"));
    }

    @Test
    void levelPickersAreBoundedByTheStandardAndEachOther() {
        FormView plan = Host.openForm("caqm_cerplan", 100L);
        // With standard 301 in row 1, the lowest-level picker offers levels 42 to 44. Choosing 43
        // then limits the highest-level picker to 43 and 44.
        Host.itemClick(plan, "advcontoolbarapstand", "standaddnew");
        lastChild(plan).pick(300L, 301L);
        plan.getModel().setEntryCurrentRowIndex("standentryentity", 1);
        Host.click(plan, "loweststandlevel");
        assertEquals(Arrays.asList(42L, 43L, 44L), ids(lastChild(plan).getRows(), "id"));
        lastChild(plan).pick(43L);
        Host.click(plan, "higheststandlevel");
        assertEquals(Arrays.asList(43L, 44L), ids(lastChild(plan).getRows(), "id"));
        lastChild(plan).pick(44L);

        // The level multi-select offers the same three levels. Picking 44 then 42 stores them
        // sorted as 42, 44 and moves lowest and highest to those ends, replacing the 43 chosen
        // before.
        Host.click(plan, "standlevel");
        assertEquals(Arrays.asList(42L, 43L, 44L), ids(lastChild(plan).getRows(), "id"));
        lastChild(plan).pick(44L, 42L);
        DynamicObject row = plan.getModel().getEntryEntity("standentryentity").get(1);
        assertEquals(Arrays.asList(42L, 44L), ids(row.getDynamicObjectCollection("standlevel"), "fbasedataid.id"));
        assertEquals(42L, row.getLong("loweststandlevel.id"));
        assertEquals(44L, row.getLong("higheststandlevel.id"));
    }

    @Test
    void startAfterEndClearsTheRange() throws Exception {
        FormView plan = Host.openForm("caqm_cerplan", 100L);
        // Setting a start date later than the plan's end date is expected to clear both dates.
        plan.getModel().setValue("cerstartdate", new SimpleDateFormat("yyyy-MM-dd").parse("2027-01-01"));
        assertEquals(null, plan.getModel().getValue("cerstartdate"));
        assertEquals(null, plan.getModel().getValue("cerenddate"));
    }

    @Test
    void startedPlanOpensInViewWithCountsAndPassRates() {
        // Started plan 101 opens in view. It shows 5 applications and a 40.0 total pass rate, and
        // per-standard rates with one decimal and a percent sign. Computing these figures does not
        // mark the model changed.
        FormView plan = Host.openForm("caqm_cerplan", 101L);
        assertEquals(OperationStatus.VIEW, plan.getFormShowParameter().getStatus());
        assertEquals("5", ((Label) plan.getControl("totalapply")).getText());
        assertEquals("40.0", ((Label) plan.getControl("totalpassrate")).getText());
        DynamicObjectCollection stands = plan.getModel().getEntryEntity("standentryentity");
        assertEquals("50.0%", stands.get(0).getString("passingrate"));
        assertEquals("0.0%", stands.get(1).getString("passingrate"));
        assertFalse(plan.getModel().getDataChanged());

        // An unstarted plan hides the calculation panel. Its applylink opens the application bill
        // list as a child.
        FormView unstarted = Host.openForm("caqm_cerplan", 100L);
        assertFalse(unstarted.isVisible("calcflex"));
        Host.click(unstarted, "applylink");
        assertEquals("caqm_cerapplybill", ((ListShowParameter) unstarted.getChildren().get(0).getFormShowParameter()).getBillFormId());
    }

    /**
     * Opens the plan list with the workbench flag and a permitted-org list holding only org 10,
     * both passed as custom parameters.
     */
    private ListView workbenchList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("caqm_cerplan");
        parameter.setCustomParam("fromWorkBench", Boolean.TRUE);
        parameter.setCustomParam("hasBosOrgIdPermList", Arrays.asList(10L));
        return (ListView) Host.open(parameter, null);
    }

    @Test
    void listCountsApplicationsAndLinksToThem() {
        ListView list = workbenchList();
        assertEquals(Arrays.asList(100L, 101L), ids(list.getRows(), "id"));
        // Plan 101's applynumber shows its 4 applications.
        assertEquals(4, list.getRows().get(1).getInt("applynumber"));

        // Clicking the count opens a child list holding exactly those four application ids.
        list.hyperLinkClick("applynumber", 101L);
        ListView applications = (ListView) list.getChildren().get(0);
        assertEquals(Arrays.asList(400L, 401L, 402L, 403L), ids(applications.getRows(), "id"));
    }

    @Test
    void batchStartSkipsStartedPlansAfterConfirm() {
        ListView list = workbenchList();
        // With nothing selected, start only shows a tip and opens no form.
        Host.itemClick(list, "toolbarap", "start_do");
        assertEquals("tip: 请选择要执行的数据。", list.getMessages().get(0));
        assertTrue(list.getChildren().isEmpty());
        // With 100 and 101 selected, a confirm form reports 1 plan that does not fit, and nothing
        // is saved before it is confirmed.
        list.select(100L, 101L);
        Host.itemClick(list, "toolbarap", "start_do");
        FormView confirm = list.getChildren().get(0);
        assertEquals("1", ((Label) confirm.getControl("lbl_nofitnum")).getText());
        assertEquals("0", Store.load("caqm_cerplan", 100L).getString("scdustatus"));

        // Confirming starts plan 100, refreshes the list row, and reports 101 as already started.
        Host.click(confirm, "btnok");
        assertEquals("1", Store.load("caqm_cerplan", 100L).getString("scdustatus"));
        assertEquals("1", list.getRows().get(0).getString("scdustatus"));
        assertEquals("error: 101: 计划已开始，不能重复启动。", list.getMessages().get(1));
    }

    @Test
    void batchTerminateAsksOnlyForEligiblePlans() {
        ListView list = workbenchList();
        // Terminating unstarted plan 100 gives an error and opens no confirm form.
        list.select(100L);
        Host.itemClick(list, "toolbarap", "ter_do");
        assertEquals("error: 只能终止已开始的计划。", list.getMessages().get(0));
        assertTrue(list.getChildren().isEmpty());

        // For started plan 101 the confirm form counts 1 plan. Closing it without OK leaves the
        // stored status at 1.
        list.select(101L);
        Host.itemClick(list, "toolbarap", "ter_do");
        FormView confirm = list.getChildren().get(0);
        assertEquals("将要终止选中的1个认证计划，请确认是否继续？", ((Label) confirm.getControl("lbl_tips")).getText());
        confirm.close();
        assertEquals("1", Store.load("caqm_cerplan", 101L).getString("scdustatus"));
    }

    @Test
    void aPlanCopiedFromItsListStartsOverInTheCurrentYear() {
        // Copying started plan 101 gives a new, unsaved entity (pk 0) with status reset to 0 and
        // ceryear set to the first day of the current year.
        ListView list = Host.openList("caqm_cerplan");
        list.select(101L);
        Host.itemClick(list, "toolbarap", "copy");
        FormView copy = (FormView) list.getChildren().get(0);
        assertEquals(Arrays.asList(0L, "0", CommonUtils.getFristDayOfCurrYear()), Arrays.asList(
            copy.getModel().getDataEntity().getPkValue(), copy.getModel().getValue("scdustatus"), copy.getModel().getValue("ceryear")));
    }
}
