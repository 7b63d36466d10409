// Stand-in host's text helpers: parsing the runner's values and printing values.
package kd.bos.stub.host;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public final class Texts {
    private Texts() {
    }

    /** A date from "yyyy-MM-dd", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd HH:mm:ss". */
    public static Date parseDate(String s) {
        String t = s.trim();
        String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String f : formats) {
            // Only the pattern of the same length is tried; if it fails to parse, the search ends
            // and the exception below is thrown.
            if (t.length() == f.length()) {
                try {
                    return new SimpleDateFormat(f).parse(t);
                } catch (ParseException e) {
                    break;
                }
            }
        }
        throw new IllegalArgumentException("not a date (yyyy-MM-dd[ HH:mm[:ss]]): " + s);
    }

    /** A value as the runner prints it: references by number/name or id, dates with seconds. */
    public static String show(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof ILocaleString) {
            return String.valueOf(((ILocaleString) v).getLocaleValue());
        }
        if (v instanceof DynamicObjectCollection) {
            StringBuilder b = new StringBuilder("[");
            for (DynamicObject o : (DynamicObjectCollection) v) {
                // Rows that have an fbasedataid property print the object it holds rather than the
                // row itself.
                b.append(b.length() > 1 ? ", " : "").append(has(o, "fbasedataid") ? show(o.get("fbasedataid")) : show(o));
            }
            return b.append(']').toString();
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            for (String k : new String[] {"number", "name"}) {
                if (has(o, k) && o.get(k) != null) {
                    return o.getPkValue() + "(" + show(o.get(k)) + ")";
                }
            }
            return String.valueOf(o.getPkValue());
        }
        if (v instanceof Object[]) {
            return java.util.Arrays.deepToString((Object[]) v);
        }
        if (v instanceof java.util.Map) {
            StringBuilder b = new StringBuilder("{");
            ((java.util.Map<?, ?>) v).forEach((k, x) -> b.append(b.length() > 1 ? ", " : "").append(k).append('=').append(show(x)));
            return b.append('}').toString();
        }
        return String.valueOf(v);
    }

    public static boolean has(DynamicObject o, String name) {
        return o.getDataEntityType() != null && o.getDataEntityType().getProperties().get(name) != null;
    }
}
