// Stand-in for the host platform's designer ComboItem: one choice of a combo field's metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    public void setSeq(int seq) {
    }

    public void setValue(String value) {
    }

    public void setCaption(LocaleString caption) {
    }
}
