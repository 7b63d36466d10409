// Stand-in for the host platform's StringUtils (data entity utilities): blank/empty tests and join.
package kd.bos.dataentity.utils;

/**
 * Tests any object through its toString, with null counting as empty; joining a null array gives
 * an empty string.
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(Object s) {
        return s == null || s.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    public static String join(Object[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; items != null && i < items.length; i++) {
            sb.append(i == 0 ? "" : separator).append(items[i]);
        }
        return sb.toString();
    }
}
