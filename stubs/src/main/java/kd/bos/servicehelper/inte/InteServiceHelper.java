// Stand-in for the host platform's InteServiceHelper: a user's display formats; no per-user settings exist, so each user has the defaults.
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {
    public static String getDateFormat(Long userId) {
        return "yyyy-MM-dd";
    }

    public static FormatObject getUserFormat(Long userId) {
        return new FormatObject();
    }
}
