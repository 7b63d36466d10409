// Stand-in for the host platform's Lang: the languages a request can run in; toString gives the locale id.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
