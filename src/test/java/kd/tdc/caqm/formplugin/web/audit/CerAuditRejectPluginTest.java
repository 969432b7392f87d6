/*
 * Runs the audit-reject workflow plugin for business key 12024 and checks that the application is
 * reset to actvstatus "6" and cerauditstatus "1". A key that is not a number throws
 * NumberFormatException, which shows the plugin reads the key as a numeric id.
 */
package kd.tdc.caqm.formplugin.web.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;

class CerAuditRejectPluginTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
    }

    @Test
    void rejectedAuditResetsTheApplication() {
        Host.workflow(CerAuditRejectPlugin.class.getName(), "12024", Collections.emptyList());
        DynamicObject apply = Store.load("caqm_cerapplybill", 12024L);
        assertEquals("6", apply.getString("actvstatus"));
        assertEquals("1", apply.getString("cerauditstatus"));
        assertThrows(NumberFormatException.class,
            () -> Host.workflow(CerAuditRejectPlugin.class.getName(), "AP-12024", Collections.emptyList()));
    }
}
