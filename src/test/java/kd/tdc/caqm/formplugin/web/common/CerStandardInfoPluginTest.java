/*
 * Tests the certification standard detail page, which picks a rank and shows that rank's
 * requirements in an embedded child page. The child gets the rank configuration as a
 * Base64-serialized QuaStdRankEntryConfig. Changing the rank renders a new child. A level passed
 * in by the caller locks the rank field.
 */
package kd.tdc.caqm.formplugin.web.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tdc.caqm.common.bo.qualistandard.QuaStdRankEntryConfig;

class CerStandardInfoPluginTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
    }

    /**
     * Arguments alternate key, value, so an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static FormView open(Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("caqm_cerstddetail");
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.open(parameter, null);
    }

    /**
     * Decodes the configuration handed to the most recent child, which is the one for the rank
     * shown now.
     */
    private static QuaStdRankEntryConfig shownConfig(FormView view) {
        return SerializationUtils.deSerializeFromBase64(view.getChildren().get(view.getChildren().size() - 1)
            .getFormShowParameter().getCustomParam("quaStdRankEntryConfig"));
    }

    @Test
    void showsTheFirstRankAndRendersAnotherOnChange() {
        // Without a given level, rank 6111 is chosen. Exactly one child shows its configuration,
        // with assess form 500 and first capability item 6411.
        FormView view = open("standId", 6501L);
        assertEquals(6111L, view.getModel().getDataEntity().getLong("standlevel.id"));
        assertEquals(1, view.getChildren().size());
        assertEquals(Long.valueOf(500L), shownConfig(view).getAssessForm());
        assertEquals(Long.valueOf(6411L), shownConfig(view).getCapGroupInfos().get(0).getCapItemInfos().get(0).getCapItemId());

        Host.pick(view, "standlevel", 6113L);
        assertEquals(Long.valueOf(6113L), shownConfig(view).getQuaRankEntryId());
        // Clearing the rank is ignored: the field keeps 6113 and the page cache still holds "6113"
        // as levelId.
        view.getModel().setValue("standlevel", null);
        assertEquals(6113L, view.getModel().getDataEntity().getLong("standlevel.id"));
        assertEquals("6113", view.getPageCache().get("levelId"));
    }

    @Test
    void showsTheRankRequirementsWithTheirGroupPages() {
        FormView view = open("standId", 19001L);
        FormView config = view.getChildren().get(view.getChildren().size() - 1);
        // The requirement child shows the rank's description and extra remark.
        assertEquals("能独立开发", config.getModel().getValue("description"));
        assertEquals("一年以上经验", config.getModel().getValue("ext_remark"));
        // The requirement child holds one page per capability group; the first entry rows of those
        // pages hold items 6411 and 6413.
        assertEquals(Arrays.asList(6411L, 6413L), config.getChildren().stream().map(page -> page.getModel()
            .getEntryRowEntity("entryentity", 0).getLong("capacityitem.id")).collect(Collectors.toList()));
    }

    @Test
    void aGivenLevelIsLocked() {
        // A cerlevel of 6112 selects that rank and disables the field, and clicking it opens a
        // picker with no rows.
        FormView view = open("standId", 6501L, "cerlevel", 6112L);
        assertEquals(6112L, view.getModel().getDataEntity().getLong("standlevel.id"));
        assertFalse(view.isEnabled("standlevel"));
        Host.click(view, "standlevel");
        assertTrue(((ListView) view.getChildren().get(view.getChildren().size() - 1)).getRows().isEmpty());
    }
}
