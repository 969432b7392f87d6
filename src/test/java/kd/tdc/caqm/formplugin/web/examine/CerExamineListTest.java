/*
 * Checks the examination list "caqm_cerexamine": which rows appear, how handler and employee
 * columns are shown, when a name link opens the bill, and how standard and level filters match
 * rows. Each test starts from a cleared Store reloaded from the JSON fixture, with user 1 as the
 * current user, so no test sees another test's saves. The helpers reduce a list to its row ids, or
 * open a list with one extra QFilter.
 */
package kd.tdc.caqm.formplugin.web.examine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

class CerExamineListTest {

    @BeforeEach
    void load() throws IOException {
        // Clearing comes before loading so that rows saved by an earlier test, such as the handler
        // change below, cannot leak in. The current user has to be set because the expected row
        // sets are tied to user 1.
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(1L);
    }

    private static List<Long> ids(ListView list) {
        // Row ids come back in the list's own order, so the assertions also fix the row order.
        return list.getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    private static ListView filtered(String billFormId, QFilter filter) {
        // Opens the generic "bos_list" host for the given bill form. The filter is added to its
        // QFilters before Host.open, so it is in place when the list loads. The cast assumes
        // Host.open returns a ListView for a list parameter.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        parameter.getListFilterParameter().getQFilters().add(filter);
        return (ListView) Host.open(parameter, null);
    }

    @Test
    void theUserSeesHisExaminationsWithTheJudgeOfTheArrangement() {
        ListView list = Host.openList("caqm_cerexamine");
        assertEquals(Arrays.asList(3011L, 3012L, 3013L), ids(list));
        assertEquals("管理员", list.getFormattedValue(3013L, "handler.name"));
        assertEquals("EXT-01", list.getFormattedValue(3012L, "handler.number"));
        // Every column whose key starts with "employee." must be fixed. allMatch on an empty
        // stream is true, so this also passes when no such column exists.
        assertTrue(list.getColumns().stream().filter(c -> c.getListFieldKey().startsWith("employee.")).allMatch(c -> c.isFixed()));
    }

    @Test
    void aNameLinkOpensTheExaminationUnlessItsHandlerChanged() {
        ListView list = Host.openList("caqm_cerexamine");
        list.hyperLinkClick("employee_name", 3011L);
        assertEquals("caqm_cerexamine", list.getChildren().get(0).getFormShowParameter().getFormId());

        // Changes the stored handler of 3012 to user 3021 while the list is open. The link click
        // must then produce the state-changed error and open nothing, so the children stay at the
        // one form opened for 3011.
        DynamicObject stored = Store.load("caqm_cerexamine", 3012L);
        stored.set("handler", Store.load("bos_user", 3021L));
        Store.save(stored);
        list.hyperLinkClick("employee_name", 3012L);
        assertEquals("error: 当前单据状态已发生变更，请重新打开页面。", list.getMessages().get(0));
        assertEquals(1, list.getChildren().size());
    }

    @Test
    void standardAndLevelFiltersTakeInTheirOldVersions() {
        // Filtering by standard 3002 or by level 3046 still returns all three examinations.
        assertEquals(Arrays.asList(3011L, 3012L, 3013L), ids(filtered("caqm_cerexamine", new QFilter("cerstand.id", "in",
            Arrays.asList(3002L)))));
        assertEquals(Arrays.asList(3011L, 3012L, 3013L), ids(filtered("caqm_cerexamine", new QFilter("cerlevel.id", "in",
            Arrays.asList(3046L)))));

        ListView list = Host.openList("caqm_cerexamine");
        ListView standards = list.filterF7("cerstand.name");
        assertTrue(ids(standards).containsAll(Arrays.asList(3002L, 3003L)));
        // The level F7 lists 3042 but not 3046. Picking 3042 still leaves all three rows in the
        // parent list.
        ListView levels = list.filterF7("cerlevel.name");
        assertTrue(ids(levels).contains(3042L));
        assertFalse(ids(levels).contains(3046L));
        levels.pick(3042L);
        assertEquals(Arrays.asList(3011L, 3012L, 3013L), ids(list));
    }
}
