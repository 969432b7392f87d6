/*
 * Drives the qualification standard form through the stub host, reloading stubs/data.json before
 * each test. open() builds the caqm_qualistd show parameter with use org "10". The per-rank pages
 * are found through page-cache keys that the form writes, "rankConfigPage-<rank>" and
 * "quastdrankcapitem-<rank>-<group>". The tests walk the tab wizard with downbuttonap, fill the
 * rank and capability pages, then save, change, copy or audit, and read the outcome back from the
 * store.
 */
package kd.tdc.caqm.formplugin.web.qualification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class QualiStandardEditPluginTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
    }

    /**
     * A null pkId opens a new standard. A null status leaves the parameter's default status in
     * place. The use org is set to "10" on every open.
     */
    private static FormView open(Object pkId, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("caqm_qualistd");
        parameter.setPkId(pkId);
        if (status != null) {
            parameter.setStatus(status);
        }
        parameter.setCustomParam("useorgId", "10");
        return Host.open(parameter, null);
    }

    /**
     * Uses getLong with a path, so a field inside a referenced object such as "jobclass.id" can be
     * read.
     */
    private static List<Long> ids(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.getLong(field)).collect(Collectors.toList());
    }

    /**
     * The key of the tab on show; used to see whether downbuttonap advanced the wizard.
     */
    private static String tab(FormView view) {
        return ((Tab) view.getControl("tabap")).getCurrentTab();
    }

    @Test
    void newStandardStepsThroughItsTabsAndSavesEveryRank() {
        FormView view = open(null, null);
        // Next on an empty header stops with a tip listing the four required fields.
        Host.click(view, "downbuttonap");
        assertEquals("tip: 请按要求填写“创建组织、编码、名称、控制策略”。", view.getMessages().get(0));
        view.getModel().setValue("createorg", 10L);
        view.getModel().setValue("number", "STD-61");
        view.getModel().setValue("name", "新标准");
        view.getModel().setValue("ctrlstrategy", "5");
        // STD-61 is already taken together with org 10, so next reports the duplicate as the
        // second message.
        Host.click(view, "downbuttonap");
        assertEquals("tip: “编码”和“创建组织” 的组合值与其他表单重复，请至少修改一项。", view.getMessages().get(1));
        // A free number lets next move on to the range tab.
        view.getModel().setValue("number", "STD-69");
        Host.click(view, "downbuttonap");
        assertEquals("rangeapplicationtab", tab(view));

        // Next on the range tab without a design org or jobs keeps the wizard on that tab.
        Host.click(view, "downbuttonap");
        assertEquals("rangeapplicationtab", tab(view));
        view.getModel().setValue("designorg", 10L);
        // Checking a job-family node and adding it brings in both of its job classes. Removing one
        // node from the view tree deletes only that row, and storage 6431 is filled in.
        Host.checkNodes(view, "jobscmtree", "10:jobfamily6311");
        Host.click(view, "btn_addjobscm");
        assertEquals(Arrays.asList(6321L, 6322L), ids(view.getModel().getEntryEntity("qualijobclassentity"), "jobclass.id"));
        // Tree nodes are addressed as "<org>:<type><id>".
        Host.checkNodes(view, "jobviewtree", "10:jobclass6322");
        Host.click(view, "btn_removejobscm");
        assertEquals(Arrays.asList(6321L), ids(view.getModel().getEntryEntity("qualijobclassentity"), "jobclass.id"));
        assertEquals(Arrays.asList(6431L), ids(view.getModel().getEntryEntity("storageentity"), "storage.id"));
        Host.click(view, "downbuttonap");
        assertEquals("gradetab", tab(view));

        // Setting scheme 6100 leaves rankscheme.id at 6101, so the scheme stored differs from the
        // id passed in.
        view.getModel().setValue("rankscheme", 6100L);
        assertEquals(6101L, view.getModel().getDataEntity().getLong("rankscheme.id"));
        // With lowest 6111 and highest 6113, rankrange joins the two rank names with "-".
        Host.pick(view, "lowestrankcombo", 6111L);
        Host.pick(view, "highstrankcombo", 6113L);
        assertEquals("初级-高级", view.getModel().getValue("rankrange"));
        // The first save fails and lists, per rank, the required fields still empty on the rank
        // pages.
        Host.click(view, "savebuttonap");
        String tip = lastMessage(view);
        assertTrue(tip.contains("初级>评估形式") && tip.contains("初级>补充要求") && tip.contains("初级>专业能力"),
            tip);
        // Fills one config page per rank from 6111 through 6113. The bounds produced exactly these
        // three pages.
        for (String rank : new String[]{"6111", "6112", "6113"}) {
            IFormView config = view.getView(view.getPageCache().get("rankConfigPage-" + rank));
            config.getModel().setValue("islimitexdate", "1");
            config.getModel().setValue("assessform", 500L);
            config.getModel().setValue("ext_remark", "补充" + rank);
            // Each rank gets one item in group 6401 with grade 8075, and one in group 6403 with
            // grade 0.
            addItem(groupPage(view, rank, "6401"), 6411L, 8075L);
            addItem(groupPage(view, rank, "6403"), 6413L, 0L);
        }
        // In group 6401 of rank 6113, the item lookup offers 6411 and 6412. After 6412 is picked,
        // the grade lookup offers 8076 and 26078, so the grades depend on the chosen item.
        IFormView items = groupPage(view, "6113", "6401");
        Host.itemClick(items, "advcontoolbarap", "newentry");
        Host.click(items, "capacityitem");
        // The extra row is deleted before saving, so it does not reach the store.
        assertEquals(Arrays.asList(6411L, 6412L), ids(lookup(items).getRows(), "id"));
        lookup(items).pick(6412L);
        // Clicking capaitementry opens the grade lookup for the item picked on this row.
        Host.click(items, "capaitementry");
        assertEquals(Arrays.asList(8076L, 26078L), ids(lookup(items).getRows(), "id"));
        lookup(items).pick(26078L);
        Host.itemClick(items, "advcontoolbarap", "deleteentry");
        Host.click(view, "savebuttonap");
        // After save the standard is status "C", enable "1" and current version "1", and boid and
        // sourcevid both equal its own pk. It has three rank rows and groups 6401 and 6403.
        DynamicObject saved = Store.load("caqm_qualistd", view.getModel().getDataEntity().getPkValue());
        assertEquals(Arrays.asList("C", "1", saved.getPkValue(), saved.getPkValue(), "1"),
            Arrays.asList(saved.get("status"), saved.get("enable"), saved.get("boid"), saved.get("sourcevid"),
                saved.get("iscurrentversion")));
        assertTrue(view.isVisible("changebuttonap"));
        assertEquals(3, saved.getDynamicObjectCollection("qualirequireentity").size());
        assertEquals(Arrays.asList(6401L, 6403L), ids(saved.getDynamicObjectCollection("choosedgroup"), "fbasedataid.id"));

        // Copying 6501 opens as ADDNEW with pk 0, boid 0 and an empty status. The copy keeps the
        // three rank rows but clears the job-class rows.
        ListView list = Host.openList("caqm_qualistd");
        list.select(6501L);
        Host.itemClick(list, "toolbarap", "copy");
        FormView copy = (FormView) list.getChildren().get(0);
        assertEquals(OperationStatus.ADDNEW, copy.getFormShowParameter().getStatus());
        assertEquals(0L, copy.getModel().getDataEntity().getPkValue());
        assertEquals(0L, copy.getModel().getDataEntity().getLong("boid"));
        assertEquals("", copy.getModel().getDataEntity().getString("status"));
        assertEquals(3, copy.getModel().getEntryEntity("qualirequireentity").size());
        assertTrue(copy.getModel().getEntryEntity("qualijobclassentity").isEmpty());
        // The copy's tree is built from the root, not from the saved scope.
        assertTrue(((TreeView) copy.getControl("jobscmtree")).describe().startsWith("[全部{技术序列{研发族"));
        // The per-rank remark written above is saved on that rank's row.
        assertEquals("补充6111", row(saved, "qualirequireentity", "qualirankinfoid", 6111L).getString("ext_remark"));
        assertEquals(6, saved.getDynamicObjectCollection("qualicaprankentry").size());
        // Three ranks times two groups make 6 capability rows. Item 6411 keeps grade 8075 and the
        // inherit path "6401-6402".
        DynamicObject item = row(saved, "qualicaprankentry", "itemid", 6411L);
        assertEquals(8075L, item.getLong("itemgradeid"));
        assertEquals("6401-6402", item.getString("groupinheritpath"));
    }

    @Test
    void aStandardWithAnOlderVersionIsChangedOnItsRankPages() {
        ListView list = Host.openList("caqm_qualistd");
        // Standard 19001 opens from the list link. The first next reaches the range tab.
        list.hyperLinkClick("number", 19001L);
        FormView view = (FormView) list.getChildren().get(0);
        Host.click(view, "downbuttonap");
        assertEquals("rangeapplicationtab", tab(view));
        // The second next builds the rank pages from saved data: the description, one filter row
        // and grade 8075.
        Host.click(view, "downbuttonap");
        IFormView shown = view.getView(view.getPageCache().get("rankConfigPage-6111"));
        assertEquals("能独立开发", shown.getModel().getValue("description"));
        assertEquals(1, ((FilterGrid) shown.getControl("filtergridap")).getFilterGridState().getFilterCondition()
            .getFilterRow().size());
        assertEquals(8075L, groupPage(view, "6111", "6401").getModel().getEntryRowEntity("entryentity", 0)
            .getLong("capaitementry.id"));

        // In change mode, the rank pages are read again through the page cache.
        Host.click(view, "changebuttonap");
        IFormView config = view.getView(view.getPageCache().get("rankConfigPage-6111"));
        // A cleared expirydate blocks confirm with a tip naming the rank and the field.
        config.getModel().setValue("expirydate", null);
        Host.click(view, "confirmchangebuttonap");
        assertEquals("tip: 请按要求填写“初级>有效期”。", lastMessage(view));
        // After the expiry is set and an item is added to rank 6112, confirm saves. Untouched
        // fields and the gender rule condition survive, and the capability rows total 5.
        config.getModel().setValue("expirydate", 5);
        addItem(groupPage(view, "6112", "6401"), 6411L, 8076L);
        Host.click(view, "confirmchangebuttonap");
        DynamicObject saved = Store.load("caqm_qualistd", 19001L);
        DynamicObject basic = row(saved, "qualirequireentity", "qualirankinfoid", 6111L);
        assertEquals(5, basic.getInt("expirydate"));
        assertEquals("能独立开发", basic.getString("requiredes"));
        assertEquals("一年以上经验", basic.getString("ext_remark"));
        assertTrue(basic.getString("rulecondition_tag").contains("gender"));
        assertEquals(5, saved.getDynamicObjectCollection("qualicaprankentry").size());
    }

    /**
     * The newest message. An empty list gives index -1 and get throws.
     */
    private static String lastMessage(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    /**
     * For example, rank "6113" and group "6401" read the key "quastdrankcapitem-6113-6401".
     */
    private static IFormView groupPage(FormView view, String rank, String group) {
        return view.getView(view.getPageCache().get("quastdrankcapitem-" + rank + "-" + group));
    }

    /**
     * The item is set before the grade, since the grade lookup shown in the test depends on the
     * chosen item.
     */
    private static void addItem(IFormView groupPage, long itemId, long gradeId) {
        Host.itemClick(groupPage, "advcontoolbarap", "newentry");
        groupPage.getModel().setValue("capacityitem", itemId);
        groupPage.getModel().setValue("capaitementry", gradeId);
    }

    /**
     * The lookup is the newest child. The cast to FormView is needed because IFormView has no
     * getChildren here.
     */
    private static ListView lookup(IFormView view) {
        List<FormView> children = ((FormView) view).getChildren();
        return (ListView) children.get(children.size() - 1);
    }

    /**
     * The first row whose long field equals value. With no match, get() throws
     * NoSuchElementException.
     */
    private static DynamicObject row(DynamicObject standard, String entry, String field, long value) {
        return standard.getDynamicObjectCollection(entry).stream().filter(r -> r.getLong(field) == value).findFirst()
            .get();
    }

    @Test
    void aDraftStandardIsSavedAgainUntilTheListAuditsIt() {
        // Draft 26001 runs into the same duplicate check when its number is changed to STD-61.
        FormView view = open(26001L, OperationStatus.EDIT);
        view.getModel().setValue("number", "STD-61");
        Host.click(view, "downbuttonap");
        assertEquals("tip: “编码”和“创建组织” 的组合值与其他表单重复，请至少修改一项。", lastMessage(view));
        // With a free number, two nexts and a save keep the draft at status "A", and save stays
        // visible.
        view.getModel().setValue("number", "STD-260");
        Host.click(view, "downbuttonap");
        Host.click(view, "downbuttonap");
        // Saving again does not audit the draft.
        Host.click(view, "savebuttonap");
        assertEquals("A", Store.load("caqm_qualistd", 26001L).getString("status"));
        assertTrue(view.isVisible("savebuttonap"));

        // Only after submit and audit from the list does a reopened edit show the change button.
        ListView list = Host.openList("caqm_qualistd");
        list.select(26001L);
        list.invokeOperation("submit");
        list.invokeOperation("audit");
        assertTrue(open(26001L, OperationStatus.EDIT).isVisible("changebuttonap"));
    }

    @Test
    void switchingTheSchemeAsksAndNoRestoresIt() {
        FormView view = open(6501L, OperationStatus.EDIT);
        // Changing the scheme asks first. No restores 6101 and keeps the three rank rows.
        view.getModel().setValue("rankscheme", 6200L);
        Host.answer(view, MessageBoxResult.No);
        assertEquals(6101L, view.getModel().getDataEntity().getLong("rankscheme.id"));
        assertEquals(3, view.getModel().getEntryEntity("qualirequireentity").size());

        // Yes takes the new scheme, stored as 6201. It clears the lowest rank and the rank rows
        // and hides the rank tab.
        view.getModel().setValue("rankscheme", 6200L);
        Host.answer(view, MessageBoxResult.Yes);
        assertEquals(6201L, view.getModel().getDataEntity().getLong("rankscheme.id"));
        assertNull(view.getModel().getValue("lowestrankcombo"));
        assertTrue(view.getModel().getEntryEntity("qualirequireentity").isEmpty());
        assertFalse(view.isVisible("quaranktab"));
    }

    @Test
    void rankPickersStayInTheSchemeAndBounds() {
        FormView view = open(6501L, OperationStatus.EDIT);
        // The lowest-rank lookup lists only the ranks of the current scheme. Picking 6112 makes
        // rankrange "中级-高级".
        Host.click(view, "lowestrankcombo");
        ListView ranks = (ListView) view.getChildren().get(view.getChildren().size() - 1);
        assertEquals(Arrays.asList(6111L, 6112L, 6113L), ids(ranks.getRows(), "id"));
        ranks.pick(6112L);
        assertEquals("中级-高级", view.getModel().getValue("rankrange"));

        // With the multi-select, rankrange joins the names with "," in a different order from the
        // pick order. The highest rank becomes 6114.
        Host.pick(view, "rankmulbasedata", 6114L, 6111L);
        assertEquals("初级,专家", view.getModel().getValue("rankrange"));
        assertEquals(6114L, view.getModel().getDataEntity().getLong("highstrankcombo.id"));
    }

    @Test
    void changeCleansOutStaleAssessFormsAndItems() {
        // For 6502, change finds stale assess forms and items and explains this in a
        // caqm_datachange dialog. OK keeps only rank 6112's row and item 6412.
        FormView view = open(6502L, null);
        Host.click(view, "changebuttonap");
        FormView dialog = view.getChildren().stream().filter(c -> "caqm_datachange".equals(c.getFormShowParameter()
            .getFormId())).findFirst().get();
        assertEquals("检测到“评估形式、能力素质项”发生变更，变更内容将被清除，请在内容清除后重新配置。", dialog.getModel().getValue("textfield"));
        Host.click(dialog, "btnok");
        assertEquals(Arrays.asList(6112L), ids(view.getModel().getEntryEntity("qualirequireentity"), "qualirankinfoid"));
        assertEquals(Arrays.asList(6412L), ids(view.getModel().getEntryEntity("qualicaprankentry"), "itemid"));

        // For 6503, OK on the dialog, here the first child, clears rankscheme altogether.
        FormView schemeChanged = open(6503L, null);
        Host.click(schemeChanged, "changebuttonap");
        Host.click(schemeChanged.getChildren().get(0), "btnok");
        assertNull(schemeChanged.getModel().getValue("rankscheme"));
    }

    @Test
    void viewShowsTheSavedScopeAndSearchCutsTheTree() {
        // View status shows the history button, hides save and draws the saved scope in
        // jobviewtree. Next still moves through the tabs.
        FormView view = open(6501L, OperationStatus.VIEW);
        assertTrue(view.isVisible("hisinfobuttonap"));
        assertFalse(view.isVisible("savebuttonap"));
        assertEquals("[全部{技术序列{研发族{软件开发类{Java开发子类}}}}]", ((TreeView) view.getControl("jobviewtree")).describe());
        Host.click(view, "downbuttonap");
        assertEquals("rangeapplicationtab", tab(view));

        FormView edit = open(6501L, OperationStatus.EDIT);
        // Searching appends a tree cut down to the matching path to jobscmtree.
        Host.search(edit, "jobsearchap", "Java");
        assertTrue(((TreeView) edit.getControl("jobscmtree")).describe().endsWith("{全部{技术序列{研发族{软件开发类{Java开发子类}}}}}]"));
        // A search with no match posts a tip.
        Host.search(edit, "jobsearchap", "无此节点");
        assertEquals("tip: 未找到符合条件的数据。", edit.getMessages().get(0));
    }
}
