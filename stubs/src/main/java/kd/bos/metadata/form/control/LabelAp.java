/*
 * Stand-in for the host platform's label metadata: colours, font size and whether it is
 * clickable.
 */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    private String foreColor;
    private String backColor;
    private int fontSize;
    private boolean clickable;

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("foreColor", foreColor);
        control.put("backColor", backColor);
        control.put("fontSize", fontSize);
        control.put("clickable", clickable);
        return control;
    }
}
