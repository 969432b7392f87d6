/*
 * Edits a notification message configuration with two channels, mobile (APP) and PC, each with a
 * rich-text body, an HTML preview and a background image choice. After data binding it copies
 * stored content into the editors and previews, builds clickable variable labels for the record's
 * scene, and opens the tab of the enabled channel. Property changes, uploads, tab switches, label
 * clicks and editor custom events all write to model fields, and the previews are redrawn from
 * those fields. The page cache key "ismove" records which channel tab is showing and decides which
 * editor a clicked variable goes into. Before a save it clears the content of any disabled channel
 * and fills the notify text and the empty name locales.
 */
package kd.tdc.caqm.formplugin.web.config;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.util.StringUtils;
import kd.bos.utils.KDEncodeUtil;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.hr.hbp.business.helper.esign.HREsignHelper;
import kd.tdc.caqm.bussiness.application.external.AIConfigService;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.tdcs.bussiness.application.external.GPTService;
import kd.tdc.tdcs.bussiness.application.service.CommCfgParamApplicationService;
import kd.tdc.tdcs.enums.cfgparam.CommCfgParamEnum;

/**
 * Implements UploadListener and TabSelectListener itself, so registerListener can register this
 * instance on the upload labels and on the tab control.
 */
public final class CerMessConfigPlugin extends HRDataBaseEdit implements UploadListener, TabSelectListener {

    private static final Log logger = LogFactory.getLog(CerMessConfigPlugin.class);

    private static final String BG_IMAGE1 = "/images/pc/emotion/hr_tgrz_280_160.png";
    private static final String BG_IMAGE2 = "/images/pc/emotion/hr_wtgrz_280_160.png";
    /**
     * Maps mobile background radio values to the built-in images; "3" and "4" have no entry, which
     * is why setMoveBakImage handles those two values before it looks anything up here.
     */
    private static final Map<String, String> BG_IMAGE_MAP =  ImmutableMapUtil.of("1", BG_IMAGE1, "2", BG_IMAGE2);
    /**
     * PC counterpart keyed by "5" and "6"; setPcImage handles "7" and "8" before it looks anything
     * up here.
     */
    private static final Map<String, String> BG_IMAGE_PCMAP =  ImmutableMapUtil.of("5", BG_IMAGE1, "6", BG_IMAGE2);



    /**
     * The two upload labels get both click and upload listeners, and pagepreview gets a click
     * listener. The variable labels are built at runtime, so they are not registered here;
     * onGetControl attaches their listeners.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);

        addClickListeners("cuspicturemove");
        Label cusPictureMove = this.getView().getControl("cuspicturemove");
        cusPictureMove.addUploadListener(this);

        this.addClickListeners("cuspicturepc");
        Label cusPicturePc = this.getView().getControl("cuspicturepc");
        cusPicturePc.addUploadListener(this);

        Label pagePreview = this.getView().getControl("pagepreview");
        pagePreview.addClickListener(this);
    }

    /**
     * Order matters: content and backgrounds are drawn with isInit true so stored selectcustompic
     * values survive. If the mobile channel is enabled its tab wins even when PC is enabled too.
     * setDataChanged(false) runs last because the image methods write radio and selection fields,
     * which would otherwise leave a freshly opened record marked as modified.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initDefaultImages();
        this.setMoveContent();
        this.setPcContent();
        this.setMoveBakImage(true);
        this.setPcImage(true);

        initVariableLabelPanel();
        initRichTextEditors();

        DynamicObject dataEntity = this.getModel().getDataEntity();

        if (dataEntity.getBoolean("movecheckbox")) {
            showHidePhonePreview(true);
            this.showMoveOrPcTab("movetabpage");
        } else {
            showHidePhonePreview(false);
            this.showMoveOrPcTab("pctabpage");
        }
        this.getModel().setDataChanged(false);

        this.initAiGenerateButton();
    }



    /**
     * The four sample images always show the two built-in backgrounds for each channel, whatever
     * the record holds.
     */
    private void initDefaultImages() {
        Image imageAp = (Image) this.getControl("imageap");
        imageAp.setUrl(BG_IMAGE1);
        Image image1Ap = (Image) this.getControl("imageap1");
        image1Ap.setUrl(BG_IMAGE2);

        Image imageap2 = (Image) this.getControl("imagepcap");
        imageap2.setUrl(BG_IMAGE1);
        Image imagepcap1 = (Image) this.getControl("imagepcap1");
        imagepcap1.setUrl(BG_IMAGE2);
    }



