// Stand-in for the host platform's AppMetadataCache: applications, read from bos_devportal_bizapp.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetadataCache {

    private AppMetadataCache() {
    }

    /** The application of that number, or null when there is none. */
    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,number", new QFilter("number", "=", appNumber).toArray());
        return app == null ? null : new AppInfo(app.getString("id"));
    }
}
