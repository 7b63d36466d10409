// Stand-in's form host: opens forms and lists from metadata, keeps the open pages and a log of what they show.
package kd.bos.stub.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.data.Meta;

public final class Host {
    private static final Map<String, FormView> PAGES = new LinkedHashMap<>();
    private static final List<String> LOG = new ArrayList<>();
    private static FormView current;

    private Host() {
    }

    /** Opens a form (or a list for a ListShowParameter); null when it has no metadata or preOpenForm cancelled it. */
    public static FormView open(FormShowParameter p, FormView parent, boolean skipPreOpen) {
        JSONObject meta = Meta.json(p.getFormId());
        JSONObject form = meta == null ? null : meta.getJSONObject("form");
        String entityId = form != null && form.getString("entity") != null ? form.getString("entity") : p.getFormId();
        boolean listForm = form != null && "list".equals(form.getString("type"));
        boolean list = p instanceof ListShowParameter || listForm;
        if (p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null) {
            entityId = ((ListShowParameter) p).getBillFormId();
        }
        JSONObject entity = Meta.json(entityId);
        if (list ? entity == null : meta == null) {
            return null;
        }
        List<String> plugins = new ArrayList<>();
        if (list) {
            JSONObject entityForm = entity.getJSONObject("form");
            add(plugins, entityForm == null ? null : entityForm.getJSONArray("listPlugins"));
            if (meta != entity && form != null) {
                add(plugins, form.getJSONArray("plugins"));
            }
            if (!listForm) {
                form = entityForm;
            }
        } else {
            add(plugins, form == null ? null : form.getJSONArray("plugins"));
        }
        plugins.addAll(p.getCustPlugins());
        FormView v = list ? new ListView(p, parent, entityId, form, plugins) : new FormView(p, parent, entityId, form, plugins);
        if (!v.start(skipPreOpen)) {
            return null;
        }
        if (!v.isEmbedded()) {
            current = v;
        }
        return v;
    }

    private static void add(List<String> to, JSONArray names) {
        for (int i = 0; names != null && i < names.size(); i++) {
            to.add(names.getString(i));
        }
    }

    /** Opens a top-level form (runner and tests). */
    public static FormView open(FormShowParameter p) {
        return open(p, null, false);
    }

    static void register(FormView v) {
        PAGES.put(v.getPageId(), v);
    }

    static void unregister(FormView v) {
        PAGES.remove(v.getPageId());
        if (current == v) {
            current = v.getParent() != null && !v.getParent().isClosed() ? v.getParent() : null;
        }
    }

    public static FormView page(String pageId) {
        return PAGES.get(pageId);
    }

    /** The open pages, oldest first. */
    public static List<FormView> pages() {
        return new ArrayList<>(PAGES.values());
    }

    /** The view the user works in: the last one opened that is still open (not an embedded one). */
    public static FormView current() {
        return current;
    }

    public static void setCurrent(FormView v) {
        current = v;
    }

    static void record(FormView v, String line) {
        LOG.add("[" + (v instanceof ListView ? v.getEntityId() + " list" : v.getFormId()) + "] " + line);
    }

    /** The lines recorded since the last call (the runner prints them after each step). */
    public static List<String> drain() {
        List<String> lines = new ArrayList<>(LOG);
        LOG.clear();
        return lines;
    }

    /** Forgets every page and line (tests start clean). */
    public static void reset() {
        PAGES.clear();
        LOG.clear();
        current = null;
    }
}
