/*
 * Checks the header shown when a result is opened from the result list's employee_name link, as
 * user 12001 with freshly loaded stub data. Depending on the result, the header targets a
 * different inner page, hides or shows field groups, and relabels and refills the submitter and
 * time fields.
 */
package kd.tdc.caqm.formplugin.web.publicity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class PubliCityResultHeadPluginTest {

    private ListView list;

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        RequestContext.get().setCurrUserId(12001L);
        list = Host.openList("caqm_publicityresult");
    }

    /**
     * Clicks the link on one row and returns the form it opened, the list's newest child.
     */
    private FormView open(String field, long resultId) {
        list.hyperLinkClick(field, resultId);
        return list.getChildren().get(list.getChildren().size() - 1);
    }

    private String caption(FormView view, String key) {
        // Reads the caption in the current locale, since captions can change per result.
        return ((FieldEdit) view.getControl(key)).getCaption().getLocaleValue();
    }

    private String time(FormView view) {
        // Formats only to the minute, so the seconds of the stored time play no part in the
        // checks.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(view.getModel().getValue("submittime"));
    }

    @Test
    void publishedResultsShowTheSubmitterAndTheirTime() {
        // Result 12032 targets the "publicityedit" container and hides the handler fields. Its
        // submitter and submit time come from the person who published it.
        FormView doing = open("employee_name", 12032L);
        assertEquals("publicityedit", doing.getChildren().get(0).getFormShowParameter().getOpenStyle().getTargetKey());
        assertFalse(doing.isVisible("handler") || doing.isVisible("handletime"));
        assertEquals("提交人", caption(doing, "submiter"));
        assertEquals("公示专员", doing.getModel().getDataEntity().getString("submiter.name"));
        assertEquals("提交时间", caption(doing, "submittime"));
        assertEquals("2026-06-10 10:00", time(doing));
        // For result 12033 the same field is captioned 结束时间 and holds a later time, so the caption
        // and value are chosen per result.
        FormView done = open("employee_name", 12033L);
        assertEquals("结束时间", caption(done, "submittime"));
        assertEquals("2026-06-20 18:00", time(done));
    }

    @Test
    void waitingResultShowsTheApplicationsSubmitter() {
        // Result 12030 targets "billinfopaneledit" instead, shows the bill message panel, and
        // takes submitter 12001 and its time from the application.
        FormView resolution = open("employee_name", 12030L);
        assertEquals("billinfopaneledit", resolution.getChildren().get(0).getFormShowParameter().getOpenStyle().getTargetKey());
        assertTrue(resolution.isVisible("billmsgflex"));
        assertFalse(resolution.isVisible("terminater"));
        assertEquals(12001L, resolution.getModel().getDataEntity().getLong("submiter.id"));
        assertEquals("2026-05-01 09:30", time(resolution));
    }
}
