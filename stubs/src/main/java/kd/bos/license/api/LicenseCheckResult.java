// Stand-in for the host platform's LicenseCheckResult: the answer of a licence check; here never a grant.
package kd.bos.license.api;

import kd.bos.form.FormShowParameter;

public class LicenseCheckResult {
    private final String msg;

    public LicenseCheckResult(String msg) {
        this.msg = msg;
    }

    /** The stand-in holds no licence, so no check ever passes. */
    public boolean getHasLicense() {
        return false;
    }

    public String getMsg() {
        return msg;
    }

    /** No licence purchase page is rebuilt: there is no form to show instead. */
    public FormShowParameter getCancelFormShowParameter() {
        return null;
    }
}
