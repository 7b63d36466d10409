// Stand-in for the host platform's LabelAp: a label's layout (text, colour, font size).
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    private String foreColor;
    private int fontSize;

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    protected String getType() {
        return "label";
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        m.put("forecolor", foreColor);
        m.put("fontsize", fontSize);
        return m;
    }
}
