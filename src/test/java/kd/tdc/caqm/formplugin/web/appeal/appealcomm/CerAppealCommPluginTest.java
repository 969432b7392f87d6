/*
 * Exercises the appeal communication reply form and its list, acting as whichever user id is set
 * in the request context. The first test walks one reply through four steps in order: showing its
 * context, saving, submitting, and a second submit that must be refused. Each step builds on the
 * state left by the one before. The second test switches the current user to show that the reply
 * list holds only the replies that user handles.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealcomm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class CerAppealCommPluginTest {

    /**
     * Clearing the store before loading the data file gives each test the same records; user 1303
     * is the handler of reply 1344.
     */
    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(1303L);
    }

    @Test
    void theReplyShowsItsContextThenSavesAndSubmitsOnce() {
        FormView reply = Host.openForm("caqm_appealcommbill", 1344L);
        assertEquals("材料未被充分评估", reply.getModel().getValue("appealreason"));
        assertEquals("答辩未达标", reply.getModel().getValue("resoopinion"));
        assertEquals("王主管 E1311", reply.getModel().getValue("currresoer"));
        assertEquals("王主管", reply.getModel().getEntryEntity("examentry").get(0).getString("examinename"));
        assertTrue(reply.getControl("attachmentpanel").describe().contains("申诉证明.pdf"));
        assertTrue(reply.isVisible("bar_submit"));
        // Clicking the review row's view item opens a child form, and the newest child carries
        // review id 1338 as its custom parameter.
        Host.itemClick(reply, "examentry", "watchexam");
        assertEquals(1338L, (long) reply.getChildren().get(reply.getChildren().size() - 1).getFormShowParameter().getCustomParam("id"));

        reply.getModel().setValue("commfeedback", "已当面说明");
        reply.invokeOperation("save");
        assertEquals("已当面说明", Store.load("caqm_appealcommbill", 1344L).getString("commfeedback"));
        // Saving leaves the review entry with exactly one row.
        assertEquals(1, reply.getModel().getEntryEntity("examentry").size());
        reply.invokeOperation("submit");
        DynamicObject stored = Store.load("caqm_appealcommbill", 1344L);
        assertEquals("2", stored.getString("commstatus"));
        assertFalse(reply.isVisible("bar_save") || reply.isVisible("bar_submit") || reply.isEnabled("commresultpanel"));
        // A second submit on the same form posts an error instead of submitting again; the newest
        // message is the one checked.
        reply.invokeOperation("submit");
        assertEquals("error: 回复已提交，不能重复提交。", reply.getMessages().get(reply.getMessages().size() - 1));
    }

    @Test
    void eachUserListsTheRepliesHeHandles() {
        assertEquals(Collections.singletonList(1344L), ids(Host.openList("caqm_appealcommbill")));
        // User 1305 sees only reply 1346, while user 1303 saw only 1344.
        RequestContext.get().setCurrUserId(1305L);
        assertEquals(Arrays.asList(1346L), ids(Host.openList("caqm_appealcommbill")));
    }

    /**
     * Collects each row's id in display order, so the comparisons above depend on order.
     */
    private static List<Long> ids(ListView list) {
        return list.getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }
}
