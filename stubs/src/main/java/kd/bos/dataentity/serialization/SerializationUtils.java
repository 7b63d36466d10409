// Stand-in for the host platform's SerializationUtils: JSON text of objects, dates as yyyy-MM-dd HH:mm:ss.
package kd.bos.dataentity.serialization;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * Writes JSON with fastjson, with dates as DATE_FORMAT text, and reads it back. A Date is read
 * from epoch milliseconds or from that text. Maps and lists are rebuilt as LinkedHashMap and
 * ArrayList with string keys, and other classes are bound by fastjson.
 */
public class SerializationUtils {

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONStringWithDateFormat(obj, DATE_FORMAT, SerializerFeature.WriteDateUseDateFormat);
    }

    /** Maps and lists come back as plain LinkedHashMap/ArrayList (or the collection class asked for). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T fromJsonString(String json, Class<T> cls) {
        if (json == null) {
            return null;
        }
        try {
            if (cls == Date.class) {
                Object v = JSON.parse(json);
                return (T) (v instanceof Number ? new Date(((Number) v).longValue()) : new SimpleDateFormat(DATE_FORMAT).parse(v.toString()));
            }
            if (Map.class.isAssignableFrom(cls) || Collection.class.isAssignableFrom(cls) || cls == Object.class) {
                Object v = plain(JSON.parse(json));
                if (Collection.class.isAssignableFrom(cls) && !cls.isInstance(v)) {
                    Collection c = (Collection) (cls.isInterface() ? new ArrayList<>() : cls.getDeclaredConstructor().newInstance());
                    c.addAll((Collection) v);
                    return (T) c;
                }
                return (T) v;
            }
        } catch (ParseException | ReflectiveOperationException e) {
            throw new IllegalArgumentException("not a " + cls.getSimpleName() + ": " + json, e);
        }
        return JSON.parseObject(json, cls);
    }

    private static Object plain(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) {
                l.add(plain(o));
            }
            return l;
        }
        return v;
    }
}
