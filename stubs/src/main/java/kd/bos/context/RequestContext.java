// Stand-in for the host platform's RequestContext: the current user and language of the running request.
package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long userId;
    private final Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setCurrUserId(long userId) {
        this.userId = userId;
    }

    /** The name of the current user's bos_user row, or the id when there is none. */
    public String getUserName() {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name", new QFilter[]{new QFilter("id", "=", userId)});
        return user == null ? getUserId() : user.getString("name");
    }

    public Lang getLang() {
        return lang;
    }
}
