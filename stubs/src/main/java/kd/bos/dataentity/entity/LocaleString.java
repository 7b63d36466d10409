// Stand-in for the host platform's LocaleString: a multi-language text (the current language is zh_CN).
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one text per language key; reading and the default setter always use zh_CN.
 */
public class LocaleString implements ILocaleString {

    private final Map<String, String> values = new HashMap<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    @Override
    public String getLocaleValue() {
        return values.get("zh_CN");
    }

    public void setLocaleValue(String value) {
        values.put("zh_CN", value);
    }

    public void setLocaleValue_zh_TW(String value) {
        values.put("zh_TW", value);
    }

    @Override
    public String toString() {
        return getLocaleValue() == null ? "" : getLocaleValue();
    }
}
