/*
 * Tests which review bills and resolution bills each user's list shows. It checks handler name
 * formatting, fixed columns, F7 filters on standard and level, and an explicit QFilter on a bill
 * list.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealarrange.exam;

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
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

class CerAppealListsTest {

    /**
     * No user is set here; each test sets its own before opening a list.
     */
    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
    }

    private static List<Long> ids(ListView list) {
        // Row ids in list order, so the assertions also fix the ordering.
        return list.getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void theReviewListHoldsTheUsersReviewsWithTheirExaminerNames() {
        RequestContext.get().setCurrUserId(15001L);
        ListView list = Host.openList("caqm_appealexambill");
        // User 15001 sees only reviews 15490 and 15493.
        assertEquals(Arrays.asList(15490L, 15493L), ids(list));
        assertEquals("周专家", list.getFormattedValue(15493L, "handler.name"));
        assertEquals("EXT-15001", list.getFormattedValue(15493L, "handler.number"));
        // Columns 1 and 2 are fixed in place.
        assertTrue(list.getColumns().get(1).isFixed() && list.getColumns().get(2).isFixed());
        // Filtering by standard 3003 keeps both rows.
        list.filterF7("cerstand.name").pick(3003L);
        assertEquals(Arrays.asList(15490L, 15493L), ids(list));
        ListView levels = list.filterF7("cerlevel.name");
        // The level picker offers 3042 but not 3046.
        assertTrue(ids(levels).contains(3042L) && !ids(levels).contains(3046L));
        levels.pick(3042L);
        assertEquals(Arrays.asList(15490L, 15493L), ids(list));
        // Picking level 41 leaves the list empty.
        list.filterF7("cerlevel.name").pick(41L);
        assertEquals(Arrays.asList(), ids(list));

        // A new list has to be opened after switching user; user 15002 sees only 15491, whose
        // handler number takes a different form.
        RequestContext.get().setCurrUserId(15002L);
        list = Host.openList("caqm_appealexambill");
        assertEquals(Arrays.asList(15491L), ids(list));
        assertEquals("吴复核", list.getFormattedValue(15491L, "handler.name"));
        assertEquals("U15002", list.getFormattedValue(15491L, "handler.number"));
    }

    @Test
    void theResolutionListHoldsTheUsersResolutionsOfAnyStandardVersion() {
        RequestContext.get().setCurrUserId(15003L);
        ListView list = Host.openList("caqm_appealreso");
        assertEquals(Arrays.asList(15495L, 15496L), ids(list));
        assertEquals("郑决议", list.getFormattedValue(15495L, "handler.name"));


        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("caqm_appealreso");
        // A standard filter added directly to the list parameters still keeps both resolutions
        // 15495 and 15496.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("cerapply.cerstand.id", "in", Arrays.asList(3003L)));
        assertEquals(Arrays.asList(15495L, 15496L), ids((ListView) Host.open(parameter, null)));
    }
}
