// Stand-in for the host platform's LicenseServiceHelper: licence checks; every check is refused with a message.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(String.format("未获得许可分组[%s]的授权，不能使用此功能。", group));
    }
}
