/*
 * Checks the user ids AppealResoluteParticipantPlugin returns as participants for a business key:
 * the single id 14002 for key 14161, and none for 14165 or 999.
 */
package kd.tdc.caqm.formplugin.web.appeal.resolution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

class AppealResoluteParticipantPluginTest {

    /**
     * Class name through which Host.participants runs the plugin.
     */
    private static final String PLUGIN = AppealResoluteParticipantPlugin.class.getName();

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
    }

    @Test
    void theArrangementsResolverIsTheOnlyParticipant() {
        assertEquals(Collections.singletonList(14002L), Host.participants(PLUGIN, "14161"));
        assertTrue(Host.participants(PLUGIN, "14165").isEmpty());
        assertTrue(Host.participants(PLUGIN, "999").isEmpty());
    }
}
