/*
 * Drives the message template editor on record 100 through Host. It covers opening, variable-label
 * clicks, picture choice and upload, saving, the channel check, editor change events, the AI
 * template button and both previews. The form holds a mobile and a PC channel, each with a rich
 * text editor, an HTML preview and a picture choice. The selected tab decides which channel a
 * label click or a preview click acts on. The view is reopened before every test from a freshly
 * reloaded store, so tests that save records or change configuration parameters do not affect one
 * another.
 */
package kd.tdc.caqm.formplugin.web.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.RichTextEditor;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.tdc.tdcs.bussiness.application.service.CommCfgParamApplicationService;

class CerMessConfigPluginTest {

    /**
     * Rebuilt by open() before each test; every test case acts on this form.
     */
    private FormView view;

    @BeforeEach
    void open() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
        view = Host.openForm("caqm_cermsgcfg", 100L);
    }

    /**
     * Returns the current text of the rich text editor with this key. The cast fails if the key
     * names any other control type.
     */
    private String text(String key) {
        return ((RichTextEditor) view.getControl(key)).getText();
    }

    @Test
    void openingFillsEditorsPreviewsLabelsAndMobileTab() {
        // On open, the mobile editor is filled from the stored record and its HTML preview mirrors
        // it, while the PC preview shows the stored PC content.
        assertEquals("<p>恭喜[applyperson]通过[cerstand]认证</p>", text("richtexteditorap"));
        assertEquals(text("richtexteditorap"), ((Html) view.getControl("htmlap")).getContent());
        assertEquals("<p>旧的PC内容</p>", ((Html) view.getControl("htmlpcap")).getContent());
        assertEquals("/images/pc/emotion/hr_wtgrz_280_160.png", ((Image) view.getControl("backgroundmoveap")).getUrl());
        // Variable labels are generated into the phone panel when the form opens, and the PC panel
        // is expected to carry exactly the same item metadata.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> items = (List<Map<String, Object>>) view.getControlMetadata("phoneiptflexpanelap").get("items");
        assertEquals("label11", items.get(0).get("key"));
        assertEquals("applyperson", items.get(1).get("name"));
        assertEquals(view.getControlMetadata("phoneiptflexpanelap"), view.getControlMetadata("pciptflexpanelap"));
        // With the mobile channel enabled, the mobile tab is selected, the PC panel is hidden and
        // the AI button is shown. Filling the form on open leaves the model unchanged.
        assertEquals("movetabpage", ((kd.bos.form.container.Tab) view.getControl("tabap")).getCurrentTab());
        assertFalse(view.isVisible("pcflexpanelap"));
        assertTrue(view.isVisible("btngenerate"));
        assertFalse(view.getModel().getDataChanged());

        // The stored channels are switched to PC only, saved and the form is reopened. This shows
        // that the selected tab, the hidden panel and the preview caption follow the saved
        // checkboxes.
        DynamicObject pcOnly = Store.load("caqm_cermsgcfg", 100L);
        pcOnly.set("movecheckbox", false);
        pcOnly.set("pccheckbox", true);
        Store.save(pcOnly);
        FormView pcView = Host.openForm("caqm_cermsgcfg", 100L);
        assertEquals("pctabpage", ((kd.bos.form.container.Tab) pcView.getControl("tabap")).getCurrentTab());
        assertFalse(pcView.isVisible("phoneflexpanel"));
        assertEquals("页面预览", ((kd.bos.form.control.Label) pcView.getControl("pagepreview")).getText());
    }

    @Test
    void labelClickInsertsIntoTheEditorOfTheShownTab() {
        // A label click sends an insertText action for its variable code to the editor of the
        // current tab. movecontent_tag still equals the content loaded at open.
        Host.click(view, "label12");
        assertEquals("richtexteditorap.insertText[[applyperson]]", view.getClientActions().get(0));
        assertEquals("<p>恭喜[applyperson]通过[cerstand]认证</p>", view.getModel().getValue("movecontent_tag"));

        // After switching to the PC tab and emptying its editor, label11 targets
        // richtexteditorpcap. This time pccontent_tag and the PC preview hold the inserted code
        // wrapped in a paragraph.
        Host.selectTab(view, "tabap", "pctabpage");
        ((RichTextEditor) view.getControl("richtexteditorpcap")).setText("");
        Host.click(view, "label11");
        assertEquals("richtexteditorpcap.insertText[[cerstand]]", view.getClientActions().get(1));
        assertEquals("<p>[cerstand]</p>", view.getModel().getValue("pccontent_tag"));
        assertEquals("<p>[cerstand]</p>", ((Html) view.getControl("htmlpcap")).getContent());
    }

    @Test
    void pictureChoiceAndUploadRedrawThePreview() {
        // Mobile picture choice 3 hides the mobile background preview and empties the selected
        // custom picture.
        view.getModel().setValue("bakimagemoverad", "3");
        assertFalse(view.isVisible("backgroundmoveap"));
        assertEquals("", view.getModel().getValue("selectcustompicmove"));

        // Uploading a mobile custom picture switches the mobile choice to 4 and shows the custom
        // picture. The uploaded path gets the server base address in front of it, while the PC
        // choice set just before stays at 6.
        view.getModel().setValue("bakimagepcrad", "6");
        Host.upload(view, "cuspicturemove", "/att/pic.png");
        assertEquals("4", view.getModel().getValue("bakimagemoverad"));
        assertEquals("6", view.getModel().getValue("bakimagepcrad"));
        assertTrue(view.isVisible("backgroundmoveap"));
        assertTrue(view.isVisible("custompicmove"));
        assertEquals("http://localhost:8080/ierp/att/pic.png", ((Image) view.getControl("backgroundmoveap")).getUrl());
        assertEquals("http://localhost:8080/ierp/att/pic.png", view.getModel().getValue("selectcustompicmove"));
    }

    @Test
    void saveClearsTheDisabledChannelAndFillsNotifyAndNames() {
        // Only the mobile channel is enabled here. Saving empties the PC content in the record and
        // in its editor, resets the PC picture choice to 5, keeps the mobile content, fills notify
        // with the enabled channel's name and gives the en_US name a value.
        view.invokeOperation("save");
        DynamicObject saved = Store.load("caqm_cermsgcfg", 100L);
        assertEquals("", saved.getString("pccontent_tag"));
        assertEquals("5", saved.getString("bakimagepcrad"));
        assertEquals("", text("richtexteditorpcap"));
        assertEquals("<p>恭喜[applyperson]通过[cerstand]认证</p>", saved.getString("movecontent_tag"));
        assertEquals("APP端", saved.getString("notify"));
        assertEquals("认证通过通知", saved.getLocaleString("name").getItem("en_US"));
    }

    @Test
    void bothChannelsCannotBeOff() {
        // Unchecking the only enabled channel shows a tip and checks movecheckbox again. The
        // mobile tab stays selected.
        view.getModel().setValue("movecheckbox", false);
        assertEquals("tip: 请勾选至少一个“通知渠道”。", view.getMessages().get(0));
        assertEquals(Boolean.TRUE, view.getModel().getValue("movecheckbox"));
        assertEquals("movetabpage", ((kd.bos.form.container.Tab) view.getControl("tabap")).getCurrentTab());
    }

    @Test
    void editedContentDoesNotAskBeforeClosing() throws IOException {
        // Editor change events arrive URL-encoded and are decoded into the matching preview. After
        // both editors have changed, close still completes without a save prompt.
        Host.customEvent(view, "richtexteditorap", "change", URLEncoder.encode("<p>新内容</p>", "UTF-8"));
        assertEquals("<p>新内容</p>", ((Html) view.getControl("htmlap")).getContent());
        Host.customEvent(view, "richtexteditorpcap", "change", URLEncoder.encode("<p>新内容</p>", "UTF-8"));
        view.close();
        assertTrue(view.isClosed());
    }

    @Test
    void aiTemplateOpensTheAssistantWithTheSceneVariables() {
        // The test sees the assistant request only through what the click prints, so System.out is
        // captured. The finally block restores the stream even if the click throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Host.click(view, "btngenerate");
        } finally {
            System.setOut(out);
        }
        // The printed line is expected to hold the numbered variable codes from the template and
        // the scene name, and the status is then A.
        assertTrue(printed.toString().contains("process 500, {notifyParam001=[applyperson], notifyParam002=[cerstand], "
                + "notifyScene=认证通过通知}"), printed.toString());
        assertEquals("A", view.getModel().getValue("status"));

        // With no notify scene chosen, the button only shows a tip.
        view.getModel().setValue("notifyscene", null);
        Host.click(view, "btngenerate");
        assertEquals("tip: 请先选择“通知场景”。", view.getMessages().get(0));

        // With the caqm_isaitemplate parameter set to "0", a freshly opened template hides the
        // generate button.
        new CommCfgParamApplicationService().setConfigParam("caqm_isaitemplate", "0");
        assertFalse(Host.openForm("caqm_cermsgcfg", 100L).isVisible("btngenerate"));
    }

    @Test
    void previewsOpenFromTheTemplate() {
        // On the mobile tab, the preview opens a child form whose QR code points at the mobile
        // welcome page for this record's id.
        Host.click(view, "pagepreview");
        FormView code = view.getChildren().get(0);
        assertEquals("http://localhost:8080/ierp/mobile.html?userId=Guest&form=caqm_messconfigcodeshow&accountId=caqm&id=100",
                ((kd.bos.form.control.QRCode) code.getControl("qrcodeap")).getUrl());

        // On the PC tab, a second child opens caqm_cermessconfigview, which shows the stored PC
        // picture and the stored PC content.
        Host.selectTab(view, "tabap", "pctabpage");
        Host.click(view, "pagepreview");
        FormView page = view.getChildren().get(1);
        assertEquals("caqm_cermessconfigview", page.getFormShowParameter().getFormId());
        assertEquals("/images/pc/emotion/hr_tgrz_280_160.png", ((Image) page.getControl("imageap")).getUrl());
        assertEquals("<p>旧的PC内容</p>", ((Html) page.getControl("htmlapview")).getContent());
    }

    @Test
    void mobileWelcomePageShowsTheStoredRecordOrKeepsItsDefaults() {
        // The welcome page loads the record whose id arrives as a String custom parameter. It is
        // expected to render the stored paragraph in div and br form, and to show the stored
        // mobile background.
        kd.bos.form.FormShowParameter show = new kd.bos.form.FormShowParameter();
        show.setFormId("caqm_messconfigcodeshow");
        show.setCustomParam("id", "100");
        FormView welcome = Host.open(show, null);
        assertEquals("<div>恭喜[applyperson]通过[cerstand]认证<br />", ((Html) welcome.getControl("htmlap")).getContent());
        assertEquals("/images/pc/emotion/hr_wtgrz_280_160.png", ((Image) welcome.getControl("backgroundap")).getUrl());

        // After an empty custom picture is saved, reopening hides the picture panel. The same show
        // parameter is reused, with its pageId reset each time.
        view.getModel().setValue("selectcustompicmove", "");
        view.invokeOperation("save");
        show.setPageId(null);
        assertFalse(Host.open(show, null).isVisible("picpanelap"));

        // An id with no record, here passed as a Long, leaves the HTML content null and the
        // picture panel visible, so the page keeps its defaults.
        show.setCustomParam("id", 999L);
        show.setPageId(null);
        FormView none = Host.open(show, null);
        assertNull(((Html) none.getControl("htmlap")).getContent());
        assertTrue(none.isVisible("picpanelap"));
    }
}
