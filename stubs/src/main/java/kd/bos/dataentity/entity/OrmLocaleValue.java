// Stand-in for the host platform's OrmLocaleValue: the value a multi-language field holds on a data entity.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue(String value) {
        super(value);
    }
}
