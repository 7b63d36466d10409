// Stand-in for the host platform's designer ComboItem: one choice of a combo field's metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private int seq;
    private String value;
    private LocaleString caption;

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
