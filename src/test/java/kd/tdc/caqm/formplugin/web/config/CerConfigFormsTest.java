/*
 * Checks three configuration forms against data reloaded before each test: the message-variable
 * tips grid, the message template list and the AI switch form. The switch test also reads the same
 * values through CommCfgParamApplicationService. This shows that the form loads its checkboxes
 * from those configuration parameters and writes each change straight back to them.
 */
package kd.tdc.caqm.formplugin.web.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.IListColumn;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tdc.tdcs.bussiness.application.service.CommCfgParamApplicationService;

class CerConfigFormsTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
    }

    @Test
    void variableTipsShowTwoVariablesARow() {
        // Variables are packed two to a row, so three rows hold up to six. varname carries the
        // first variable's name and valuetwo carries the second variable's bracketed code.
        FormView tips = Host.openForm("caqm_msgvariabletips", null);
        assertEquals(3, tips.getModel().getEntryRowCount("entryentity"));
        assertEquals("申请认证标准", tips.getModel().getValue("varname", 0));
        assertEquals("[cerlevel]", tips.getModel().getValue("valuetwo", 0));
        assertEquals("[supervisor]", tips.getModel().getValue("valuetwo", 2));
    }

    @Test
    void templateListFixesNumberNameAndNotifyColumns() {
        ListView list = Host.openList("caqm_cermsgcfg");
        // Only columns reported as fixed are kept, and their keys are joined in list order, so the
        // expected string also checks their order. The list itself holds a single template row.
        assertEquals("number,name,notify", list.getColumns().stream().filter(IListColumn::isFixed)
                .map(IListColumn::getListFieldKey).collect(Collectors.joining(",")));
        assertEquals(1, list.getRows().size());
    }

    @Test
    void aiSwitchesShowAndStoreTheParameters() {
        FormView switches = Host.openForm("caqm_aiconfig", null);
        assertEquals(Boolean.TRUE, switches.getModel().getValue("isaitemplate"));
        assertEquals(Boolean.FALSE, switches.getModel().getValue("isassistant"));
        assertEquals(Boolean.FALSE, switches.getModel().getValue("isairesolution"));

        CommCfgParamApplicationService params = new CommCfgParamApplicationService();
        // Each setValue is expected to write the parameter at once, without a save: "1" for true
        // and "0" for false. A freshly opened form then reads the stored value back.
        switches.getModel().setValue("isairesolution", true);
        assertEquals("1", params.getConfigParamByNumber("caqm_isairesolution"));
        switches.getModel().setValue("isaitemplate", false);
        assertEquals("0", params.getConfigParamByNumber("caqm_isaitemplate"));
        assertTrue(Host.openForm("caqm_aiconfig", null).getModel().getDataEntity().getBoolean("isairesolution"));
    }
}
