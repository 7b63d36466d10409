// Stand-in for the host platform's Tips: a control's tooltip (type, title, content, ...).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {

    private final String type;
    private final LocaleString content;

    public Tips(String type, LocaleString title, LocaleString content, boolean isConfigTip, Object config) {
        this.type = type;
        this.content = content;
    }
}
