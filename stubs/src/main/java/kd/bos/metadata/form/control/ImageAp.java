// Stand-in for the host platform's ImageAp: an image's layout (image keys).
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp {
    private String imageKey;
    private String imageHoverKey;

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public void setImageHoverKey(String imageHoverKey) {
        this.imageHoverKey = imageHoverKey;
    }

    @Override
    protected String getType() {
        return "image";
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        m.put("imagekey", imageKey);
        m.put("imagehoverkey", imageHoverKey);
        return m;
    }
}
