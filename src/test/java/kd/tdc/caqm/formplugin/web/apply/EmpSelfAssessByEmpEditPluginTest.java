/*
 * Checks the self-assessment subpage that caqm_empapplybill embeds once cerstand and cerlevel are
 * set, for user 8001. The cases are a standard that changed since it was chosen, a level with no
 * requirement row, and a level with no self-assessed items. The embedded page is reached through
 * the page id the bill keeps in its page cache under subempselfpageid.
 */
package kd.tdc.caqm.formplugin.web.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class EmpSelfAssessByEmpEditPluginTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(8001L);
    }

    /**
     * Sets the standard first and the level second; the subpage is built once both are set.
     */
    private static FormView newBill(long standId, long levelId) {
        FormView bill = Host.openForm("caqm_empapplybill", null);
        bill.getModel().setValue("cerstand", standId);
        bill.getModel().setValue("cerlevel", levelId);
        return bill;
    }

    private static FormView selfAssess(FormView bill) {
        // The cast assumes the cached page id names a FormView.
        return (FormView) bill.getView(bill.getPageCache().get("subempselfpageid"));
    }

    @Test
    void standardChangedSinceChosenShowsNoItems() {
        // Standard 8037 with level 42 hides every self-assessment panel, leaves selfassentry empty
        // and caches no items.
        FormView self = selfAssess(newBill(8037L, 42L));
        assertFalse(self.isVisible("selfassedit") || self.isVisible("customcontrolap") || self.isVisible("selfassesspanel"));
        assertEquals(0, self.getModel().getEntryRowCount("selfassentry"));
        assertNull(self.getPageCache().get("itemCache"));
    }

    @Test
    void levelWithoutARequirementRowShowsNoItems() {
        // The requirement rows of standard 8030 are cleared and saved before the bill is opened,
        // so level 42 finds no requirement row.
        DynamicObject stand = Store.load("caqm_qualistd", 8030L);
        stand.getDynamicObjectCollection("qualirequireentity").clear();
        Store.save(stand);
        FormView self = selfAssess(newBill(8030L, 42L));
        assertFalse(self.isVisible("selfassedit") || self.isVisible("customcontrolap"));
    }

    @Test
    void levelWithoutSelfAssessedItemsSavesNoSelfAssessment() {
        FormView bill = newBill(8030L, 43L);
        assertFalse(selfAssess(bill).isVisible("customcontrolap"));
        // Save still gives the bill an id, yet no caqm_empselfassess row points at it.
        Host.itemClick(bill, "toolbarap", "save");
        long applyId = bill.getModel().getDataEntity().getLong("id");
        assertTrue(applyId != 0L);
        assertTrue(Store.query("caqm_empselfassess").stream().noneMatch(s -> s.getLong("cerapply.id") == applyId));
    }
}
