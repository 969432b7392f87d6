/*
 * Opens lists through ListShowParameter against data reloaded before each test, with the current
 * user set to 1, and checks how list plugins change the filters they receive. One test shows that
 * an assessment-form lookup drops some incoming filters depending on the parent form. The other
 * shows that an employee id filter on a versioned reference matches the reference's boid.
 */
package kd.tdc.caqm.formplugin.web.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

class BaseDataListsTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(1L);
    }

    @Test
    void reviewFormLookupFromAnArrangeFormKeepsOnlyStatusAndEnable() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId("caqm_assessform");
        parameter.setLookUp(true);
        parameter.setParentFormId("caqm_examschedule");
        parameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(new QFilter("status", "=", "C"),
            new QFilter("enable", "=", "1"), new QFilter("org.id", "=", 10L)));
        assertEquals(2, ((ListView) Host.open(parameter, null)).getRows().size());
        parameter.setParentFormId("caqm_cerplan");
        assertEquals(1, ((ListView) Host.open(parameter, null)).getRows().size());
    }

    @Test
    void employeeFilterOnAVersionedReferenceMatchesItsBoid() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("caqm_empapplybill");
        // Employee 20 is expected to match application 420 alone, through the boid of the
        // referenced employee version rather than that version's own id.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("employee.id", "=", 20L));
        ListView list = (ListView) Host.open(parameter, null);
        assertEquals(1, list.getRows().size());
        assertEquals(420L, list.getRows().get(0).getLong("id"));
    }
}
