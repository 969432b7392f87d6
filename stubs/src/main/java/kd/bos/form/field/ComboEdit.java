/*
 * Stand-in for the host platform's combo editor: the items it offers, when a plugin sets them.
 */
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    @Override
    public String describe() {
        String caption = super.describe();
        return comboItems == null ? caption : (caption == null ? "" : caption + " ") + "items=" + comboItems;
    }
}