    /**
     * One LabelAp is built per common variable of the record's scene. The resulting item list is
     * pushed into both the phone and the PC variable panels, so both channels offer the same
     * variables.
     */
    private void initVariableLabelPanel() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The scene id is stored as custom param "scene" and then parsed back from it, so the
        // param is kept on the show parameter for the rest of the view's life.
        formShowParameter.setCustomParam("scene",this.getModel().getDataEntity(true).getLong("scene.id"));

        long sceneId = Long.parseLong(formShowParameter.getCustomParam("scene").toString());
        DynamicObject[] dys = HREsignHelper.getCommonVariableBySceneId(sceneId);

        // The "ffffww" panel only serves as a holder for building the items; only its "items"
        // entry is sent to the real panels.
        FlexPanelAp labelShowPanelAp = new FlexPanelAp();
        labelShowPanelAp.setKey("ffffww");
        for (DynamicObject dy : dys) {
            labelShowPanelAp.getItems().add(buildVariableLabelAp(dy));
        }

        HashMap<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("items", labelShowPanelAp.createControl().get("items"));

        this.getView().updateControlMetadata("phoneiptflexpanelap", paramMap);
        this.getView().updateControlMetadata("pciptflexpanelap", paramMap);
    }



    /**
     * Builds one clickable tag-style label for a variable with fixed colours, font size, margin
     * and padding.
     */
    private LabelAp buildVariableLabelAp(DynamicObject dy) {
        LabelAp labelAp = new LabelAp();
        // The key is "label" plus the variable id, for example id 1024 gives "label1024". click()
        // and onGetControl rely on this prefix and parse the suffix back into the id, so all three
        // must stay in sync.
        labelAp.setKey("label" + dy.getLong("id"));
        labelAp.setName(new LocaleString(dy.getString("name")));
        labelAp.setForeColor("#276FF5");
        labelAp.setBackColor("#F2F9FF");
        labelAp.setFontSize(12);
        labelAp.setClickable(true);

        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("4px");
        margin.setTop("4px");
        margin.setBottom("4px");
        margin.setLeft("4px");
        style.setMargin(margin);

        Padding padding = new Padding();
        padding.setRight("8px");
        padding.setBottom("2px");
        padding.setLeft("8px");
        padding.setTop("2px");
        style.setPadding(padding);
        labelAp.setStyle(style);
        return labelAp;
    }



    /**
     * Loads the editors from the _tag fields, which hold the editor markup.
     */
    private void initRichTextEditors() {
        DynamicObject dataEntity = this.getModel().getDataEntity();

        RichTextEditor moveRichText = (RichTextEditor) this.getView().getControl("richtexteditorap");
        moveRichText.setText(dataEntity.getString("movecontent_tag"));

        RichTextEditor pCRichText = (RichTextEditor) this.getView().getControl("richtexteditorpcap");
        pCRichText.setText(dataEntity.getString("pccontent_tag"));
    }


    /**
     * 初始化ai生成模板按钮
     */
    private void initAiGenerateButton(){
        // Reads the common config parameter that switches AI template generation on.
        CommCfgParamApplicationService paramApplicationService = new CommCfgParamApplicationService();
        String isAiTemplate = paramApplicationService.getConfigParamByNumber(CommCfgParamEnum.CAQM_AICONFIG_ISAITEMPLATE.getNumber());

        // The buttons show only when the parameter equals "1"; any other value hides both the
        // mobile and the PC generate buttons.
        boolean visible = HRStringUtils.equals(isAiTemplate, "1");

        getView().setVisible(visible,new String[]{"btngenerate","btnpcgenerate"});

    }


    /**
     * Acts only when the source is a FormOperate, and only for save, saveandnew and submit.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        Object source = args.getSource();
        if (!FormOperate.class.isInstance(source)) {
            return;
        }
        FormOperate button = (FormOperate) source;
        String operateKey = button.getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity();

        if (CommUtils.anyMatchStr(operateKey, new String[]{ "save", "saveandnew", "submit"})) {
            RichTextEditor richTextEditor = (RichTextEditor) this.getView().getControl("richtexteditorap");
            RichTextEditor richTextPcEditor = (RichTextEditor) this.getView().getControl("richtexteditorpcap");
            String moveText = richTextEditor.getText();
            String pcText = richTextPcEditor.getText();

            // A channel whose checkbox is off but whose editor still has text is wiped. The
            // editor, the HTML preview and both content fields are cleared, and the background
            // goes back to radio "1" with no custom picture, so a disabled channel is not saved
            // with leftover content. The test reads the editor text, not the model field.
            if (!HRStringUtils.isEmpty(moveText) && !dataEntity.getBoolean("movecheckbox")) {
                richTextEditor.setText("");
                Html htmlAp = (Html) this.getControl("htmlap");
                htmlAp.setConent("");
                dataEntity.set("movecontent", "");
                dataEntity.set("movecontent_tag", "");

                dataEntity.set("bakimagemoverad", "1");
                dataEntity.set("custompicmove", "");
                dataEntity.set("selectcustompicmove", "");
            }

            // Same reset for the PC channel, with radio "5" as its default background.
            if (!HRStringUtils.isEmpty(pcText) && !dataEntity.getBoolean("pccheckbox")) {
                richTextPcEditor.setText("");
                Html htmlPcAp = (Html) this.getControl("htmlpcap");
                htmlPcAp.setConent("");
                dataEntity.set("pccontent", "");
                dataEntity.set("pccontent_tag", "");

                dataEntity.set("bakimagepcrad", "5");
                dataEntity.set("custompicpc", "");
                dataEntity.set("selectcustompicpc", "");
            }

            Boolean moveCheckbox = dataEntity.getBoolean("movecheckbox");
            Boolean pcCheckbox = dataEntity.getBoolean("pccheckbox");

            // notify gets a localized label naming the enabled channels. If neither box is
            // checked, notify is left as it was; onlyChooseOneMoveBox normally stops that state
            // from arising.
            if (moveCheckbox && pcCheckbox) {
                dataEntity.set("notify", ResManager.getLocaleString("PC端、APP端", "CerMessConfigPlugin_6",
                        "tdc-caqm-formplugin"));
            } else if (moveCheckbox) {
                dataEntity.set("notify", ResManager.getLocaleString("APP端", "CerMessConfigPlugin_8",
                        "tdc-caqm-formplugin"));
            } else if (pcCheckbox) {
                dataEntity.set("notify", ResManager.getLocaleString("PC端", "CerMessConfigPlugin_7",
                        "tdc-caqm-formplugin"));
            }
            // 设置多语
            OrmLocaleValue name = (OrmLocaleValue) dataEntity.getLocaleString("name");
            // Every locale of name that is empty is filled with the current locale's value. For
            // example, a name typed only in one language is copied into each empty language entry
            // before saving.
            String localeValue = name.getLocaleValue();
            for (Map.Entry<String, String> entry : name.entrySet()) {
                if (HRStringUtils.isEmpty(entry.getValue())) {
                    name.setItem(entry.getKey(),  localeValue);
                }
            }
        }
    }

    /**
     * Only a successful aigenerate operation starts template generation; the status is then set to
     * "A".
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();

        if(operateKey.equals("aigenerate") && afterDoOperationEventArgs.getOperationResult().isSuccess()){

            this.aiGenerateTemplate();

            this.getModel().setValue("status", "A");
        }

    }

    /**
     * 生成告知模板
     */
    private void aiGenerateTemplate() {
        // A notification scene is required; without one a tip is shown and no assistant process
        // starts.
        String notifyScene = (String) this.getModel().getValue("notifyscene");
        if (HRStringUtils.isEmpty(notifyScene)){
            String tips = ResManager.loadKDString("请先选择“通知场景”。","CerMessConfigPlugin_13",
                    "tdc-caqm-formplugin");
            this.getView().showTipNotification(tips);
            return;
        }

        String rootPageId = this.getView().getMainView().getPageId();
        Map<String,Object> params = new HashMap<>(16);

        ComboProp property = (ComboProp) this.getModel().getProperty("notifyscene");
        // Finds the display name of the selected combo value; if no item matches, an empty scene
        // name is sent.
        Optional<ValueMapItem> itemOptional = property.getComboItems().stream().filter(item -> item.getValue().equals(notifyScene)).findFirst();

        String notifySceneName = "";
        if(itemOptional.isPresent()){
            ValueMapItem valueMapItem = itemOptional.get();
            notifySceneName = valueMapItem.getName().getLocaleValue();
        }

        this.getView().getFormShowParameter();
        long sceneId = this.getModel().getDataEntity(true).getLong("scene.id");
        DynamicObject[] dys = HREsignHelper.getCommonVariableBySceneId(sceneId);
        if(HRArrayUtils.isNotEmpty(dys)){
            // Variables are walked from last to first, with the key number computed as dys.length
            // - i. With 3 variables, dys[2] becomes notifyParam001 and dys[0] becomes
            // notifyParam003. Each value is wrapped in brackets, the same form
            // setRichTextClickLabel inserts into the editors.
            for(int i = dys.length - 1;i >= 0;i--){
                params.put("notifyParam"+String.format("%03d",dys.length-i),"["+ dys[i].getString("name") +"]");
            }
        }

        params.put("notifyScene",notifySceneName);
        GPTService gptService = new GPTService();

        long passProcessId = new AIConfigService().getGenerateTemplateProcessId();
        // The assistant process is opened against the main view's page, with the id of the process
        // supplied by AIConfigService.
        gptService.openAssistantStartProcess(rootPageId, passProcessId, params);
    }

    /**
     * setMoveBakImage 设置移动端背景
     *
     * @param isInit  是否加载 true:在afterBind加载，false:在用户操作时设置
     */
    private void setMoveBakImage( boolean isInit) {
        // The custom picture field shows only when a custom picture URL exists; otherwise the
        // upload label shows in its place.
        String customPicMove = (String) this.getModel().getValue("custompicmove");
        if (StringUtils.isEmpty(customPicMove)) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "custompicmove" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "cuspicturemoveap" });
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] { "custompicmove" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "cuspicturemoveap" });
        }
        String bakImageMoverad = (String) this.getModel().getValue("bakimagemoverad");
        // Spaces are stripped from the radio value, and the stripped value is written back further
        // down. Radio "4" shows the uploaded picture resolved to a full URL, "3" hides the
        // background and leaves the selection as "", and any other value goes through
        // BG_IMAGE_MAP, so "2" gives BG_IMAGE2.
        String bakImageMoveradReplace = bakImageMoverad.replace(" ", "");
        Image backgroundap = (Image) this.getControl("backgroundmoveap");
        String selectCustomPicMove="";
        if (HRStringUtils.equals("4", bakImageMoveradReplace)) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "backgroundmoveap" });
            selectCustomPicMove=HRImageUrlUtil.getImageFullUrl(customPicMove);
            backgroundap.setUrl(selectCustomPicMove);
        } else if (HRStringUtils.equals("3", bakImageMoveradReplace)) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "backgroundmoveap" });
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] { "backgroundmoveap" });
            selectCustomPicMove = BG_IMAGE_MAP.get(bakImageMoveradReplace);
            backgroundap.setUrl(selectCustomPicMove);
        }
        this.getModel().setValue("bakimagemoverad", bakImageMoveradReplace);
        // During initial binding a stored selectcustompicmove is kept unless it is null. On user
        // actions it is always overwritten, including with "" for radio "3".
        Object moveValue = this.getModel().getValue("selectcustompicmove");
        if(!isInit || moveValue == null){
            this.getModel().setValue("selectcustompicmove", selectCustomPicMove);
        }
    }


    private void setInitButton(DynamicObject bill) {
        // After a custom picture change, any channel set to its custom picture radio whose custom
        // picture is empty falls back to its first built-in background, "1" for mobile and "5"
        // for PC. Both channels are checked on every call, whichever one changed.
        if (HRStringUtils.isEmpty(bill.getString("custompicmove"))
                && HRStringUtils.equals("4", bill.getString("bakimagemoverad"))) {
            this.getModel().setValue("bakimagemoverad", "1");
        }
        if (HRStringUtils.isEmpty(bill.getString("custompicpc"))
                && HRStringUtils.equals("8", bill.getString("bakimagepcrad"))) {
            this.getModel().setValue("bakimagepcrad", "5");
        }
    }

    /**
     * Mirrors setMoveBakImage for the PC channel: "8" shows the uploaded picture, "7" hides the
     * background, and other values are looked up in BG_IMAGE_PCMAP. Like the mobile version,
     * isInit true keeps a stored, non-null selectcustompicpc.
     */
    private void setPcImage(boolean isInit) {
        String customPicPc = (String) this.getModel().getValue("custompicpc");
        if (StringUtils.isEmpty(customPicPc)) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "custompicpc" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "cuspicturepcap" });
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] { "custompicpc" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "cuspicturepcap" });
        }
        String bakImagePcrad = (String) this.getModel().getValue("bakimagepcrad");
        String bakImagePcradReplace = bakImagePcrad.replace(" ", "");
        String selectCustomPicPc="";
        Image backgroundpcap = (Image) this.getControl("backgroundpcap");
        if (HRStringUtils.equals("8", bakImagePcradReplace)) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "backgroundpcap" });
            selectCustomPicPc= HRImageUrlUtil.getImageFullUrl(customPicPc);
            backgroundpcap.setUrl(selectCustomPicPc);
        } else if (HRStringUtils.equals("7", bakImagePcradReplace)) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "backgroundpcap" });
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] { "backgroundpcap" });
            selectCustomPicPc = BG_IMAGE_PCMAP.get(bakImagePcradReplace);
            backgroundpcap.setUrl(selectCustomPicPc);
        }
        this.getModel().setValue("bakimagepcrad", bakImagePcradReplace);
        Object pcValue = this.getModel().getValue("selectcustompicpc");
        if(!isInit || pcValue == null){
            this.getModel().setValue("selectcustompicpc", selectCustomPicPc);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Routes each field change to the matching redraw. Fields not listed fall through and are
        // ignored.
        String name = e.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        switch (name) {
            case "custompicmove":
                // A new custom picture forces radio "4" before the redraw, so the uploaded image
                // is shown at once. setInitButton then reverts the radio if the picture was
                // cleared.
                this.getModel().setValue("bakimagemoverad", "4");
                setMoveBakImage(false);
                this.setInitButton(dataEntity);
                break;
            case "bakimagemoverad":
                this.setMoveBakImage(false);
                break;
            case "movecheckbox":
                // Toggling the mobile box always moves to the PC tab first. onlyChooseOneMoveBox
                // then rechecks mobile and returns to its tab if both boxes would be off.
                // setDataChanged(false) keeps channel toggling from marking the form dirty.
                this.showMoveOrPcTab("pctabpage");
                this.onlyChooseOneMoveBox(dataEntity.getBoolean("movecheckbox"), "pccheckbox", "movecheckbox", "movetabpage");
                this.getModel().setDataChanged(false);
                break;
            case "movecontent_tag":
                // The HTML preview follows every change of the editor markup field, whether it
                // came from customEvent or from a variable insert.
                String moveContent = (String) this.getModel().getValue("movecontent_tag");
                Html htmlAp = (Html) this.getControl("htmlap");
                htmlAp.setConent(moveContent);
                break;
            case "custompicpc":
                this.getModel().setValue("bakimagepcrad", "8");
                setPcImage(false);
                this.setInitButton(dataEntity);
                break;
            case "pccontent_tag":
                String pcContent = (String) this.getModel().getValue("pccontent_tag");
                Html htmlPCAp = (Html) this.getControl("htmlpcap");
                htmlPCAp.setConent(pcContent);
                break;
            case "bakimagepcrad":
                this.setPcImage(false);
                break;
            case "pccheckbox":
                // Mirror of the movecheckbox case, with the roles of the two channels swapped.
                this.showMoveOrPcTab("movetabpage");
                this.onlyChooseOneMoveBox(dataEntity.getBoolean("pccheckbox"), "movecheckbox", "pccheckbox", "pctabpage");
                this.getModel().setDataChanged(false);
                break;
            default:
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case "cuspicturemove":
                Object[] moveUrls = evt.getUrls();
                this.getView().setVisible(Boolean.TRUE, new String[] { "custompicmove" });

                this.getModel().setValue("custompicmove", moveUrls[0]);
                break;
            case "cuspicturepc":
                Object[] pcUrls = evt.getUrls();
                this.getView().setVisible(Boolean.TRUE, new String[] { "custompicpc" });

                this.getModel().setValue("custompicpc", pcUrls[0]);
                break;
            default:
        }
    }

    /**
     * 富文本插入变量
     *
     * @param variateName
     */
    private void setRichTextClickLabel(final String variateName) {
        // The target editor is chosen by the "ismove" page cache entry that showHidePhonePreview
        // writes, so that method must have run before any label click. afterBindData and
        // tabSelected make sure it has.
        String variableValue = "[" + variateName + "]";

        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        if (!this.getView().getPageCache().get("ismove").equals("1")) {
            // The text is inserted on the client through insertText. When the editor's server-side
            // text is still blank, the _tag field is also set directly to the bracketed variable
            // wrapped in <p>, so the preview and the saved content include it.
            proxy.invokeControlMethod("richtexteditorpcap", "insertText", new Object[] { variableValue });

            RichTextEditor emailRichText = (RichTextEditor) this.getView().getControl("richtexteditorpcap");
            if (HRStringUtils.isBlank(emailRichText.getText())) {
                variableValue = "<p>" + variableValue + "</p>";
                this.getView().getPageCache().put(this.getView().getPageId(), variableValue);

                this.getModel().setValue("pccontent_tag", variableValue);
            }
        } else {
            proxy.invokeControlMethod("richtexteditorap", "insertText", new Object[] { variableValue });

            RichTextEditor emailRichText = (RichTextEditor) this.getView().getControl("richtexteditorap");
            if (HRStringUtils.isBlank(emailRichText.getText())) {
                variableValue = "<p>" + variableValue + "</p>";
                this.getView().getPageCache().put(this.getView().getPageId(), variableValue);

                this.getModel().setValue("movecontent_tag", variableValue);
            }
        }
    }

    /**
     * Variable labels are recognised by their "label" prefix. The id is parsed from the suffix,
     * the variable is loaded, and its name is inserted into the active editor. pagepreview opens
     * the preview that belongs to the current tab.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (key.startsWith("label")){
            long pkId = Long.parseLong(key.substring("label".length()));
            DynamicObject dynamicObject = HREsignHelper.getCommonVariableById(Collections.singletonList(pkId)).get(pkId);

            this.setRichTextClickLabel(dynamicObject.getString("name"));
        } else if ("pagepreview".equals(key)) {
            Tab tab = this.getControl("tabap");
            this.showPageOrQRViewForm(tab.getCurrentTab());
        }
    }

    /**
     * The editors send their content as encoded event arguments. It is decoded and stored in the
     * matching _tag field, which propertyChanged mirrors into the HTML preview.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        String key = e.getKey();

        if ("richtexteditorap".equals(key)) {
            this.getModel().setValue("movecontent_tag", KDEncodeUtil.kdDecoding(eventArgs));
        }
        if ("richtexteditorpcap".equals(key)) {
            this.getModel().setValue("pccontent_tag", KDEncodeUtil.kdDecoding(eventArgs));
        }
    }

    /**
     * Switching tabs updates the preview label, the "ismove" flag and the visible preview panel.
     * Background and content are then redrawn with isInit false, so the selection fields are
     * rewritten from the current radio values.
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        switch ((String) event.getTabKey()) {
        case "movetabpage":
            this.showHidePhonePreview(true);
            this.getView().updateView("movetabpage");

            this.setMoveBakImage(false);
            this.setMoveContent();
            break;
        case "pctabpage":
            this.showHidePhonePreview(false);
            this.getView().updateView("pctabpage");

            this.setPcImage(false);
            this.setPcContent();
            break;
        default:
        }
    }

    private void showMoveOrPcTab(String pcOrMove) {
        Tab tab = this.getControl("tabap");
        tab.activeTab(pcOrMove);
    }

    /**
     * moveCheckbox is the new value of the changed box, pcbox names the other box, and movebox and
     * moveTabPage name the changed box and its tab. If both boxes end up false, a tip is shown,
     * the changed box is checked again and its tab is reactivated. For example, unchecking
     * pccheckbox while movecheckbox is off sets pccheckbox back to true and shows pctabpage.
     */
    private void onlyChooseOneMoveBox(boolean moveCheckbox, String pcbox, String movebox, String moveTabPage) {
        DynamicObject messInfo = this.getModel().getDataEntity();

        boolean pcCheckbox = messInfo.getBoolean(pcbox);

        if (!moveCheckbox && !pcCheckbox) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选至少一个“通知渠道”。", "CerMessConfigPlugin_9",
                    "tdc-caqm-formplugin"));

            this.getModel().setValue(movebox, Boolean.valueOf(true));
            this.showMoveOrPcTab(moveTabPage);
        }
    }

    /**
     * The same _tag markup feeds both the editor and its HTML preview, so the two stay identical
     * after binding and tab switches.
     */
    private void setMoveContent() {
        RichTextEditor editor = (RichTextEditor) this.getView().getControl("richtexteditorap");
        String moveContent = (String) this.getModel().getValue("movecontent_tag");
        editor.setText(moveContent);

        Html htmlAp = (Html) this.getControl("htmlap");
        htmlAp.setConent(moveContent);
    }

    private void setPcContent() {
        RichTextEditor editor = (RichTextEditor) this.getView().getControl("richtexteditorpcap");
        String pcContent = (String) this.getModel().getValue("pccontent_tag");
        editor.setText(pcContent);

        Html htmlAp = (Html) this.getControl("htmlpcap");
        htmlAp.setConent(pcContent);
    }


    /**
     * The mobile tab opens the QR code form; the PC tab opens the page view. Any other tab key
     * opens nothing.
     */
    private void showPageOrQRViewForm(String currentTab) {
        if ("movetabpage".equals(currentTab)) {
            this.showConfigCodeForm();
        } else if ("pctabpage".equals(currentTab)) {
            this.showConfigViewForm();
        }
    }


    /**
     * The custom params map is taken from the new parameter itself, so nothing from this record is
     * passed to caqm_cermessconfigview. It opens in a new main tab.
     */
    private void showConfigViewForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        formShowParameter.setFormId("caqm_cermessconfigview");
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        this.getView().showForm(formShowParameter);
    }


    /**
     * The QR form is modal and opened in EDIT status, and receives this record's id together with
     * entityid caqm_messconfigcodeshow. Before it opens, the pending client action
     * "ShowNotificationMsg" is removed.
     */
    private void showConfigCodeForm() {
        long id = (Long) this.getModel().getValue("id");

        IClientViewProxy service = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        service.removeAction("ShowNotificationMsg");

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCaption(ResManager.loadKDString("移动端扫码预览", "CerMessConfigPlugin_12",
                "tdc-caqm-formplugin"));
        formShowParameter.setFormId("caqm_cermessconfigcode");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.EDIT);

        formShowParameter.setCustomParam("entityid", "caqm_messconfigcodeshow");
        formShowParameter.setCustomParam("id", id);

        this.getView().showForm(formShowParameter);
    }

    /**
     * true selects mobile mode: the label reads scan-code preview and the phone panel shows. false
     * selects PC mode: the label reads page preview and the PC panel shows. The "ismove" cache
     * value written here ("1" or "0") is what setRichTextClickLabel reads.
     */
    private void showHidePhonePreview(boolean init) {
        Label pagePreview = (Label) this.getView().getControl("pagepreview");

        if (init) {
            pagePreview.setText(ResManager.loadKDString("扫码预览", "CerMessConfigPlugin_10",
                    "tdc-caqm-formplugin"));
        } else {
            pagePreview.setText(ResManager.loadKDString("页面预览", "CerMessConfigPlugin_11",
                    "tdc-caqm-formplugin"));

        }

        this.getView().setVisible(init, new String[] { "phoneflexpanel" });
        this.getView().setVisible(!init, new String[] { "pcflexpanelap" });

        this.getView().getPageCache().put("ismove", init ? "1" : "0");
    }

    @Override
    public void addClickListeners(String... keys) {
        super.addClickListeners(keys);
    }

    /**
     * Returns richText followed by field; for example field "b" with richText "a" gives "ab".
     */
    private StringBuilder spliceString(final String field, final String richText) {
        StringBuilder strBuff = new StringBuilder();
        strBuff.append(richText);
        strBuff.append(field);
        return strBuff;
    }

    /**
     * Before the close check, the mobile content fields movecontent and movecontent_tag and the PC
     * content fields pccontent and pccontent_tag are handed to CaqmFormService.setPropertyNotDataChanged.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        CaqmFormService formService = new CaqmFormService();
        List<String> propertyNameList = Lists.newArrayList("movecontent", "movecontent_tag", "pccontent", "pccontent_tag");
        formService.setPropertyNotDataChanged(this.getModel(), propertyNameList.toArray(new String[0]));
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {

        // The variable labels exist only through runtime metadata, so the server has no control
        // object for a "label…" key. A Vector is created for such a key, bound to this view and
        // given this plugin as click listener, so that click() receives the label clicks. Every
        // key starting with "label" is handled this way.
        String key = args.getKey();
        if (key.startsWith("label")){
            Vector vector = new Vector();
            vector.setKey(key);
            vector.setView(this.getView());

            vector.addClickListener(this);
            args.setControl(vector);

        }
    }
}
