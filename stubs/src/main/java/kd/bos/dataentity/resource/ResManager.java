// Stand-in for the host platform's ResManager: returns the text given (no translations), formatted with its arguments.
package kd.bos.dataentity.resource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResManager {

    private static final Pattern SLOT = Pattern.compile("%(\\d+)(?!\\$)");

    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String system, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    /** Fills the slots %1, %2 ... with the arguments ("%1$d"-style slots are left for String.format). */
    public static String loadResFormat(String text, String resId, String system, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        Matcher m = SLOT.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            int i = Integer.parseInt(m.group(1)) - 1;
            m.appendReplacement(sb, Matcher.quoteReplacement(i < args.length ? String.valueOf(args[i]) : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
