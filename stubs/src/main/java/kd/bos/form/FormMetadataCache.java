// Stand-in for the host platform's FormMetadataCache: the list filter panel metadata of a form, from its entity's fields.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.lang.Lang;
import kd.bos.stub.data.Meta;

public class FormMetadataCache {
    private FormMetadataCache() {
    }

    /**
     * {"FilterContainer": json text of {"Items":[{"Items":[{"FieldName":..,"Caption":{lang:..}}]}]}}: the
     * form's "filterFields" (form section) or else every head field of its entity.
     */
    public static Map<String, Object> getFilterMeta(String formId) {
        List<Map<String, Object>> items = new ArrayList<>();
        JSONObject meta = Meta.json(formId);
        if (meta != null) {
            JSONObject form = meta.getJSONObject("form");
            JSONArray keys = form == null ? null : form.getJSONArray("filterFields");
            JSONArray fields = meta.getJSONArray("fields");
            for (int i = 0; fields != null && i < fields.size(); i++) {
                JSONObject f = fields.getJSONObject(i);
                String key = f.getString("key");
                if (keys == null || keys.contains(key)) {
                    Map<String, Object> caption = new HashMap<>();
                    caption.put(Lang.get().toString(), f.getString("name") == null ? key : f.getString("name"));
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("FieldName", key);
                    item.put("Caption", caption);
                    items.add(item);
                }
            }
        }
        Map<String, Object> group = new HashMap<>();
        group.put("Items", items);
        Map<String, Object> container = new HashMap<>();
        container.put("Items", List.of(group));
        Map<String, Object> result = new HashMap<>();
        result.put("FilterContainer", JSON.toJSONString(container));
        return result;
    }
}
