// Stand-in for the host platform's SingleOrgContextHelper: whether the tenant runs without a main business organisation.
package kd.bos.form;

public class SingleOrgContextHelper {
    private SingleOrgContextHelper() {
    }

    /** The stand-in's tenant manages several organisations. */
    public static boolean isSingleOrgManageMode() {
        return false;
    }
}
