// Stand-in's metadata store: reads metadata/<id>.json files from the classpath.
package kd.bos.stub.data;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Reads entity metadata from the classpath files metadata/<id>.json and caches the result per id.
 * A missing file is cached as a marker, which json turns back into null. A parsed object without
 * "id" gets the requested id. ids collects the top-level .json names under each metadata folder or
 * jar.
 */
public final class Meta {

    private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<>();
    private static final JSONObject NONE = new JSONObject();

    private Meta() {
    }

    public static JSONObject json(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        JSONObject o = CACHE.computeIfAbsent(id, Meta::read);
        return o == NONE ? null : o;
    }

    private static JSONObject read(String id) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                return NONE;
            }
            JSONObject o = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!o.containsKey("id")) {
                o.put("id", id);
            }
            return o;
        } catch (IOException e) {
            throw new IllegalStateException("metadata/" + id + ".json: " + e.getMessage(), e);
        }
    }

    /** Ids of every metadata file on the classpath. */
    public static TreeSet<String> ids() {
        TreeSet<String> ids = new TreeSet<>();
        try {
            Enumeration<URL> urls = Meta.class.getClassLoader().getResources("metadata");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles();
                    if (files != null) {
                        for (File f : files) {
                            add(ids, f.getName());
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    Enumeration<JarEntry> en = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (en.hasMoreElements()) {
                        String n = en.nextElement().getName();
                        if (n.startsWith("metadata/") && n.indexOf('/', 9) < 0) {
                            add(ids, n.substring(9));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("listing metadata: " + e.getMessage(), e);
        }
        return ids;
    }

    private static void add(TreeSet<String> ids, String file) {
        if (file.endsWith(".json")) {
            ids.add(file.substring(0, file.length() - 5));
        }
    }
}
