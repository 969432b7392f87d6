/*
 * Covers the certificate material form and list. An in-force record opens read-only and has to be
 * switched into change mode. Attachments are registered in the file mapping for the material form
 * and several business forms. The file type narrows the submit type choices, and buttons follow
 * the data status and the form status. Every test reloads the same data, in which record 200 opens
 * read-only, 201 has a downloadable attachment and 203 opens already editable.
 */
package kd.tdc.caqm.formplugin.web.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

class CertificateMaterialTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Host.loadData(new File("stubs/data.json"));
    }

    @Test
    void effectiveMaterialIsChangedThenItsAttachmentMappedToTheBusinessForms() {
        // Record 200 opens in view with the attachment locked and no save button.
        FormView material = Host.openForm("caqm_cermaterial", 200L);
        assertEquals(OperationStatus.VIEW, material.getFormShowParameter().getStatus());
        assertFalse(material.isEnabled("materialattach"));
        assertFalse(material.isVisible("btnsave"));

        // btnchange switches the form to edit, shows the confirm-change button and unlocks the
        // attachment.
        Host.click(material, "btnchange");
        assertEquals(OperationStatus.EDIT, material.getFormShowParameter().getStatus());
        assertTrue(material.isVisible("btnconfirechange") && material.isEnabled("materialattach"));
        // Entering change mode is expected to map attachment 60 to the material form and five
        // business forms, in this order.
        assertEquals(Arrays.asList("caqm_cermaterial", "caqm_cerapplybill", "caqm_empapplybill", "caqm_qualexamine",
            "caqm_cerexamine", "caqm_cerresolution"), Store.query("bos_bill_file_mapping", new QFilter("attpkid", "=", 60L))
            .stream().map(m -> m.getString("bizobj.number")).collect(Collectors.toList()));

        // File type 4 empties submittype and narrows its combo to the single value 1.
        material.getModel().setValue("filetype", "4");
        assertEquals(null, material.getModel().getValue("submittype"));
        assertEquals(Arrays.asList("1"), ((ComboEdit) material.getControl("submittype")).getComboItems().stream()
            .map(ComboItem::getValue).collect(Collectors.toList()));
        // Clearing the file type brings back both submit type values.
        material.getModel().setValue("filetype", null);
        assertEquals(Arrays.asList("1", "2"), ((ComboEdit) material.getControl("submittype")).getComboItems().stream()
            .map(ComboItem::getValue).collect(Collectors.toList()));

        FormView created = Host.openForm("caqm_cermaterial", null);
        // The map holds the uid, name and url of an uploaded file. Saving is expected to write six
        // mappings for the new attachment's pk.
        Map<String, Object> file = new HashMap<>();
        file.put("uid", "u1");
        file.put("name", "证书.pdf");
        file.put("url", "/caqm/cert.pdf");
        Host.upload(created, "materialattach", file);
        Object uploaded = ((DynamicObjectCollection) created.getModel().getValue("materialattach")).get(0)
            .getDynamicObject("fbasedataid").getPkValue();
        // On a new record, btnsave triggers the same mapping as the change flow did for record
        // 200.
        Host.click(created, "btnsave");
        assertEquals(6, Store.query("bos_bill_file_mapping", new QFilter("attpkid", "=", uploaded)).size());
    }

    @Test
    void materialMadeFromItsListIsInForceAndPickedOnAPlan() {
        ListView list = Host.openList("caqm_cermaterial");
        // A material created from the list and saved is expected to be usable at once.
        list.invokeOperation("new");
        FormView created = (FormView) list.getChildren().get(0);
        created.getModel().setValue("number", "MAT-09");
        created.getModel().setValue("name", "资格证书");
        created.getModel().setValue("filetype", "1");
        created.getModel().setValue("submittype", "1");
        Host.click(created, "btnsave");
        Object id = created.getModel().getDataEntity().getPkValue();

        // It reopens in view with the change button.
        FormView reopened = Host.openForm("caqm_cermaterial", id);
        assertEquals(OperationStatus.VIEW, reopened.getFormShowParameter().getStatus());
        assertTrue(reopened.isVisible("btnchange"));
        // A new plan can pick it into its material grid and save it under the schsave operation.
        FormView plan = Host.openForm("caqm_cerplan", null);
        Host.pick(plan, "mulmaterial", id);
        plan.getModel().setValue("name", "资格计划");
        plan.invokeOperation("schsave");
        assertEquals(id, Store.query("caqm_cerplan", new QFilter("name", "=", "资格计划")).get(0)
            .getDynamicObjectCollection("entryentity").get(0).getDynamicObject("materialid").getPkValue());

        // Confirming a change keeps the same pk. It stores the new name and leaves status, enable,
        // iscurrentversion and datastatus at the expected values.
        Host.click(reopened, "btnchange");
        reopened.getModel().setValue("name", "资格证书（新）");
        Host.click(reopened, "btnconfirechange");
        assertEquals(Arrays.asList("资格证书（新）", "C", "1", "1", "1"), Arrays.asList("name", "status", "enable",
            "iscurrentversion", "datastatus").stream().map(Store.load("caqm_cermaterial", id)::getString)
            .collect(Collectors.toList()));
    }

    @Test
    void buttonsFollowDataStatusAndFormStatus() {
        // Record 203 opens with save shown and the attachment editable, and with no change button.
        FormView changing = Host.openForm("caqm_cermaterial", 203L);
        assertTrue(changing.isVisible("btnsave") && changing.isEnabled("materialattach"));
        assertFalse(changing.isVisible("btnchange"));

        // A new record shows save but not confirm-change, and gets a bsed default.
        FormView created = Host.openForm("caqm_cermaterial", null);
        assertTrue(created.isVisible("btnsave"));
        assertFalse(created.isVisible("btnconfirechange"));
        assertTrue(created.getModel().getValue("bsed") != null);
    }

    @Test
    void listDownloadsEveryFileWithAnAddress() {
        // Clicking a file name in the list only posts one download message and opens no child
        // form.
        ListView list = Host.openList("caqm_cermaterial");
        list.hyperLinkClick("materialattach_name", 201L);
        assertEquals(1, list.getMessages().size());
        assertTrue(list.getMessages().get(0).endsWith("path=/caqm/projects.xlsx&fId=caqm_cermaterial&appId=caqm"));
        assertTrue(list.getChildren().isEmpty());
    }

    @Test
    void historyVersionListDropsTheOperationColumn() {
        // The showhisversion option removes the operation column and hides insertdatabtn.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("caqm_cermaterial");
        parameter.setCustomParam("option", "showhisversion");
        ListView list = (ListView) Host.open(parameter, null);
        assertFalse(list.getColumns().stream().anyMatch(c -> "listoperatecol".equals(c.getListFieldKey())));
        assertFalse(list.isVisible("insertdatabtn"));
        // The plain list, opened without the option, keeps the operation column.
        assertTrue(Host.openList("caqm_cermaterial").getColumns().stream()
            .anyMatch(c -> "listoperatecol".equals(c.getListFieldKey())));
    }
}
