// Stand-in for the host platform's SessionManager: finds an open view by page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.stub.host.Host;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return Host.page(pageId);
    }
}
